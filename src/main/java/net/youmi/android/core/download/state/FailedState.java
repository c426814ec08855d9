/*
 * Executing this state only calls the task's stopTask, which is the same work CompletedState and
 * StoppedState do.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

public class FailedState extends DownloadState {

	public FailedState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		this.task.stopTask();
	}
}
