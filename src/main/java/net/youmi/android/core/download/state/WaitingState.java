/*
 * Sleeps in one-second steps while the task reports the temp file as recently modified, then moves
 * to connecting. cancel sets a flag that ends the wait within about a second without changing
 * state, and an interrupt is swallowed the same way.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

/**
 * 等待temp文件不再被其他写入者修改
 */
public class WaitingState extends DownloadState {

	private volatile boolean cancelled;

	public WaitingState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		try {
			this.cancelled = false;
			while (!this.cancelled && this.task.isRecentlyModified()) {
				Thread.sleep(1000);
			}
			if (!this.cancelled) {
				this.task.setState(this.task.getConnectingState());
			}
		} catch (Throwable t) {

		}
	}

	@Override
	public void cancel(Context context) {
		this.cancelled = true;
	}
}
