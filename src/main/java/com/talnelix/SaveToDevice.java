/*
 * Downloads the file at a URL passed in the launching intent to external storage, then registers
 * it with the media scanner so it appears in the gallery. onCreate parses the URL and calls
 * startDownload, which picks an extension and a timestamped name and starts a FileDownloader. The
 * downloader's completion runnable either calls onDownloadComplete or shows an error dialog.
 * onDownloadComplete connects a MediaScannerConnection, whose callbacks lead to a success dialog
 * or an unsupported-file dialog. Each dialog is non-cancelable, and every button except Retry
 * finishes the activity.
 */
package com.talnelix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SaveToDevice extends Activity implements FileDownloaderListener,
		MediaScannerConnection.MediaScannerConnectionClient {
	public static final String EXTRA_URL = "url";

	private FileDownloader mDownloader = null;
	private String mFilename;
	private String mMimeType;
	private URL mUrl;
	private int mProgressId;
	private int mLabelId;
	private ProgressBar mProgressView;
	private TextView mLabel;
	private MediaScannerConnection mScanner = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String packageName = getPackageName();
		Resources res = getResources();

		// Layout and view ids are looked up by name at run time, so these exact names must exist
		// in the host package. getIdentifier returns 0 for a name it cannot find.
		setContentView(res.getIdentifier("ersavetodevice", "layout",
				packageName));
		mProgressId = res.getIdentifier("erSaveProgress", "id", packageName);
		mLabelId = res.getIdentifier("erSaveLabel", "id", packageName);
		mProgressView = (ProgressBar) findViewById(mProgressId);

		mLabel = (TextView) findViewById(mLabelId);

		Intent intent = getIntent();
		if (intent != null) {
			try {
				mUrl = new URL(intent.getStringExtra(EXTRA_URL));
			} catch (MalformedURLException e) {
				// A malformed URL shows a dialog and returns before any download begins.
				onInvalidUrl();
				return;
			}
			startDownload();
		} else {
			finish();
		}
	}

	private void startDownload() {
		mLabel.setText("Downloading...");
		mProgressView.setProgress(10);

		// Work out a type from the URL
		mMimeType = URLConnection.guessContentTypeFromName(mUrl.toString());

		// Work out a file extension from the URL
		String fileExt = ".mp4";
		String checkUrl = mUrl.toString().toLowerCase();
		// Matching is by substring anywhere in the lowercased URL, checked in this order, and
		// falls back to .mp4 when nothing matches. For example ".../clip.M4V" becomes ".m4v", and
		// a URL containing both ".png" and ".jpg" gets ".jpg".
		if (checkUrl.contains(".jpg"))
			fileExt = ".jpg";
		else if (checkUrl.contains(".jpeg"))
			fileExt = ".jpeg";
		else if (checkUrl.contains(".png"))
			fileExt = ".png";
		else if (checkUrl.contains(".gif"))
			fileExt = ".gif";
		else if (checkUrl.contains(".m4v"))
			fileExt = ".m4v";

		// The hh field is a 12-hour clock with no AM/PM marker, so 14:05:09.123 yields the time
		// part 020509-123.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
		mFilename = Environment.getExternalStorageDirectory().getAbsoluteFile() +
				"/Example-Saved-" + simpleDateFormat.format(new Date()) + fileExt;

		// This callback runs off the UI thread, so the dialog code is posted back with
		// runOnUiThread. A screen the user has left shows nothing.
		mDownloader = new FileDownloader(mUrl.toString(), mFilename, this,
				new Runnable() {
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								if (isFinishing())
									return;
								// Status 3: download finished
								if (mDownloader.getStatus() == 3) {
									onDownloadComplete();
								} else {
									// A file error gets the storage-space dialog, which can only
									// cancel. Any other failure gets the connection dialog with
									// Retry.
									if (mDownloader.isFileError()) {
										onFileError();
									} else {
										onError();
									}
								}
							}
						});
					}
				});
	}

	@Override
	protected void onDestroy() {
		// Asks the downloader to cancel when the activity is destroyed, including when the user
		// leaves mid-download.
		if (mDownloader != null)
			mDownloader.cancel();
		super.onDestroy();
	}

	@Override
	public void onDownloadStatusChange(int newStatus, FileDownloader sender) {
	}

	@Override
	public void onProgressUpdate(int newProgress, FileDownloader sender) {
		mProgressView.setProgress(newProgress);
	}

	public void onFileError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"You need free space on your internal storage or SD card.")
				.setCancelable(false).setTitle("Unable to Save")
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"Please check that you have a good Wifi or 3G connection.")
				.setCancelable(false).setTitle("Unable to Download")
				.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Retry builds a new downloader with a fresh timestamped filename and
						// replaces mDownloader.
						startDownload();
						dialog.cancel();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onInvalidUrl() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("The value specified is not a valid URL.")
				.setCancelable(false).setTitle("Invalid URL")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onSuccess() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("You should be able to find this file in your Gallery.")
				.setCancelable(false).setTitle("Saved!")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onScanError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Unfortunately file is not supported by your device.")
				.setCancelable(false)
				.setTitle("Unsupported File")
				.setNegativeButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	public void onDownloadComplete() {
		mLabel.setText("Saving...");

		// Add to the gallery
		mScanner = new MediaScannerConnection(this, this);
		mScanner.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		mScanner.scanFile(mFilename, mMimeType);
	}

	@Override
	public void onScanCompleted(String path, final Uri uri) {
		// A null uri means the scanner did not add the file, and this is reported as an
		// unsupported file.
		mScanner.disconnect();
		final boolean greatSuccess = (uri != null);
		runOnUiThread(new Runnable() {
			public void run() {
				if (isFinishing())
					return;
				if (greatSuccess) {
					onSuccess();
				} else {
					onScanError();
				}
			}
		});
	}
}
