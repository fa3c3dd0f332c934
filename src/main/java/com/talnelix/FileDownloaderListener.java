package com.talnelix;

/**
 * Told of a FileDownloader's status (1 in progress, 2 error, 3 complete) and progress in percent,
 * on the download's thread.
 */
public interface FileDownloaderListener {
	public void onDownloadStatusChange(int newStatus, FileDownloader sender);

	public void onProgressUpdate(int newProgress, FileDownloader sender);
}
