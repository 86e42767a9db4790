/*
 * Shows a short toast from either a string resource id or a text, making and showing a new Toast
 * on each call.
 */
package cn.net.zalvotia.clamptablelibrary.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a string resource or a text.
 */
public class T {

	private T() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static void showShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
}
