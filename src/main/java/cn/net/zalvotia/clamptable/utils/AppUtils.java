package cn.net.zalvotia.clamptable.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The app's name and version as the PackageManager has them.
 */
public class AppUtils {

	private AppUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static String getAppName(Context context) {
		PackageManager packageManager = context.getPackageManager();
		return packageManager.getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * Null when the package can't be read.
	 */
	public static String getVersionName(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
