/*
 * Checks the DbxAccess behaviour the transfers depend on, against a DropboxServer with legacy
 * storage: listing across pages, lookup regardless of case, telling a missing folder from a failed
 * call, file times after a download, and missing server files treated as done.
 */
package com.dormevex.dbxsync;

import static com.dormevex.dbxsync.AppHarness.local;
import static com.dormevex.dbxsync.AppHarness.write;
import static com.dormevex.dbxsync.FullTransferTest.T1;
import static com.dormevex.dbxsync.FullTransferTest.T2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dormevex.fileutils.FileEx;
import com.dormevex.stubs.DropboxServer;
import com.dropbox.core.v2.files.FileMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules of DbxAccess that the transfers rest on, against the Dropbox stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DbxAccessTest {
    private AppHarness h;
    private DbxAccess dbx;

    @Before
    public void setUp() throws Exception {
        h = new AppHarness(true);
        h.link();
        dbx = new DbxAccess(h.app);
        // init is expected to succeed once link() has saved a credential.
        assertTrue(dbx.init());
    }

    @After
    public void tearDown() {
        h.close();
    }

    @Test
    public void listFilesReadsEveryPageAndTellsMissingFromFailed() throws Exception {
        // Two more files than one page holds, so the count below is only reached if listFiles goes
        // on to the next page.
        for (int i = 0; i < DropboxServer.PAGE_SIZE + 2; i++) {
            write(h.server.fileAt("/Dormevex/NES/save/g" + i + ".sav"), "s", T1);
        }
        h.server.fileAt("/Dormevex/NES/save/folder").mkdirs();
        ArrayList<FileMetadata> files = dbx.listFiles("/Dormevex/NES/save");
        // The subfolder made above is not counted, so exactly the PAGE_SIZE + 2 files come back.
        assertEquals(DropboxServer.PAGE_SIZE + 2, files.size());
        assertEquals(T1, files.get(0).getClientModified().getTime());
        // The path is matched without regard to case, and the server's own spelling is returned.
        assertEquals("/Dormevex/NES/save/g1.sav", dbx.findFileMetadata(files, "/DORMEVEX/nes/save/G1.SAV").getPathDisplay());

        assertTrue(dbx.listFiles("/Dormevex/SNES/save").isEmpty());
        h.server.stop();
        // A missing folder gives an empty list, a stopped server null.
        assertNull(dbx.listFiles("/Dormevex/NES/save"));
    }

    @Test
    public void downloadedFileKeepsServerTimeUntilTouched() throws Exception {
        write(h.server.fileAt("/Dormevex/NES/save/a.sav"), "server", T1);
        FileEx f = FileEx.fromPath(h.app, local("NES/save/a.sav").getPath());
        local("NES/save").mkdirs();
        assertTrue(dbx.downloadFile(f, "/Dormevex/NES/save/a.sav"));
        // getLastModified gives the server's T1 right after the download, and the file's own time
        // once it is changed to T2.
        assertEquals(T1, dbx.getLastModified(f));

        local("NES/save/a.sav").setLastModified(T2);
        assertEquals(T2, dbx.getLastModified(f));
    }

    @Test
    public void missingServerFilesCountAsDone() throws Exception {
        FileEx f = FileEx.fromPath(h.app, local("NES/save/none.sav").getPath());
        local("NES/save").mkdirs();
        // A file absent on the server counts as downloaded, leaving no file and no .temp beside
        // it; deleting it also succeeds.
        assertTrue(dbx.downloadFile(f, "/Dormevex/NES/save/none.sav"));
        assertFalse(local("NES/save/none.sav").exists());
        assertFalse(local("NES/save/none.sav.temp").exists());
        assertTrue(dbx.delete("/Dormevex/NES/save/none.sav"));
        assertNull(dbx.getFileMetadata("/Dormevex/NES/save/none.sav"));
    }
}
