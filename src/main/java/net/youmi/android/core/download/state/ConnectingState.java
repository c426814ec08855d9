/*
 * Marks the task started and runs startDownload before choosing a state: downloading if it returns
 * true, failed if it returns false.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

public class ConnectingState extends DownloadState {

	public ConnectingState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		this.task.startTask();
		this.task.setState(this.task.startDownload() ? this.task.getDownloadingState() : this.task.getFailedState());
	}
}
