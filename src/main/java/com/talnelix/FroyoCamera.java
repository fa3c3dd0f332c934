/*
 * Holds one camera from Camera.open at a time: open does nothing while a camera is held, and close
 * stops, releases and clears it so that open can run again.
 */
package com.talnelix;

import android.app.Activity;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceView;

/**
 * The back camera, previewing into the given SurfaceView while open.
 */
public class FroyoCamera {
	private SurfaceView mPreview = null;
	private Camera mCamera = null;

	public FroyoCamera(Activity activity, SurfaceView preview) {
		this.mPreview = preview;
	}

	public void open() {
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			if (mCamera != null) {
				mCamera.setPreviewDisplay(mPreview.getHolder());
				mCamera.startPreview();
			}
		} catch (Exception e) {
			Log.e("ASG", "Unable to open the camera", e);
			// A failure part-way, such as setPreviewDisplay throwing, releases a camera that did
			// open.
			close();
		}
	}

	public void close() {
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}
}
