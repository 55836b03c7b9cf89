package com.dormevex.fileutils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * One file or folder, either a plain file or a document under a tree granted through the storage
 * access framework. Document ids are path-like, as the system's storage provider makes them, so a
 * child's id is the parent's id + "/" + the child path.
 */
public class FileEx implements Comparable<FileEx> {
    private static final String GAME_PROVIDER_SUFFIX = ".gameprovider";

    private final Context mContext;
    private File mFile = null;      // plain file
    private Uri mTreeUri = null;    // document: the tree it is reached through
    private String mDocId = null;   // document: its id

    private FileEx(Context context, File file) {
        mContext = context;
        mFile = file;
    }

    private FileEx(Context context, Uri treeUri, String docId) {
        mContext = context;
        mTreeUri = treeUri;
        mDocId = docId;
    }

    private static boolean isDocumentUri(Uri uri) {
        return ContentResolver.SCHEME_CONTENT.equals(uri.getScheme());
    }

    private static FileEx fromUri(Context context, Uri uri) {
        if (!isDocumentUri(uri)) {
            return new FileEx(context, new File(uri.getPath()));
        }
        // A tree URI stands for the tree's own document; a document URI under a tree for that one.
        List<String> segments = uri.getPathSegments();
        String docId = (segments.size() >= 4 && "document".equals(segments.get(2)))
                ? DocumentsContract.getDocumentId(uri) : DocumentsContract.getTreeDocumentId(uri);
        return new FileEx(context, uri, docId);
    }

    /**
     * A path, a URI without scheme or with file:, or a content: URI of a tree or of a document
     * under one.
     */
    public static FileEx fromPath(Context context, String path) {
        return fromUri(context, Uri.parse(path));
    }

    public static FileEx fromUriWithChildPath(Context context, Uri uri, String childPath) {
        FileEx parent = fromUri(context, uri);
        String child = trimSlashes(childPath);
        if (parent.mFile != null) {
            return new FileEx(context, new File(parent.mFile, child));
        }
        return new FileEx(context, parent.mTreeUri, parent.mDocId + "/" + child);
    }

    /**
     * The same folder, the name with the suffix appended, e.g. "a.sav" and ".temp" give "a.sav.temp".
     */
    public static FileEx fromUriWithAppendPath(Context context, Uri uri, String suffix) {
        FileEx f = fromUri(context, uri);
        if (f.mFile != null) {
            return new FileEx(context, new File(f.mFile.getPath() + suffix));
        }
        return new FileEx(context, f.mTreeUri, f.mDocId + suffix);
    }

    /**
     * The game folder that an emulator package shares through its "<package>.gameprovider": the
     * folder dirName, or the file of that name in it when path is given.
     */
    public static FileEx fromGameProviderPath(Context context, String packageName, String dirName, String path) {
        Uri treeUri = DocumentsContract.buildTreeDocumentUri(packageName + GAME_PROVIDER_SUFFIX, dirName);
        String docId = (path == null) ? dirName : dirName + "/" + new File(path).getName();
        return new FileEx(context, treeUri, docId);
    }

    private static String trimSlashes(String path) {
        int start = 0, end = path.length();
        while (start < end && path.charAt(start) == '/') start++;
        while (end > start && path.charAt(end - 1) == '/') end--;
        return path.substring(start, end);
    }

    private ContentResolver resolver() {
        return mContext.getContentResolver();
    }

    public Uri getUri() {
        if (mFile != null) {
            return Uri.fromFile(mFile);
        }
        return DocumentsContract.buildDocumentUriUsingTree(mTreeUri, mDocId);
    }

    /**
     * The absolute path of a plain file, the URI of a document; fromPath takes either back.
     */
    public String getPath() {
        if (mFile != null) {
            return mFile.getAbsolutePath();
        }
        return getUri().toString();
    }

    public String getName() {
        if (mFile != null) {
            return mFile.getName();
        }
        int pos = Math.max(mDocId.lastIndexOf('/'), mDocId.lastIndexOf(':'));
        return mDocId.substring(pos + 1);
    }

    /**
     * The name without its extension, e.g. "Game.v1.nes" gives "Game.v1".
     */
    public String getDisplayName() {
        String name = getName();
        int pos = name.lastIndexOf('.');
        return (pos == -1) ? name : name.substring(0, pos);
    }

