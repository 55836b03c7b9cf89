/*
 * Runs one Dropbox transfer job per intent on the IntentService worker thread. The intent action
 * picks one of four jobs: upload or download of emulator data, or upload or download of game ROMs.
 * Each job lists remote files through DbxAccess and local files per EMU_INDEXES slot, compares the
 * two sides to build a queue, then transfers the queued files one at a time. Progress fields
 * (mState, the counts, transfer timing) are shared with a bound client through ControllBinder. The
 * client can poll them, set the volatile cancel flag that the loops check, and register a Handler
 * that receives start, update and finish messages.
 */
package com.dormevex.dbxsync;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.dropbox.core.v2.files.FileMetadata;
import com.dormevex.fileutils.FileEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * ダウンロード/アップロードを行うサービス。
 */
public class DbxFullDlUlService extends IntentService
{
	/**
	 * Each action string is built from the fully qualified class name; onHandleIntent matches the
	 * incoming action against these four with equals.
	 */
	public static final String ACTION_UPLOADDATA =
		DbxFullDlUlService.class.getName() + ".UPLOADDATA";
	public static final String ACTION_DOWNLOADDATA =
		DbxFullDlUlService.class.getName() + ".DOWNLOADDATA";
	public static final String ACTION_UPLOADGAME =
		DbxFullDlUlService.class.getName() + ".UPLOADGAME";
	public static final String ACTION_DOWNLOADGAME =
		DbxFullDlUlService.class.getName() + ".DOWNLOADGAME";
	/**
	 * FORCE_OVERWRITE is read as a boolean extra, default false; when true, the comparison step is
	 * skipped and every mapped file is queued.
	 */
	public static final String FORCE_OVERWRITE = "ForceOverwrite";
	public static final String ROMLIST = "RomList";

	/**
	 * NOTIFICATION_ID is used for the finish notification, which is cancelled at job start and by
	 * reset(); the ongoing progress notification uses id 1 through startForeground, so the two are
	 * separate.
	 */
	public static final int NOTIFICATION_ID = 1000;
	/**
	 * These are what-values sent with sendEmptyMessage, so they carry no data; the client reads
	 * progress back through the binder.
	 */
	public static final int HANDLER_ID_START = 10001;
	public static final int HANDLER_ID_UPDATE = 10002;
	public static final int HANDLER_ID_FINISH = 10003;

	/**
	 * A job moves Connecting, Loading, Comparing, then Downloading or Uploading, and ends in
	 * Finished or an error state set by onHandleIntent; Idle is restored only by reset().
	 */
	public enum State
	{
		Idle, Connecting, Loading, Comparing, Downloading, Uploading, Finished,
		DownloadError, UploadError
	}

	/**
	 * Written on the worker thread and read by binder calls from other threads without
	 * synchronization; of these fields only mCancel is volatile.
	 */
	private State mState = State.Idle;
	public enum Action
	{
		None, UploadData, DownloadData, UploadGame, DownloadGame
	}
	/**
	 * Set by cancel() and cleared at the start of each intent; when the loops see it they return
	 * true, so a cancelled job ends as Finished, not as an error.
	 */
	private volatile boolean mCancel = false;
	private Notification.Builder mBuilder = null;

	/**
	 * インターフェイスを定義する。
	 */
	private ControllBinder mBinder = new ControllBinder();

	/**
	 * Returned from onBind; a client in the same process casts the IBinder to this class to poll
	 * and control the current job.
	 */
	public class ControllBinder extends Binder
	{
		public void cancel()
		{
			// Only raises the flag; the worker notices it at its next check, so a file already
			// being transferred runs to the end of that call.
			mCancel = true;
		}

		public void setEventHandler(Handler eventHandler)
		{
			mParentHandler = eventHandler;
		}

		public State getState()
		{
			return mState;
		}

		public Action getAction()
		{
			return mCurrentAction;
		}

		public int getTotalCount()
		{
			return mTotalCount;
		}

		public int getCurrentCount()
		{
			return mCurrentCount;
		}

		/**
		 * Does not stop a running job, so the worker can overwrite mState and mCurrentAction again
		 * after this call.
		 */
		public void reset()
		{
			mState = State.Idle;
			mCurrentAction = Action.None;
			mNotificationManager.cancel(NOTIFICATION_ID);
		}

