/*
 * Part of the PHONE STAND-IN (Robolectric is the host). Robolectric's ShadowContentResolver.query
 * calls a provider's pre-O query(), which DocumentsProvider makes throw "Pre-Android-O query format
 * not supported". A real device goes through query(Uri, String[], Bundle, CancellationSignal);
 * this routes there, as the platform does.
 */
package com.dormevex.stubs;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProviderQuery {
    @RealObject DocumentsProvider realProvider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return realProvider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), null);
    }

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
            CancellationSignal signal) {
        return realProvider.query(uri, projection, ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder), signal);
    }
}
