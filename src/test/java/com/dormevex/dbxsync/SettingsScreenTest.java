/*
 * Drives the Dropbox sync settings screen through Robolectric: linking and unlinking the account,
 * the startup notices, the not-installed dialog, the scoped-storage folder grant and the options
 * menu. Each test first builds an AppHarness through harness, in legacy or scoped storage mode,
 * and tearDown closes it. open builds the activity up to resumed and runs what it posted, so
 * dialogs shown at start can be read at once. pref finds a preference in the screen's fragment,
 * and click fires that preference's listener; ScopedStorageTest also uses these two.
 */
package com.dormevex.dbxsync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.dormevex.grant.DirGrantMan;
import com.dormevex.stubs.DropboxSignIn;
import com.dormevex.stubs.Phone;
import com.dormevex.stubs.ShadowDocumentsProviderQuery;
import com.dormevex.stubs.ShadowPhoneContext;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowPhoneContext.class})
public class SettingsScreenTest {
    private AppHarness h;

    // Keeps the harness in h for tearDown, so every test must call this first; the full transfer
    // service is made ready before any click can start it.
    private AppHarness harness(boolean legacy) throws Exception {
        h = new AppHarness(legacy);
        h.phone.serve(DbxFullDlUlService.class);
        return h;
    }

    @After
    public void tearDown() {
        h.close();
    }

    private static ActivityController<DbxSyncPrefActivity> open(Intent intent) {
        ActivityController<DbxSyncPrefActivity> c = Robolectric.buildActivity(DbxSyncPrefActivity.class, intent).setup();
        // Runs what the screen posted to the main thread while starting, such as its dialogs, so a
        // test can read them right after open returns.
        AppHarness.idleMain();
        return c;
    }

    static Preference pref(Activity a, int keyId) {
        // The screen's preferences live in a PreferenceFragment placed in the content view; any
        // other fragment there would fail this cast.
        PreferenceFragment f = (PreferenceFragment) a.getFragmentManager().findFragmentById(android.R.id.content);
        return f.findPreference(a.getString(keyId));
    }

    static void click(Activity a, int keyId) {
        Preference p = pref(a, keyId);
        // The listener is called directly, so a preference without a click listener makes this
        // throw NullPointerException.
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        AppHarness.idleMain();
    }

