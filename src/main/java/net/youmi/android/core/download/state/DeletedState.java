/*
 * Deletes the temp and target files, then calls deleteTask. Failed deletes are ignored, since
 * neither delete result is checked.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

public class DeletedState extends DownloadState {

	public DeletedState(DownloadTask task) {
		super(task);
	}

	@Override
	public void execute(Context context) {
		this.task.getTempFile().delete();
		this.task.getTargetFile().delete();
		this.task.deleteTask();
	}
}
