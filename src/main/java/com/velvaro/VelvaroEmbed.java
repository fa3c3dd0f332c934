/*
 * Entry points for embedding the scene graph in a host app. They check compatibility by API level,
 * device model and camera, give the activity class to launch, and preload content packages.
 * preloadContent initializes SceneGraph before it installs a package.
 */
package com.velvaro;

import android.content.Context;
import android.os.Build;

import com.talnelix.AndroidSceneGraph.SceneGraphActivity;
import com.talnelix.PackageManager;
import com.talnelix.SceneGraph;

import java.io.IOException;

public class VelvaroEmbed {
	public static final String PRELOAD_KEY="preloadkey";
	public static final String CONTENT_KEY="contentkey";
	
	public static boolean isCompatibleHighEnd(Context ctx) {
		return isCompatibleImpl(ctx, true);
	}
	
	public static boolean isCompatible(Context ctx) {
		return isCompatibleImpl(ctx, false);
	}

	// Rejects old API levels, known unsupported device models and devices without a camera.
	private static boolean isCompatibleImpl(Context ctx, boolean highEndOnly) 
	{
		// Devices older than Android 2.2 (Froyo) are rejected before any model check runs.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
			return false;
		if (Build.MODEL.equalsIgnoreCase("Hero"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("HERO200"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("Hero CDMA"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("HTC Hero"))
			return false;
		if (Build.MODEL.equals("HTC Wildfire"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("HTC Magic"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("Tmobile Mytouch 3g"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("CLIQ"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("MB200"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("MB300"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("Galaxy"))
			return false;
		if (Build.MODEL.equalsIgnoreCase("I7500"))
			return false;
		// A device with no camera feature is rejected even if its model passed every check above.
		if (!ctx.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_CAMERA))
		{
			return false;
		}
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;

	}

	/**
	 * Lets the host build an Intent for SceneGraphActivity. Launching it with no extras gives the
	 * Zapcode module.
	 */
	public static Class<?> getZapcodeClassForIntent() {
		return SceneGraphActivity.class;
	}

	public static boolean preloadContent(Context ctx, String file, String key, int version) {
		SceneGraph.initialize(ctx, "VelvaroEmbed");
		
		// Any IOException from the install is printed and reported as false, and success returns
		// true.
		try {
			PackageManager.installPackage(ctx, file, key, version);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}	
		return true;
	}

}
