/*
 * Runs one download as an Android AsyncTask whose work is delegated to a set of cached state
 * objects: the background thread executes whichever state is current, and setState swaps and runs
 * states. startDownload resumes a Downloader from the length of a temp file beside the target.
 * Commands and progress are wrapped in TaskEvent objects and published, so onProgressUpdate relays
 * them on the UI thread to the DownloadManager singleton. Each state getter creates its instance
 * once per task, so identity comparisons such as the one in setState hold.
 */
package net.youmi.android.download;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import net.youmi.android.core.download.DownloadInfo;
import net.youmi.android.core.download.DownloadSource;
import net.youmi.android.core.download.state.CompletedState;
import net.youmi.android.core.download.state.ConnectingState;
import net.youmi.android.core.download.state.DefaultState;
import net.youmi.android.core.download.state.DeletedState;
import net.youmi.android.core.download.state.DownloadState;
import net.youmi.android.core.download.state.DownloadingState;
import net.youmi.android.core.download.state.FailedState;
import net.youmi.android.core.download.state.PausedState;
import net.youmi.android.core.download.state.StoppedState;
import net.youmi.android.core.download.state.WaitingState;

public class DownloadTask extends AsyncTask<Void, TaskEvent, Void> {

	/**
	 * Target path with ".ymtf" appended; its current length is the offset startDownload resumes
	 * from.
	 */
	private File tempFile;

	private File targetFile;

	private Downloader downloader;

	private DownloadInfo info;

	private Context context;

	/**
	 * One reusable event that reportProgress refills and republishes on every report instead of
	 * allocating a new one.
	 */
	private TaskEvent progress;

	private DownloadSource source;

	/**
	 * State executed by doInBackground; begins as the default state.
	 */
	private DownloadState currentState;

	private DefaultState defaultState;

	private WaitingState waitingState;

	private ConnectingState connectingState;

	private DownloadingState downloadingState;

	private PausedState pausedState;

	private StoppedState stoppedState;

	private FailedState failedState;

	private CompletedState completedState;

	private DeletedState deletedState;

	/**
	 * When true, setState executes each new state as soon as it is set.
	 */
	private boolean autoStart = true;

	public DownloadTask(Context context, DownloadSource source, File targetFile, DownloadInfo info) {
		this.targetFile = targetFile;
		// Parent directories are created up front so the download has somewhere to write; errors
		// are swallowed inside makeParentDirs.
		makeParentDirs(targetFile);
		this.tempFile = new File(targetFile.getPath() + ".ymtf");
		this.info = info;
		// Keeps the application context rather than the caller's, so the task does not hold a
		// shorter-lived context.
		this.context = context.getApplicationContext();
		this.source = source;
		this.progress = new TaskEvent();
		this.currentState = createDefaultState();
	}

	private void makeParentDirs(File file) {
		try {
			// An existing file means its directory exists, so nothing is done; the result of
			// mkdirs is ignored.
			if (file.exists()) {
				return;
			} else {
				File dir = file.getParentFile();
				if (dir != null) {
					if (!dir.exists()) {
						dir.mkdirs();
					}
				}
			}
		} catch (Throwable t) {

		}
	}

	/**
	 * Maps action codes to manager calls: 0 start, 1 stop, 2 update, 3 pause, 4 delete; other
	 * codes do nothing. A throwing manager call is swallowed so the remaining events still get
	 * handled.
	 */
	private void handleProgress(TaskEvent progress) {
		if (progress != null) {

			try {
				switch (progress.action) {
				case 0: // 开始
					DownloadManager.getInstance().start(source, targetFile);
					break;
				case 1: // 停止

					DownloadManager.getInstance().stop(source);
					break;
				case 2: // 进度

					DownloadManager.getInstance().update(source, progress.currentSize, progress.speed, progress.percent, progress.totalSize);

					break;
				case 3: // 暂停
					DownloadManager.getInstance().pause(source, targetFile);
					break;
				case 4: // 删除
					DownloadManager.getInstance().delete(source);
					break;
				}
			} catch (Throwable t) {

			}

		}
	}

	private synchronized DownloadState createDefaultState() {
		if (defaultState == null) {
			defaultState = new DefaultState(this);
		}
		return defaultState;
	}

	public File getTempFile() {
		return this.tempFile;
	}

	/**
	 * Any throwable from the current state moves the task to the failed state through setState,
	 * which also cancels the state that threw.
	 */
	protected Void runInBackground(Void... params) {
		try {
			if (this.currentState != null) {
				this.currentState.execute(context);
			}
		} catch (Throwable e) {
			setState(getFailedState());
		}
		return null;
	}

	/**
	 * 汇报进度
	 * 
	 * @param progress
	 * @param totalSize
	 * @param currentSize
	 * @param averageSpeed
	 */
	public void reportProgress(int progress, long totalSize, long currentSize, long averageSpeed) {
		try {
			if (this.progress == null) {
				this.progress = new TaskEvent();
			}
			// Action 2 makes handleProgress pass these four values to DownloadManager.update.
			this.progress.action = 2;
			this.progress.percent = progress;
			this.progress.totalSize = totalSize;
			this.progress.currentSize = currentSize;
			this.progress.speed = averageSpeed;
			publishProgress(this.progress);
		} catch (Throwable t) {

		}
	}

