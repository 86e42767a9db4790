/*
 * Shows a titled message with OK and an optional cancel button, set up through chained setters and
 * then show. The setters only store fields, and onCreateView copies them into the dialog_set
 * layout, so they must be called before the view is built. A click on either button passes the
 * clicked view to the listener's matching method, if a listener is set, and then dismisses the
 * dialog.
 */
package cn.net.zalvotia.clamptable.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import cn.net.zalvotia.clamptable.R;

/**
 * The permission prompts' dialog: a title, a text, OK and (optionally) cancel. Either button
 * closes it after telling the listener.
 */
public class HintDataDialogFragment extends DialogFragment implements View.OnClickListener {

	/**
	 * The tag under which show adds the fragment.
	 */
	private static final String TAG = "HintDataDialogFragment";

	private String title;
	private String content;
	private boolean showCancel;
	/**
	 * When this is null, a click only dismisses the dialog.
	 */
	private OnDialogListener onDialogListener;

	public static HintDataDialogFragment newInstance() {
		return new HintDataDialogFragment();
	}

	public HintDataDialogFragment setTitle(String title) {
		this.title = title;
		return this;
	}

	/**
	 * @param showCancel whether the cancel button shows beside OK
	 */
	public HintDataDialogFragment setContent(String content, boolean showCancel) {
		this.content = content;
		this.showCancel = showCancel;
		return this;
	}

	public HintDataDialogFragment setOnDialogListener(OnDialogListener onDialogListener) {
		this.onDialogListener = onDialogListener;
		return this;
	}

	/**
	 * Allowed after the state is saved too, as the permission results may come then.
	 */
	public void show(FragmentManager manager) {
		manager.beginTransaction().add(this, TAG).commitAllowingStateLoss();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.dialog_set, container, false);
		((TextView) view.findViewById(R.id.tv_title)).setText(title);
		((TextView) view.findViewById(R.id.tv_dialog_tips)).setText(content);
		Button btnCancel = view.findViewById(R.id.btn_cancel);
		Button btnOk = view.findViewById(R.id.btn_ok);
		// Cancel's listener is set even when it is hidden, so only its visibility depends on
		// showCancel.
		btnCancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
		btnCancel.setOnClickListener(this);
		btnOk.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		if (onDialogListener != null) {
			// Any view other than OK, which here can only be the cancel button, counts as cancel.
			if (v.getId() == R.id.btn_ok) {
				onDialogListener.onSucceedListener(v);
			} else {
				onDialogListener.onCancelListener(v);
			}
		}
		// Runs after the callback and even when no listener is set; state loss is allowed here, as
		// it is in show.
		dismissAllowingStateLoss();
	}

	public interface OnDialogListener {
		void onSucceedListener(View v);

		void onCancelListener(View v);
	}
}
