/*
 * Turns a file of raw frames into an animated GIF on an AsyncTask while reusing the share screen
 * and fields of SnapshotShareActivity. onCreate sets the GIF share type and a time-stamped output
 * path on external storage before starting the task. The task reads the frames in order, gives
 * each to the encoder with its own delay and advances the progress bar per frame; on success the
 * result is shown in the share view.
 */
package com.talnelix;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;

import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Encodes the frames in EXTRA_GIF_DATA into a GIF in the background, then shows, saves and shares
 * it as the snapshot screen does. Each frame is width*height*4 bytes of RGBA, row by row; the
 * fourth byte of each pixel is not read.
 */
public class GifShareActivity extends SnapshotShareActivity {
	public static final String EXTRA_GIF_DATA = "gifdata";
	public static final String EXTRA_WIDTH = "width";
	public static final String EXTRA_HEIGHT = "height";
	public static final String EXTRA_TOTAL_FRAMES = "totalframes";
	public static final String EXTRA_FRAME_TIMES = "frametimes";

	private EncodeTask mTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mShareType = "image/gif";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("ddMMyy-hhmmss-SSS");
		mSnapshotFilename = Environment.getExternalStorageDirectory().getAbsoluteFile() + "/Velvaro-Gif-"+simpleDateFormat.format(new Date())+".gif";

		Intent intent = getIntent();
		mTask = new EncodeTask(intent.getStringExtra(EXTRA_GIF_DATA), intent.getIntExtra(EXTRA_WIDTH, 0),
				intent.getIntExtra(EXTRA_HEIGHT, 0), intent.getIntExtra(EXTRA_TOTAL_FRAMES, 0),
				intent.getIntArrayExtra(EXTRA_FRAME_TIMES));
		mTask.execute();
	}

	@Override
	public void cleanup() {
		// cancel(false) does not interrupt; the loop checks isCancelled before each frame, so
		// encoding stops after the current one and onPostExecute is not called.
		mTask.cancel(false);
		super.cleanup();
	}

	private class EncodeTask extends AsyncTask<Void, Integer, Boolean> {
		private String mGifData;
		private int mWidth;
		private int mHeight;
		private int mTotalFrames;
		private int[] mFrameTimes;

		EncodeTask(String gifData, int width, int height, int totalFrames, int[] frameTimes) {
			mGifData = gifData;
			mWidth = width;
			mHeight = height;
			mTotalFrames = totalFrames;
			mFrameTimes = frameTimes;
		}

		@Override
		protected void onPreExecute() {
			mProgressBar.setMax(mTotalFrames);
			mProgressBar.setProgress(0);
			showPleaseWait(true, false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(mGifData)));
				OutputStream out = new BufferedOutputStream(new FileOutputStream(mSnapshotFilename));
				try {
					GifEncoder encoder = new GifEncoder(out, mWidth, mHeight, 0);
					// Four bytes per pixel: a 320 by 240 frame is 307,200 bytes read and 76,800
					// ints passed to the encoder.
					byte[] frame = new byte[mWidth * mHeight * 4];
					int[] rgb = new int[mWidth * mHeight];
					for (int i = 0; i < mTotalFrames && !isCancelled(); ++i) {
						// readFully throws EOFException, an IOException, if the file holds fewer
						// than mTotalFrames frames, so the task returns false.
						in.readFully(frame);
						for (int p = 0; p < rgb.length; ++p) {
							// Bytes are signed, so each is masked with 0xff before shifting; bytes
							// 0x12, 0x34, 0x56 become 0x123456.
							rgb[p] = (frame[p*4]&0xff) << 16 | (frame[p*4+1]&0xff) << 8 | frame[p*4+2]&0xff;
						}
						encoder.addImage(rgb, mWidth, new ImageOptions().setDelay(mFrameTimes[i], TimeUnit.MILLISECONDS));
						publishProgress(i + 1);
					}
					// Also runs after cancellation, ending the file with the frames added so far.
					encoder.finishEncoding();
				} finally {
					in.close();
					out.close();
				}
				return true;
			} catch (IOException e) {
				Log.e("ASG", "Unable to encode the GIF", e);
				return false;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			mProgressBar.setProgress(progress[0]);
		}

		@Override
		protected void onPostExecute(Boolean encoded) {
			showPleaseWait(false);
			if (encoded) {
				// The share layout's first child is taken to be the preview ImageView; decodeFile
				// gives the GIF's first frame.
				ImageView img = (ImageView) mShareChildView.getChildAt(0);
				img.setImageBitmap(BitmapFactory.decodeFile(mSnapshotFilename));
			}
		}
	}
}
