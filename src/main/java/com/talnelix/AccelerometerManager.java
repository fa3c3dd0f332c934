/*
 * Registers for accelerometer events while the app is active and passes each reading to native
 * code through supplyAcceleration, remapping the axes to suit the current display rotation.
 * onResume registers the listener and works out the rotation flags mRotateValues and mSign from
 * the default display. onSensorChanged reads those two fields on every event, and onPause
 * unregisters the listener. onResume must run before any events are expected, because it is the
 * only place the rotation fields are set, and they keep their values across pauses.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

public class AccelerometerManager implements SensorEventListener {

	private Context mContext = null;
	private SensorManager mSensorManager = null;
	/**
	 * True when the display is turned 90 or 270 degrees, so that onSensorChanged swaps the x and y
	 * readings.
	 */
	private boolean mRotateValues = false;
	/**
	 * Set to -1 for rotations of 180 or 270 degrees and to 1 otherwise; the branch for older
	 * platforms leaves it unchanged.
	 */
	private float mSign = 1.0f;

	AccelerometerManager(Context context) {
		this.mContext = context;
		this.mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
	}

	@SuppressLint("NewApi")
	void onResume() {
		Sensor accelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensorManager.registerListener(this,accelerometer, SensorManager.SENSOR_DELAY_GAME);
		WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		boolean isPortrait = (height > width);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Example: ROTATION_270 sets both flags, so native x receives values[1] and native y
			// receives -values[0].
			int angle = display.getRotation();
			mRotateValues = (angle == Surface.ROTATION_90 || angle == Surface.ROTATION_270);
			mSign = (angle == Surface.ROTATION_180 || angle == Surface.ROTATION_270) ? -1.0f : 1.0f;
		} else {
			// Without a rotation query, any display that is not strictly taller than wide, a
			// square one included, is treated as rotated.
			mRotateValues = !isPortrait;
		}

	}

	public native void supplyAcceleration(float x, float y, float z);

	void onPause() {
		mSensorManager.unregisterListener(this);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {

		// Rotated: native x gets -y, native y gets x, z keeps its sign. Otherwise all three axes
		// are negated. A display turned a further 180 degrees flips the sign of x and y again.
		if (mRotateValues) {
			supplyAcceleration(-mSign * event.values[1],mSign * event.values[0],1.0f * event.values[2]); 
		} else {
			supplyAcceleration(-mSign * event.values[0],-mSign * event.values[1],-1.0f * event.values[2]); 
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// just ignore
	}


}
