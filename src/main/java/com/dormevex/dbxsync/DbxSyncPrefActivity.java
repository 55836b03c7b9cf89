/*
 * Hosts the sync settings screen: a nested preference fragment shows the account link entry, the
 * auto-sync options and four manual transfer entries, and passes taps to the enclosing activity,
 * which owns the DbxAccess object and a binding to DbxFullDlUlService. A transfer starts once the
 * notification permission is settled, the account is authenticated and the device is online; the
 * activity then starts the service with an action string and a force-overwrite flag. The service
 * reports start, progress and finish through a Handler set on its ControllBinder, and the activity
 * mirrors these in a horizontal ProgressDialog while the preferences stay disabled.
 * updatePreferences recomputes which entries are enabled from the binder state, authentication,
 * storage permission and the data directory grant, which on scoped storage comes from a document
 * tree picker.
 */
package com.dormevex.dbxsync;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;

import com.dormevex.grant.DirGrantMan;

public class DbxSyncPrefActivity extends Activity {
    /**
     * Preference screen that sends its clicks to DbxSyncPrefActivity and exposes the overwrite and
     * auto-sync checkboxes to it; it keeps no state of its own beyond the preference references.
     */
    public static class DbxSyncPrefFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        /**
         * Serves as both the link and the unlink entry; its title and summary are switched in
         * updatePreferences according to isAuthenticated().
         */
        private Preference mPrefLink = null;
        private CheckBoxPreference mPrefEnableAutoSync = null;
        private CheckBoxPreference mPrefIgnoreFailire = null;
        private Preference mPrefUploadData = null;
        private Preference mPrefDownloadData = null;
        private Preference mPrefUploadGame = null;
        private Preference mPrefDownloadGame = null;
        private CheckBoxPreference mPrefOverwrite = null;

