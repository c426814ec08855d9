/*
 * Base for the task states. Each state keeps its owning DownloadTask, and execute does that
 * state's work with a Context.
 */
package net.youmi.android.core.download.state;

import android.content.Context;

import net.youmi.android.download.DownloadTask;

public abstract class DownloadState {

	protected DownloadTask task;

	public DownloadState(DownloadTask task) {
		this.task = task;
	}

	public abstract void execute(Context context);

	/**
	 * 离开该状态时调用, 默认什么都不做
	 */
	public void cancel(Context context) {
	}
}
