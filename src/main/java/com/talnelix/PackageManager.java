package com.talnelix;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Installs content packages into the UI packages directory, one per key, remembering the version
 * of each so that a package is copied again only for a newer version.
 */
public class PackageManager {
	private static final String PREFERENCES_NAME = "er_package_versions";

	public static void installPackage(Context context, String file, String key, int version) throws IOException {
		SharedPreferences versions = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		File target = new File(SceneGraph.getUIPackagesDirectory(), key);
		if (target.exists() && versions.getInt(key, Integer.MIN_VALUE) >= version) {
			return;
		}
		SceneGraph.prepare(context, "PackageManager");
		InputStream in = new FileInputStream(file);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
		versions.edit().putInt(key, version).commit();
	}
}
