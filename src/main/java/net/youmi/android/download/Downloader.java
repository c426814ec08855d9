/*
 * Thread that requests bytes from currentSize onward with an HTTP Range header and writes them
 * into the temp file. It updates volatile counters that other threads read through the getters. A
 * non-2xx reply or any exception ends run quietly without a target file, so callers learn the
 * result only by checking that file.
 */
package net.youmi.android.download;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载线程: 从temp文件的currentSize处续传, 全部收到后把temp文件改名为目标文件
 */
public class Downloader extends Thread {

	private String url;

	private volatile long currentSize;

	private long startSize;

	private volatile long totalSize;

	private long startTime;

	private File tempFile;

	private File targetFile;

	private int timeout;

	private volatile boolean stopped;

	public Downloader(Context context, String url, long currentSize, File tempFile, File targetFile, int timeout) {
		this.url = url;
		this.currentSize = currentSize;
		this.tempFile = tempFile;
		this.targetFile = targetFile;
		this.timeout = timeout;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		RandomAccessFile out = null;
		try {
			this.startTime = System.currentTimeMillis();
			conn = (HttpURLConnection) new URL(this.url).openConnection();
			conn.setConnectTimeout(this.timeout * 1000);
			conn.setReadTimeout(this.timeout * 1000);
			conn.setRequestProperty("Range", "bytes=" + this.currentSize + "-");
			int code = conn.getResponseCode();
			// Integer division keeps only the status class: 200 and 206 give 2, while 404 gives 4.
			if (code / 100 != 2) {
				return;
			}
			// 服务器忽略了Range时从头写
			if (code != 206) {
				this.currentSize = 0;
			}
			this.startSize = this.currentSize;
			// The length counts only the bytes still to send. A resume at 30000 with 70000 left
			// gives 100000; a length of -1 leaves totalSize at 0.
			long length = conn.getContentLengthLong();
			if (length >= 0) {
				this.totalSize = this.startSize + length;
			}
			out = new RandomAccessFile(this.tempFile, "rw");
			// Cuts off data past the resume point. For example, an old 70000-byte temp is emptied
			// when a 200 reply has reset currentSize to 0.
			out.setLength(this.currentSize);
			out.seek(this.currentSize);
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			int n;
			while (!this.stopped && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				this.currentSize += n;
			}
			out.close();
			// A totalSize of 0 means no length was given, so whatever arrived counts as complete.
			// A short or stopped body leaves the temp file in place.
			if (!this.stopped && (this.totalSize == 0 || this.currentSize == this.totalSize)) {
				this.totalSize = this.currentSize;
				this.tempFile.renameTo(this.targetFile);
			}
		} catch (Throwable t) {

		} finally {
			try {
				if (out != null) {
					out.close();
				}
				if (conn != null) {
					conn.disconnect();
				}
			} catch (Throwable t) {

			}
		}
	}

	public boolean isDownloading() {
		return isAlive();
	}

	public void stopDownload() {
		this.stopped = true;
	}

	public long getCurrentSize() {
		return this.currentSize;
	}

	public long getTotalSize() {
		return this.totalSize;
	}

	public int getPercent() {
		// For example, 50000 of 100000 gives 50; the result is 0 while the length is unknown.
		return this.totalSize > 0 ? (int) (this.currentSize * 100 / this.totalSize) : 0;
	}

	public long getAverageSpeed() {
		long time = System.currentTimeMillis() - this.startTime;
		return time > 0 ? (this.currentSize - this.startSize) * 1000 / time : 0;
	}
}
