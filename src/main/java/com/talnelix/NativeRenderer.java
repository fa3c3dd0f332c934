/*
 * Bridges GLSurfaceView's render-thread callbacks to native functions and carries the latest touch
 * state into each frame. MySurface writes the public touch fields on the UI thread. onDrawFrame
 * passes them to nativeRender, then notifies touchLock to release one waiting touch handler.
 */
package com.talnelix;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.SystemClock;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class NativeRenderer implements GLSurfaceView.Renderer {
	// Notified after each rendered frame; touch events wait on it
	public Object touchLock = new Object();

	public int f0touchX = -1;
	public int f0touchY = -1;
	public int f1touchX = -1;
	public int f1touchY = -1;

	public boolean f0active = false;
	public boolean f1active = false;

	private FroyoCamera mCamera = null;

	private static native void nativeRender(boolean f0active, int f0touchX, int f0touchY,
			boolean f1active, int f1touchX, int f1touchY);

	private static native void nativeResize(int wide, int high);

	private static native void nativeSurfaceCreated();

	private static native void nativeOnPause();

	private static native void nativeOnResume();

	public NativeRenderer(Activity activity, SurfaceView cameraPreview) {
		// No camera is used on API levels 5 to 7
		if (!(Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR || Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_0_1)) {
			mCamera = new FroyoCamera(activity, cameraPreview);
		}
	}

	public long generateUid() {
		long highMask = 0xffffffffL;
		long lowMask = 0xffffffffL;
		// Puts the low 32 bits of time since boot into the upper half and the low 32 bits of
		// wall-clock millis into the lower half. The halves never overlap, so the sum equals a
		// bitwise OR. Example: elapsedRealtime 2 and currentTimeMillis 5 give 2<<32 plus 5, which
		// is 8589934597.
		long high = (SystemClock.elapsedRealtime() & highMask) << 32;
		long low = (System.currentTimeMillis() & lowMask);
		return high + low;
	}

	public void onDrawFrame(GL10 gl) {
		nativeRender(
				f0active, f0touchX, f0touchY,
				f1active, f1touchX, f1touchY);
		synchronized (touchLock) {
			touchLock.notify();
		}
	}

	public void onSurfaceChanged(GL10 gl, int wide, int high) {
		nativeResize(wide, high);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		nativeSurfaceCreated();
	}

	public void onPause() {
		// The camera is released before the native pause and reopened before the native resume.
		if (mCamera != null) {
			mCamera.close();
		}
		nativeOnPause();
	}

	public void onResume() {
		if (mCamera != null) {
			mCamera.open();
		}
		nativeOnResume();
	}
}
