/*
 * Polls the task's Downloader thread and passes its progress to the task until the thread ends. It
 * then picks completed or failed by whether the target file exists; cancel stops both this loop
 * and the download.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;
import net.youmi.android.download.Downloader;

public class DownloadingState extends DownloadState {

	private volatile boolean cancelled;

	public DownloadingState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		try {
			this.cancelled = false;
			Downloader downloader = this.task.getDownloader();
			boolean downloading;
			do {
				// Returns as soon as the thread ends, or otherwise after one second, which sets
				// how often progress is reported.
				downloader.join(1000);
				// Read before reporting, so one final report with the finished counts is still
				// sent after the thread exits.
				downloading = downloader.isDownloading();
				// 取消后不再汇报, 免得进度事件排在暂停事件之后
				if (this.cancelled) {
					return;
				}
				this.task.reportProgress(downloader.getPercent(), downloader.getTotalSize(), downloader.getCurrentSize(), downloader.getAverageSpeed());
			} while (downloading);
			this.task.setState(this.task.getTargetFile().exists() ? this.task.getCompletedState() : this.task.getFailedState());
		} catch (Throwable t) {

		}
	}

	@Override
	public void cancel(Context context) {
		this.cancelled = true;
		this.task.getDownloader().stopDownload();
	}
}
