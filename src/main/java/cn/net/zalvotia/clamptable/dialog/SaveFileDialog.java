/*
 * Shows a dialog with the path of a saved file. It has no title and only the OK button. The part
 * of the path after the first '!' is drawn at 80% size. OK and cancel are forwarded to the
 * listener when one was given; with a null listener they do nothing.
 */
package cn.net.zalvotia.clamptable.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;

import cn.net.zalvotia.clamptable.dialog.base.BaseDialog;
import cn.net.zalvotia.clamptable.dialog.base.SetBaseDialog;

public class SaveFileDialog extends SetBaseDialog {

    protected Context context;
    private String path;
    private BaseDialog.OnSettingListener listener;

    @Override
    protected void ok() {
        if (listener != null)
            listener.ok();
    }

    @Override
    protected void onCancel() {
        if (listener != null)
            listener.cancel();
    }

    public SaveFileDialog(Context ctx, BaseDialog.OnSettingListener listener, String path) {
        super(ctx);
        this.context = ctx;
        this.listener = listener;
        this.path = path;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setLayoutParams();
        setTvTitleGone();
        setBtnCancelGone();

        final SpannableString spannableString = new SpannableString(path);
        final RelativeSizeSpan sizeSpan = new RelativeSizeSpan(0.8f);
        // If the path has no '!', indexOf gives -1, so the span starts at 0 and the whole path is
        // shrunk. For "a!b/c.xls" the span covers "b/c.xls".
        int start = path.indexOf("!");
        spannableString.setSpan(sizeSpan, start + 1, path.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        setTvDialogTips(spannableString);
    }

}
