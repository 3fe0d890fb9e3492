/*
 * Reports network availability and the app's memory class from system services, and forwards
 * network preparation to HttpUtil.
 */
package com.solvelin.image;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.solvelin.util.HttpUtil;

public class NetworkUtils {
	/**
	 * Gives the same result as isNetworkAvailable.
	 */
	public static boolean isOnline(Context context) {
		return isNetworkAvailable(context);
	}

	/** True when the active network is connected. */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo is null when there is no active network, which gives false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** The per-application memory limit, in megabytes. */
	public static int getMemoryClass(Context context) {
		return ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
	}

	public static void prepareNetwork() {
		HttpUtil.disableKeepAlive();
	}
}
