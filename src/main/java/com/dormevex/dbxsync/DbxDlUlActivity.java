/*
 * Shows a blocking progress dialog while a bound DbxDlUlService task synchronizes, deletes or
 * uploads the save data of one ROM, then returns a result carrying the ROM path to its caller.
 * onCreate validates the intent extras and preconditions and binds to the service. The connection
 * callback starts the job only while the task is still idle; after that the service reports
 * progress, completion or error through mHandler on the main thread. The private finish(int,
 * boolean) overload chooses between toasts, a silent result or a continue/cancel dialog, depending
 * on whether an explicit action was given and on the auto-sync failure preference. The task id is
 * saved across recreation so a new instance rebinds to the same Task.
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
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.Toast;

import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

public class DbxDlUlActivity extends Activity
{
    /**
     * Custom failure code; it reaches the caller only through the explicit-action branch of
     * finish(int, boolean), because without an action errors become RESULT_OK, RESULT_CANCELED or
     * a dialog.
     */
    private static final int RESULT_ERROR = -100;

    /**
     * Non-null from bindService until unbindService or a disconnect; it is also the guard that
     * stops bindService from binding twice.
     */
    private ServiceConnection mServiceConn = null;
    /**
     * Task binder from the service; null before the connection arrives and after unbindService.
     */
    private DbxDlUlService.Task mTask = null;
    private ProgressDialog mProgressDialog = null;

    private int mEmuIndex = EmuProduct.EMU_UNKNOWN;
    private String mRomPath = null;
    private boolean mUpload = false;
    private String mAction = null;
    private String mSender = null;

    /**
     * Resolved from mRomPath only to supply the display name in the synchronize progress message.
     */
    private FileEx mRomFile = null;

    /**
     * Created on the main thread, so events that the service's worker thread posts through
     * Task.sendEvent are handled on the UI thread, where the dialog may be updated.
     */
    private Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch(msg.what) {
                case DbxDlUlService.HANDLER_ID_UPDATE:
                    updateProgressDialog();
                    break;

                case DbxDlUlService.HANDLER_ID_FINISH:
                    finish(RESULT_OK, false);
                    break;

                case DbxDlUlService.HANDLER_ID_ERROR:
                    finish(RESULT_ERROR, false);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        // ダイアログ生成
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setCancelable(false);
        // Both cancel paths set the task's cancel flag, which the service checks before each item,
        // then unbind so no later FINISH or ERROR event reaches this activity, and finally report
        // RESULT_CANCELED.
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mTask != null) {
                    mTask.cancel();
                }

                unbindService();
                finish(RESULT_CANCELED, false);
            }
        });
        // Same cancel sequence as the listener above, run from the dialog's Cancel button.
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(mTask != null) {
                    mTask.cancel();
                }

                unbindService();
                finish(RESULT_CANCELED, false);
            }
        });

        // Intent引数からEmulator種別とROM名を読み込む
        mEmuIndex = getIntent().getIntExtra(AppDef.INTENT_EMUINDEX, EmuProduct.EMU_UNKNOWN);
        // mAction has not been read yet, so these early failures go through the auto-sync branch
        // of finish(int, boolean).
        if(mEmuIndex == EmuProduct.EMU_UNKNOWN) {
            finish(RESULT_ERROR, false);
            return;
        }
        mRomPath = getIntent().getStringExtra(AppDef.INTENT_ROMPATH);
        if(mRomPath == null) {
            finish(RESULT_ERROR, false);
            return;
        }

        // リダイレクトされていない場合は警告ダイアログ表示
        if(!getIntent().getBooleanExtra(AppDef.INTENT_REDIRECTDIR, true)) {
            showErrorDialog(R.string.msg_error_dbx_savedir);
            return;
        }

        // intentからアクションやパラメータ取得
        mAction = getIntent().getAction();
        mUpload = getIntent().getBooleanExtra(AppDef.INTENT_UPLOAD, false);
        mSender = getIntent().getStringExtra(AppDef.INTENT_SENDER);

        // ROMファイル
        mRomFile = FileEx.fromPath(this, mRomPath);

        // サービスにバインド
        if(savedInstanceState == null) {
            // 起動条件のチェック
            if(mAction == null
                    && !DbxDlUlService.isAutoSyncEnabled(this)) {
                // With no explicit action and auto-sync disabled there is nothing to do, so the
                // caller just gets RESULT_OK.
                finish(RESULT_OK, false);
                return;
            } else if(!checkStoragePermission()
                    || !DirGrantMan.isGrantedAccessDataDir(this)) {
                // Storage permission and the data-directory grant are both required before the
                // service may touch save files.
                finish(RESULT_ERROR, false);
                return;
            } else if(!AppDef.isOnline(this)) {
                // Example: offline with no action and auto-sync on, finish(RESULT_ERROR, false)
                // shows the msg_error_auto_sync dialog unless the ignore-failure preference is
                // set.
                finish(RESULT_ERROR, false);
                return;
            } else if(!new DbxAccess(this).isAuthenticated()) {
                finish(RESULT_ERROR, false);
                return;
            }
            // -1 never matches an id in the service's map (ids start at 1), so a fresh Task is
            // created.
            bindService(-1);
        } else {
            // Rebinding with the saved id reattaches to a Task still in the map; a bundle without
            // the id gives 0 from getInt, which creates a new Task.
            bindService(savedInstanceState.getInt(DbxDlUlService.INTENT_TASKID));
        }

        // Shows the initializing text until the connection delivers a Task.
        updateProgressDialog();
        mProgressDialog.show();
    }

    /**
     * Saves the task id so a recreated instance rebinds to the same Task instead of starting a
     * second job.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(mTask != null) {
            outState.putInt(DbxDlUlService.INTENT_TASKID, mTask.getId());
        }
    }

    /**
     * Unbinding also clears the Task's handler, so the service stops posting to a destroyed
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        unbindService();
    }

    /**
     * Central exit path. callSuper skips every message and just returns the result; the dialog's
     * Cancel uses it so a cancel does not loop back into the auto-sync dialog. With an explicit
     * action the result code is passed through and a toast names the kind of failure. Without an
     * action, success returns quietly. Failure either shows a toast and still returns RESULT_OK
     * when the ignore-failure preference is set, or asks the user through showErrorDialog.
     */
    private void finish(int result, boolean callSuper)
    {
        mProgressDialog.dismiss();

        Intent data = new Intent();
        // Each result set below carries the ROM path back to the caller.
        data.putExtra(AppDef.INTENT_ROMPATH, mRomPath);

        if(callSuper) {
            setResult(result, data);
            finish();
        } else if(mAction != null) {
            setResult(result, data);
            if(result == RESULT_OK) {
                Toast.makeText(this, R.string.msg_completed, Toast.LENGTH_SHORT).show();
            } else {
                int msgId = R.string.msg_error_synchronize;
                // The default message covers synchronize and any other action; upload and delete
                // get their own message.
                if(mAction.equals(DbxDlUlService.ACTION_UPLOAD_GAME)) {
                    msgId = R.string.msg_error_upload;
                } else if(mAction.equals(DbxDlUlService.ACTION_DELETE_DATA)) {
                    msgId = R.string.msg_error_delete;
                }
                Toast.makeText(this, msgId, Toast.LENGTH_SHORT).show();
            }
            finish();
        } else if(result == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        else {
            // 自動同期時
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            boolean ignoreFailure = pref.getBoolean(
                    getString(R.string.pref_key_autosync_ignore_failure), false);

            if(ignoreFailure) {
                // エラーを無視する設定の場合はゲームを起動する
                Toast.makeText(
                        this,
                        R.string.msg_error_synchronize,
                        Toast.LENGTH_SHORT).show();
                setResult(RESULT_OK, data);
                finish();
            } else {
                // ユーザー判断
                int msgId =
                        (result == RESULT_CANCELED)
                                ? R.string.msg_cancel_auto_sync
                                : R.string.msg_error_auto_sync;
                // RESULT_CANCELED, which comes from the progress dialog's Cancel, and errors get
                // different prompts.
                showErrorDialog(msgId);
            }
        }
    }

    /**
     * Every finish, including the overload's, uses the same fade as onCreate.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /**
     * Only reached with mAction null, so Continue through finish(RESULT_OK, false) returns
     * RESULT_OK quietly, while Cancel uses callSuper so RESULT_CANCELED is returned without
     * re-entering this dialog.
     */
    private void showErrorDialog(int msgId)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(getString(R.string.title_notice));
        builder.setMessage(msgId);
        builder.setPositiveButton(R.string.button_continue, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish(RESULT_OK, false);
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                finish(RESULT_CANCELED, true);
            }
        });
        builder.show();
    }

    /**
     * On connection the Task's state picks the next step: idle means no job yet, so it is marked
     * started and the service is started; error or finished means the job already ended, so the
     * result is reported at once; started and the job states leave the dialog waiting for handler
     * events.
     */
    private void bindService(int taskId)
    {
        if(mServiceConn != null) {
            return;
        }

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                mTask = (DbxDlUlService.Task)service;
                mTask.setEventHandler(mHandler);
                switch(mTask.getState()) {
                    // Marking the Task started before startService means a later connection to the
                    // same Task will not start the job again.
                    case idle:
                        // サービスを起動
                        mTask.setServiceStarted();
                        startService();
                        break;

                    case error:
                        finish(RESULT_ERROR, false);
                        break;

                    case finished:
                        finish(RESULT_OK, false);
                        break;
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // After an unexpected disconnect both references are dropped, so bindService could
                // bind again.
                mTask = null;
                mServiceConn = null;
            }
        };

        Intent i = new Intent(this, DbxDlUlService.class);
        i.putExtra(DbxDlUlService.INTENT_TASKID, taskId);
        bindService(i, mServiceConn, BIND_AUTO_CREATE);
    }

    /**
     * The handler is cleared before unbinding so events the worker still posts are dropped; both
     * steps are guarded, so calls from cancel and then onDestroy do not unbind twice.
     */
    private void unbindService()
    {
        if(mTask != null) {
            mTask.setEventHandler(null);
            mTask = null;
        }

        if(mServiceConn != null) {
            unbindService(mServiceConn);
            mServiceConn = null;
        }
    }

    /**
     * Forwards the parameters this activity received, plus the task id that lets onHandleIntent
     * find this Task; REDIRECTDIR is always true here because onCreate already stopped when it was
     * false.
     */
    private void startService()
    {
        // サービスを起動
        Intent i = new Intent(this, DbxDlUlService.class);
        i.putExtra(DbxDlUlService.INTENT_TASKID, mTask.getId());
        i.putExtra(AppDef.INTENT_ROMPATH, mRomPath);
        i.putExtra(AppDef.INTENT_EMUINDEX, mEmuIndex);
        i.putExtra(AppDef.INTENT_REDIRECTDIR, true);
        i.putExtra(AppDef.INTENT_UPLOAD, mUpload);
        i.putExtra(AppDef.INTENT_SENDER, mSender);
        if(mAction != null) {
            i.setAction(mAction);
        }
        EmuProduct.startService(this, i);
    }

    /**
     * The percentage is current*100/total in integer division, e.g. item 3 of 4 gives 75%. Because
     * the service sets the current count to index+1 before notifying, the last item shows 100%
     * while it is still being processed. Upload shows no percentage.
     */
    private void updateProgressDialog()
    {
        if(mTask == null) {
            mProgressDialog.setMessage(getString(R.string.msg_initialize));
            return;
        }

        switch(mTask.getState()) {
            case idle:
            case started:
                mProgressDialog.setMessage(getString(R.string.msg_initialize));
                break;

            case synchronize_data: {
                String msg = String.format(
                        getString(R.string.msg_format_synchronize), mRomFile.getDisplayName());
                msg = msg + " (" + (mTask.getCurrentCount() * 100 / mTask.getTotalCount()) + "%)";
                mProgressDialog.setMessage(msg);
                break;
            }

            case delete_data: {
                String msg = getString(R.string.msg_delete);
                msg = msg + " (" + (mTask.getCurrentCount() * 100 / mTask.getTotalCount()) + "%)";
                mProgressDialog.setMessage(msg);
                break;
            }

            case upload_game:
                mProgressDialog.setMessage(getString(R.string.msg_upload));
                break;
        }
    }

    /**
     * The write permission has to be granted only when DirGrantMan.isExternalStorageLegacy() is
     * true; otherwise the check passes.
     */
    private boolean checkStoragePermission()
    {
        if(!DirGrantMan.isExternalStorageLegacy()) {
            return true;
        } else {
            return checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED;
        }
    }
}
