package cn.net.zalvotia.clamptable.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;

/**
 * Screen size in pixels, and a snapshot of a window's content.
 */
public class ScreenUtils {

	private ScreenUtils() {
		throw new UnsupportedOperationException("cannot be instantiated");
	}

	public static int getScreenWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The window's content drawn into a bitmap, less the status bar at its top.
	 */
	public static Bitmap snapShotWithoutStatusBar(Activity activity) {
		View view = activity.getWindow().getDecorView();
		Rect frame = new Rect();
		view.getWindowVisibleDisplayFrame(frame);
		int statusBarHeight = frame.top;
		int width = Math.max(view.getWidth(), 1);
		int height = Math.max(view.getHeight() - statusBarHeight, 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(0, -statusBarHeight);
		view.draw(canvas);
		return bitmap;
	}
}
