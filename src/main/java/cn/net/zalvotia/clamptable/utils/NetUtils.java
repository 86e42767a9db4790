/*
 * Tells whether the active network is connected. It returns false when there is no connectivity
 * service or no active network, and uses the older NetworkInfo calls.
 */
package cn.net.zalvotia.clamptable.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state.
 */
public class NetUtils {

	private NetUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	@SuppressWarnings("deprecation")
	public static boolean isConnected(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) {
			return false;
		}
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
