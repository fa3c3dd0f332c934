package com.talnelix;

import android.os.SystemClock;
import android.util.Log;

/**
 * Counts the app's sessions and reports them, with the time spent in the current one, to the log.
 */
public class StatsManager {
	private static String sApp = null;
	private static String sVersion = null;
	private static int sSessions = 0;
	private static long sSessionStart = 0;

	public static void init(String app, String version) {
		sApp = app;
		sVersion = version;
	}

	public static boolean isInited() {
		return sApp != null;
	}

	public static void appSessionStart() {
		sSessions++;
		sSessionStart = SystemClock.elapsedRealtime();
	}

	public static void submitStats() {
		long seconds = (SystemClock.elapsedRealtime() - sSessionStart) / 1000;
		Log.i("ASG", "Stats: app " + sApp + " version " + sVersion + " sessions " + sSessions
				+ " seconds in this session " + seconds);
	}
}