	/**
	 * The outgoing state is cancelled before the new one is set, and the new state runs at once on
	 * the calling thread when autoStart is true; a null state leaves the task with no state. A state
	 * that fails to cancel or to run leaves the task in the failed state.
	 */
	public void setState(DownloadState state) {
		try {
			if (this.currentState != null) {
				this.currentState.cancel(context);
			}

			this.currentState = state;

			if (this.currentState != null && autoStart) {
				this.currentState.execute(context);
			}
		} catch (Throwable th) {
			// If the failed state itself throws, nothing more is done, which ends the recursion.
			// Otherwise currentState is cleared first so the recursive call skips cancelling the
			// state that just failed.
			if (state != this.failedState) {
				this.currentState = null;
				setState(getFailedState());
			}
		}

	}

	@Override
	protected void onProgressUpdate(TaskEvent... values) {
		super.onProgressUpdate(values);
		if (values != null) {
			try {
				// Events are handled in the order they were published.
				for (int i = 0; i < values.length; i++) {
					handleProgress(values[i]);
				}
			} catch (Throwable t) {

			}
		}
	}

	/**
	 * 获取目标File
	 */
	public File getTargetFile() {
		return targetFile;
	}

	/**
	 * 获取下载源
	 */
	public DownloadSource getSource() {
		return this.source;
	}

	/**
	 * 获取Downloader
	 */
	public Downloader getDownloader() {
		return this.downloader;
	}

	@Override
	protected Void doInBackground(Void... params) {
		return runInBackground(params);
	}

	/**
	 * 获取下载信息
	 */
	public DownloadInfo getInfo() {
		return this.info;
	}

	/**
	 * 开始下载
	 */
	public boolean startDownload() {

		try {

			// A downloader already running is left alone, so a second call never starts a second
			// transfer.
			if (this.downloader != null && this.downloader.isDownloading()) {
				return true;
			}

			// 从temp文件已有的长度处继续下载
			File file = getTempFile();
			// A temp file of 2048 bytes makes the new downloader start at offset 2048; a missing
			// file has length 0, so the download starts from the beginning.
			long currentSize = 0L;
			if (file.length() > 0L) {
				currentSize = file.length();
			}

			this.downloader = new Downloader(context, source.getUrl(), currentSize, file, this.targetFile, 5);

			this.downloader.start();

			return true;
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * Every state getter is synchronized, so the UI thread and the background thread always
	 * receive the same lazily created instance.
	 */
	public synchronized DownloadState getWaitingState() {
		if (waitingState == null) {
			waitingState = new WaitingState(this);
		}
		return waitingState;
	}

	public synchronized DownloadState getConnectingState() {
		if (connectingState == null) {
			connectingState = new ConnectingState(this);
		}
		return connectingState;
	}

	@Override
	public int hashCode() {

		// Tasks with the same source share a hash; with no source the identity hash is used.
		return this.source != null ? this.source.hashCode() : super.hashCode();
	}

	public synchronized DownloadState getDownloadingState() {
		if (downloadingState == null) {
			downloadingState = new DownloadingState(this);
		}
		return downloadingState;
	}

	public synchronized DownloadState getPausedState() {
		if (pausedState == null) {
			pausedState = new PausedState(this);
		}
		return pausedState;
	}

	public synchronized DownloadState getStoppedState() {
		if (stoppedState == null) {
			stoppedState = new StoppedState(this);
		}
		return stoppedState;
	}

	public synchronized DownloadState getFailedState() {
		if (failedState == null) {
			failedState = new FailedState(this);
		}
		return failedState;
	}

	public synchronized DownloadState getCompletedState() {
		if (completedState == null) {
			completedState = new CompletedState(this);
		}
		return completedState;
	}

	public synchronized DownloadState getDeletedState() {
		if (deletedState == null) {
			deletedState = new DeletedState(this);
		}
		return deletedState;
	}

	/**
	 * 判断temp文件是否被最近修改过
	 */
	public boolean isRecentlyModified() {

		try {
			// A temp file last modified 10000 ms ago gives true; at 16000 ms or more, or with no
			// file, it gives false.
			return tempFile != null && tempFile.exists() && System.currentTimeMillis() - tempFile.lastModified() < 16000;
		} catch (Throwable e) {

		}
		return false;
	}

	// ---------------------- 任务指令 ------------------

	public void startTask() {
		// Each command method only publishes an event with its action code, so the manager call
		// itself runs later on the UI thread via handleProgress.
		try {
			TaskEvent event = new TaskEvent();
			event.action = 0;
			publishProgress(event);
		} catch (Throwable th) {

		}
	}

	public void stopTask() {
		try {
			TaskEvent event = new TaskEvent();
			event.action = 1;
			publishProgress(event);
		} catch (Throwable th) {

		}
	}

	public void deleteTask() {
		try {
			TaskEvent event = new TaskEvent();
			event.action = 4;
			publishProgress(event);
		} catch (Throwable th) {

		}
	}

	public void pauseTask() {
		try {
			TaskEvent event = new TaskEvent();
			event.action = 3;
			publishProgress(event);
		} catch (Throwable th) {

		}
	}
}
