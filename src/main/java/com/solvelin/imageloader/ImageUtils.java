/*
 * Small helpers: a user-agent built from the app's package name and version code, and a check for
 * API level 11 or above.
 */
package com.solvelin.imageloader;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

public class ImageUtils {
	/**
	 * Returns a user-agent string for this application. Uses the Volley default
	 * if the package info cannot be found.
	 *
	 * @param context
	 *            application context
	 * @return user-agent string
	 */
	public static String getUserAgent(Context context) {
				
		String userAgent = "volley/0";
		String packageName = context.getPackageName();
		try {
	        PackageInfo info = context.getPackageManager().getPackageInfo(
	                packageName, 0);
	        // For example, package p with versionCode 7 gives "p/7".
	        userAgent =  packageName + "/" + info.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	    	e.printStackTrace();
	    }
		
		return userAgent;
	}
	
	public static boolean hasHoneycomb() {
	    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
