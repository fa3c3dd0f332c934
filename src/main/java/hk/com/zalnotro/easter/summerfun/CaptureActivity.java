/*
 * Capture screen where gyroscope turns move a view across a skybox bitmap until SkySurfaceView
 * reports a capture. Sensor readings are added up into heading and pitch, scaled to fractions and
 * passed to the sky view. A capture stops sensor updates, hides the sky, plays a star animation
 * and shows the drag view 2.4 seconds later. Finishing the drag returns RESULT_OK with the day
 * extra, so the caller learns which day was completed.
 */
package hk.com.zalnotro.easter.summerfun;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import hk.com.zalnotro.easter.eggHunt2014.R;
import hk.com.zalnotro.view.DragIntoCartView;
import hk.com.zalnotro.view.SkySurfaceView;

import java.util.List;

public class CaptureActivity extends BGMAbstractActivity implements SensorEventListener, SkySurfaceView.OnStarCaptureListener, DragIntoCartView.OnDragIntoCartListener, View.OnClickListener {

	public static final String EXTRA_CHAR_RES = "char_res";
	public static final String EXTRA_LARGE_CHAR_RES = "large_char";
	public static final String EXTRA_DAY = "day";
	private static final String TAG = CaptureActivity.class.getSimpleName();
	private SensorManager mSensorManager;
	private Sensor mSensor;
	private SkySurfaceView skybox;
	private TextView debug;
	private float heading;
	private float pitch;
	private long lastEventTime;
	private DragIntoCartView dragView;
	private ImageView starAnimation;
	private boolean started;
	private View intro;
	private int characterResource;
	private int largeCharRes;
	private int day;
	private View help;
	private View back;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		// Missing extras default to 0. largeCharRes is the image the drag view shows, and day is
		// sent back in the result.
		characterResource = getIntent().getIntExtra(EXTRA_CHAR_RES, 0);
		largeCharRes = getIntent().getIntExtra(EXTRA_LARGE_CHAR_RES, 0);
		day = getIntent().getIntExtra(EXTRA_DAY, 0);
		intro = findViewById(R.id.capture_intro);
		skybox = (SkySurfaceView) findViewById(R.id.capture_sky_container);
		mSensorManager = (SensorManager)getSystemService (Context.SENSOR_SERVICE); 
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE); 
		List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_ALL);
		debug = (TextView) findViewById(R.id.capture_direction);
		dragView = (DragIntoCartView) findViewById(R.id.capture_drag_view);
		dragView.setListener(this);
		starAnimation = (ImageView) findViewById(R.id.capture_star_captured);
		starAnimation.setVisibility(View.GONE);
		started = false;
		for(Sensor sensor:list){
			Log.i(TAG, "i have sensor of " +sensor.getName());
		}
		
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// inScaled false keeps the skybox at its pixel size without density scaling, and RGB_565
		// stores two bytes per pixel instead of four.
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.skybox, opts);
		skybox.setTarget(bitmap);
		
		Display display = getWindowManager().getDefaultDisplay();  
		Point size = new Point();
		display.getSize(size);
		DisplayMetrics met = new DisplayMetrics();
		display.getMetrics(met);
		int width = size.x;
		int height = size.y;
		Log.i(TAG, "viewport size="+width + " " + height + " " + met.density);
		// The full display size serves as the sky viewport and as the area of the drag view.
		skybox.setViewportSize(width, height);
		skybox.init();
		skybox.setListener(this);
		dragView.init(largeCharRes, R.drawable.cart, width, height);
		dragView.setVisibility(View.GONE);
		
		back = findViewById(R.id.capture_back_button);
		help = findViewById(R.id.capture_info_button);
		back.setOnClickListener(this);
		help.setOnClickListener(this);
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		// Resetting to 0 makes the first event after a resume add no turn, so time spent paused is
		// not counted as rotation.
		lastEventTime = 0;
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_GAME);
		Log.i(TAG, "registered "+mSensor);
	}
	@Override
	protected void onPause() {
		super.onPause();
		mSensorManager.unregisterListener(this);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
		Log.i(TAG, "on accuracy changed");
		
	}
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		// accumulate the gyroscope's turn since the previous event, rad/s times seconds, into
		// heading and pitch in degrees
		float seconds = lastEventTime == 0 ? 0 : (sensorEvent.timestamp - lastEventTime) / 1e9f;
		lastEventTime = sensorEvent.timestamp;
		// Example: values[1] of 0.5 rad/s with timestamps 20,000,000 ns apart gives about 28.65
		// degrees/s times 0.02 s, which adds about 0.57 degrees to heading. values[0] drives pitch
		// the same way.
		heading += Math.toDegrees(sensorEvent.values[1]) * seconds;
		pitch += Math.toDegrees(sensorEvent.values[0]) * seconds;
		// A single wrap lifts a small negative heading into range, and a heading above 360 is left
		// to the modulo in onDirectionChanged.
		if (heading < 0) heading += 360;
		pitch = Math.max(-90, Math.min(90, pitch));
		onDirectionChanged(heading, pitch);
	}
	private void onDirectionChanged(double degrees, double elevation) {
			
		// The intro hint is hidden once the heading has moved more than one degree.
		if (Math.abs(heading) > 1) {
			intro.setVisibility(View.GONE);
		}
		
		// The heading becomes a fraction of a full turn: 450 degrees gives 1.25, and the modulo
		// leaves 0.25. A pitch of 45 gives el 0.5.
		double hd = Math.min(Math.max(-1, degrees / 360.0 % 1.0), 1);
		double el = Math.max(-1, Math.min(elevation / 90.0, 1));
		
		skybox.setViewPort(
				hd, el);
	}
	
	@Override
	public void onCaptured() {
		intro.setVisibility(View.GONE);
		// Unregistering freezes the sky, so further turns do nothing during the animation.
		mSensorManager.unregisterListener(this);
		starAnimation.setVisibility(View.VISIBLE);
		AnimationDrawable animation = (AnimationDrawable) starAnimation.getBackground();
		animation.start();
		
		Handler handler = new Handler();
		// After 2400 ms the star animation is hidden and the drag view is shown and started.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				starAnimation.setVisibility(View.GONE);
				dragView.setVisibility(View.VISIBLE);
				dragView.start();
			}
		}, 2400);
		skybox.setVisibility(View.GONE);
	}

	@Override
	public void onDragged() {
		
		Vibrator vibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 500 ms, then returns the day to the caller with RESULT_OK and closes the
		// screen.
		vibrator.vibrate(500);
		
		Intent i = new Intent();
		i.putExtra(EXTRA_DAY, day);
		this.setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v == back) {
			finish();
		} else if (v == help) {
			// No help type extra is passed, so HelpActivity shows the game help pages.
			startActivity(new Intent(this, HelpActivity.class));
		}
	}
}
