package cn.net.zalvotia.clamptable.dialog.base;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * Base of the app's dialogs: no system title, and a width set from the screen's.
 */
public abstract class BaseDialog extends Dialog {

	/** Share of the screen width a dialog takes after setLayoutParams. */
	private static final float WIDTH_RATIO = 0.8f;

	public BaseDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	protected void setLayoutParams() {
		Window window = getWindow();
		if (window != null) {
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * WIDTH_RATIO);
			window.setAttributes(params);
		}
	}

	/**
	 * The two answers of a dialog.
	 */
	public interface OnSettingListener {
		void ok();

		void cancel();
	}
}
