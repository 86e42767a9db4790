/*
 * Abstract base fragment that turns the result of a save into UI. Code that finishes writing a
 * file calls sendMsg with the path, or with null or empty on failure. MyHandler receives it on its
 * own Looper, hides the progress spinner, then either shows a failure toast or shows the
 * save-result dialog and opens a share chooser for the file. The save dialog and the progress
 * dialog each live in one field that is set to null when dismissed, so repeated show or hide calls
 * do not stack windows. Subclasses implement visible() and inVisible(), which are driven by the
 * user-visible hint.
 */
package cn.net.zalvotia.clamptable.fragments.base;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.dialog.SaveFileDialog;
import cn.net.zalvotia.clamptable.dialog.base.BaseDialog;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptable.utils.FileProvider7;
import cn.net.zalvotia.clamptablelibrary.utils.T;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Base for pages that save records. It shows a saved file's path in the save dialog and closes it
 * on either dialog button, forwards visibility hints to visible()/inVisible(), and offers a saved
 * file through the system share sheet.
 */
public abstract class MyFragment extends Fragment implements BaseDialog.OnSettingListener {
    private static final String TAG = "MyFragment";
    /**
     * Integer codes that tell Excel, text and image saves apart for subclasses.
     */
    public static final int TYPE_SAVE_EXCEL = 0;
    public static final int TYPE_SAVE_TEXT = 1;
    public static final int TYPE_SAVE_IMG = 2;


    /**
     * Bundle key that sendMsg writes the path under and handleMessage reads it back from.
     */
    private static final String FILE_PATH = "FILE_PATH";
    /**
     * Save-result dialog now on screen, or null when none is; hideDialog relies on the null check.
     */
    private SaveFileDialog dialog;
    /**
     * Built with the no-argument Handler constructor, so it uses the Looper of the thread that
     * constructs the fragment; messages sent from any thread are handled there.
     */
    private Handler mHandler = new MyHandler(new WeakReference<>(this));
    private ProgressDialog progressDialog;

    /**
     * Both dialog buttons do the same thing: they close the save-result dialog and forget it.
     */
    @Override
    public void ok() {
        hideDialog();
    }

    @Override
    public void cancel() {
        hideDialog();
    }

    /**
     * Dismisses the dialog and clears the field, so a second call does nothing and the next result
     * builds a new dialog.
     */
    private void hideDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    protected void showProgressDialog() {
        // The spinner is built once and reused until hideProgressDialog clears it; getContext()
        // must be non-null, so call this only while the fragment is attached.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext(), R.style.MyProgressDialog);
            progressDialog.setMessage(getString(R.string.saving));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        }
        progressDialog.show();
    }

    protected void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Passes a save result to the handler; a null or empty path is reported as failure with a
     * toast, and no dialog or share sheet appears.
     */
    protected void sendMsg(String filePath) {
        Message message = new Message();
        Bundle bundle = new Bundle();
        bundle.putString(FILE_PATH, filePath);
        message.setData(bundle);
        mHandler.sendMessage(message);
    }

    /**
     * Starts the given activity class and passes the title under Config.ACTIVITY_TITLE.
     */
    protected void openActivity(Class<?> pClass, String title) {
        Intent intent = new Intent(getActivity(), pClass);
        intent.putExtra(Config.ACTIVITY_TITLE, title);
        startActivity(intent);
    }

    public static class MyHandler extends Handler {
        private MyFragment myFragment;

        private MyHandler(WeakReference<MyFragment> fragmentWeakReference) {
            this.myFragment = fragmentWeakReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String filePath = msg.getData().getString(FILE_PATH);
            if (myFragment != null) {
                // Stops when the fragment has no activity, because the toast, the dialog and the
                // share intent all need one.
                if (myFragment.getActivity() == null)
                    return;
                myFragment.hideProgressDialog();
                // The failure path still hides the spinner above, but it leaves any earlier save
                // dialog alone.
                if (TextUtils.isEmpty(filePath)) {
                    T.showShort(myFragment.getActivity(), R.string.save_failed);
                    return;
                }
                // Closes any earlier save dialog before a new one replaces the field, so only one
                // is held.
                myFragment.hideDialog();
                myFragment.dialog = new SaveFileDialog(myFragment.getActivity(), myFragment,
                        myFragment.getString(R.string.save_success) + filePath);
                myFragment.dialog.show();
                // The extension is the text after the last dot, for example "/d/rec.PNG" gives
                // "PNG"; with no dot, lastIndexOf returns -1 and the whole path is used, which
                // falls through to the generic type.
                String dataType = filePath.substring(filePath.lastIndexOf(".") + 1);
                String type = "*";
                if (dataType.equalsIgnoreCase("png") || dataType.equalsIgnoreCase("jpg")) {
                    type = "image";
                }
                File file = new File(filePath);
                // Converts the file to a Uri through FileProvider7 for EXTRA_STREAM; this needs
                // the activity checked above.
                Uri fileUri = FileProvider7.getUriForFile(myFragment.getActivity(), file);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                // 设置分享内容的类型
                shareIntent.setType(type + "/*");
                // The same string is used as the share text here and as the chooser title below.
                shareIntent.putExtra(Intent.EXTRA_TEXT, myFragment.getString(R.string.measure_record));
                //创建分享的Dialog
                shareIntent = Intent.createChooser(shareIntent, myFragment.getString(R.string.measure_record));
                myFragment.getActivity().startActivity(shareIntent);
            }

        }
    }

    /**
     * Each hint, true or false, calls exactly one of the two abstract hooks.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            visible();
        } else {
            inVisible();
        }
    }

    /**
     * Maps a unit enum value to its localized label; any value with no case here returns an empty
     * string. TMP_C reads the "tmp" resource.
     */
    protected static String getTypeStr(Config.UnitType type, Context context) {
        switch (type) {
            case ACV_V:
                return context.getResources().getString(R.string.acv_v);
            case DCV_V:
                return context.getResources().getString(R.string.dcv_v);
            case ACV_MV:
                return context.getResources().getString(R.string.acv_mv);
            case DCV_MV:
                return context.getResources().getString(R.string.dcv_mv);
            case OHM:
                return context.getResources().getString(R.string.ohm);
            case KOHM:
                return context.getResources().getString(R.string.kohm);
            case ACA_uA:
                return context.getResources().getString(R.string.aca_ua);
            case DCA_uA:
                return context.getResources().getString(R.string.dca_ua);
            case FRE_kHz:
                return context.getResources().getString(R.string.fre_khz);
            case FRE_MHz:
                return context.getResources().getString(R.string.fre_mhz);
            case FRE_Hz:
                return context.getResources().getString(R.string.fre_hz);
            case CAP_nF:
                return context.getResources().getString(R.string.cap_nf);
            case CAP_uF:
                return context.getResources().getString(R.string.cap_uf);
            case MOHM:
                return context.getResources().getString(R.string.mohm);
            case TMP_C:
                return context.getResources().getString(R.string.tmp);
            case DCA_mA:
                return context.getResources().getString(R.string.dca_ma);

            case ACA_mA:
                return context.getResources().getString(R.string.aca_ma);

            case DUTY:
                return context.getResources().getString(R.string.duty);
            case ACA_A:
                return context.getResources().getString(R.string.aca_a);
            case DCA_A:
                return context.getResources().getString(R.string.dca_a);
            default:
                return "";
        }
    }

    /**
     * Called from setUserVisibleHint(true).
     */
    protected abstract void visible();

    /**
     * Called from setUserVisibleHint(false).
     */
    protected abstract void inVisible();
}