        /**
         * The fragment is only ever added by DbxSyncPrefActivity.onCreate, so the cast holds while
         * the fragment is attached.
         */
        private DbxSyncPrefActivity getParent() {
            return (DbxSyncPrefActivity) getActivity();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The preferences must be inflated before the findPreference calls below, which would
            // otherwise return null.
            addPreferencesFromResource(R.xml.pref);

            AppDef.createNotificationChannel(getActivity());

            mPrefLink = findPreference(getString(R.string.pref_key_account_link));
            mPrefUploadData = findPreference(getString(R.string.pref_key_sync_upload_data));
            mPrefDownloadData = findPreference(getString(R.string.pref_key_sync_download_data));
            mPrefUploadGame = findPreference(getString(R.string.pref_key_sync_upload_game));
            mPrefDownloadGame = findPreference(getString(R.string.pref_key_sync_download_game));
            // These three keys must map to CheckBoxPreference entries in the XML, or the casts
            // throw ClassCastException.
            mPrefEnableAutoSync = (CheckBoxPreference) findPreference(getString(R.string.pref_key_autosync_enable));
            mPrefIgnoreFailire = (CheckBoxPreference) findPreference(getString(R.string.pref_key_autosync_ignore_failure));
            mPrefOverwrite = (CheckBoxPreference) findPreference(getString(R.string.pref_key_advanced_force_overwrite));

            // Returning true from each listener marks the click as handled, so no further
            // preference processing runs.
            mPrefLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getParent().onLink();
                    return true;
                }
            });
            mPrefUploadData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getParent().onStartUploadData();
                    return true;
                }
            });
            mPrefDownloadData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getParent().onStartDownloadData();
                    return true;
                }
            });
            mPrefUploadGame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getParent().onStartUploadGame();
                    return true;
                }
            });
            mPrefDownloadGame.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getParent().onStartDownloadGame();
                    return true;
                }
            });

            // Binding completes asynchronously, so mServiceBinder is usually still null on this
            // first pass and everything starts disabled until onServiceConnected calls
            // updateControlls.
            updatePreferences();
        }

        /**
         * Puts the screen in one of three states: everything disabled while the service is unbound
         * or a transfer is active; only the link entry enabled when the account is unlinked or
         * storage access is missing; everything enabled otherwise.
         */
        private void updatePreferences() {
            // isServiceActive() is true for any state other than Idle, so a finished or failed
            // transfer keeps the screen locked until the binder is reset.
            if (getParent().mDbxAccess == null || getParent().mServiceBinder == null || getParent().isServiceActive()) {
                mPrefLink.setEnabled(false);
                mPrefEnableAutoSync.setEnabled(false);
                mPrefIgnoreFailire.setEnabled(false);
                mPrefUploadData.setEnabled(false);
                mPrefDownloadData.setEnabled(false);
                mPrefUploadGame.setEnabled(false);
                mPrefDownloadGame.setEnabled(false);
                mPrefOverwrite.setEnabled(false);
            }
            else {
                if (getParent().mDbxAccess.isAuthenticated()) {
                    mPrefLink.setTitle(R.string.pref_title_account_link2);
                    mPrefLink.setSummary(R.string.pref_summary_account_link2);
                } else {
                    mPrefLink.setTitle(R.string.pref_title_account_link1);
                    mPrefLink.setSummary(R.string.pref_summary_account_link1);
                }

                // All three conditions must hold, because a transfer needs both the account and
                // the data directory; without them only linking is possible, and onLink obtains
                // each missing prerequisite in turn.
                if (getParent().mDbxAccess.isAuthenticated() && getParent().checkStoragePermission() && DirGrantMan.isGrantedAccessDataDir(getContext())) {
                    mPrefLink.setEnabled(true);
                    mPrefEnableAutoSync.setEnabled(true);
                    mPrefIgnoreFailire.setEnabled(true);
                    mPrefUploadData.setEnabled(true);
                    mPrefDownloadData.setEnabled(true);
                    mPrefUploadGame.setEnabled(true);
                    mPrefDownloadGame.setEnabled(true);
                    mPrefOverwrite.setEnabled(true);
                }
                else {
                    mPrefLink.setEnabled(true);
                    mPrefEnableAutoSync.setEnabled(false);
                    mPrefIgnoreFailire.setEnabled(false);
                    mPrefUploadData.setEnabled(false);
                    mPrefDownloadData.setEnabled(false);
                    mPrefUploadGame.setEnabled(false);
                    mPrefDownloadGame.setEnabled(false);
                    mPrefOverwrite.setEnabled(false);
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        }

        /**
         * Read by startAction and sent to the service as the FORCE_OVERWRITE extra.
         */
        private boolean isForceOverwrite() {
            return mPrefOverwrite.isChecked();
        }

        /**
         * Called after unlinking so auto-sync does not stay checked with no account.
         */
        private void setEnableAutoSync(boolean enable) {
            mPrefEnableAutoSync.setChecked(enable);
        }
    }

    /**
     * Request codes share the onRequestPermissionsResult and onActivityResult switches, so their
     * ranges must not overlap: 1 for storage, 100 for the document tree, and 1000 to 1004 for
     * notifications plus the deferred action.
     */
    private static final int REQ_CODE_WRITE_STORAGE = 1;
    private static final int REQ_CODE_DOCTREE_DATA = 100;
    private static final int REQ_CODE_POST_NOTIFY = 1000;

    private DbxSyncPrefFragment mFragment = null;

    private DbxAccess mDbxAccess = null;

    private ServiceConnection mServiceConn = null;
    /**
     * Non-null only between onServiceConnected and onServiceDisconnected or unbindService; every
     * caller checks it first.
     */
    private DbxFullDlUlService.ControllBinder mServiceBinder = null;

    /**
     * Holds the dialog currently shown; it is cleared only in onProgressDialogCancel, and
     * showProgressDialog refuses to build a second one while it is set.
     */
    private ProgressDialog mProgressDialog = null;

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init() runs only for an account that is already authenticated; otherwise it is deferred
        // to onResume.
        mDbxAccess = new DbxAccess(this);
        if (mDbxAccess.isAuthenticated()) {
            mDbxAccess.init();
        }

        mFragment = new DbxSyncPrefFragment();
        // The fragment fills the activity's content view, so the activity sets no layout of its
        // own.
        getFragmentManager().beginTransaction().replace(android.R.id.content, mFragment).commit();

        // Binding here, and unbinding in onDestroy, keeps the connection for the activity's whole
        // lifetime, including rotation-free pauses.
        bindService();

        if (!checkNotificationPermission()) {
            // ACTION_NONE makes the request code exactly REQ_CODE_POST_NOTIFY, which matches no
            // transfer case, so the result only refreshes the controls.
            requestNotificationPermission(ACTION_NONE);
        }

        if (!checkStoragePermission()) {
            requestStoragePermission();
        }

        // Emulator not installed
        if (!EmuProduct.isEmuInstalled(this)) {
            showNotInstalledDialog();
        }
        // The extra defaults to true, so the error dialog appears only when the launching intent
        // explicitly passes false.
        if (!getIntent().getBooleanExtra(AppDef.INTENT_REDIRECTDIR, true)) {
            showSaveDirErrorMsg();
        }

        NotifyActivity.showNotifyMessage(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, before isAuthenticated() is read, so a credential obtained while
        // the activity was paused is picked up along with init() and a refresh of the controls.
        mDbxAccess.saveCredential();
        if (mDbxAccess.isAuthenticated()) {
            mDbxAccess.init();
            updateControlls();
        }

        // On scoped storage, checkStoragePermission() is always true, so this reopens the
        // directory picker on each resume until the data directory grant exists.
        if (!DirGrantMan.isExternalStorageLegacy()) {
            if (checkStoragePermission()) {
                if (!DirGrantMan.isGrantedAccessDataDir(this)) {
                    showDataDirDocumentTree();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unbindService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pref_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_about: {
                onAbout();
                break;
            }
            case R.id.menu_open_dropbox: {
                onOpenDropbox();
                break;
            }
            default: {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result means the request was interrupted, so nothing is started and the
        // controls are not refreshed.
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            // The deferred action is encoded in the request code; for example 1003 gives
            // startAction(3), the game upload, and it runs whatever the grant result, since the
            // notification is not a requirement for the transfer.
            case REQ_CODE_POST_NOTIFY + ACTION_UPLOADDATA:
            case REQ_CODE_POST_NOTIFY + ACTION_DOWNLOADDATA:
            case REQ_CODE_POST_NOTIFY + ACTION_UPLOADGAME:
            case REQ_CODE_POST_NOTIFY + ACTION_DOWNLOADGAME: {
                startAction(requestCode - REQ_CODE_POST_NOTIFY);
                break;
            }

            case REQ_CODE_WRITE_STORAGE: {
                if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.msg_error_no_permission), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
        // Refreshes after every non-empty result, so a new storage grant enables the link entry at
        // once.
        updateControlls();
    }

    /**
     * Without legacy external storage, access goes through the directory grant instead, so the
     * runtime permission is treated as held.
     */
    private boolean checkStoragePermission() {
        if (!DirGrantMan.isExternalStorageLegacy()) {
            return true;
        }

        return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestStoragePermission() {
        if (!DirGrantMan.isExternalStorageLegacy()) {
            return;
        }

        // Both read and write are requested, but only the first result, for
        // WRITE_EXTERNAL_STORAGE, is checked when the result arrives.
        requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE }, REQ_CODE_WRITE_STORAGE);
    }

    private boolean checkNotificationPermission() {
        // POST_NOTIFICATIONS exists only from API 33, so earlier versions count as granted and
        // never request it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestNotificationPermission(int action) {
        // Adding the action to the request code lets onRequestPermissionsResult resume the same
        // transfer once the user answers.
        requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, REQ_CODE_POST_NOTIFY + action);
    }

    private void onOpenDropbox() {
        try {
            // getLaunchIntentForPackage returns null when the app is not installed, so setFlags
            // throws and the catch opens the website instead.
            Intent intent = getPackageManager().getLaunchIntentForPackage("com.dropbox.android");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        catch (Exception ex) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.dropbox.com"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    private void onAbout() {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        }
        catch (Exception ex) {
            return;
        }

        String appName = getString(R.string.app_name);
        // Builds the app name, a newline, versionName, and versionCode in parentheses, with a
        // scoped storage note appended when legacy storage is off.
        String includeMessage = appName + "\n" + packageInfo.versionName + " (" + packageInfo.versionCode + ")";
        if (!DirGrantMan.isExternalStorageLegacy()) {
            includeMessage += "\n\nScoped storage mode";
        }

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.menu_about));
        alertDialog.setMessage(includeMessage);
        alertDialog.setPositiveButton(R.string.button_ok, null);
        alertDialog.show();
    }

    private void showUnlinkDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.pref_title_account_link2);
        alertDialog.setMessage(R.string.msg_confirm_unlink);
        alertDialog.setNegativeButton(R.string.button_cancel, null);
        // Unlinking clears the stored credential and uninitialises access before unchecking
        // auto-sync, then updateControlls drops the screen back to the link-only state.
        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mDbxAccess.clearCredential();
                mDbxAccess.uninit();
                mFragment.setEnableAutoSync(false);
                updateControlls();
            }
        });
        alertDialog.show();
    }

    private void showNotInstalledDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.msg_error_not_installed);
        // Both buttons close the activity; only OK first tries the store search, and a failure to
        // open it is ignored so finish() still runs.
        alertDialog.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        alertDialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:Sample Studio"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
                catch (Exception ex) {
                }
                finish();
            }
        });
        alertDialog.show();
    }

    private void showSaveDirErrorMsg() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
        alertDialog.setTitle(getString(R.string.app_name));
        alertDialog.setMessage(R.string.msg_error_dbx_savedir);
        alertDialog.setNegativeButton(R.string.button_ok, null);
        alertDialog.show();
    }

    /**
     * Each missing prerequisite is requested and the method returns, so the user taps again after
     * granting: first storage permission, then the data directory, and only then auth().
     */
    private void onLink() {
        if (mDbxAccess.isAuthenticated()) {
            showUnlinkDialog();
        }
        else {
            if (!checkStoragePermission()) {
                requestStoragePermission();
                return;
            }
            if (!DirGrantMan.isGrantedAccessDataDir(this)) {
                showDataDirDocumentTree();
                return;
            }
            mDbxAccess.auth();
        }
    }

    /**
     * Local action codes; the non-zero ones double as offsets added to REQ_CODE_POST_NOTIFY.
     */
    private static final int ACTION_NONE = 0;
    private static final int ACTION_UPLOADDATA = 1;
    private static final int ACTION_DOWNLOADDATA = 2;
    private static final int ACTION_UPLOADGAME = 3;
    private static final int ACTION_DOWNLOADGAME = 4;
    /**
     * Maps a local action code to the service's action string and the matching error toast, then
     * starts the service only when authenticated and online.
     */
    private void startAction(int action) {
        String dbxAction = "";
        int warningMsgId = 0;
        switch (action) {
            case ACTION_UPLOADDATA: {
                dbxAction = DbxFullDlUlService.ACTION_UPLOADDATA;
                warningMsgId = R.string.msg_error_upload;
                break;
            }
            case ACTION_DOWNLOADDATA: {
                dbxAction = DbxFullDlUlService.ACTION_DOWNLOADDATA;
                warningMsgId = R.string.msg_error_download;
                break;
            }
            case ACTION_UPLOADGAME: {
                dbxAction = DbxFullDlUlService.ACTION_UPLOADGAME;
                warningMsgId = R.string.msg_error_upload;
                break;
            }
            case ACTION_DOWNLOADGAME: {
                dbxAction = DbxFullDlUlService.ACTION_DOWNLOADGAME;
                warningMsgId = R.string.msg_error_download;
                break;
            }
            default:
                break;
        }


        // Either precondition failing shows the error toast and refreshes the controls, which
        // disables the transfer entries if the account is no longer authenticated.
        if (mDbxAccess.isAuthenticated() && AppDef.isOnline(this)) {
            Intent intent = new Intent(this, DbxFullDlUlService.class);
            intent.setAction(dbxAction);
            intent.putExtra(DbxFullDlUlService.FORCE_OVERWRITE, mFragment.isForceOverwrite());
            // A false return means the service is unbound or already busy, so the request is
            // dropped with the same error toast.
            if (!startFullDlULService(intent)) {
                Toast.makeText(this, warningMsgId, Toast.LENGTH_SHORT).show();
            }
        }
        else {
            Toast.makeText(this, warningMsgId, Toast.LENGTH_SHORT).show();
            updateControlls();
        }
    }

    private void onStartUploadData() {
        if (!checkNotificationPermission()) {
            requestNotificationPermission(ACTION_UPLOADDATA);
            return;
        }
        startAction(ACTION_UPLOADDATA);
    }

    private void onStartDownloadData() {
        if (!checkNotificationPermission()) {
            requestNotificationPermission(ACTION_DOWNLOADDATA);
            return;
        }
        startAction(ACTION_DOWNLOADDATA);
    }

    private void onStartUploadGame() {
        if (!checkNotificationPermission()) {
            requestNotificationPermission(ACTION_UPLOADGAME);
            return;
        }
        startAction(ACTION_UPLOADGAME);
    }

    private void onStartDownloadGame() {
        // This call runs before the permission check, so it happens even when the download itself
        // is deferred to the permission result.
        EmuProduct.startRomInfoService(this, EmuProduct.ACTION_SET_SEARCH_FLAG);
        if (!checkNotificationPermission()) {
            requestNotificationPermission(ACTION_DOWNLOADGAME);
            return;
        }
        startAction(ACTION_DOWNLOADGAME);
    }

    // Events sent by the service through the binder
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // START refreshes the controls, which opens the progress dialog; UPDATE only rewrites
            // its text and bar; FINISH decides between showing the result and resetting.
            switch (msg.what) {
                case DbxFullDlUlService.HANDLER_ID_START: {
                    updateControlls();
                    break;
                }
                case DbxFullDlUlService.HANDLER_ID_UPDATE: {
                    updateProgressDialog();
                    break;
                }
                case DbxFullDlUlService.HANDLER_ID_FINISH: {
                    onServiceFinish();
                    break;
                }
            }
        }
    };

    /**
     * The non-null mServiceConn guard prevents a second bind; BIND_AUTO_CREATE creates the service
     * if it is not running.
     */
    private void bindService() {
        if (mServiceConn != null) {
            return;
        }
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // Handing over mHandler is what routes the service's start, update and finish
                // messages to this activity.
                mServiceBinder = (DbxFullDlUlService.ControllBinder) binder;
                mServiceBinder.setEventHandler(mHandler);
                // A transfer already running when the activity connects, for example after
                // reopening the screen, gets its progress dialog from this refresh.
                updateControlls();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mServiceBinder = null;
                // Clearing mServiceConn as well lets a later bindService() call bind again.
                mServiceConn = null;
                updateControlls();
            }
        };

        bindService(new Intent(this, DbxFullDlUlService.class), mServiceConn, BIND_AUTO_CREATE);
    }
    private void unbindService() {
        if (mServiceBinder != null) {
            // The handler is detached before unbinding so the service stops posting messages to
            // this destroyed activity.
            mServiceBinder.setEventHandler(null);
            mServiceBinder = null;
        }

        if (mServiceConn != null) {
            unbindService(mServiceConn);
            mServiceConn = null;
        }
    }

    private boolean startFullDlULService(Intent intent) {
        if (mServiceBinder == null) {
            return false;
        }

        // Only one transfer runs at a time; any non-Idle state, including a finished but not yet
        // reset one, blocks a new start.
        if (isServiceActive()) {
            return false;
        }

        EmuProduct.startService(this, intent);
        // Refreshing right away disables the preferences and shows the dialog if the state has
        // already left Idle.
        updateControlls();
        return true;
    }

    private boolean isServiceActive() {
        if (mServiceBinder == null) {
            return false;
        }

        // Unbound counts as inactive, but updatePreferences checks the binder for null separately,
        // so the screen is still locked.
        return mServiceBinder.getState() != DbxFullDlUlService.State.Idle;
    }

    private void updateControlls() {
        mFragment.updatePreferences();

        // showProgressDialog ignores repeated calls while a dialog exists, so frequent refreshes
        // do not stack dialogs.
        if (isServiceActive()) {
            showProgressDialog();
        }
    }

    private String getTimeRemainingString() {
        if (mServiceBinder == null) {
            return "";
        }

        String remainingString = mServiceBinder.getTimeRemainingString();
        if (remainingString == null) {
            return "";
        }

        // Prefixed with a newline so it reads as a second line under the state message in the
        // dialog.
        return "\n" + String.format(getString(R.string.msg_format_time_remaining), remainingString);
    }

    /**
     * Handler for the dialog's single button, which reads Cancel while running and OK when
     * finished.
     */
    private void onProgressDialogCancel() {
        if (mServiceBinder == null) {
            return;
        }

        // A finished transfer is reset so isServiceActive() turns false and the preferences
        // unlock; a running one is only asked to cancel, and its later FINISH message finds no
        // dialog and resets in onServiceFinish.
        if (mServiceBinder.isFinished()) {
            mServiceBinder.reset();
            updateControlls();
        }
        else {
            mServiceBinder.cancel();
        }

        // The dialog dismisses itself after the button click, so dropping the reference lets
        // showProgressDialog build a new one later.
        mProgressDialog = null;
    }

    private void onServiceFinish() {
        // With a dialog open, the result stays on screen and the reset waits for the user's OK;
        // with none, the binder is reset at once so the screen unlocks.
        if (mProgressDialog != null) {
            updateProgressDialog();
        }
        else {
            if (mServiceBinder != null) {
                mServiceBinder.reset();
            }
            updateControlls();
        }
    }

    private void updateProgressDialog() {
        if (mServiceBinder == null || mProgressDialog == null) {
            return;
        }

        switch (mServiceBinder.getAction()) {
            case UploadData: {
                mProgressDialog.setTitle(R.string.title_upload_data);
                break;
            }
            case DownloadData: {
                mProgressDialog.setTitle(R.string.title_download_data);
                break;
            }
            case UploadGame: {
                mProgressDialog.setTitle(R.string.title_upload_game);
                break;
            }
            case DownloadGame: {
                mProgressDialog.setTitle(R.string.title_download_game);
                break;
            }
            default: {
                break;
            }
        }

        // Only the Downloading and Uploading states append the remaining time; unknown states
        // leave the previous message in place.
        String message = "";
        switch (mServiceBinder.getState()) {
            case Downloading: {
                message = getString(R.string.msg_download);
                message += getTimeRemainingString();
                mProgressDialog.setMessage(message);
                break;
            }
            case Uploading: {
                message = getString(R.string.msg_upload);
                message += getTimeRemainingString();
                mProgressDialog.setMessage(message);
                break;
            }
            case Comparing: {
                message = getString(R.string.msg_comparing);
                mProgressDialog.setMessage(message);
                break;
            }
            case Loading: {
                message = getString(R.string.msg_loading);
                mProgressDialog.setMessage(message);
                break;
            }
            case Connecting: {
                message = getString(R.string.msg_initialize);
                mProgressDialog.setMessage(message);
                break;
            }
            case Finished: {
                message = getString(R.string.msg_completed);
                mProgressDialog.setMessage(message);
                break;
            }
            case UploadError: {
                message = getString(R.string.msg_error_upload);
                mProgressDialog.setMessage(message);
                break;
            }
            case DownloadError: {
                message = getString(R.string.msg_error_download);
                mProgressDialog.setMessage(message);
                break;
            }
            default: {
                break;
            }
        }

        // getButton returns null until the dialog has been shown, so the label swap only happens
        // on calls made after show().
        Button okBtn = mProgressDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (okBtn != null) {
            if (mServiceBinder.isFinished()) {
                okBtn.setText(getString(R.string.button_ok));
            }
        }

        int maxProgress = mServiceBinder.getTotalCount();
        int curProgress = mServiceBinder.getCurrentCount();
        // A total of zero would leave no range for the bar, so it falls back to 100; for example,
        // total 0 and current 0 show 0 of 100.
        if (maxProgress == 0) {
            maxProgress = 100;
        }
        mProgressDialog.setMax(maxProgress);
        mProgressDialog.setProgress(curProgress);
    }

    private void showProgressDialog() {
        if (mServiceBinder == null) {
            return;
        }

        if (mProgressDialog != null) {
            return;
        }

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Not cancelable, so the button is the only way to dismiss it, and the button always goes
        // through onProgressDialogCancel.
        mProgressDialog.setCancelable(false);
        mProgressDialog.setButton(AlertDialog.BUTTON_POSITIVE,
                getString(mServiceBinder.isFinished() ? R.string.button_ok : R.string.button_cancel),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onProgressDialogCancel();
            }
        });
        // The first update sets the title, message and range before the dialog appears; the second
        // runs after show(), when the button exists and can be relabelled.
        updateProgressDialog();
        mProgressDialog.show();
        updateProgressDialog();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQ_CODE_DOCTREE_DATA: {
                // Only the document tree request is handled; any other request code is ignored.
                onDocumentTreeResult(requestCode, resultCode, resultData);
                break;
            }
            default: {
                break;
            }
        }
    }

    private void showDataDirDocumentTree() {
        DirGrantMan.showDataDirDocumentTree(this, getString(R.string.app_name), REQ_CODE_DOCTREE_DATA);
    }

    private void onDocumentTreeResult(int requestCode, int resultCode, Intent resultData) {
        // A cancelled picker or an empty result leaves the grant missing, so onResume opens the
        // picker again.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (resultData.getData() == null) {
            return;
        }

        Uri treeUri = resultData.getData();
        if (requestCode == REQ_CODE_DOCTREE_DATA) {
            // Stores the chosen tree as the data directory grant, which isGrantedAccessDataDir
            // then reports in updatePreferences and onLink.
            DirGrantMan.takeDataDirPermission(this, treeUri);
        }
    }
}
