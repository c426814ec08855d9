package net.youmi.android.download;

/**
 * 任务事件: action 0 开始, 1 停止, 2 进度, 3 暂停, 4 删除
 */
public class TaskEvent {

	/**
	 * 4 is never stored; a deleted source has no event.
	 */
	public int action;

	public int percent;

	public long totalSize;

	public long currentSize;

	public long speed;
}
