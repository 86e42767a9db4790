/*
 * Shows the about screen, with the title taken from the launching intent's Config.ACTIVITY_TITLE
 * extra and the version name taken from AppUtils and filled into the R.string.version format.
 * initDatas runs before initViews because the views read both fields, and the title bar's left
 * button finishes the activity.
 */
package cn.net.zalvotia.clamptable.act;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.BaseActivity;
import cn.net.zalvotia.clamptable.utils.AppUtils;
import cn.net.zalvotia.clamptable.utils.Config;

/**
 * 关于我们界面
 */

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

	private String title;
	private String version;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initDatas();
		initViews();
	}


	private void initDatas() {
		title = getIntent().getStringExtra(Config.ACTIVITY_TITLE);
		version = AppUtils.getVersionName(this);
	}

	private void initViews() {
		setContentView(R.layout.activity_about_us);
		setActivityTitle(this, R.mipmap.back, title, false);

		TextView tv_show_version = findViewById(R.id.tv_show_version);
		// String.format puts the version name in place of the resource's placeholder; a resource
		// with no placeholder is shown unchanged, since extra arguments are ignored.
		String versionStr = String.format(getResources().getString(R.string.version), version);
		tv_show_version.setText(versionStr);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_title_left:// 返回
				finish();
				break;

		}
	}
}
