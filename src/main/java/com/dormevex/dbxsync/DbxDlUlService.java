/*
 * Runs Dropbox save-data jobs (synchronize, delete, upload) one intent at a time on the
 * IntentService worker thread, and exposes each job to a bound client as a Task binder. A client
 * binds to obtain a Task, marks it started and starts the service with that task id.
 * onHandleIntent looks the Task up, runs execute, and writes state and progress counts into it
 * while posting HANDLER_ID_* events to the client's handler. A foreground notification tracks
 * progress and is removed when each intent finishes.
 */
package com.dormevex.dbxsync;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dropbox.core.v2.files.FileMetadata;
import com.dormevex.fileutils.FileEx;
import com.dormevex.grant.DirGrantMan;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class DbxDlUlService extends IntentService
{
    // 非同期処理のHandlerタイプ
    public static final int HANDLER_ID_UPDATE = 20001;
    /**
     * Message ids posted to the client's handler: UPDATE as progress advances, and FINISH or ERROR
     * once at the end of each handled intent that has a Task.
     */
    public static final int HANDLER_ID_FINISH = 20002;
    public static final int HANDLER_ID_ERROR = 20003;

    // タスクIDのIntentキー
    public static final String INTENT_TASKID = "TaskId";

    // Action
    public static final String ACTION_SYNCRONIZE_DATA =
            DbxDlUlService.class.getName() + ".SYNCHRONIZEDATA";
    /**
     * The action string selects the job in execute; any other non-null action makes execute return
     * false.
     */
    public static final String ACTION_DELETE_DATA =
            DbxDlUlService.class.getName() + ".DELETEDATA";
    public static final String ACTION_UPLOAD_GAME =
            DbxDlUlService.class.getName() + ".UPLOADGAME";

    /**
     * 同期の状態
     */
    public enum TaskState
    {
        /**
         * A Task stays idle until the client calls setServiceStarted and started until a job sets
         * its own state, and it ends in finished or error.
         */
        idle,
        started,
        synchronize_data,
        delete_data,
        upload_game,
        finished,
        error,
    }

    /**
     * 非同期タスククラス
     */
    public class Task extends Binder
    {
        // タスクID
        private int mId = -1;

        // 中断フラグ
        private volatile boolean mCancel = false;

        // 進捗
        private int mTotalCount = 0;
        /**
         * Written by the worker thread and read by the client's UI thread through the getters;
         * jobs set the total before their loop and the current count to index+1 per item.
         */
        private int mCurrentCount = 0;

        // イベントハンドラ
        private Handler mHandler = null;

        // 状態
        private TaskState mState = TaskState.idle;

        private Task(int id)
        {
            mId = id;
        }

        public int getId()
        {
            return mId;
        }

        /**
         * Only sets the volatile flag; the worker sees it before its next item and returns false,
         * so a cancel ends in the error state and an ERROR event, not in a state of its own.
         */
        public void cancel()
        {
            mCancel = true;
        }

        public int getTotalCount()
        {
            return mTotalCount;
        }

        public int getCurrentCount()
        {
            return mCurrentCount;
        }

        public TaskState getState()
        {
            return mState;
        }

        public void setEventHandler(Handler handler)
        {
            mHandler = handler;
        }

        public void setServiceStarted()
        {
            mState = TaskState.started;
        }

        /**
         * Dropped silently when no handler is attached, e.g. after the client has unbound.
         */
        private void sendEvent(int id)
        {
            if(mHandler != null) {
                mHandler.sendEmptyMessage(id);
            }
        }
    }

    /**
     * Next task id; starting at 1 means the -1 or 0 a client sends to ask for a new Task never
     * matches an existing entry.
     */
    private int mTaskId = 1;
    /**
     * Null whenever no progress notification is showing, which makes updateNotification a no-op.
     */
    private Notification.Builder mBuilder = null;
    /**
     * Last percent posted; -1 forces the first update after showNotification to be posted.
     */
    private int mLastPercent = -1;
    /**
     * Holds each Task from its bind until its job ends. onHandleIntent removes the entry when it
     * sends the final event.
     */
    private ConcurrentHashMap<Integer, Task> mTaskMap = new ConcurrentHashMap<Integer, Task>();

    /**
     * 自動同期が有効かどうか
     * @return true=自動同期有効
     */
    public static boolean isAutoSyncEnabled(Context context)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        return pref.getBoolean(context.getString(R.string.pref_key_autosync_enable), false);
    }

    public DbxDlUlService()
    {
        super("DbxDlUlService");
    }

    /**
     * An id found in mTaskMap returns that Task so a recreated client reattaches; any other id,
     * including -1, 0, or one whose job ended and was removed, creates and registers a new Task.
     */
    @Override
    public IBinder onBind(Intent i)
    {
        // タスク生成 or 既存のタスクを返す
        int id = i.getIntExtra(INTENT_TASKID, -1);
        Task task = mTaskMap.get(id);
        if(task == null) {
            task = new Task(mTaskId++);
            mTaskMap.put(task.getId(), task);
        }
        return task;
    }

    /**
     * Each call replaces the builder and reposts under the same id 1, so the title changes without
     * stacking notifications, and the service stays in the foreground while the job runs.
     */
    private void showNotification(int titleId)
    {
        mLastPercent = -1;

        mBuilder = new Notification.Builder(this);
        mBuilder.setOngoing(true);

        // 通知エリアの入力情報
        mBuilder.setContentTitle(getString(titleId));
        mBuilder.setContentText(getString(R.string.svc_msg_initialize));
        mBuilder.setContentIntent(null);
        mBuilder.setSmallIcon(R.drawable.icon_notify);
        AppDef.setNotificationChannelName(this, mBuilder);

        // foregroundにすると通知も消えなくなる
        startForeground(1, mBuilder.build());
    }

    private void deleteNotification()
    {
        // Passing true removes the notification together with the foreground state.
        stopForeground(true);
        mBuilder = null;
    }

    /**
     * Posts only when the integer percent changes: with 200 items, indexes 0 and 1 both give 0%,
     * so the second call is skipped. Callers pass the 0-based index, so the first item shows 0%
     * while the Task's count already reads 1.
     */
    private void updateNotification(int currentCount, int totalCount)
    {
        if(mBuilder == null) {
            return;
        }

        int percent = (currentCount * 100 / totalCount);
        if(percent != mLastPercent) {
            String msg = String.format(
                    getString(R.string.svc_msg_format_progress),
                    percent, currentCount, totalCount);
            mBuilder.setContentText(msg);
            startForeground(1, mBuilder.build());
            mLastPercent = percent;
        }
    }

    /**
     * Posts the initializing notification as soon as the service is created, before any intent is
     * handled.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        AppDef.createNotificationChannel(this);
        showNotification(R.string.svc_msg_initialize);
    }

    @Override
    protected void onHandleIntent(Intent i)
    {
        // 通知
        showNotification(R.string.svc_msg_initialize);

        // intentからアクションやパラメータ取得
        int emuIndex = i.getIntExtra(AppDef.INTENT_EMUINDEX, EmuProduct.EMU_UNKNOWN);
        // -1 when the extra is absent; that finds no Task, so the job still runs but reports to
        // nobody.
        int taskId = i.getIntExtra(INTENT_TASKID, -1);

        // リダイレクトされていない場合は何もせず終了 (a bound Task still gets its error event)
        if(!i.getBooleanExtra(AppDef.INTENT_REDIRECTDIR, true)) {
            // In this path the Task is removed before its event is sent, while the normal path
            // sends first and removes afterwards.
            deleteNotification();
            Task task = mTaskMap.remove(taskId);
            if(task != null) {
                task.mState = TaskState.error;
                task.sendEvent(HANDLER_ID_ERROR);
            }
            return;
        }

        String gamePath = i.getStringExtra(AppDef.INTENT_ROMPATH);
        String senderPackageName = i.getStringExtra(AppDef.INTENT_SENDER);
        String action = i.getAction();

        // With auto-sync disabled the action stays null, so execute returns false and the Task
        // ends in error.
        if(action == null && isAutoSyncEnabled(this)) {
            // アクション未指定で自動同期が有効なら同期を行う
            action = ACTION_SYNCRONIZE_DATA;
        }

        // May be null when no client is bound or the id is unknown; every job method accepts a
        // null Task and then skips progress reporting and cancel checks.
        Task task = mTaskMap.get(taskId);
        boolean result = execute(action, senderPackageName, emuIndex, gamePath, task);

        // The state is written before the event so that getState on the Task already returns
        // finished or error when the client handles the event.
        deleteNotification();
        if(task != null) {
            task.mState = (result ? TaskState.finished : TaskState.error);
            task.sendEvent(result ? HANDLER_ID_FINISH : HANDLER_ID_ERROR);
            mTaskMap.remove(taskId);
        }
    }

    /**
     * Validates the arguments, creates the emulator's directories, then dispatches on the action
     * after showing a notification titled for that job. An upload with a sender package resolves
     * the file through FileEx.fromGameProviderPath with the emulator's DIR_NAMES entry and the ROM
     * path; otherwise the ROM file itself is uploaded. Returns false on any failed check or
     * unknown action.
     */
    private boolean execute(
            String action, String senderPackageName,
            int emuIndex, String romPath, Task task)
    {
        // 引数チェック
        if(emuIndex == EmuProduct.EMU_UNKNOWN) {
            return false;
        } else if(action == null) {
            return false;
        } else if(romPath == null) {
            return false;
        } else if(!DirGrantMan.isGrantedAccessDataDir(this)) {
            return false;
        }

        boolean result = false;
        FileEx romFile = FileEx.fromPath(this, romPath);

        // saveやstateディレクトリ作成
        EmuProduct.makeDirs(this, emuIndex);

        if(action.equals(ACTION_SYNCRONIZE_DATA)) {
            showNotification(R.string.svc_title_synchronize_data);
            result = synchronizeData(emuIndex, romFile, task);
        } else if(action.equals(ACTION_DELETE_DATA)) {
            showNotification(R.string.svc_title_delete_data);
            result = deleteData(emuIndex, romFile, task);
        } else if(action.equals(ACTION_UPLOAD_GAME)) {
            showNotification(R.string.svc_title_upload_game);
            if(senderPackageName != null) {
                FileEx localFile = FileEx.fromGameProviderPath(
                        this, senderPackageName, EmuProduct.DIR_NAMES[emuIndex], romFile.getPath());
                result = uploadGame(emuIndex, localFile, task);
            } else {
                result = uploadGame(emuIndex, romFile, task);
            }
        }

        return result;
    }

    /**
     * Pairs each local save file with its Dropbox path and copies in whichever direction is newer:
     * local 5000 ms against remote client-modified 4000 ms uploads, the reverse downloads, and
     * equal times do nothing. A missing remote file is uploaded only if the local file exists, and
     * a null Dropbox path skips the file. The first failed transfer, or a cancel seen before an
     * item, returns false and leaves the later files untouched.
     */
    private boolean synchronizeData(int emuIndex, FileEx romFile, Task task)
    {
        DbxAccess dbx = new DbxAccess(this);
        if(!dbx.init()) {
            return false;
        }

        // 同期対象のsaveファイルリスト取得
        ArrayList<FileEx> saveLocalList =
                EmuProduct.createLocalSaveFileList(this, romFile, emuIndex);

        // イベント通知
        if(task != null) {
            task.mState = TaskState.synchronize_data;
            // The total is set before the first UPDATE so the activity's percentage divides by the
            // real count.
            task.mTotalCount = saveLocalList.size();
        }

        for(int i = 0; i < saveLocalList.size(); i++) {
            // イベント通知
            if(task != null) {
                if(task.mCancel) {
                    return false;
                }
                task.mCurrentCount = i + 1;
                task.sendEvent(HANDLER_ID_UPDATE);
            }

            // 通知更新
            updateNotification(i, saveLocalList.size());

            // ダウンロード/アップロード用の比較
            FileEx localFile = saveLocalList.get(i);
            String dbxPath = EmuProduct.convertToDbxPath(emuIndex, localFile.getName(), false);
            if(dbxPath == null) {
                continue;
            }

            FileMetadata dbxFileMetadata = dbx.getFileMetadata(dbxPath);
            if(dbxFileMetadata == null) {
                // ローカルのみ（アップロード）
                if(localFile.exists()) {
                    Log.d("synchronize", "[synchronize] uploadFile localFile:" + localFile.getUri());
                    Log.d("synchronize", "[synchronize] uploadFile dbxFile:" + dbxPath);
                    if(!dbx.uploadFile(localFile, dbxPath)) {
                        return false;
                    }
                }
            } else {
                // ローカルとリモートの日時比較
                long local = dbx.getLastModified(localFile);
                long dbxtime = dbxFileMetadata.getClientModified().getTime();
                if(local > dbxtime) {
                    // ローカルの方が新しい（アップロード）
                    Log.d("synchronize", "[synchronize] uploadFile localFile:" + localFile.getUri() + ":" + local);
                    Log.d("synchronize", "[synchronize] uploadFile dbxFile:" + dbxPath + ":" + dbxtime);
                    if(!dbx.uploadFile(localFile, dbxPath)) {
                        return false;
                    }
                } else if(local < dbxtime) {
                    // リモートの方が新しい（ダウンロード）
                    Log.d("synchronize", "[synchronize] downloadFile localFile:" + localFile.getUri() + ":" + local);
                    Log.d("synchronize", "[synchronize] downloadFile dbxFile:" + dbxPath + ":" + dbxtime);
                    if(!dbx.downloadFile(localFile, dbxPath)) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Deletes each Dropbox path listed for this ROM in order; the first failed delete or a cancel
     * returns false, and deletions already done stay done.
     */
    private boolean deleteData(int emuIndex, FileEx romFile, Task task)
    {
        DbxAccess dbx = new DbxAccess(this);
        if(!dbx.init()) {
            return false;
        }

        ArrayList<String> dbxPathList =
                EmuProduct.createDbxSaveFileList(romFile, emuIndex);

        // イベント通知
        if(task != null) {
            task.mState = TaskState.delete_data;
            task.mTotalCount = dbxPathList.size();
        }

        for(int i = 0; i < dbxPathList.size(); i++) {
            // イベント通知
            if(task != null) {
                if (task.mCancel) {
                    return false;
                }
                task.mCurrentCount = i + 1;
                task.sendEvent(HANDLER_ID_UPDATE);
            }

            // 通知更新
            updateNotification(i, dbxPathList.size());

            // 消す
            String dbxPath = dbxPathList.get(i);
            Log.d("deleteData", "[deleteData] delete dbxFile:" + dbxPath);
            if(!dbx.delete(dbxPath)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Single-step job: the counts are total 1 and current 0, so the notification shows 0% and the
     * activity shows only the upload message. A null Dropbox path fails the job; otherwise the
     * result of the upload is returned.
     */
    private boolean uploadGame(int emuIndex, FileEx localFile, Task task)
    {
        DbxAccess dbx = new DbxAccess(this);
        if(!dbx.init()) {
            return false;
        }

        // イベント通知
        if(task != null) {
            task.mState = TaskState.upload_game;
            task.mTotalCount = 1;
            if(task.mCancel) {
                return false;
            }
            task.mCurrentCount = 0;
            task.sendEvent(HANDLER_ID_UPDATE);
        }

        // 通知更新
        updateNotification(0, 1);

        // アップロード
        String dbxPath = EmuProduct.convertToDbxPath(emuIndex, localFile.getName(), true);
        if(dbxPath == null) {
            return false;
        }
        Log.d("uploadGame", "[uploadGame] uploadFile localFile:" + localFile);
        Log.d("uploadGame", "[uploadGame] uploadFile dbxFile:" + dbxPath);
        return dbx.uploadFile(localFile, dbxPath);
    }
}
