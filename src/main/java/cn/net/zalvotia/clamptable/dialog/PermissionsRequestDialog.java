/*
 * Shows a dialog that explains why a permission is needed. The title and button labels are fixed;
 * the tip text comes from the caller. Pressing OK reports toSettings to the listener, and pressing
 * cancel reports cancel. Each call carries the request code given at construction. The cancel
 * button can be hidden to leave a one-button form.
 */
package cn.net.zalvotia.clamptable.dialog;

import android.content.Context;
import android.os.Bundle;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.dialog.base.SetBaseDialog;

/**
 * 弹出获取权限对话框
 */
public class PermissionsRequestDialog extends SetBaseDialog {

    //为了获见不同权限统一管理的常量
    private int code;
    /**
     * The listener is called on every button press without a null check, so it must be non-null.
     */
    private OnPermissionsRequestListener listener;
    private String content;
    private boolean displayBtnCancel;

    public PermissionsRequestDialog(Context context, String content, OnPermissionsRequestListener listener, int code, boolean displayBtnCancel) {
        super(context);
        this.listener = listener;
        this.content = content;
        // The code is passed back unchanged in both callbacks, so one listener can tell which
        // request was answered.
        this.code = code;
        this.displayBtnCancel = displayBtnCancel;
    }

    @Override
    protected void ok() {
        listener.toSettings(code);
    }

    @Override
    protected void onCancel() {
        listener.cancel(code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTvTitle(R.string.dialog_request_permission_title);
        setTvDialogTips(content);
        setBtnCancelText(R.string.cancel);
        setBtnOkText(R.string.got_it);
        // When false, OK is the only button left.
        if (!displayBtnCancel) {
            setBtnCancelGone();
        }
    }

    /**
     * Needs the tip view bound in onCreate, so it only works once the dialog has been created.
     */
    public void setContent(String content) {
        setTvDialogTips(content);
    }

    public interface OnPermissionsRequestListener {
        /**
         * 去设置页面
         */
        void toSettings(int code);

        /**
         * 取消
         */
        void cancel(int code);
    }
}
