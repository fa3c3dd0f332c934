/*
 * Module whose create passes the SceneGraph UI packages directory to native code as both
 * arguments.
 */
package com.talnelix.module;

import com.talnelix.SceneGraph;

public class Zapcode extends Module {
	
	@Override
	public void create() {
		nativeConstructModule(SceneGraph.getUIPackagesDirectory(), SceneGraph.getUIPackagesDirectory());
	}
	
	public native void nativeConstructModule(String zapcodePackageDirectory, String packagesDirectory);

}
