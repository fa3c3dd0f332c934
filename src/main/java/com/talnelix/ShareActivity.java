/*
 * Base screen for previewing content and then saving or sharing it, with its layout and views
 * loaded by resource name. onCreate reads a subject, a message and two flags from the intent.
 * Clicks on the save and share buttons go to the abstract startSave and startShare. Subclasses
 * drive the waiting overlay and the saved indicator through the protected show methods, and
 * release their files in cleanup, which runs on back before the activity finishes.
 */
package com.talnelix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public abstract class ShareActivity extends Activity implements View.OnClickListener {
	public static final String EXTRA_SUBJECT = "subject";
	public static final String EXTRA_MESSAGE = "message";
	public static final String EXTRA_SOCIALENABLED = "socialenabled";
	public static final String EXTRA_GLOBAL13REQUIRED = "global13required";

	protected String mSubject = "";
	protected String mMessage = "";
	protected boolean mSocialEnabled = true;
	protected boolean mGlobal13Required = true;

	private int mShareChildViewId;
	protected RelativeLayout mShareChildView = null;

	private int mSaveButtonId;
	private Button mSaveButton = null;
	private int mShareButtonId;
	private Button mShareButton = null;
	private int mSavedId;
	private View mSaved = null;
	private int mPleaseWaitId;
	private View mPleaseWait = null;
	private int mProgressCircleId;
	private View mProgressCircle = null;
	private int mProgressBarHolderId;
	private View mProgressBarHolder = null;
	private int mProgressBarId;
	protected ProgressBar mProgressBar = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		String packageName = getPackageName();
		Resources res = getResources();
		setContentView(res.getIdentifier(
				"ersnapshot", "layout", packageName));

		mShareChildViewId = res.getIdentifier(
				"erShareChildView", "id", packageName);
		mSaveButtonId = res.getIdentifier(
				"erSaveButton", "id", packageName);
		mShareButtonId = res.getIdentifier(
				"erShareButton", "id", packageName);
		mSavedId = res.getIdentifier(
				"erSaved", "id", packageName);
		mPleaseWaitId = res.getIdentifier(
				"erSharePleaseWait", "id", packageName);
		mProgressCircleId = res.getIdentifier(
				"erShareProgressCircle", "id", packageName);
		mProgressBarHolderId = res.getIdentifier(
				"erShareProgressBarHolder", "id", packageName);
		mProgressBarId = res.getIdentifier(
				"erShareProgressBar", "id", packageName);

		mShareChildView = (RelativeLayout) findViewById(mShareChildViewId);

		mSaveButton = (Button) findViewById(mSaveButtonId);
		mShareButton = (Button) findViewById(mShareButtonId);

		mSaved = findViewById(mSavedId);
		mPleaseWait = findViewById(mPleaseWaitId);
		mProgressCircle = findViewById(mProgressCircleId);
		mProgressBarHolder = findViewById(mProgressBarHolderId);
		mProgressBar = (ProgressBar) findViewById(mProgressBarId);

		mSaveButton.setOnClickListener(this);
		mShareButton.setOnClickListener(this);

		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null for a missing extra, so an intent without these replaces
			// the empty-string defaults with null.
			mSubject = intent.getStringExtra(EXTRA_SUBJECT);
			mMessage = intent.getStringExtra(EXTRA_MESSAGE);
			mSocialEnabled = intent.getBooleanExtra(EXTRA_SOCIALENABLED, true);
			// When an intent is present, a missing flag reads as false here and overrides the
			// field's true default. Social sharing defaults to true either way.
			mGlobal13Required = intent.getBooleanExtra(EXTRA_GLOBAL13REQUIRED, false);
		}

		if (!mSocialEnabled) {
			// INVISIBLE hides the button but keeps its layout space, unlike GONE.
			mShareButton.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == mSaveButtonId) {
			startSave();
		} else if (view.getId() == mShareButtonId) {
			startShare();
		}
	}

	protected void showPleaseWait(boolean visible) {
		showPleaseWait(visible, true);
	}

	/**
	 * The indeterminate flag picks the spinner or the progress bar holder even when the overlay is
	 * hidden. For example, (true, false) shows the overlay with the bar and hides the spinner.
	 */
	protected void showPleaseWait(boolean visible, boolean indeterminate) {
		mPleaseWait.setVisibility(visible ? View.VISIBLE : View.GONE);
		mProgressCircle.setVisibility(indeterminate ? View.VISIBLE : View.GONE);
		mProgressBarHolder.setVisibility(!indeterminate ? View.VISIBLE
				: View.GONE);
	}

	protected void showSaved(boolean visible) {
		// The saved indicator and the save button swap places, so once saved the save button is
		// gone from this screen.
		mSaved.setVisibility(visible ? View.VISIBLE : View.GONE);
		mSaveButton.setVisibility(!visible ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onBackPressed() {
		// cleanup runs before super finishes the activity, while the subclass state is still in
		// place.
		cleanup();
		super.onBackPressed();
	}

	public abstract void startSave();

	public abstract void startShare();

	public abstract void cleanup();
}
