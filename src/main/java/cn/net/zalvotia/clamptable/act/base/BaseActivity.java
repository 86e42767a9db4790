package cn.net.zalvotia.clamptable.act.base;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileServiceReadyActivity;

import java.util.List;

/**
 * Base of every screen: the meter's service hooks (empty here, MainActivity fills them) and the
 * title bar that each layout includes.
 */
public abstract class BaseActivity extends BleProfileServiceReadyActivity<BleProfileService.LocalBinder> {

	/**
	 * @param leftIconRes icon of the left button, 0 hides it; its click goes to the activity's
	 *                    onClick
	 * @param showRight   whether the right Save button shows; its completion goes to the
	 *                    activity's onComplete
	 */
	public void setActivityTitle(Activity activity, int leftIconRes, int titleRes, boolean showRight) {
		setActivityTitle(activity, leftIconRes, activity.getString(titleRes), showRight);
	}

	public void setActivityTitle(Activity activity, int leftIconRes, String title, boolean showRight) {
		ImageButton ib_title_left = activity.findViewById(R.id.ib_title_left);
		TextView tv_title = activity.findViewById(R.id.tv_title);
		RippleView rv_title_right = activity.findViewById(R.id.rv_title_right);

		if (leftIconRes == 0) {
			ib_title_left.setVisibility(View.GONE);
		} else {
			ib_title_left.setVisibility(View.VISIBLE);
			ib_title_left.setImageResource(leftIconRes);
		}
		if (activity instanceof View.OnClickListener) {
			ib_title_left.setOnClickListener((View.OnClickListener) activity);
		}

		tv_title.setText(title);

		rv_title_right.setVisibility(showRight ? View.VISIBLE : View.GONE);
		if (activity instanceof RippleView.OnRippleCompleteListener) {
			rv_title_right.setOnRippleCompleteListener((RippleView.OnRippleCompleteListener) activity);
		}
	}

	@Override
	protected void onGetData(String data, List<String> type) {
	}

	@Override
	protected void bluetoothStateOff() {
	}

	@Override
	protected void bluetoothStateOn() {
	}

	@Override
	protected void bluetoothTurningOff() {
	}

	@Override
	protected void bluetoothTurningOn() {
	}
}
