/*
 * Runs the four full transfers offered on DbxSyncPrefActivity, upload and download of save data
 * and of games, through DbxFullDlUlService, and checks both file trees, the progress dialog, the
 * notification and the pref items. run() opens the screen, clicks an item and idles the phone
 * until the service is done, returning the dialog left showing. Games come from the emulator
 * packages' game providers set up by gameFolders(). Other cases cover force overwrite, cancelling
 * part-way while a pipe holds an upload, and a server that refuses the saved sign-in.
 */
package com.dormevex.dbxsync;

import static com.dormevex.dbxsync.AppHarness.local;
import static com.dormevex.dbxsync.AppHarness.read;
import static com.dormevex.dbxsync.AppHarness.write;
import static com.dormevex.dbxsync.SettingsScreenTest.click;
import static com.dormevex.dbxsync.SettingsScreenTest.pref;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;

import com.dormevex.stubs.DropboxServer;
import com.dormevex.stubs.ShadowDocumentsProviderQuery;
import com.dormevex.stubs.ShadowPhoneContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The four full transfers started from the settings screen (DbxFullDlUlService). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowPhoneContext.class})
public class FullTransferTest {
    // Times in milliseconds, shared with the other tests; T2 is one minute after T1, so it is the
    // newer side of any pair.
    static final long T1 = 1_600_000_000_000L, T2 = T1 + 60_000;
    private AppHarness h;
    private DbxSyncPrefActivity a;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness(true);
        h.link();
        h.phone.serve(DbxFullDlUlService.class);
    }

    @After
    public void tearDown() {
        h.close();
    }

    /** Opens the screen, clicks the item and lets the service run to its end. */
    private ProgressDialog run(int keyId) {
        a = Robolectric.buildActivity(DbxSyncPrefActivity.class, new Intent()).setup().get();
        h.phone.idle();
        click(a, keyId);
        h.phone.idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    private String notificationText() {
        NotificationManager nm = (NotificationManager) h.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(DbxFullDlUlService.NOTIFICATION_ID);
        // Null once the notification is cancelled, or when none was posted.
        return n == null ? null : n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void uploadDataThenOkResets() throws Exception {
        write(local("NES/save/a.sav"), "sav", T1);
        write(local("NES/state/a.jn0"), "state", T2);
        write(local("GBA/cheat/b.cht"), "cheat", T1);
        // A .txt file in the save folder is not save data and is not uploaded.
        write(local("NES/save/notes.txt"), "not save data", T1);
        // Same time on both sides, so the server copy is kept.
        write(h.server("GBA/cheat/b.cht"), "same time on server", T1);

        ProgressDialog d = run(R.string.pref_key_sync_upload_data);
        assertEquals("sav", read(h.server("NES/save/a.sav")));
        // The upload carries the local time T2 over to the server copy.
        assertEquals(T2, h.server("NES/state/a.jn0").lastModified());
        assertEquals("same time on server", read(h.server("GBA/cheat/b.cht")));
        assertFalse(h.server("NES/save/notes.txt").exists());

        assertEquals(h.app.getString(R.string.msg_completed), AppHarness.message(d));
        // The max of 2 counts the files sent, a.sav and a.jn0, not the skipped cheat or text file.
        assertEquals(2, d.getMax());
        assertEquals("Completed.", notificationText());
        // The item stays disabled while the dialog is up; OK re-enables it and removes the
        // notification.
        assertFalse(pref(a, R.string.pref_key_sync_upload_data).isEnabled());
        AppHarness.press(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(pref(a, R.string.pref_key_sync_upload_data).isEnabled());
        assertNull(notificationText());
    }

    @Test
    public void downloadDataTakesNewerServerFiles() throws Exception {
        // a.sav is newer on the server and is taken; b.sav is newer here and is kept; c.jg1 exists
        // only on the server.
        write(local("NES/save/a.sav"), "old", T1);
        write(h.server("NES/save/a.sav"), "new", T2);
        write(local("NES/save/b.sav"), "local newer", T2);
        write(h.server("NES/save/b.sav"), "server older", T1);
        write(h.server("GBA/state/c.jg1"), "only on server", T1);

        run(R.string.pref_key_sync_download_data);
        assertEquals("new", read(local("NES/save/a.sav")));
        assertEquals("local newer", read(local("NES/save/b.sav")));
        assertEquals("only on server", read(local("GBA/state/c.jg1")));
        // No .temp file is left beside a downloaded file.
        assertFalse(local("NES/save/a.sav.temp").exists());
        assertEquals(T2, new DbxAccess(h.app).getLastModified(com.dormevex.fileutils.FileEx.fromPath(h.app, local("NES/save/a.sav").getPath())));
        // The download also leaves a .nomedia file in the data folder.
        assertTrue(local(".nomedia").exists());
    }

    @Test
    public void forceOverwriteIgnoresDates() throws Exception {
        // The local copy is newer, yet with force overwrite on the server's older one wins.
        write(local("NES/save/b.sav"), "local newer", T2);
        write(h.server("NES/save/b.sav"), "server older", T1);
        h.setPref(R.string.pref_key_advanced_force_overwrite, true);

        run(R.string.pref_key_sync_download_data);
        assertTrue(((CheckBoxPreference) pref(a, R.string.pref_key_advanced_force_overwrite)).isChecked());
        assertEquals("server older", read(local("NES/save/b.sav")));
    }

    /** The emulators' game folders, merged by name. */
    private void gameFolders() throws Exception {
        write(new File(h.tmp, "nes/NES/a.nes"), "rom a", T1);
        // Both NES packages hold an a.nes; neslite adds b.nes.
        write(new File(h.tmp, "neslite/NES/a.nes"), "same name", T1);
        write(new File(h.tmp, "neslite/NES/b.nes"), "rom b", T1);
        write(new File(h.tmp, "gba/GBA/c.gba"), "rom c", T1);
        // Each package gets a game provider on its own folder of tmp.
        h.phone.addGameProvider(EmuProduct.PACKAGE_NAME_NES, new File(h.tmp, "nes"));
        h.phone.addGameProvider(EmuProduct.PACKAGE_NAME_NESLITE, new File(h.tmp, "neslite"));
        h.phone.addGameProvider(EmuProduct.PACKAGE_NAME_GBA, new File(h.tmp, "gba"));
    }

    @Test
    public void uploadGamesFromGameFolders() throws Exception {
        gameFolders();
        // The server's b.nes has the same size as the local one, 5 bytes, but a newer time, and is
        // not replaced.
        write(h.server("NES/game/b.nes"), "xxxxx", T2);
        // The server's c.gba differs in size and is replaced despite its newer time.
        write(h.server("GBA/game/c.gba"), "other size", T2);

        run(R.string.pref_key_sync_upload_game);
        // a.nes is taken from the NES package's copy, not from neslite's.
        assertEquals("rom a", read(h.server("NES/game/a.nes")));
        assertEquals("xxxxx", read(h.server("NES/game/b.nes")));
        assertEquals("rom c", read(h.server("GBA/game/c.gba")));
    }

    @Test
    public void downloadGamesIntoDataFolderAndQueriesRomLists() throws Exception {
        gameFolders();
        write(h.server("NES/game/x.nes"), "rom x", T1);
        // The server's a.nes is as long as the local "rom a", 5 bytes, and is not downloaded;
        // c.gba differs in size and is.
        write(h.server("NES/game/a.nes"), "xxxxx", T1);
        write(h.server("GBA/game/c.gba"), "other size", T1);

        run(R.string.pref_key_sync_download_game);
        // Server games go into the data folder's game folders, not into the providers' folders.
        assertEquals("rom x", read(local("NES/game/x.nes")));
        assertFalse(local("NES/game/a.nes").exists());
        assertEquals("other size", read(local("GBA/game/c.gba")));

        List<String> queries = new ArrayList<>();
        for (Intent i : h.phone.otherServiceIntents) {
            queries.add(i.getComponent().getPackageName() + " " + i.getAction());
        }
        // The NES and GBA packages are each sent a search-flag query, each with its own action
        // prefix.
        assertTrue(queries.contains(EmuProduct.PACKAGE_NAME_NES + " com.dormevex.dbx.DbxConnectService.QUERY_SET_SEARCH_FLAG"));
        assertTrue(queries.contains(EmuProduct.PACKAGE_NAME_GBA + " com.dormevex.common.DbxConnectService.QUERY_SET_SEARCH_FLAG"));
    }

    @Test
    public void cancelFromDialogStopsTheQueue() throws Exception {
        write(local("NES/save/a.sav"), "first", T1);
        // The cheat file is a pipe, so the second upload waits on it.
        File fifo = AppHarness.fifo(local("NES/cheat/a.cht"));
        write(local("NES/state/a.jn0"), "never sent", T1);

        a = Robolectric.buildActivity(DbxSyncPrefActivity.class, new Intent()).setup().get();
        h.phone.idle();
        click(a, R.string.pref_key_sync_upload_data);
        h.phone.startPending();
        // the second upload waits on the pipe: the dialog shows the service's state meanwhile
        AppHarness.idleUntil(2, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                ? ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress() : -1);
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(h.app.getString(R.string.title_upload_data), shadowOf(d).getTitle());
        // The message shows the time left as minutes and two-digit seconds.
        assertTrue(AppHarness.message(d).matches("Uploading…\nTime left: \\d+:\\d\\d"));
        assertEquals(3, d.getMax());

        // While the transfer runs, the positive button cancels it.
        AppHarness.press(d, AlertDialog.BUTTON_POSITIVE);
        // The pipe is then fed so the waiting upload can end; the state file is never sent
        // afterwards.
        AppHarness.feed(fifo, "cheat");
        h.phone.idle();
        assertEquals("first", read(h.server("NES/save/a.sav")));
        assertFalse(h.server("NES/state/a.jn0").exists());
        assertNull(notificationText());
        assertTrue(pref(a, R.string.pref_key_sync_upload_data).isEnabled());
    }

    @Test
    public void refusedTokenShowsErrorInDialogAndNotification() throws Exception {
        h.server.stop();
        // A server on another folder, which refuses the credential saved by link().
        h.server = DropboxServer.start(new File(h.tmp, "other"));
        write(local("NES/save/a.sav"), "sav", T1);

        ProgressDialog d = run(R.string.pref_key_sync_upload_data);
        assertEquals(h.app.getString(R.string.msg_error_upload), AppHarness.message(d));
        assertEquals(h.app.getString(R.string.msg_error_upload), notificationText());
        // After the failure the positive button reads OK.
        assertEquals("OK", d.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }
}
