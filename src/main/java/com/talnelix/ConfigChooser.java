/*
 * Picks an EGL config for a GLSurfaceView by lowering its requirements step by step: depth 24 with
 * no stencil, then depth 24 with any stencil, then depth 16 with no stencil, then depth 16 with
 * any stencil. Every step also needs at least 8 red bits. It returns null if no step finds a
 * match.
 */
package com.talnelix;

import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

public class ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		EGLConfig config = getConfigFor(egl, display, 24, 8, 0);
		if (config == null) {
			config = getConfigFor(egl, display, 24, 8, -1);
			if (config == null) {
				config = getConfigFor(egl, display, 16, 8, 0);
				if (config == null) {
					config = getConfigFor(egl, display, 16, 8, -1);
				}
			}
		}
		return config;
	}

	/**
	 * First asks only for the config count by passing a null array, then fetches that many
	 * configs. It returns the first one, in the order EGL lists them, that meets the depth and red
	 * minimums; green and blue sizes are not checked, and a stencil of 0 requires exactly zero
	 * stencil bits.
	 */
	private EGLConfig getConfigFor(EGL10 egl, EGLDisplay display, int depth_size, int color_size, int stencil) {
		int[] num_config = new int[1];

		egl.eglGetConfigs(display, null, 0, num_config);

		int numConfigs = num_config[0];
		EGLConfig[] configs = new EGLConfig[numConfigs];

		egl.eglGetConfigs(display, configs, numConfigs, num_config);

		for (int i=0; i<numConfigs; i++ ) {
			int[] depthBits = new int[1];
			int[] redBits = new int[1];
			int[] stencilBits = new int[1];
			egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_DEPTH_SIZE,   depthBits);
			egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_RED_SIZE,     redBits);
			egl.eglGetConfigAttrib(display, configs[i], EGL10.EGL_STENCIL_SIZE, stencilBits);
			Log.e("ASG","Depth: " + depthBits[0] + " Color: " + redBits[0] + " Stencil: " + stencilBits[0]);

			// a stencil of -1 accepts any stencil size
			if (stencil == -1) {
				if (depthBits[0] >= depth_size && redBits[0] >= color_size) {
					return configs[i];
				}
			} else {
				if (depthBits[0] >= depth_size && redBits[0] >= color_size && stencilBits[0] == stencil) {
					return configs[i];
				}
			}
		}
		return null;
	}
}
