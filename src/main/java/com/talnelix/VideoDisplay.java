/*
 * Plays the video at a URL from the intent full screen with standard media controls. A progress
 * indicator shows until the player is prepared, then onPrepared swaps it for the video. onResume
 * requests playback again.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

public class VideoDisplay extends Activity implements MediaPlayer.OnPreparedListener {
	public static final String BUNDLE_VIDEO_URL = "videourl";

	private VideoView mVideoView = null;
	private ProgressBar mVideoProgress = null;
	private int mVideoViewId = 0;
	private int mVideoProgressId = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		Intent intent = getIntent();
		String url = intent.getStringExtra(BUNDLE_VIDEO_URL);

		String packageName = getPackageName();
		Resources res = getResources();

		// Layout and ids are resolved by name, so the host package must define these resources.
		setContentView(res.getIdentifier("ervideoview", "layout", packageName));

		mVideoViewId = res.getIdentifier(
				"erVideoView", "id", packageName);
		mVideoProgressId = res.getIdentifier(
				"erVideoProgress", "id", packageName);

		mVideoView = (VideoView) findViewById(mVideoViewId);
		mVideoProgress = (ProgressBar) findViewById(mVideoProgressId);

		mVideoView.setVisibility(View.VISIBLE);
		mVideoView.setOnPreparedListener(this);
		mVideoView.setBackgroundColor(Color.TRANSPARENT);
		mVideoView.setVideoURI(Uri.parse(url));

		MediaController controller = new MediaController(this);
		mVideoView.setMediaController(controller);
		mVideoView.requestFocus();
		// VideoView keeps this start request and begins playback once preparation finishes.
		mVideoView.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// onResume also follows onCreate, so start is requested a second time at launch.
		mVideoView.start();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.e("ASG","Prepared");
		mVideoView.setVisibility(View.VISIBLE);
		mVideoProgress.setVisibility(View.GONE);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		Log.e("ASG","Config Changed");
		super.onConfigurationChanged(newConfig);
	}
}
