/*
 * Executing this state only calls the task's stopTask. The task enters it once the target file
 * exists.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

public class CompletedState extends DownloadState {

	public CompletedState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		this.task.stopTask();
	}
}
