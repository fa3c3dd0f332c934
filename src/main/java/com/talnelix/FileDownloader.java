/*
 * Downloads a URL into a local file on a thread that the constructor starts straight away. It
 * reports status changes and percent progress to an optional listener and runs an optional
 * callback when it finishes. Status values are 0 before the response, 1 while reading, 2 on error
 * and 3 on completion. The callback runs on both the success and error paths, and it and the
 * listener are both called on the worker thread.
 */
package com.talnelix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class FileDownloader {
	private static final int BUFFER_SIZE = 4096;

	private Thread  mThread       = null;
	private volatile boolean mCancel = false;
	/**
	 * getRequest is public and builds its request from this field when the worker starts.
	 */
	protected String  mUrl          = null;
	private int     mTimeout      = 10;
	/**
	 * A placeholder length, also used when the response has no Content-Length; progress is
	 * computed against it.
	 */
	private long    mLength       = 9999999L;
	private String  mDestinationFilename = null;
	private long    mRead         = 0;
	private FileDownloaderListener mListener = null;
	private int     mStatus = 0;
	private Runnable mOnComplete = null;
	private boolean mIsFileError = false;

	public FileDownloader(String url, String destinationFilename, FileDownloaderListener listener, Runnable onComplete) {
		this.mDestinationFilename = destinationFilename;
		this.mListener = listener;
		this.mOnComplete = onComplete;
		this.mUrl = url;
		this.mThread = new Thread(mWorker);
		this.mThread.start();
	}

	public void setListener(FileDownloaderListener l) {
		this.mListener = l;
	}

	public void cancel() {
		this.mCancel = true;
	}

	private void onError() {
		// 2: error
		this.setStatus(2);
		if (mOnComplete != null) {
			mOnComplete.run();
		}
	}

	public boolean isFileError() {
		return mIsFileError;
	}
	
	public int getStatus() {
		return this.mStatus;
	}
	private void setStatus(int status) {
		this.mStatus = status;
		if (this.mListener != null) {
			this.mListener.onDownloadStatusChange(status, this);
		}
	}

	/**
	 * Example: 2048 of 8192 bytes read gives 204800 / 8192 = 25. With the placeholder length,
	 * progress stays near 0 for small files, and more bytes than the stated length give a value
	 * over 100.
	 */
	public int getProgressPercent() {
		return (int) ((100 * this.mRead)/this.mLength);
	}
	private void updateProgress() {
		if (mListener != null) {
			mListener.onProgressUpdate(this.getProgressPercent(), this);
		}
	}



	public HttpRequestBase getRequest() {
		return new HttpGet(this.mUrl);
	}


	private Runnable mWorker = new Runnable() {
		@Override
		public void run() {
			OutputStream output = null;
			InputStream stream = null;
			try {
				File file = new File(mDestinationFilename);
				// The output file is opened before the request is sent, so a bad destination fails
				// with FileNotFoundException before any network traffic.
				output = new FileOutputStream(file);
				HttpRequestBase request = getRequest();
				HttpParams params = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(params, mTimeout*1000);
				HttpConnectionParams.setSoTimeout(params, mTimeout*1000);
				DefaultHttpClient client = new DefaultHttpClient(params);
				
				HttpResponse response = client.execute(request);

				if(response.getStatusLine().getStatusCode() == 200) {

					Header lengthHeader = response.getFirstHeader("Content-Length");
					if (lengthHeader == null) {
						mLength = 9999999L;
					} else {
						mLength = Long.valueOf(lengthHeader.getValue());
					}
					// 1: in progress
					setStatus(1);

					stream = response.getEntity().getContent();
					byte[] buffer = new byte[BUFFER_SIZE];
					while (!mCancel) {
						int read = stream.read(buffer,0,BUFFER_SIZE);
						if (read == -1) {
							//finished download
							break;
						}
						// A running total across all reads, used for the progress value.
						mRead += read;
						output.write(buffer, 0, read);
						updateProgress();
					}
					output.flush();
					output.close();
					// 3: complete
					setStatus(3);
					// onComplete runs before the finally below closes the input stream.
					if (mOnComplete != null) {
						mOnComplete.run();
					}
				} else {
					onError();
				}
			} catch (FileNotFoundException fe) {
				// Marks the failure as coming from the file, so callers can tell it apart from a
				// network failure.
				mIsFileError = true;
				FileDownloader.this.onError();
			} catch (Exception e) {
				// Any other failure clears the file-error flag and reports status 2.
				mIsFileError = false;
				e.printStackTrace();
				onError();
			} finally {
				// On the success path the output was already closed above; closing it again here
				// has no effect.
				try { if (output != null) output.close(); } catch (IOException e) {}
				try { if (stream != null) stream.close(); } catch (IOException e) {}
			}
		}
	};


}