		/**
		 * A cancelled job also reports true here, because cancellation ends in Finished.
		 */
		public boolean isFinished()
		{
			switch(mState) {
				case Finished:
				case DownloadError:
				case UploadError:
					return true;
				default:
					return false;
			}
		}

		public String getTimeRemainingString()
		{
			return createTimeRemainingString();
		}
	}

	/**
	 * mTotalCount is the queue size and mCurrentCount the 1-based number of the file being
	 * transferred; mTransferCount and mTransferTime sum only completed transfers, for the time
	 * estimate.
	 */
	private Action mCurrentAction = Action.None;
	private int mTotalCount = 0, mCurrentCount = 0;
	/**
	 * -1 never equals a computed percent, so the first progress update after showNotification
	 * always rebuilds the notification.
	 */
	private int mLastPercent = -1; // 0-100
	private int mTransferCount = 0;
	private long mTransferTime = 0;

	public DbxFullDlUlService()
	{
		super("DbxFullDlUlService");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		AppDef.createNotificationChannel(this);
		mNotificationManager = (NotificationManager)getSystemService(
			Context.NOTIFICATION_SERVICE);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	private Handler mParentHandler = null;
	private NotificationManager mNotificationManager = null;

	/**
	 * IntentService handles queued intents one after another on one worker thread, and the same
	 * instance can serve several, so the job fields are reset here.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		mTotalCount = mCurrentCount = 0;
		mCancel = false;
		mCurrentAction = Action.None;
		mTransferCount = 0;
		mTransferTime = 0;

		String action = intent.getAction();

		if(action.equals(ACTION_UPLOADDATA)) {
			mCurrentAction = Action.UploadData;
		}
		else if(action.equals(ACTION_DOWNLOADDATA)) {
			mCurrentAction = Action.DownloadData;
		}
		else if(action.equals(ACTION_UPLOADGAME)) {
			mCurrentAction = Action.UploadGame;
		}
		else if(action.equals(ACTION_DOWNLOADGAME)) {
			mCurrentAction = Action.DownloadGame;
		}
		else {
			// Unknown action: the client gets a finish event with mCurrentAction still None and
			// mState unchanged, and no notification is shown.
			sendParentHandlerEvent(HANDLER_ID_FINISH);
			return;
		}
		mState = State.Connecting;
		sendParentHandlerEvent(HANDLER_ID_START);
		// Removes the previous job's finish notification before the new progress notification
		// starts.
		mNotificationManager.cancel(NOTIFICATION_ID);
		showNotification();

		boolean ret = false;
		switch (mCurrentAction)
		{
		case UploadData:
			ret = uploadData(intent);
			mState = (ret ? State.Finished : State.UploadError);
			break;
		case DownloadData:
			// Creates the directories of installed emulators before any file is written into them.
			makeDirs();
			ret = downloadData(intent);
			mState = (ret ? State.Finished : State.DownloadError);
			break;
		case UploadGame:
			ret = uploadRom(intent);
			mState = (ret ? State.Finished : State.UploadError);
			break;
		case DownloadGame:
			makeDirs();
			ret = downloadRom(intent);
			mState = (ret ? State.Finished : State.DownloadError);
			break;
		}

		// The foreground progress notification goes first, then the result is posted under
		// NOTIFICATION_ID, and the client is told last so it sees the final mState.
		deleteNotification();
		showFinishNotification(ret);
		sendParentHandlerEvent(HANDLER_ID_FINISH);
	}

	private void showNotification()
	{
		Intent activityIntent = new Intent(this, DbxSyncPrefActivity.class);
		activityIntent.setAction(Intent.ACTION_MAIN);
		activityIntent.setFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		activityIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
		PendingIntent contentIntent = PendingIntent.getActivity(
			this, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT |
			PendingIntent.FLAG_IMMUTABLE);

		mLastPercent = -1;
		mBuilder = new Notification.Builder(this);
		mBuilder.setOngoing(true);
		switch (mCurrentAction)
		{
		case UploadData:
			mBuilder.setContentTitle(getString(R.string.title_upload_data));
			break;
		case DownloadData:
			mBuilder.setContentTitle(getString(R.string.title_download_data));
			break;
		case UploadGame:
			mBuilder.setContentTitle(getString(R.string.title_upload_game));
			break;
		case DownloadGame:
			mBuilder.setContentTitle(getString(R.string.title_download_game));
			break;
		default:
			return;
		}
		mBuilder.setContentText(getString(R.string.svc_msg_initialize));
		mBuilder.setContentIntent(contentIntent);
		mBuilder.setSmallIcon(R.drawable.icon_notify);
		AppDef.setNotificationChannelName(this, mBuilder);
		startForeground(1, mBuilder.build());
	}

	private void deleteNotification()
	{
		stopForeground(true);
	}

	/**
	 * The client is notified even when no builder exists, so binder polling stays in step with the
	 * worker.
	 */
	private void updateNotification()
	{
		sendParentHandlerEvent(HANDLER_ID_UPDATE);
		if(mBuilder == null) {
			return;
		}

		if(mTotalCount != 0) {
			// Integer percent, e.g. file 7 of 30 gives 700 / 30 = 23; the notification is rebuilt
			// only when this value changes, so 1000 files cause about 100 rebuilds, not 1000.
			int percent = (100 * mCurrentCount / mTotalCount);
			if(percent != mLastPercent) {
				String str = String.format(
					getString(R.string.svc_msg_format_progress),
					percent, mCurrentCount, mTotalCount);
				mBuilder.setContentText(str);
				startForeground(1, mBuilder.build());
				mLastPercent = percent;
			}
		}
		else {
			// While the total is 0 (before counting, or when nothing was queued) the text follows
			// the state instead of a percentage.
			switch (mState)
			{
			case Connecting:
				mBuilder.setContentText(getString(R.string.msg_initialize));
				break;
			case Loading:
				mBuilder.setContentText(getString(R.string.msg_loading));
				break;
			case Comparing:
				mBuilder.setContentText(getString(R.string.msg_comparing));
				break;
			case Downloading:
				mBuilder.setContentText(getString(R.string.msg_download));
				break;
			case Uploading:
				mBuilder.setContentText(getString(R.string.msg_upload));
				break;
			default:
				return;
			}
			startForeground(1, mBuilder.build());
		}
	}

	private void showFinishNotification(boolean success)
	{
		if(mBuilder == null) {
			return;
		}
		// A cancelled job returns true, and this check keeps it from being reported as completed.
		if(mCancel) {
			// 中断の場合は完了通知を出さない
			return;
		}

		mBuilder.setOngoing(false);
		if(success) {
			mBuilder.setContentText(getString(R.string.msg_completed));
		}
		else {
			switch (mCurrentAction)
			{
			case UploadData:
			case UploadGame:
				mBuilder.setContentText(
					getString(R.string.msg_error_upload));
				break;
			case DownloadData:
			case DownloadGame:
				mBuilder.setContentText(
					getString(R.string.msg_error_download));
				break;
			}
		}
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
	}

	private void sendParentHandlerEvent(int id)
	{
		if(mParentHandler != null) {
			mParentHandler.sendEmptyMessage(id);
		}
	}

	/**
	 * The estimate is the average milliseconds per completed file times the files not yet started.
	 * E.g. 3 files in 6000 ms give 2000 ms; with total 10 and current 4, 6 remain, so 12000 ms, 12
	 * s, "0:12". Returns null before the first transfer completes.
	 */
	private String createTimeRemainingString()
	{
		if(mTransferCount == 0) {
			return null;
		}

		long avgTimeMs = mTransferTime / mTransferCount;
		long timeSec = (avgTimeMs * (mTotalCount - mCurrentCount)) / 1000;

		// Below one second it shows "0:01" rather than "0:00"; above 3600 s it uses h:mm:ss, e.g.
		// 3725 gives "1:02:05", while exactly 3600 gives "60:00".
		if(timeSec == 0) {
			return String.format("%d:%02d", 0, 1);
		}
		else if(timeSec > 3600) {
			return String.format(
				"%d:%02d:%02d", timeSec / 3600, (timeSec % 3600) / 60,
				timeSec % 60);
		}
		else {
			return String.format(
				"%d:%02d", timeSec / 60, timeSec % 60);
		}
	}

	private void makeDirs()
	{
		for(int i = 0; i < EmuProduct.EMU_INDEXES.length; i++) {
			if(EmuProduct.isEmuInstalled(this, EmuProduct.EMU_INDEXES[i])) {
				EmuProduct.makeDirs(this, i);
			}
		}
	}

	/**
	 * ローカルファイル一覧を作成する。
	 */
	private ArrayList<FileEx>[] createLocalDataFileList()
	{
		// Slots follow EMU_INDEXES positions; slots of emulators not installed stay null, and
		// download/upload skip null slots.
		ArrayList<FileEx>[] list = new ArrayList[EmuProduct.EMU_INDEXES.length];
		for(int i = 0; i < list.length; i++) {
			if(mCancel) {
				return null;
			}

			if(EmuProduct.isEmuInstalled(this, EmuProduct.EMU_INDEXES[i])) {
				list[i] = new ArrayList<FileEx>();
				for(FileEx dir:EmuProduct.getLocalDataDirs(this, EmuProduct.EMU_INDEXES[i])) {
					if(mCancel) {
						return null;
					}
					// A null listing (directory missing or unreadable) is skipped rather than
					// treated as an error.
					FileEx[] files = dir.listFiles();
					if(files == null) {
						continue;
					}
					for(FileEx f:files) {
						if(mCancel) {
							return null;
						}
						list[i].add(f);
					}
				}
			}
		}
		return list;
	}

	private ArrayList<FileMetadata>[] createDbxDataFileList(DbxAccess access)
	{
		ArrayList<FileMetadata>[] list = new ArrayList[EmuProduct.EMU_INDEXES.length];
		for(int i = 0; i < list.length; i++) {
			if(mCancel) {
				return null;
			}

			if(EmuProduct.isEmuInstalled(this, EmuProduct.EMU_INDEXES[i])) {
				list[i] = new ArrayList<FileMetadata>();
				for(String dir:EmuProduct.getDbxDataDirs(EmuProduct.EMU_INDEXES[i])) {
					if(mCancel) {
						return null;
					}
					ArrayList<FileMetadata> result = access.listFiles(dir);
					// A failed remote listing aborts the whole list with null; callers return
					// mCancel, so this becomes an error unless a cancel was requested.
					if(result == null) {
						return null;
					}
					for(FileMetadata f:result) {
						if(mCancel) {
							return null;
						}
						list[i].add(f);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Removes duplicates by lower-cased file name, keeping the first file seen, e.g. "Game.gba"
	 * from an earlier package wins over "game.GBA" from a later one; the result is sorted by
	 * FileEx's natural order.
	 */
	private ArrayList<FileEx> normalizeLocalRomFileList(ArrayList<FileEx> l)
	{
		HashMap<String, FileEx> map = new HashMap<String, FileEx>();
		for(FileEx f:l) {
			if(mCancel) {
				return null;
			}

			String key = f.getName().toLowerCase();
			if(!map.containsKey(key)) {
				map.put(key, f);
			}
		}

		ArrayList<FileEx> list = new ArrayList<FileEx>(map.values());
		Collections.sort(list);
		return list;
	}

	/**
	 * For each DIR_NAMES entry, collects files from that folder under every package in
	 * PACKAGE_NAMES_ALL; unlike the data list there is no installed check, so each slot that is
	 * reached gets a list.
	 */
	private ArrayList<FileEx>[] createLocalRomFileList()
	{
		ArrayList<FileEx>[] list = new ArrayList[EmuProduct.EMU_INDEXES.length];

		for(int i = 0; i < EmuProduct.DIR_NAMES.length; i++) {
			ArrayList<FileEx> romList = new ArrayList<FileEx>();
			for(String pkg:EmuProduct.PACKAGE_NAMES_ALL) {
				if(mCancel) {
					return null;
				}
				FileEx gameFolder = FileEx.fromGameProviderPath(
					this, pkg, EmuProduct.DIR_NAMES[i], null);
				FileEx[] files = gameFolder.listFiles();
				if(files == null || files.length == 0) {
					continue;
				}
				for(FileEx f:files) {
					if(mCancel) {
						return null;
					}
					romList.add(f);
				}
			}
			list[i] = normalizeLocalRomFileList(romList);
			if(list[i] == null) {
				return null;
			}
		}
		return list;
	}

	private ArrayList<FileMetadata>[] createDbxRomFileList(DbxAccess access)
	{
		ArrayList<FileMetadata>[] list = new ArrayList[EmuProduct.EMU_INDEXES.length];
		for(int i = 0; i < list.length; i++) {
			if(mCancel) {
				return null;
			}
			if(!EmuProduct.isEmuInstalled(this, EmuProduct.EMU_INDEXES[i])) {
				continue;
			}

			ArrayList<FileMetadata> r = access.listFiles(
				EmuProduct.getDbxRomDir(EmuProduct.EMU_INDEXES[i]));
			if(r == null) {
				return null;
			}
			list[i] = r;
		}
		return list;
	}

	/**
	 * A remote ROM counts as present when some local file has exactly the same case-sensitive name
	 * and byte size; modification times are ignored.
	 */
	private boolean isExistLocalRomFile(FileMetadata d, ArrayList<FileEx> list)
	{
		if(list == null) {
			return false;
		}
		long size = d.getSize();
		String name = d.getName();
		for(FileEx l:list) {
			if(!name.equals(l.getName())) {
				continue;
			}
			if(size != l.length()) {
				continue;
			}
			return true;
		}
		return false;
	}

	/**
	 * DropBoxからデータをダウンロード。
	 */
	private boolean downloadData(Intent intent)
	{
		DbxAccess access = new DbxAccess(this);
		if(!access.init()) {
			return false;
		}

		// The remote listing happens while mState is still Connecting; Loading is shown only once
		// it succeeds.
		ArrayList<FileMetadata>[] dbxFiles = createDbxDataFileList(access);
		if(dbxFiles == null) {
			// Null means cancelled or failed; returning mCancel maps a cancel to success and a
			// failure to an error.
			return mCancel;
		}
		mState = State.Loading;
		updateNotification();

		boolean forceOverwrite = intent.getBooleanExtra(FORCE_OVERWRITE, false);

		ArrayList<FileEx>[] local = createLocalDataFileList();
		if(local == null) {
			return mCancel;
		}

		// Data files are compared by modification time (isRom false).
		return download(access, local, dbxFiles, forceOverwrite, false);
	}

	private boolean uploadData(Intent intent)
	{
		DbxAccess access = new DbxAccess(this);
		if(!access.init()) {
			return false;
		}

		ArrayList<FileMetadata>[] dbxFiles = createDbxDataFileList(access);
		if(dbxFiles == null) {
			return mCancel;
		}
		mState = State.Loading;
		updateNotification();

		boolean forceOverwrite = intent.getBooleanExtra(FORCE_OVERWRITE, false);

		ArrayList<FileEx>[] local = createLocalDataFileList();
		if(local == null) {
			return mCancel;
		}
		return upload(access, local, dbxFiles, forceOverwrite, false);
	}

	/**
	 * DropBoxからROMをダウンロード。
	 */
	private boolean downloadRom(Intent intent)
	{
		DbxAccess access = new DbxAccess(this);
		if(!access.init()) {
			return false;
		}

		ArrayList<FileMetadata>[] dbxFiles = createDbxRomFileList(access);
		if(dbxFiles == null) {
			return mCancel;
		}
		mState = State.Loading;
		updateNotification();

		boolean forceOverwrite = intent.getBooleanExtra(FORCE_OVERWRITE, false);

		ArrayList<FileEx>[] localFiles = createLocalRomFileList();
		if(localFiles == null) {
			return mCancel;
		}

		// ROM files are compared by name and size (isRom true).
		return download(access, localFiles, dbxFiles, forceOverwrite, true);
	}

	private boolean uploadRom(Intent intent)
	{
		DbxAccess access = new DbxAccess(this);
		if(!access.init()) {
			return false;
		}

		ArrayList<FileMetadata>[] files = createDbxRomFileList(access);
		if(files == null) {
			return mCancel;
		}
		mState = State.Loading;
		updateNotification();

		boolean force = intent.getBooleanExtra(FORCE_OVERWRITE, false);

		ArrayList<FileEx>[] localFiles = createLocalRomFileList();
		if(localFiles == null) {
			return mCancel;
		}

		return upload(access, localFiles, files, force, true);
	}

	/**
	 * ファイルをダウンロードする。
	 *
	 * @return 'false'エラー発生、'true'正常終了または中断された
	 */
	private boolean download(DbxAccess access,
		ArrayList<FileEx>[] localFiles, ArrayList<FileMetadata>[] dbxFiles,
		boolean forceOverwrite, boolean isRom)
	{
		// Two passes: first build the parallel lists queue and pathList with the same indexes,
		// then transfer them in order.
		mTotalCount = mCurrentCount = 0;
		mState = State.Comparing;
		updateNotification();

		ArrayList<FileEx> queue = new ArrayList<FileEx>();
		ArrayList<String> pathList = new ArrayList<String>();
		for(int i = 0; i < dbxFiles.length; i++) {
			ArrayList<FileMetadata> list = dbxFiles[i];
			if(list == null) {
				continue;
			}
			for(FileMetadata f:list) {
				if(mCancel) {
					return true;
				}

				String dbxPath = f.getPathDisplay();
				String name = f.getName();
				FileEx localFile = EmuProduct.convertToLocalPath(this, i, name, isRom);

				// A remote name that does not map to a local path is skipped.
				if(localFile == null) {
					continue;
				}

				if(!forceOverwrite) {
					if(isRom) {
						if(isExistLocalRomFile(f, localFiles[i])) {
							continue;
						}
					}
					else {
						// Skipped when existNewerFileD reports true for the remote client-modified
						// time against the local file.
						if(access.existNewerFileD(f.getClientModified(), localFile)) {
							continue;
						}
					}
				}

				queue.add(localFile);
				pathList.add(dbxPath);
				mTotalCount++;
			}
		}

		mState = State.Downloading;
		updateNotification();
		for(int i = 0; i < queue.size(); i++) {
			if(mCancel) {
				return true;
			}
			// Counted before the transfer, so progress and the time estimate treat the file in
			// progress as done.
			mCurrentCount++;
			updateNotification();

			long start = System.currentTimeMillis();
			if(!access.downloadFile(queue.get(i), pathList.get(i))) {
				// Stops at the first failed transfer and later files are not tried; a failure that
				// happens while a cancel is requested is reported as a cancel.
				return mCancel;
			}
			// Only successful transfers feed the average used by createTimeRemainingString.
			mTransferCount++;
			mTransferTime += (System.currentTimeMillis() - start);
		}

		return true;
	}

	/**
	 * ファイルをアップロードする。
	 *
	 * @return 'false'エラー発生、'true'正常終了または中断された
	 */
	private boolean upload(DbxAccess access,
		ArrayList<FileEx>[] localFiles, ArrayList<FileMetadata>[] dbxFiles,
		boolean forceOverwrite, boolean isRom)
	{
		mTotalCount = mCurrentCount = 0;
		mState = State.Comparing;
		updateNotification();

		ArrayList<FileEx> queue = new ArrayList<FileEx>();
		ArrayList<String> pathList = new ArrayList<String>();
		for(int i = 0; i < localFiles.length; i++) {
			ArrayList<FileEx> list = localFiles[i];
			if(list == null) {
				continue;
			}
			for(FileEx f:list) {
				if(mCancel) {
					return true;
				}

				// A local name that does not map to a remote path is skipped.
				String dbxPath = EmuProduct.convertToDbxPath(i, f.getName(), isRom);
				if(dbxPath == null) {
					continue;
				}

				if(!forceOverwrite) {
					// Looks the target path up in the remote listing of the same slot; with no
					// match the file is always queued.
					FileMetadata dst = access.findFileMetadata(
						dbxFiles[i], dbxPath);
					if(dst != null) {
						if(isRom) {
							// ROMs are skipped when the remote copy has the same byte size.
							if(f.length() == dst.getSize()) {
								continue;
							}
						}
						else {
							// Data is skipped when existNewerFileU reports true for the remote
							// client-modified time against the local file.
							if(access.existNewerFileU(dst.getClientModified(), f)) {
								continue;
							}
						}
					}
				}

				queue.add(f);
				pathList.add(dbxPath);
				mTotalCount++;
			}
		}

		mState = State.Uploading;
		updateNotification();
		for(int i = 0; i < queue.size(); i++) {
			if(mCancel) {
				return true;
			}
			mCurrentCount++;
			updateNotification();

			long start = System.currentTimeMillis();
			if(!access.uploadFile(queue.get(i), pathList.get(i))) {
				return mCancel;
			}
			mTransferCount++;
			mTransferTime += (System.currentTimeMillis() - start);
		}
		return true;
	}
}
