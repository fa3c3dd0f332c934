/*
 * Shows the OpenGL view drawn by NativeRenderer and reduces touch input to two tracked fingers.
 * onTouchEvent maps pointer ids to a primary slot and a secondary slot. It copies their positions
 * and active flags into public renderer fields, then blocks until the render thread signals a
 * drawn frame. onPause and onResume forward to the GL thread, the renderer and the accelerometer
 * manager, in that order.
 */
package com.talnelix;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class MySurface extends GLSurfaceView {
	public NativeRenderer mRenderer = null;
	private AccelerometerManager mAccelerometerManager = null;

	private int mFinger0Id = -1;
	private int mFinger1Id = -1;

	public MySurface(Activity activity, SurfaceView cameraPreview) {
		super(activity);

		if (mAccelerometerManager == null) {
			mAccelerometerManager = new AccelerometerManager(activity);
		}

		setKeepScreenOn(true);

		mRenderer = new NativeRenderer(activity, cameraPreview);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			this.setEGLConfigChooser(new ConfigChooser());
			getHolder().setFormat(PixelFormat.RGBA_8888);
		}
		// The color literal has a zero alpha byte, so this drawable is fully transparent rather
		// than white.
		setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
		setRenderer(mRenderer);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// From API 11 the GL context is kept across a pause where the device allows, so native
			// GL resources survive a resume.
			setPreserveEGLContextOnPause(true);
		}
		setFocusableInTouchMode(true); // Received key events
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		final int action = MotionEventCompat.getActionMasked(ev);
		final int indx = MotionEventCompat.getActionIndex(ev);

		// A change on the fingers, we want fresh data
		boolean force = false;
		switch (action) {
		case MotionEvent.ACTION_DOWN: // first finger down
			mFinger0Id = MotionEventCompat.getPointerId(ev, indx);
			mRenderer.f0active = true;
			force = true;
			break;

		case MotionEvent.ACTION_POINTER_DOWN: // second finger down
			if (mFinger1Id == -1) {
				mFinger1Id = MotionEventCompat.getPointerId(ev, indx);
				mRenderer.f1active = true;
			}
			force = true;
			break;

		case MotionEvent.ACTION_MOVE: // we are moving
			force = true;
			break;

		case MotionEvent.ACTION_POINTER_UP: // secondary finger up
			// When the primary finger lifts first, the secondary is promoted. With ids 0 and 1
			// down and id 0 lifting, slot zero becomes id 1 and slot one is cleared.
			if (mFinger0Id == MotionEventCompat.getPointerId(ev, indx)) {
				mFinger0Id = mFinger1Id;
				mFinger1Id = -1;
				mRenderer.f1active = false;
			} else if (mFinger1Id == MotionEventCompat.getPointerId(ev, indx)) {
				mFinger1Id = -1;
				mRenderer.f1active = false;
			}
			force = true;
			break;

		case MotionEvent.ACTION_UP: // primary finger up
			if (mFinger1Id != -1) {
				mFinger0Id = mFinger1Id;
				mFinger1Id = -1;
				mRenderer.f1active = false;
			} else {
				mFinger0Id = -1;
				mRenderer.f0active = false;
			}
			force = true;
			break;
		}

		if (force) {
			try {
				if (mFinger0Id != -1) {
					// findPointerIndex gives -1 for an id that is no longer in the event. Any
					// exception from the lookup is swallowed, which leaves the previous
					// coordinates in the renderer.
					final int f0indx = MotionEventCompat.findPointerIndex(ev, mFinger0Id);
					mRenderer.f0touchX = (int) MotionEventCompat.getX(ev, f0indx);
					mRenderer.f0touchY = (int) MotionEventCompat.getY(ev, f0indx);
				}
			} catch (Exception e) {
			}
			try {
				if (mFinger1Id != -1) {
					final int f1indx = MotionEventCompat.findPointerIndex(ev, mFinger1Id);
					mRenderer.f1touchX = (int) MotionEventCompat.getX(ev, f1indx);
					mRenderer.f1touchY = (int) MotionEventCompat.getY(ev, f1indx);
				}
			} catch (Exception e) {
			}
		}

		// Wait for a frame to be rendered
		synchronized (mRenderer.touchLock) {
			try {
				// The wait ends on the first notify from NativeRenderer.onDrawFrame or after one
				// second, so touch events are handled no faster than frames are drawn.
				mRenderer.touchLock.wait(1000); // nb. this could be a crappy ANR-causing call
			} catch (InterruptedException e) {
				// do nothing
			}
		}

		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the centre D-pad key is consumed. Every other key returns false without reaching
		// the superclass handler.
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		mRenderer.onPause();
		mAccelerometerManager.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		mRenderer.onResume();
		mAccelerometerManager.onResume();
	}
}
