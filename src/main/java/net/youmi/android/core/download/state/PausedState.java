/*
 * Executing this state only calls the task's pauseTask. Unlike DeletedState, it removes neither
 * file.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

/**
 * 下载已由DownloadingState.cancel停止, temp文件保留
 */
public class PausedState extends DownloadState {

	public PausedState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		this.task.pauseTask();
	}
}
