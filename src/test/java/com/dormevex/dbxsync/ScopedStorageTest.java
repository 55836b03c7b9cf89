/*
 * Runs the full data download and the automatic sync against a data folder that the app reaches
 * only through a documents-provider tree grant, with the harness in its non-legacy storage mode.
 * setUp links the account, backs the storage provider with a temporary folder and takes the grant
 * before each test, so every test starts from a granted, empty Dormevex folder. Each test seeds
 * the server's copy and the local folder, opens the screen or activity that starts the service,
 * and idles the phone so the work completes. It then checks the files on both sides.
 */
package com.dormevex.dbxsync;

import static com.dormevex.dbxsync.AppHarness.read;
import static com.dormevex.dbxsync.AppHarness.write;
import static com.dormevex.dbxsync.FullTransferTest.T1;
import static com.dormevex.dbxsync.FullTransferTest.T2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;
import com.dormevex.stubs.Phone;
import com.dormevex.stubs.ShadowDocumentsProviderQuery;
import com.dormevex.stubs.ShadowPhoneContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/** The jobs on a data folder granted through the folder picker (FileEx's document kind). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowDocumentsProviderQuery.class, ShadowPhoneContext.class})
public class ScopedStorageTest {
    private AppHarness h;
    private File data;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness(false);
        h.link();
        File storage = new File(h.tmp, "storage");
        data = new File(storage, "Dormevex");
        data.mkdirs();
        h.phone.addDocumentsProvider(Phone.STORAGE_AUTHORITY, storage);
        // The grant is taken directly instead of through the folder picker, which
        // SettingsScreenTest drives, so the jobs find the folder granted from the start.
        DirGrantMan.takeDataDirPermission(h.app, Phone.storageTreeUri("Dormevex"));
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void downloadDataIntoGrantedFolder() throws Exception {
        write(h.server("NES/save/a.sav"), "new", T2);
        write(h.server("GBA/state/c.jg1"), "only on server", T1);
        h.phone.serve(DbxFullDlUlService.class);
        DbxSyncPrefActivity a = Robolectric.buildActivity(DbxSyncPrefActivity.class, new Intent()).setup().get();
        h.phone.idle();
        SettingsScreenTest.click(a, R.string.pref_key_sync_download_data);
        h.phone.idle();

        assertTrue(new File(data, ".nomedia").exists());
        // a.sav is the only entry in NES/save, so the download leaves no other file, such as a
        // partial copy, beside it.
        assertArrayEquals(new String[] {"a.sav"}, new File(data, "NES/save").list());
        assertEquals("new", read(new File(data, "NES/save/a.sav")));
        assertEquals("only on server", read(new File(data, "GBA/state/c.jg1")));
        FileEx saved = EmuProduct.convertToLocalPath(h.app, EmuProduct.EMU_NES, "a.sav", false);
        // The local copy carries the server's time T2, which the second run below compares
        // against.
        assertEquals(T2, new DbxAccess(h.app).getLastModified(saved));

        // a second run finds nothing newer on the server
        new File(data, "NES/save/a.sav").setLastModified(T2 + 1000);
        // The local file is now at T2 + 1000 ms while the server stays at T2, so the server's
        // changed content is not newer and must not replace "new".
        write(h.server("NES/save/a.sav"), "not newer", T2);
        a.finish();
        SettingsScreenTest.click(Robolectric.buildActivity(DbxSyncPrefActivity.class, new Intent()).setup().get(),
                R.string.pref_key_sync_download_data);
        h.phone.idle();
        assertEquals("new", read(new File(data, "NES/save/a.sav")));
    }

    @Test
    public void autoSyncOnGrantedFolder() throws Exception {
        h.setPref(R.string.pref_key_autosync_enable, true);
        write(new File(data, "NES/save/Game.sav"), "local only", T1);
        write(new File(data, "NES/state/Game.jn0"), "old state", T1);
        write(h.server("NES/state/Game.jn0"), "new state", T2);
        h.phone.serve(DbxDlUlService.class);
        Activity a = Robolectric.buildActivity(DbxDlUlActivity.class, DlUlActivityTest.call(null)).setup().get();
        h.phone.idle();

        // One run goes both ways: the save that exists only locally is uploaded, and the state
        // that is newer on the server (T2 over T1) replaces the local one.
        assertEquals("local only", read(h.server("NES/save/Game.sav")));
        assertEquals("new state", read(new File(data, "NES/state/Game.jn0")));
        assertEquals(Activity.RESULT_OK, AppHarness.resultCode(a));
    }
}
