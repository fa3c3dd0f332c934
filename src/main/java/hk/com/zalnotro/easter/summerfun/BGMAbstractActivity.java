/*
 * Base activity that keeps the screen on and runs a HeartbeatTask only while resumed. Each resume
 * starts a new task, and each pause stops it through setRunning(false).
 */
package hk.com.zalnotro.easter.summerfun;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;

import hk.com.zalnotro.easter.summerfun.worker.HeartbeatTask;

public abstract class BGMAbstractActivity extends Activity{
	private static final String TAG = "BGMChecker";
	private HeartbeatTask task;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	@Override
	protected void onResume() {
		super.onResume();
		task = new HeartbeatTask();
		task.setRunning(true);
		// The thread pool executor runs the heartbeat alongside other AsyncTasks instead of
		// queuing it on the serial default.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	@Override
	protected void onPause() {
		super.onPause();
		task.setRunning(false);
	}
	
}
