/*
 * Wraps one URL that getUrl returns. equals is not overridden, so DownloadManager matches sources
 * by instance.
 */
package net.youmi.android.core.download;

public class DownloadSource {

	private String url;

	public DownloadSource(String url) {
		this.url = url;
	}

	public String getUrl() {
		return this.url;
	}
}
