/*
 * Process-wide singleton that keeps one mutable TaskEvent per DownloadSource. Its action codes are
 * 0 start, 1 stop, 2 progress and 3 pause; delete drops the entry, so getEvent then returns null.
 * Every instance method is synchronized, but getEvent hands out the live object, which later calls
 * keep mutating.
 */
package net.youmi.android.download;

import java.io.File;
import java.util.HashMap;

import net.youmi.android.core.download.DownloadSource;

/**
 * 记录每个下载源最近的任务事件
 */
public class DownloadManager {

	private static DownloadManager instance;

	private HashMap<DownloadSource, TaskEvent> events = new HashMap<DownloadSource, TaskEvent>();

	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Reuses any existing event and changes only action, so sizes from earlier updates stay. For
	 * example, a stop after a 100% update still shows percent 100 and its total.
	 */
	private TaskEvent record(DownloadSource source, int action) {
		TaskEvent event = this.events.get(source);
		if (event == null) {
			event = new TaskEvent();
			this.events.put(source, event);
		}
		event.action = action;
		return event;
	}

	public synchronized void start(DownloadSource source, File targetFile) {
		record(source, 0);
	}

	public synchronized void stop(DownloadSource source) {
		record(source, 1);
	}

	public synchronized void update(DownloadSource source, long currentSize, long speed, int percent, long totalSize) {
		TaskEvent event = record(source, 2);
		event.currentSize = currentSize;
		event.speed = speed;
		event.percent = percent;
		event.totalSize = totalSize;
	}

	public synchronized void pause(DownloadSource source, File targetFile) {
		record(source, 3);
	}

	public synchronized void delete(DownloadSource source) {
		this.events.remove(source);
	}

	/**
	 * 获取下载源的记录, 没有时返回null
	 */
	public synchronized TaskEvent getEvent(DownloadSource source) {
		return this.events.get(source);
	}
}