    @Override
    public String toString() {
        return getPath();
    }

    /**
     * Reads one column of the document; null when it does not exist or can't be reached.
     */
    private Cursor queryDocument(String column) {
        try {
            Cursor c = resolver().query(getUri(), new String[] { column }, null, null, null);
            if (c == null) {
                return null;
            }
            if (!c.moveToFirst()) {
                c.close();
                return null;
            }
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    private long queryLong(String column) {
        Cursor c = queryDocument(column);
        if (c == null) {
            return 0;
        }
        try {
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    public boolean exists() {
        if (mFile != null) {
            return mFile.exists();
        }
        Cursor c = queryDocument(Document.COLUMN_DOCUMENT_ID);
        if (c == null) {
            return false;
        }
        c.close();
        return true;
    }

    public long lastModified() {
        if (mFile != null) {
            return mFile.lastModified();
        }
        return queryLong(Document.COLUMN_LAST_MODIFIED);
    }

    public long length() {
        if (mFile != null) {
            return mFile.length();
        }
        return queryLong(Document.COLUMN_SIZE);
    }

    public boolean delete() {
        if (mFile != null) {
            return mFile.delete();
        }
        try {
            return DocumentsContract.deleteDocument(resolver(), getUri());
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Renames in the same folder; this object then stands for the renamed file.
     */
    public boolean renameTo(String newName) {
        if (mFile != null) {
            File dest = new File(mFile.getParentFile(), newName);
            if (!mFile.renameTo(dest)) {
                return false;
            }
            mFile = dest;
            return true;
        }
        try {
            Uri renamed = DocumentsContract.renameDocument(resolver(), getUri(), newName);
            if (renamed == null) {
                return false;
            }
            mDocId = DocumentsContract.getDocumentId(renamed);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public InputStream openInputStream() throws IOException {
        if (mFile != null) {
            return new FileInputStream(mFile);
        }
        return resolver().openInputStream(getUri());
    }

    /**
     * Creates the file when it is missing; an existing one is truncated.
     */
    public OutputStream openOutputStream() throws IOException {
        if (mFile != null) {
            return new FileOutputStream(mFile);
        }
        if (!exists() && !createFile()) {
            throw new IOException("cannot create " + getPath());
        }
        return resolver().openOutputStream(getUri(), "wt");
    }

    /**
     * The folder's entries, or null when it can't be listed (missing, not a folder, no provider).
     */
    public FileEx[] listFiles() {
        if (mFile != null) {
            File[] files = mFile.listFiles();
            if (files == null) {
                return null;
            }
            FileEx[] result = new FileEx[files.length];
            for (int i = 0; i < files.length; i++) {
                result[i] = new FileEx(mContext, files[i]);
            }
            return result;
        }
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(mTreeUri, mDocId);
        ArrayList<FileEx> list = new ArrayList<FileEx>();
        try (Cursor c = resolver().query(childrenUri,
                new String[] { Document.COLUMN_DOCUMENT_ID }, null, null, null)) {
            if (c == null) {
                return null;
            }
            while (c.moveToNext()) {
                list.add(new FileEx(mContext, mTreeUri, c.getString(0)));
            }
        } catch (Exception e) {
            return null;
        }
        return list.toArray(new FileEx[0]);
    }

    public boolean createDirectory() {
        if (mFile != null) {
            return mFile.mkdir();
        }
        return createDocument(Document.MIME_TYPE_DIR);
    }

    public boolean createFile() {
        if (mFile != null) {
            try {
                return mFile.createNewFile();
            } catch (IOException e) {
                return false;
            }
        }
        return createDocument("application/octet-stream");
    }

    private boolean createDocument(String mimeType) {
        int pos = mDocId.lastIndexOf('/');
        if (pos == -1) {
            return false;
        }
        Uri parentUri = DocumentsContract.buildDocumentUriUsingTree(mTreeUri, mDocId.substring(0, pos));
        try {
            return DocumentsContract.createDocument(resolver(), parentUri, mimeType, getName()) != null;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public int compareTo(FileEx other) {
        return getName().compareTo(other.getName());
    }
}
