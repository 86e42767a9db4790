/*
 * Shows a popup with two save choices, sized to the screen, and forwards the user's pick to an
 * OnFragListener. The constructor runs its steps in a fixed order: RATIO is computed first because
 * the popup size depends on it, and the two buttons are looked up before listeners are attached.
 * When the ripple animation on either button finishes, onComplete closes the popup and calls
 * onSaveExcel or onSaveTxt on the listener.
 */
package cn.net.zalvotia.clamptable.views;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.impl.OnFragListener;

import org.xclcharts.common.DensityUtil;

/**
 * 功能描述：保存数据对话框
 */

public class SaveDataPopWindow extends PopupWindow implements RippleView
        .OnRippleCompleteListener {
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1800;
    private float RATIO;

    private Context context;

    private RippleView rv_save_excel;
    private RippleView rv_save_txt;

    private OnFragListener listener;

    public SaveDataPopWindow(Context context, OnFragListener listener) {
        super(context);
        this.context = context;
        this.listener = listener;
        initData();
        initViews();
        initEvents();
    }

    private void initData() {
        // The smaller of the two screen-to-design ratios is used so the popup fits on both axes;
        // on a 720x1280 screen this is min(0.667, 0.711) = 0.667.
        RATIO = Math.min((float) DensityUtil.getScreenWidth(context) / DEFAULT_WIDTH,
                (float) DensityUtil.getScreenHeight(context) / DEFAULT_HEIGHT);
    }

    private void initViews() {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popView = inflater.inflate(R.layout.popup_save_datas, null);
        setContentView(popView);

        // The design size of 300x240 is scaled by RATIO and truncated, so with RATIO 0.667 the
        // popup is 200x160 pixels.
        setWidth((int) (300 * RATIO));
        setHeight((int) (240 * RATIO));
        setBackgroundDrawable(null);

        rv_save_excel = popView.findViewById(R.id.rv_save_excel);
        rv_save_txt = popView.findViewById(R.id.rv_save_txt);
    }

    private void initEvents() {
        rv_save_excel.setOnRippleCompleteListener(this);
        rv_save_txt.setOnRippleCompleteListener(this);
    }

    @Override
    public void onComplete(RippleView rippleView) {
        // The popup is closed before the listener runs, so the save action starts with the popup
        // already gone.
        dismiss();
        // A view id other than the two save buttons falls through the switch and nothing else
        // happens.
        switch (rippleView.getId()) {
            case R.id.rv_save_excel:
                listener.onSaveExcel();
                break;
            case R.id.rv_save_txt:
                listener.onSaveTxt();
                break;
        }
    }
}
