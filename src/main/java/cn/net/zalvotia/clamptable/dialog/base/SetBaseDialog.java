/*
 * Base for confirm dialogs. onCreate inflates dialog_set, binds the title, tip text and both
 * buttons, and makes this class the click listener for the buttons. Clicks are then routed by view
 * id to the subclass's ok or onCancel. Subclasses must call super.onCreate before using any setter
 * here, because every setter works on the views bound there.
 */
package cn.net.zalvotia.clamptable.dialog.base;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;

/**
 * 设置对话框,确定或者取消
 */
public abstract class SetBaseDialog extends BaseDialog implements View.OnClickListener {

    /**
     * Kept for the resource lookup in setBtnCancelGone.
     */
    protected Context context;

    private TextView tvTitle;
    private TextView tvDialogTips;
    private Button btnCancel;
    private Button btnOk;

    public SetBaseDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_set);
        initViews();
        setEvents();
    }

    private void setEvents() {
        btnOk.setOnClickListener(this);
        btnCancel.setOnClickListener(this);
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tv_title);
        tvDialogTips = findViewById(R.id.tv_dialog_tips);
        btnCancel = findViewById(R.id.btn_cancel);
        btnOk = findViewById(R.id.btn_ok);
    }

    protected abstract void ok();

    protected abstract void onCancel();

    @Override
    public void onClick(View v) {
        // Ids other than the two buttons fall through the switch and do nothing.
        switch (v.getId()) {
            case R.id.btn_cancel:
                onCancel();
                break;
            case R.id.btn_ok:
                ok();
                break;
        }
    }

    protected void setTvTitleGone() {
        tvTitle.setVisibility(View.GONE);
    }

    protected void setTvTitle(int id) {
        tvTitle.setText(id);
    }

    protected void setTvDialogTips(String content) {
        tvDialogTips.setText(content);
    }

    protected void setTvDialogTips(SpannableString span) {
        tvDialogTips.setText(span);
    }

    protected void setBtnCancelText(int id) {
        btnCancel.setText(id);
    }

    protected void setBtnOkText(int id) {
        btnOk.setText(id);
    }

    /**
     * Hiding cancel also gives the OK button the dialog_set_btn_bg drawable in place of the
     * background it had from the layout.
     */
    protected void setBtnCancelGone() {
        btnCancel.setVisibility(View.GONE);
        btnOk.setBackground(context.getResources().getDrawable(R.drawable.dialog_set_btn_bg));
    }
}
