/*
 * Drives DbxDlUlActivity with the intents an emulator sends, with DbxDlUlService run by the Phone,
 * and checks the files on both sides and the activity's result. call() makes the NES intent for
 * the fixed ROM path, with or without an action; start() builds the activity and idles the phone
 * so the call has ended before the checks. Cases cover auto-sync on and off, auto-sync failures
 * ending in a toast or a dialog, the synchronize, delete and upload-game actions, and calls
 * lacking extras or a redirected data folder.
 */
package com.dormevex.dbxsync;

import static com.dormevex.dbxsync.AppHarness.local;
import static com.dormevex.dbxsync.AppHarness.read;
import static com.dormevex.dbxsync.AppHarness.write;
import static com.dormevex.dbxsync.FullTransferTest.T1;
import static com.dormevex.dbxsync.FullTransferTest.T2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** DbxDlUlActivity with DbxDlUlService, as an emulator app calls them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowPhoneContext.class})
public class DlUlActivityTest {
    // The data files below are all named Game to match this path's file name, and the path comes
    // back unchanged in the result's RomPath.
    static final String ROM = "/sdcard/roms/Game.nes";
    private AppHarness h;
    private DbxDlUlService service;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness(true);
        h.link();
        // The service object is kept for binding a Task directly in badCallsWarnOrFail.
        service = h.phone.serve(DbxDlUlService.class);
    }

    @After
    public void tearDown() {
        h.close();
    }

    static Intent call(String action) {
        // A null action is the auto-sync call; the redirect flag has to be true, since false gets
        // the msg_error_dbx_savedir warning in badCallsWarnOrFail.
        Intent i = new Intent(action).putExtra(AppDef.INTENT_EMUINDEX, EmuProduct.EMU_NES)
                .putExtra(AppDef.INTENT_ROMPATH, ROM).putExtra(AppDef.INTENT_REDIRECTDIR, true);
        return i;
    }

    private Activity start(Intent intent) {
        Activity a = Robolectric.buildActivity(DbxDlUlActivity.class, intent).setup().get();
        h.phone.idle();
        return a;
    }

    @Test
    public void autoSyncTakesTheNewerSideOfEachFile() throws Exception {
        h.setPref(R.string.pref_key_autosync_enable, true);
        // The save file is a pipe, so its upload holds until feed() writes to it.
        File sav = AppHarness.fifo(local("NES/save/Game.sav"));
        write(local("NES/state/Game.jn0"), "old state", T1);
        // The server's state is a minute newer, so it replaces the local one.
        write(h.server("NES/state/Game.jn0"), "new state", T2);
        write(local("NES/cheat/Game.cht"), "local cheat", T1);
        // The cheat files share T1, so neither side is overwritten.
        write(h.server("NES/cheat/Game.cht"), "server cheat", T1);

        // Built without start(): the test has to watch the dialog while the save waits, with
        // startPending running the service.
        Activity a = Robolectric.buildActivity(DbxDlUlActivity.class, call(null)).setup().get();
        h.phone.startPending();
        // the save file (4th of 25) waits on the pipe while the dialog shows the progress
        ProgressDialog d = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Polls until the dialog shows the paused file's progress; the pipe is fed only after
        // that.
        AppHarness.idleUntil("Synchronizing Game (16%)", () -> String.valueOf(shadowOf(d).getMessage()));
        AppHarness.feed(sav, "save");
        h.phone.idle();

        assertEquals("save", read(h.server("NES/save/Game.sav")));
        assertEquals("new state", read(local("NES/state/Game.jn0")));
        assertEquals("local cheat", read(local("NES/cheat/Game.cht")));
        assertEquals("server cheat", read(h.server("NES/cheat/Game.cht")));
        // The activity returns OK with the ROM path and finishes.
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(a));
        assertEquals(ROM, shadowOf(a).getResultIntent().getStringExtra("RomPath"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void autoSyncOffReturnsAtOnce() throws Exception {
        write(local("NES/save/Game.sav"), "save", T1);
        Activity a = start(call(null));
        // Auto-sync is off unless its pref is set, so the call ends at once with OK and uploads
        // nothing.
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(a));
        assertTrue(a.isFinishing());
        assertFalse(h.server("NES/save/Game.sav").exists());
    }

    @Test
    public void failedAutoSyncToastsOrAsks() throws Exception {
        h.setPref(R.string.pref_key_autosync_enable, true);
        write(local("NES/save/Game.sav"), "save", T1);
        // A server on another folder, where the credential saved by link() does not work, so the
        // sync fails.
        h.server.stop();
        h.server = DropboxServer.start(new File(h.tmp, "other"));
        h.setPref(R.string.pref_key_autosync_ignore_failure, true);
        // With failures ignored, only a toast reports the failure and the result is still OK.
        Activity ignored = start(call(null));
        assertEquals(h.app.getString(R.string.msg_error_synchronize), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(ignored));

        h.setPref(R.string.pref_key_autosync_ignore_failure, false);
        Activity goOn = start(call(null));
        // Without that pref a dialog asks whether to go on; its positive button still returns OK.
        AlertDialog d = AppHarness.lastDialog();
        assertEquals(h.app.getString(R.string.msg_error_auto_sync), AppHarness.message(d));
        AppHarness.press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(goOn));

        Activity stop = start(call(null));
        // The negative button ends the call with RESULT_CANCELED.
        AppHarness.press(AppHarness.lastDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, AppHarness.resultCode(stop));
        assertTrue(stop.isFinishing());
    }

    @Test
    public void synchronizeActionToastsCompletion() throws Exception {
        write(local("NES/save/Game.sav"), "save", T1);
        // The synchronize action runs even with auto-sync off and toasts msg_completed when done.
        Activity a = start(call(DbxDlUlService.ACTION_SYNCRONIZE_DATA));
        assertEquals("save", read(h.server("NES/save/Game.sav")));
        assertEquals(h.app.getString(R.string.msg_completed), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(a));
    }

    @Test
    public void deleteActionRemovesTheGamesSaveFiles() throws Exception {
        write(h.server("NES/save/Game.sav"), "save", T1);
        write(h.server("NES/state/Game.js3"), "state", T1);
        write(h.server("NES/save/Other.sav"), "other game", T1);
        // Only the files of the ROM's game are deleted: Game.sav and Game.js3 go, Other.sav stays.
        Activity a = start(call(DbxDlUlService.ACTION_DELETE_DATA));
        assertFalse(h.server("NES/save/Game.sav").exists());
        assertFalse(h.server("NES/state/Game.js3").exists());
        assertTrue(h.server("NES/save/Other.sav").exists());
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(a));
    }

    @Test
    public void uploadGameFromSendersFolderOrRomPath() throws Exception {
        write(new File(h.tmp, "nes/NES/Game.nes"), "from game folder", T1);
        h.phone.addGameProvider(EmuProduct.PACKAGE_NAME_NES, new File(h.tmp, "nes"));
        // With the sender's package given, the ROM is read from that package's game provider
        // folder, here tmp/nes/NES/Game.nes.
        start(call(DbxDlUlService.ACTION_UPLOAD_GAME).putExtra(AppDef.INTENT_SENDER, EmuProduct.PACKAGE_NAME_NES));
        assertEquals("from game folder", read(h.server("NES/game/Game.nes")));

        File rom = write(new File(h.tmp, "roms/Other.nes"), "from rom path", T1);
        // Without a sender, the file at the ROM path itself is uploaded under NES/game.
        Activity a = start(call(DbxDlUlService.ACTION_UPLOAD_GAME).putExtra(AppDef.INTENT_ROMPATH, rom.getPath()));
        assertEquals("from rom path", read(h.server("NES/game/Other.nes")));
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(a));
    }

    @Test
    public void badCallsWarnOrFail() throws Exception {
        start(call(null).putExtra(AppDef.INTENT_REDIRECTDIR, false));
        assertEquals(h.app.getString(R.string.msg_error_dbx_savedir), AppHarness.message(AppHarness.lastDialog()));

        // the action is not read yet: the failed call ends as a failed auto-sync does
        Intent noIndex = call(null);
        noIndex.removeExtra(AppDef.INTENT_EMUINDEX);
        start(noIndex);
        assertEquals(h.app.getString(R.string.msg_error_auto_sync), AppHarness.message(AppHarness.lastDialog()));

        h.setPref(R.string.pref_key_autosync_ignore_failure, true);
        Intent noRom = call(DbxDlUlService.ACTION_SYNCRONIZE_DATA);
        // A synchronize call without a ROM path fails; with failures ignored it only toasts and
        // returns OK.
        noRom.removeExtra(AppDef.INTENT_ROMPATH);
        Activity a = start(noRom);
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(a));
        assertEquals(h.app.getString(R.string.msg_error_synchronize), ShadowToast.getTextOfLatestToast());

        // a bound Task whose call is not redirected still ends, with an error
        Intent bind = new Intent(h.app, DbxDlUlService.class).putExtra(DbxDlUlService.INTENT_TASKID, -1);
        // An id of -1 gives a new Task, whose id the service call below carries.
        DbxDlUlService.Task task = (DbxDlUlService.Task) service.onBind(bind);
        List<Integer> events = new ArrayList<>();
        task.setEventHandler(new Handler(Looper.getMainLooper(), m -> events.add(m.what)));
        h.app.startService(call(DbxDlUlService.ACTION_SYNCRONIZE_DATA).setClass(h.app, DbxDlUlService.class)
                .putExtra(DbxDlUlService.INTENT_TASKID, task.getId()).putExtra(AppDef.INTENT_REDIRECTDIR, false));
        h.phone.idle();
        // The handler sees only the error event, and the task ends in the error state.
        assertEquals(List.of(DbxDlUlService.HANDLER_ID_ERROR), events);
        assertEquals(DbxDlUlService.TaskState.error, task.getState());
        // Binding again with the ended task's id gives a different Task object.
        assertTrue(task != service.onBind(bind.putExtra(DbxDlUlService.INTENT_TASKID, task.getId())));
    }
}
