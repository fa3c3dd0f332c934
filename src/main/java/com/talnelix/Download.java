/*
 * Performs one HTTP GET or POST on its own thread and streams the response to native code, which
 * is identified by an int handle. Progress is reported through the native setLength, supplyData
 * and setStatus calls. The expected order is to construct the object (which reports the starting
 * status), optionally call setUserAgent, setIsPost and setMethodBody, and then call start. The
 * worker reads those fields when it runs, so any set after start may not take effect. cancel
 * clears the handle and stops the read loop.
 */
package com.talnelix;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class Download {
	/**
	 * The status codes passed to the native setStatus.
	 */
	private static final int DOWNLOAD_STARTING   = 0;
	private static final int DOWNLOAD_INPROGRESS = 1;
	private static final int DOWNLOAD_ERROR      = 2;
	private static final int DOWNLOAD_COMPLETE   = 3;
	private static final int BUFFER_SIZE = 4096;

	private int     mAndroidDownloadPtr = 0;
	private volatile boolean mCancel = false;
	private Thread  mThread       = null;
	private String  mUserAgent    = null;
	private int     mTimeout;
	private String  mUrl;

	private boolean mIsPost         = false;
	private byte[]  mMethodBody     = null;

	public Download(int ptr, int timeout, String url) {
		this.mAndroidDownloadPtr = ptr;
		this.mUrl = url;
		this.mTimeout = timeout;
		this.setStatus(ptr, DOWNLOAD_STARTING);
		this.mThread = new Thread(mWorker);
	}

	public void setUserAgent(String useragent) {
		this.mUserAgent = useragent;
	}

	public void start() {
		this.mThread.start();
	}

	public void cancel() {
		// Native calls made after this point receive handle 0, and the loop stops at its next
		// check; a read that is already blocked still waits for data or the timeout.
		this.mAndroidDownloadPtr = 0;
		this.mCancel = true;
		//If we can somehow force an abort in the thread try here, otherwise leave
	}

	public void setIsPost(boolean isPost) {
		this.mIsPost = isPost;
	}
	public void setMethodBody(byte[] data) {
		this.mMethodBody = data;
	}

	private HttpRequestBase getRequest() {
		HttpRequestBase request;
		if (this.mIsPost) {
			HttpPost post = new HttpPost(this.mUrl);
			if (this.mMethodBody != null) {
				post.setEntity(new ByteArrayEntity(this.mMethodBody));
			}
			request = post;
		} else {
			request = new HttpGet(this.mUrl);
		}
		return request;
	}

	private Runnable mWorker = new Runnable() {
		@Override
		public void run() {
			InputStream stream = null;
			try {
				HttpRequestBase request = getRequest();
				if (mUserAgent != null) {
					request.addHeader("User-Agent", mUserAgent);
				}
				HttpParams params = new BasicHttpParams();
				// The timeout is given in seconds: 10 becomes 10000 ms, applied both to connecting
				// and to each socket read.
				HttpConnectionParams.setConnectionTimeout(params, mTimeout*1000);
				HttpConnectionParams.setSoTimeout(params, mTimeout*1000);
				DefaultHttpClient client = new DefaultHttpClient(params);
				
				HttpResponse response = client.execute(request);

				if(response.getStatusLine().getStatusCode() == 200) {

					Header lengthHeader = response.getFirstHeader("Content-Length");
					if (lengthHeader == null) {
						Log.w("ASG","Unknown download length");
						// A placeholder length used when the server sends no Content-Length.
						setLength(mAndroidDownloadPtr, 9999999L);
					} else {
						setLength(mAndroidDownloadPtr, Long.valueOf(lengthHeader.getValue()));
					}
					setStatus(mAndroidDownloadPtr, DOWNLOAD_INPROGRESS);

					stream = response.getEntity().getContent();
					byte[] buffer = new byte[BUFFER_SIZE];
					// A cancelled transfer also leaves this loop and goes on to report COMPLETE
					// below.
					while (!mCancel) {
						int read = stream.read(buffer,0,BUFFER_SIZE);
						if (read == -1) {
							//finished download
							break;
						}
						supplyData(mAndroidDownloadPtr, buffer, read);
					}
					setStatus(mAndroidDownloadPtr, DOWNLOAD_COMPLETE);
				} else {
					// Any status other than 200 reports ERROR without reading the body.
					onError();
				}
			} catch (Exception e) {
				// Any exception, including a Content-Length value that is not a number, reports
				// ERROR; the finally block still closes the stream.
				onError();
			} finally {
				try { if (stream != null) stream.close(); } catch (IOException e) {}
			}
		}
	};

	private native void setLength(int download, long length);
	private native void supplyData(int download, byte[] data, long length);
	public  native void setStatus(int download, int status);

	public void onError() {
		this.setStatus(mAndroidDownloadPtr,DOWNLOAD_ERROR);
	}

}
