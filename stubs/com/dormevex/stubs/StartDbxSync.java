/*
 * The START COMMAND (see README): brings the app up under Robolectric, its host here, on the phone
 * stand-in with two emulator apps installed and legacy storage, as the launcher starts it, and
 * prints the settings screen: each item's title, summary and whether it is enabled, then the
 * dialogs it shows. Run: mvn -q test -Dtest=StartDbxSync -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dormevex.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.widget.TextView;

import com.dormevex.dbxsync.DbxFullDlUlService;
import com.dormevex.dbxsync.DbxSyncPrefActivity;
import com.dormevex.dbxsync.EmuProduct;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowPhoneContext.class})
public class StartDbxSync {
    @Test
    public void start() {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Phone phone = new Phone();
        phone.installPackage(EmuProduct.PACKAGE_NAME_NES, 4000);
        phone.installPackage(EmuProduct.PACKAGE_NAME_GBA, 4000);
        phone.serve(DbxFullDlUlService.class);

        DbxSyncPrefActivity activity = Robolectric.buildActivity(DbxSyncPrefActivity.class,
                new Intent(Intent.ACTION_MAIN)).setup().get();
        phone.idle();

        System.out.println("== " + activity.getTitle() + " (data folder " + Environment.getExternalStorageDirectory() + "/Dormevex)");
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(android.R.id.content);
        print(fragment.getPreferenceScreen(), "");
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()) {
                TextView message = d.findViewById(android.R.id.message);
                System.out.println("dialog: " + (message == null ? "" : message.getText()));
            }
        }
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            System.out.println("started: " + next.getComponent());
        }
    }

    private static void print(PreferenceGroup group, String indent) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference p = group.getPreference(i);
            if (p instanceof PreferenceGroup) {
                System.out.println(indent + "-- " + (p.getTitle() == null ? "" : p.getTitle()));
                print((PreferenceGroup) p, indent + "    ");
            } else {
                System.out.println(indent + "[" + (p.isEnabled() ? "enabled" : "disabled") + "] "
                        + p.getTitle() + (p.getSummary() == null ? "" : " - " + p.getSummary()));
            }
        }
    }
}
