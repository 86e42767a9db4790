/*
 * Shows the save instructions and builds two texts at runtime. Step one places the file icon over
 * the character right after the first double quote in its string. Step three names the storage
 * folder from Config.getSDPath, cut so that it starts at its "Android" or "Download" segment. The
 * title comes from the intent extra and is read before the views are built.
 */
package cn.net.zalvotia.clamptable.act;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.BaseActivity;
import cn.net.zalvotia.clamptable.utils.Config;

/**
 * 保存说明的activity
 */
@Deprecated
public class SavedFileDescActivity extends BaseActivity implements View.OnClickListener {

	private String title;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDatas();
		initViews();
	}


	private void initViews() {
		setContentView(R.layout.activity_saved_info_desc);
		setActivityTitle(this, R.mipmap.back, title, false);

		TextView stepOneDesc = findViewById(R.id.tv_step_one_desc);
		ImageSpan imageSpan = new ImageSpan(this, R.mipmap.file_ic);
		String str = getResources().getString(R.string.step_one_desc);
		SpannableString spannableString = new SpannableString(str);
		// When the string has no double quote, indexOf returns -1 and the span covers 0 to 1, so
		// the icon replaces the first character.
		spannableString.setSpan(imageSpan, str.indexOf("\"") + 1, str.indexOf("\"") + 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		stepOneDesc.setText(spannableString);

		TextView stepThreeDesc = findViewById(R.id.tv_step_three_desc);
		String sDPath = Config.getSDPath(this);
		if (sDPath.contains("Android")){
			// For example, /storage/emulated/0/Android/data/x becomes Android/data/x. "Android" is
			// checked first, and a path with neither segment is shown in full.
			sDPath = sDPath.substring(sDPath.indexOf("Android"));
		} else if (sDPath.contains("Download")){
			sDPath = sDPath.substring(sDPath.indexOf("Download"));
		}
		String content = getString(R.string.step_three_desc, sDPath);
		stepThreeDesc.setText(content);

	}



	private void initDatas() {
		title = getIntent().getStringExtra(Config.ACTIVITY_TITLE);
	}

	@Override
	public void onClick(View view) {
			switch (view.getId()) {
				case R.id.ib_title_left:// 返回
					finish();
					break;

			}
	}
}
