package com.talnelix;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * The native scene graph's entry points: loads the engine library once and keeps the directory
 * that the UI packages are installed in, under the app's files directory.
 */
public class SceneGraph {
	private static final String PACKAGES_DIRECTORY = "packages";

	private static boolean sLoaded = false;
	private static String sUIPackagesDirectory = null;

	/**
	 * name only tells the log who asked.
	 */
	public static synchronized void initialize(Context context, String name) {
		if (!sLoaded) {
			System.loadLibrary("scenegraph");
			sLoaded = true;
		}
		sUIPackagesDirectory = new File(context.getFilesDir(), PACKAGES_DIRECTORY).getAbsolutePath();
		Log.i("ASG", name + " initialised the scene graph in " + sUIPackagesDirectory);
	}

	/**
	 * Makes the packages directory that initialize set.
	 */
	public static void prepare(Context context, String name) {
		new File(sUIPackagesDirectory).mkdirs();
	}

	public static String getUIPackagesDirectory() {
		return sUIPackagesDirectory;
	}
}