    @Test
    public void opensScreenWithStartupNotices() throws Exception {
        harness(true);
        // With both permissions denied, the screen asks for them at start, and
        // WRITE_EXTERNAL_STORAGE comes first in that request.
        shadowOf(h.app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DbxSyncPrefActivity a = open(new Intent().putExtra("RedirectDir", false)).get();

        Preference link = pref(a, R.string.pref_key_account_link);
        assertEquals("Link", link.getTitle());
        assertTrue(link.isEnabled());
        assertFalse(pref(a, R.string.pref_key_sync_upload_data).isEnabled());
        assertTrue(pref(a, R.string.pref_key_autosync_enable) instanceof CheckBoxPreference);
        // both permissions are asked for, the save-folder warning and the notice are shown
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(h.app.getString(R.string.msg_error_dbx_savedir), AppHarness.message(AppHarness.lastDialog()));
        assertEquals(NotifyActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Robolectric only records started activities, so the notice activity is built here by
        // hand to show its dialog.
        Activity notice = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        assertEquals(h.app.getString(R.string.msg_notify_acvtivity), AppHarness.message(AppHarness.lastDialog()));
        AppHarness.press(AppHarness.lastDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(notice.isFinishing());
    }

    @Test
    public void notInstalledDialogOpensStoreOrCloses() throws Exception {
        harness(true);
        // With both emulator packages removed, no supported emulator is installed and the screen
        // opens with the not-installed dialog.
        shadowOf(h.app.getPackageManager()).removePackage(EmuProduct.PACKAGE_NAME_NES);
        shadowOf(h.app.getPackageManager()).removePackage(EmuProduct.PACKAGE_NAME_GBA);
        DbxSyncPrefActivity a = open(new Intent()).get();
        AlertDialog d = (AlertDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals(h.app.getString(R.string.msg_error_not_installed), AppHarness.message(d));
        AppHarness.press(d, AlertDialog.BUTTON_POSITIVE);
        // Other intents may have been started first, so the loop below skips them until the
        // store's ACTION_VIEW; if there is none, store ends as null and the next line fails.
        Intent store = shadowOf(a).getNextStartedActivity();
        while (store != null && !Intent.ACTION_VIEW.equals(store.getAction())) store = shadowOf(a).getNextStartedActivity();
        assertEquals("market", store.getData().getScheme());
        assertTrue(a.isFinishing());

        // Opening again shows the same dialog, since nothing was installed, and its negative
        // button closes the screen.
        DbxSyncPrefActivity b = open(new Intent()).get();
        AlertDialog d2 = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHarness.press(d2, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(b.isFinishing());
    }

    @Test
    public void linkSavesCredentialAndEnablesSync() throws Exception {
        harness(true);
        ActivityController<DbxSyncPrefActivity> c = open(new Intent());
        click(c.get(), R.string.pref_key_account_link);
        assertTrue(DropboxSignIn.finish(h.server, AppDef.APP_KEY));
        // The title changes only after a pause and resume, as when the user comes back from the
        // sign-in.
        c.pause().resume();
        AppHarness.idleMain();
        assertEquals("Unlink", pref(c.get(), R.string.pref_key_account_link).getTitle());
        assertEquals("Unlink the Dropbox account", pref(c.get(), R.string.pref_key_account_link).getSummary());
        assertTrue(pref(c.get(), R.string.pref_key_sync_download_game).isEnabled());

        // the credential stays over a restart
        c.pause().stop().destroy();
        // The credential outlives the destroyed activity: a fresh screen still enables sync.
        DbxSyncPrefActivity again = open(new Intent()).get();
        assertTrue(pref(again, R.string.pref_key_sync_upload_data).isEnabled());
    }

    @Test
    public void unlinkClearsCredentialAndAutoSync() throws Exception {
        harness(true).link();
        // Auto sync is on before unlinking, so the test proves that unlink turns it off.
        h.setPref(R.string.pref_key_autosync_enable, true);
        DbxSyncPrefActivity a = open(new Intent()).get();
        click(a, R.string.pref_key_account_link);
        AlertDialog d = AppHarness.lastDialog();
        assertEquals(h.app.getString(R.string.msg_confirm_unlink), AppHarness.message(d));
        AppHarness.press(d, AlertDialog.BUTTON_POSITIVE);
        AppHarness.idleMain();

        assertFalse(new DbxAccess(h.app).isAuthenticated());
        assertFalse(((CheckBoxPreference) pref(a, R.string.pref_key_autosync_enable)).isChecked());
        assertEquals("Link", pref(a, R.string.pref_key_account_link).getTitle());
        assertFalse(pref(a, R.string.pref_key_sync_upload_data).isEnabled());
    }

    @Test
    public void grantsDataFolderOnScopedStorage() throws Exception {
        // Linked but in scoped mode, so the only thing keeping upload disabled is the missing
        // folder grant.
        harness(false).link();
        File storage = new File(h.tmp, "storage");
        new File(storage, "Dormevex").mkdirs();
        h.phone.addDocumentsProvider(Phone.STORAGE_AUTHORITY, storage);
        ActivityController<DbxSyncPrefActivity> c = open(new Intent());
        DbxSyncPrefActivity a = c.get();
        assertFalse(pref(a, R.string.pref_key_sync_upload_data).isEnabled());

        // Cancel in the guide opens no picker
        AppHarness.press(AppHarness.lastDialog(), AlertDialog.BUTTON_NEGATIVE);
        // The picker answer is refused because Cancel started no picker.
        assertFalse(h.phone.answerFolderPicker(a, Phone.storageTreeUri("Dormevex")));
        // Resuming shows the grant guide again while no folder is granted.
        c.pause().resume();
        AppHarness.idleMain();
        AlertDialog guide = AppHarness.lastDialog();
        assertEquals(h.app.getString(R.string.grant_title_open_datadir),
                ((android.widget.TextView) guide.findViewById(R.id.textViewTitle)).getText().toString());
        AppHarness.press(guide, AlertDialog.BUTTON_POSITIVE);

        Uri tree = Phone.storageTreeUri("Dormevex");
        assertTrue(h.phone.answerFolderPicker(a, tree));
        assertEquals(tree.toString(), DirGrantMan.loadDataDirPath(a));
        // Once the folder is granted, a resume adds no dialog: the count of shown dialogs before
        // and after must match.
        int shown = ShadowDialog.getShownDialogs().size();
        c.pause().resume();
        AppHarness.idleMain();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertTrue(pref(a, R.string.pref_key_sync_upload_data).isEnabled());
    }

    @Test
    public void aboutShowsVersionAndScopedNote() throws Exception {
        harness(false);
        DbxSyncPrefActivity a = open(new Intent()).get();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_about));
        String msg = AppHarness.message(AppHarness.lastDialog());
        // The scoped storage note is part of the message because harness(false) puts the app in
        // scoped mode.
        assertEquals("DbxSync\nv3.05 (3050)\n\nScoped storage mode", msg);
    }

    @Test
    public void openDropboxUsesAppElseWebPage() throws Exception {
        harness(true);
        DbxSyncPrefActivity a = open(new Intent()).get();
        // Intents started while opening are cleared so the next one read comes from the menu
        // click.
        shadowOf(a).clearNextStartedActivities();
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_dropbox));
        // Without the Dropbox app, the web page is opened.
        assertEquals(Uri.parse("http://www.dropbox.com"), shadowOf(a).getNextStartedActivity().getData());

        h.phone.installPackage("com.dropbox.android", 1);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dropbox.android");
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.dropbox.android";
        info.activityInfo.name = "com.dropbox.android.Home";
        // Registers the app's launcher activity so the menu finds the app and starts it instead of
        // the web page.
        shadowOf(h.app.getPackageManager()).addResolveInfoForIntent(launch, info);
        a.onOptionsItemSelected(new RoboMenuItem(R.id.menu_open_dropbox));
        assertEquals("com.dropbox.android", shadowOf(a).getNextStartedActivity().getComponent().getPackageName());
    }
}
