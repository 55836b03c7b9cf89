/*
 * Checks when DirGrantMan counts the data folder as granted: always on legacy external storage,
 * and on scoped storage only while a persisted tree permission for the saved folder is held.
 * ShadowEnvironment switches the storage mode in each test.
 */
package com.dormevex.grant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DirGrantManTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void legacyStorageNeedsNoGrant() {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        assertTrue(DirGrantMan.isExternalStorageLegacy());
        assertTrue(DirGrantMan.isGrantedAccessDataDir(ctx));
    }

    @Test
    public void scopedStorageNeedsTheHeldGrant() {
        ShadowEnvironment.setIsExternalStorageLegacy(false);
        assertFalse(DirGrantMan.isExternalStorageLegacy());
        // Nothing is saved yet, so the path is null and access is refused.
        assertNull(DirGrantMan.loadDataDirPath(ctx));
        assertFalse(DirGrantMan.isGrantedAccessDataDir(ctx));

        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Dormevex");
        // This saves the tree URI and persists the permission; the check needs both, as the
        // release below shows.
        DirGrantMan.takeDataDirPermission(ctx, tree);
        assertEquals(tree.toString(), DirGrantMan.loadDataDirPath(ctx));
        assertTrue(DirGrantMan.isGrantedAccessDataDir(ctx));

        // a grant revoked in the system settings no longer counts
        ctx.getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        assertFalse(DirGrantMan.isGrantedAccessDataDir(ctx));
    }
}
