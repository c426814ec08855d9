/*
 * Declares an empty type with no state; the tests pass a fresh instance into DownloadTask.
 */
package net.youmi.android.core.download;

public class DownloadInfo {
}
