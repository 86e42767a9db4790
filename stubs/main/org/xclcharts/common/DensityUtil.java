/*
 * Stand-in for a part of the XCL-Charts library (org.xclcharts.common), which no registry serves.
 * Only what this app calls: the screen's size in pixels.
 */
package org.xclcharts.common;

import android.content.Context;

public class DensityUtil {

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}
}
