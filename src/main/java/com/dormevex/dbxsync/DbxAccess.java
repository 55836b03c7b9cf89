/*
 * Wraps Dropbox API v2 calls used to sync local files: it keeps the OAuth result in the default
 * SharedPreferences, builds a DbxClientV2 from it, and offers listing, search, metadata, upload,
 * download and delete. Calls go in this order: isAuthenticated, then auth if needed, then
 * saveCredential once the auth activity returns, then init. init must return true before any file
 * call, since every file call uses mClient. A private preferences-backed table records the local
 * and server modification times for each local path after a download. getLastModified uses it to
 * report the server time for a file not touched since then, and uploadFile sends that time back.
 */
package com.dormevex.dbxsync;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.android.AuthActivity;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DeleteErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.LookupError;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.SearchMatchV2;
import com.dropbox.core.v2.files.SearchV2Result;
import com.dropbox.core.v2.files.WriteMode;
import com.dormevex.fileutils.FileEx;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class DbxAccess {

    /**
     * Keys in the default SharedPreferences; the token and the serialized credential have separate
     * keys, so both can exist and each is cleared on its own.
     */
    private static final String PEF_KEY_ACCESS_TOKEN    = "AccessToken";
    private static final String PEF_KEY_DBX_CREDENTIAL  = "DbxCredential";
    /**
     * When true, auth and saveCredential use the PKCE flow and a DbxCredential; when false they
     * use the access-token flow.
     */
    private static final boolean USE_SLT = true;

    private Context           mContext = null;
    private DbxClientV2       mClient  = null;
    /**
     * Per-file record of local and server modification times, written after each successful
     * download and read by getLastModified.
     */
    private DbxDownloadDatabase mDatabase = null;
    public  static final String       APP_KEY = AppDef.APP_KEY;


    //  Constructor
    DbxAccess( Context context ) {
        mContext = context;
        mDatabase = new DbxDownloadDatabase( context );
    }


    private String loadAccessToken() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
        return( pref.getString(PEF_KEY_ACCESS_TOKEN, null) );
    }
    private void saveAccessToken() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
        String accessToken = pref.getString( PEF_KEY_ACCESS_TOKEN, null );

        // An already stored token is never replaced, so a new OAuth result is ignored until
        // clearCredential has removed the old one.
        if (accessToken != null) return;
        accessToken = Auth.getOAuth2Token();
        if (accessToken == null) return;

        pref.edit().putString( PEF_KEY_ACCESS_TOKEN, accessToken ).commit();
    }
    private void clearAccessToken() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
        pref.edit().remove( PEF_KEY_ACCESS_TOKEN ).commit();

        // Also clear the result held by the auth activity.
        AuthActivity.result = null;
    }

    /**
     * Returns null both when nothing is stored and when the stored JSON cannot be parsed, so a
     * corrupt entry reads as not authenticated.
     */
    private DbxCredential loadDbxCredential() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
        String json = pref.getString(PEF_KEY_DBX_CREDENTIAL, null);
        if (json == null) return null;

        DbxCredential cred = null;
        try {
            cred = DbxCredential.Reader.readFully(json);
        }
        catch (JsonReadException e) {
            return null;
        }

        return cred;
    }

    private void saveDbxCredential() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
        String stored = pref.getString( PEF_KEY_DBX_CREDENTIAL, null );

        // As with the access token, an existing stored credential blocks saving a newer one;
        // clearCredential must run first.
        if (stored != null) return;
        DbxCredential cred = Auth.getDbxCredential();
        if (cred == null) return;

        // Stored as the credential's text form so that loadDbxCredential can parse it back with
        // DbxCredential.Reader.
        pref.edit().putString( PEF_KEY_DBX_CREDENTIAL, cred.toString() ).commit();
    }

    private  void clearDbxCredential() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences( mContext );
        pref.edit().remove( PEF_KEY_DBX_CREDENTIAL ).commit();

        // Also clear the result held by the auth activity.
        AuthActivity.result = null;
    }
    /**
     * Call after the auth activity has returned; it takes the result that Auth holds from that
     * flow and keeps it in preferences.
     */
    public void saveCredential() {
        if (USE_SLT) {
            saveDbxCredential();
        }
        else {
            saveAccessToken();
        }
    }

    /**
     * Clears both stored forms whatever USE_SLT is, and each clear resets AuthActivity.result so a
     * stale result is not saved again.
     */
    public void clearCredential() {
        clearAccessToken();
        clearDbxCredential();
    }

    //  If isAuthenticated is false, you must call auth() to do OAuth.
    public boolean isAuthenticated() {
        String     accessToken = loadAccessToken();
        DbxCredential cred   = loadDbxCredential();
        // Either stored form is enough; the credential is only checked for being parseable here,
        // not checked against the server.
        return( accessToken != null || cred != null );
    }

    //  Starts the OAuth flow.
    public void auth() {
        // These scopes are passed only to the PKCE flow; the other branch requests none.
        List<String> scope = Arrays.asList(
                "account_info.read",
                "files.metadata.write",
                "files.metadata.read",
                "files.content.write",
                "files.content.read");

        DbxRequestConfig config = DbxRequestConfig
                .newBuilder(mContext.getString(R.string.app_name))
                .build();

        if (USE_SLT) {
            Auth.startOAuth2PKCE( mContext, APP_KEY, config, scope );
        }
        else {
            Auth.startOAuth2Authentication( mContext, APP_KEY );
        }
    }

    //  When isAuthenticated is true, you must call init() to do your processing.
    public boolean init() {
        // Reuses an existing client; uninit sets it back to null so the next init rebuilds it from
        // storage.
        if ( mClient != null ) {
            return true;
        }

        String     accessToken = loadAccessToken();
        DbxCredential cred   = loadDbxCredential();

        DbxRequestConfig config = DbxRequestConfig
                .newBuilder(mContext.getString(R.string.app_name))
                .build();
        //  A stored access token takes precedence over a stored credential.
        if ( accessToken != null ) {
            mClient = new DbxClientV2( config, accessToken );
        }
        else {
            // Returns false with mClient still null when neither form is stored, so no file call
            // may follow.
            if ( cred == null ) return false;
            mClient = new DbxClientV2( config, cred );
        }
        return true;
    }

    //  You can call uninit() to free some resources.
    public void uninit() {
        mClient = null;
    }


    /**
     * While the file's mtime still equals the one recorded at download, the recorded server time
     * is returned. Example: a download stored local 1700 and server 1200, so a file still at 1700
     * reports 1200; once it is edited to 1800, the entry is dropped and 1800 is returned.
     */
    public long getLastModified( FileEx f ) {
        long localTime = f.lastModified();
        DbxDownloadDatabase.Time t = mDatabase.get( f );

        if (t == null) {
            return localTime;
        }

        if (localTime != t.localTime) {
            mDatabase.remove( f );
            return localTime;
        }

        return t.serverTime;
    }


    //  **********************************************************************************

    public ArrayList<FileMetadata> listFiles( String dir ) {
        ArrayList<FileMetadata> fileArrayList = new ArrayList<FileMetadata>();
        ListFolderResult result;

        try {
            // Pages through the results with listFolderContinue until getHasMore is false,
            // collecting entries from every page.
            result = mClient.files().listFolder( dir );
            while ( true ) {
                for (Metadata m : result.getEntries()) {
                    try {
                        // Entries that are not files fail the cast and are skipped, so only files
                        // are returned.
                        fileArrayList.add( (FileMetadata)m );
                    }
                    catch (Exception e) {}
                }
                if ( !result.getHasMore()) {
                    break;
                }

                result = mClient.files().listFolderContinue( result.getCursor() );
            }
        }
        catch (ListFolderErrorException e) {
            // A missing folder yields an empty list and any other listing error yields null, so
            // callers can tell an empty location from a failure.
            if ( e.errorValue.getPathValue() == LookupError.NOT_FOUND ) {
                return fileArrayList;
            }
            return null;
        }
        catch (DbxException e) {
            return null;
        }

        return fileArrayList;
    }

    //  **********************************************************************************

    public boolean existNewerFile( Date local, Date server, boolean sendMinus ) {
        // With sendMinus true the result is true when server is the same as or later than local;
        // with it false, true when server is the same as or earlier than local. Equal dates return
        // true either way.
        if (sendMinus) {
            if (server.compareTo(local) < 0) {
                return false;
            }
        }
        else {
            if (server.compareTo(local) > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns false if the local file is missing or the metadata call fails. The local date comes
     * from getLastModified, so a downloaded file left untouched is compared by its recorded server
     * time.
     */
    public boolean existNewerFile( FileEx fLocal, String path, boolean sendMinus ) {
        if ( !fLocal.exists() ) {
            return false;
        }

        Date dateServer;
        try {
            FileMetadata metadataServer = (FileMetadata) mClient.files().getMetadata( path );
            dateServer = metadataServer.getClientModified();
        }
        catch (DbxException e) {
            return false;
        }
        Date dateLocal = new Date( getLastModified(fLocal) );

        return existNewerFile( dateLocal, dateServer, sendMinus );
    }

    //  True if the server date is not older than the local file; false if the local file is missing.
    public boolean existNewerFileU( Date dateServer, FileEx fLocal ) {
        if ( !fLocal.exists() ) {
            return false;
        }
        Date dateLocal = new Date( getLastModified(fLocal) );

        if (dateServer.compareTo(dateLocal) >= 0) {
            return true;
        }
        return false;
    }

    //  True if the server date is not newer than the local file; false if the local file is missing.
    public boolean existNewerFileD( Date dateServer, FileEx fLocal ) {
        if ( !fLocal.exists() ) {
            return false;
        }
        Date dateLocal = new Date( getLastModified(fLocal) );

        if (dateServer.compareTo(dateLocal) <= 0) {
            return true;
        }
        return false;
    }

    //  **********************************************************************************

    public boolean uploadFile( FileEx fLocal, String path ) {
        FileMetadata    metadata;
        InputStream     is = null;
        long            time;

        try {
            // Using getLastModified rather than the raw mtime means a file unchanged since
            // download is uploaded with its original server time, so both sides keep equal
            // timestamps.
            time = getLastModified( fLocal );
            Date modifyDate = new Date( time );
            is = fLocal.openInputStream();

            // OVERWRITE replaces any server file at path instead of keeping both.
            metadata = mClient.files().uploadBuilder( path )
                    .withMode(WriteMode.OVERWRITE)
                    .withClientModified( modifyDate )
                    .uploadAndFinish( is );

            is.close();
        } catch (Exception e) {
            try { if ( is != null ) is.close(); } catch (Exception ignored) {}
            return false;
        }

        return true;
    }


    public boolean downloadFile( FileEx fLocal, String path) {
        // The download goes to a separate temp file first, so a failed transfer leaves the
        // existing local file as it was.
        FileEx fTemp = FileEx.fromUriWithAppendPath( mContext, fLocal.getUri(), ".temp" );
        FileMetadata metadata;
        OutputStream os = null;

        try {
            os = fTemp.openOutputStream();
            metadata = mClient.files().downloadBuilder( path ).download( os );
            os.flush();
            os.close();

            Date date = metadata.getClientModified();
            long time = date.getTime();

            // The existing file is removed before the temp file is renamed to its name.
            if ( fLocal.exists() ) {
                fLocal.delete();
            }
            fTemp.renameTo( fLocal.getName() );
            // Recorded after the rename, so the stored local time is the new file's mtime, paired
            // with the server's client-modified time for getLastModified.
            mDatabase.put( fLocal, time );
        } catch (DownloadErrorException e) {
            try { if ( os != null ) os.close(); } catch (Exception ignored) {}
            fTemp.delete();
            // A file missing on the server counts as success with nothing written; every failure
            // path deletes the temp file.
            if ( e.errorValue.getPathValue() == LookupError.NOT_FOUND ) {
                return true;
            }
            return false;
        } catch (Exception e) {
            try { if ( os != null ) os.close(); } catch (Exception ignored) {}
            fTemp.delete();
            return false;
        }

        return true;
    }

    public ArrayList<FileMetadata> searchDataFile( int emuIndex, FileEx f ) {
        // The query is the display name followed by ".*". Results are then kept only if their
        // display path starts with /Dormevex/ plus the emulator's directory name, compared
        // case-sensitively.
        String query = f.getDisplayName() + ".*";
        String match = "/Dormevex/" + EmuProduct.getDirNameFromEmuIndex( emuIndex ) + "/";
        ArrayList<FileMetadata> fileList = new ArrayList<FileMetadata>();

        try {
            SearchV2Result result = mClient.files().searchV2( query );
            for (SearchMatchV2 m : result.getMatches()) {
                try {
                    // Matches that are not files fail the cast and are skipped.
                    FileMetadata fm = (FileMetadata) m.getMetadata().getMetadataValue();
                    if ( !fm.getPathDisplay().startsWith( match ) ) continue;
                    fileList.add( fm );
                }
                catch (Exception e) {}
            }
        } catch (DbxException e) {
            return null;
        }

        return fileList;
    }


    public boolean delete( String path ) {
        try {
            mClient.files().deleteV2( path );
        }
        catch (DeleteErrorException e) {
            // Deleting a path that is already gone counts as success.
            if ( e.errorValue.getPathLookupValue() == LookupError.NOT_FOUND ) {
                return true;
            }
            return false;
        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    public FileMetadata findFileMetadata( ArrayList<FileMetadata> arrayList, String path ) {
        if ( arrayList == null ) {
            return null;
        }
        // The match ignores case, since the path is lowercased and compared with Dropbox's
        // lowercased path; a null list, as listFiles returns on error, gives null.
        String p = path.toLowerCase();
        for (FileMetadata m : arrayList) {
            if ( p.equals(m.getPathLower()) ) {
                return m;
            }
        }
        return null;
    }

    public FileMetadata getFileMetadata(String path) {
        try {
            Metadata metadata = mClient.files().getMetadata(path);
            // Folders and other non-file metadata give null, as do API errors.
            if (metadata instanceof FileMetadata) return (FileMetadata) metadata;
        }
        catch (DbxException e) {
            e.printStackTrace();
        }

        return null;
    }


    //  **********************************************************************************
    private class DbxDownloadDatabase {
        /**
         * Keeps one entry per local path in its own private preferences file named after this
         * class. Each value is "localTime,serverTime" in epoch milliseconds, e.g. "1700,1200".
         */
        Context             mContext      = null;
        SharedPreferences   mPreferences = null;

        DbxDownloadDatabase( Context context ) {
            mContext     = context;
            mPreferences = context.getSharedPreferences( DbxDownloadDatabase.class.getName(), Context.MODE_PRIVATE );
        }

        private void put( String localPath, long serverTime ) {
            FileEx f = FileEx.fromPath( mContext, localPath );
            put( f, serverTime );
        }
        private void put( FileEx f, long serverTime ) {
            // Nothing is recorded for a file that does not exist, so an entry always holds a real
            // local time.
            if ( !f.exists() )  return;
            long localTime = f.lastModified();
            String value = Long.toString(localTime) + "," + Long.toString(serverTime);
            mPreferences.edit().putString( f.getPath(), value ).commit();
        }

        private DbxDownloadDatabase.Time get( FileEx f ) {
            return get( f.getPath() );
        }
        private DbxDownloadDatabase.Time get( String localPath ) {
            String value = mPreferences.getString( localPath, null );
            if ( value == null ) return null;
            // A value without a comma, or with a part that does not parse as a number, is treated
            // as no entry rather than an error.
            int commaPos = value.indexOf( ',' );
            if ( commaPos == -1 ) return null;
            try {
                String localTimeStr  = value.substring( 0, commaPos );
                String serverTimeStr = value.substring( commaPos+1, value.length() );
                DbxDownloadDatabase.Time t = new DbxDownloadDatabase.Time();
                t.localTime  = Long.parseLong( localTimeStr );
                t.serverTime = Long.parseLong( serverTimeStr );
                return t;
            }
            catch (Exception e) {
                return null;
            }
        }

        private void remove( FileEx f ) {
            remove( f.getPath() );
        }
        private void remove( String localPath ) {
            mPreferences.edit().remove( localPath ).commit();
        }


        private class Time {
            /**
             * -1 means not set; get returns an instance only after both fields have been parsed.
             */
            long localTime  = -1;
            long serverTime = -1;
        }
    }
}
