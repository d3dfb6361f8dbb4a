/*
 * Builds the user agent from the app's label and its package version name, joined by a slash; a
 * failed package lookup gives the version "?".
 */
package com.calsaren.flyptv.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class FloatUtil {

	/** The app's name and version, e.g. "Float TV/1.0". */
	public static String getUserAgent(Context context) {
		PackageManager pm = context.getPackageManager();
		String version;
		try {
			version = pm.getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		return context.getApplicationInfo().loadLabel(pm) + "/" + version;
	}
}
