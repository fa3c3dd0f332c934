/*
 * Shows a snapshot image file named in the intent and lets the user add it to the gallery or send
 * it to another app. Saving runs the media scanner. Sharing first passes the AgeCheck gates and
 * then opens a send chooser. mSaved records whether the file was saved or shared, and cleanup
 * deletes the file on back when it was neither.
 */
package com.talnelix;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

public class SnapshotShareActivity extends ShareActivity implements MediaScannerConnection.MediaScannerConnectionClient,
		AgeCheck.CheckCompleteListener {
	public static final String EXTRA_SNAPSHOT_FILENAME = "snapshotfilename";

	private MediaScannerConnection mScanner = null;
	protected String mSnapshotFilename = null;
	protected String mShareType = "image/jpeg";
	private boolean mSaved = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ImageView img = new ImageView(this);
		img.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		Intent intent = getIntent();
		mSnapshotFilename = intent.getExtras().getString(EXTRA_SNAPSHOT_FILENAME);
		// decodeFile returns null when the file cannot be decoded, which leaves the view empty.
		Bitmap bitmap = BitmapFactory.decodeFile(mSnapshotFilename);
		img.setImageBitmap(bitmap);
		mShareChildView.addView(img);
	}

	@Override
	public void onMediaScannerConnected() {
		// A null type lets the scanner infer it from the file extension.
		mScanner.scanFile(mSnapshotFilename, null);
	}

	@Override
	public void startSave() {
		showPleaseWait(true);
		mScanner = new MediaScannerConnection(this, this);
		mScanner.connect();
	}

	@Override
	public void startShare() {
		// The checks run in order. An unanswered age check shows its dialog and re-enters
		// startShare on completion. Under-13 US users are always refused, and other under-13 users
		// only when the global flag is set.
		if (AgeCheck.needsAgeCheck(this)) {
			Dialog dialog = AgeCheck.getAgeCheckDialog(this, this);
			dialog.show();
		} else if (AgeCheck.isUnder13AndUS(this)) {
			AgeCheck.getAgeCheckFailedDialog(this).show();
		} else if (mGlobal13Required && AgeCheck.isUnder13(this)) {
			AgeCheck.getAgeCheckFailedDialog(this).show();
		} else {
			doShare();
		}
	}

	@Override
	public void onAgeCheckComplete() {
		startShare();
	}

	public void doShare() {
		final Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		final Uri screenshotUri = Uri.parse("file://" + mSnapshotFilename);
		// Sharing marks the file as kept, so cleanup will not delete the file that the chooser's
		// URI points to.
		mSaved = true;
		sharingIntent.setType(mShareType);
		sharingIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		sharingIntent.putExtra(Intent.EXTRA_TEXT, mMessage);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, mSubject);
		startActivity(Intent.createChooser(sharingIntent, "Share image using"));
	}

	@Override
	public void onScanCompleted(String path, final Uri uri) {
		mScanner.disconnect();
		final boolean greatSuccess = (uri != null);
		runOnUiThread(new Runnable() {
			public void run() {
				onCompleteUIThread(greatSuccess);
			}
		});
	}

	private void onCompleteUIThread(boolean greatSuccess) {
		// Success and failure both show the saved state and keep the file; only the log level
		// differs.
		showPleaseWait(false);
		showSaved(true);
		if (greatSuccess) {
			Log.i("ASG", "Scanning file worked :-)");
		} else {
			Log.w("ASG", "Scanning file failed :-(");
		}
		mSaved = true;
	}

	@Override
	public void cleanup() {
		if (!mSaved) {
			File file = new File(mSnapshotFilename);
			file.delete();
		}
	}
}
