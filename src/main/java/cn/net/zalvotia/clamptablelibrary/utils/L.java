package cn.net.zalvotia.clamptablelibrary.utils;

import android.util.Log;

/**
 * Log wrapper: error and info lines under a tag, under a class name, or under the default tag.
 */
public class L {

	private static final String TAG = "clamptable";

	private L() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	public static void i(String msg) {
		Log.i(TAG, String.valueOf(msg));
	}

	public static void i(Class<?> cls, String msg) {
		Log.i(cls.getSimpleName(), String.valueOf(msg));
	}
}
