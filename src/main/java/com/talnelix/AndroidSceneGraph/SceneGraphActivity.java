/*
 * Launches a SceneGraph fragment that holds a module picked from the launch intent. The layout and
 * the container id are looked up by resource name at run time. The module is chosen before the
 * fragment is added. Intents with extras get a Standard module built from the package name and
 * packages directory extras, and intents without extras get a Zapcode module.
 */
package com.talnelix.AndroidSceneGraph;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.talnelix.module.Module;
import com.talnelix.module.Standard;
import com.talnelix.module.Zapcode;

public class SceneGraphActivity extends FragmentActivity {
	
	public static final String EXTRA_PACKAGE_NAME = "packagename";	
	public static final String EXTRA_PACKAGES_DIRECTORY = "packagesdirectory";
		
	/**
	 * Stays 0 until onCreate resolves it, and getIdentifier also returns 0 when no resource has
	 * that name.
	 */
	private int mFragmentContainerId = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	    super.onCreate(savedInstanceState);
	    
	    // This must run before setContentView, because Android rejects window features once
	    // content has been set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    
	    
		String packageName = getPackageName();
		Resources res = getResources();
		setContentView(res.getIdentifier("eractivity", "layout", packageName));

		mFragmentContainerId = res.getIdentifier("erFragmentContainer", "id", packageName);
		
		Intent incomingIntent = getIntent();
		Bundle incomingBundle = incomingIntent.getExtras();
		Module module;
		
		if (incomingBundle != null) {
			String bundledPackageName = incomingBundle.getString(EXTRA_PACKAGE_NAME);
			String bundledPackagesDirectory = incomingBundle.getString(EXTRA_PACKAGES_DIRECTORY);
						
			module = new Standard(bundledPackageName, bundledPackagesDirectory);
		} else {
			module = new Zapcode();
		}
		
		// SceneGraph extends Fragment, so create a new transaction to add it to the fragment container.
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		
		SceneGraph scenegraph = new SceneGraph();
		scenegraph.setModule(module);
	
		transaction.replace(mFragmentContainerId, scenegraph);
		transaction.commit();
	}
}
