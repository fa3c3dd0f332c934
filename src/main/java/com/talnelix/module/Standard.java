/*
 * Stores a package name and packages directory and hands both to the native side only when create
 * is called.
 */
package com.talnelix.module;

public class Standard extends Module {
	
	private String mPackageName;
	private String mPackagesDirectory;
	
	public Standard(String packageName, String packagesDirectory) {
		mPackageName = packageName;
		mPackagesDirectory = packagesDirectory;
	}
	
	@Override
	public void create() {
		nativeConstructModule(mPackageName, mPackagesDirectory);
	}
	
	public native void nativeConstructModule(String packageName, String packagesDirectory);

}
