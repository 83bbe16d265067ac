package com.torvevio.majid.elmohadis.zrikaphone;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Asks the platform's ConnectivityManager about the active network. init must be called with the
 * application context before the first check.
 */
final class ConnectivityChecker {
	private static ConnectivityManager manager;
	
	static void init(Context context) {
		manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	static boolean isAvailable() {
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
	
	static boolean isDownloadAllowed() {
		return isAvailable();
	}
}
