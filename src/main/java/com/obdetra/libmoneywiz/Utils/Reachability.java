/*
 * Reports a connection when the active network is connected or connecting. A missing
 * ConnectivityManager or no active network counts as offline.
 */
package com.obdetra.libmoneywiz.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class Reachability {
	public static boolean reachabilityForInternetConnection(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
		return info != null && info.isConnectedOrConnecting();
	}
}
