/*
 * Chooses the next state from disk: completed if the target file already exists, otherwise
 * waiting. A finished file is never fetched again.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

public class DefaultState extends DownloadState {

	public DefaultState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		this.task.setState(this.task.getTargetFile().exists() ? this.task.getCompletedState() : this.task.getWaitingState());
	}
}
