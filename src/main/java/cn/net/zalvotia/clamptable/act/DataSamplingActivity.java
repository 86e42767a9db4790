/*
 * Lets the user pick a sampling rate from 1 to 120 per minute on a seek bar and keeps it in shared
 * preferences. initData reads the stored rate, falling back to DEFAULT_SAMPLING_RATE. initViews
 * shows the rate and places the bar one step lower, and the change listener keeps progress and the
 * label in step. The rate is written back under MultimeterManager.SAMPLING_RATE only in onPause,
 * so it is saved whenever the screen leaves the foreground rather than on each drag.
 */
package cn.net.zalvotia.clamptable.act;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.BaseActivity;
import cn.net.zalvotia.clamptable.utils.Config;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

public class DataSamplingActivity extends BaseActivity implements View.OnClickListener {


	private String title;
	private SeekBar sb_sampling_rate;
	private TextView tv_show_rate;
	private int progress;
	/**
	 * Bar positions 0 to 119 map to rates 1 to 120, with rate = position + 1.
	 */
	private static final int MAX_PROGRESS = 119;//进度条最大值，对应每分钟120次

	/**
	 * 初始化activity
	 *
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initData();
		initViews();
		initEvents();
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		title = getIntent().getStringExtra(Config.ACTIVITY_TITLE);
		//获取SP中存储的采样率，默认为每分钟60次
		// The cast assumes the stored SAMPLING_RATE value is an Integer; the default 60 is used
		// when nothing has been saved.
		progress = (int) SPUtils.get(this, MultimeterManager.SAMPLING_RATE, MultimeterManager.DEFAULT_SAMPLING_RATE);
	}

	private void initViews() {
		setContentView(R.layout.activity_data_sampling);
		setActivityTitle(this, R.mipmap.back, title, false);

		tv_show_rate = findViewById(R.id.tv_show_rate);
		tv_show_rate.setText(new StringBuffer().append(progress)
				.append(getResources().getString(R.string.per_minute)));
		sb_sampling_rate = findViewById(R.id.sb_sampling_rate);
		sb_sampling_rate.setMax(MAX_PROGRESS);
		// This runs before initEvents registers the listener, so it does not pass through
		// onProgressChanged; for example, a stored 60 places the bar at 59.
		sb_sampling_rate.setProgress(progress - 1);
	}

	private void initEvents() {
		sb_sampling_rate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int mProgress, boolean fromUser) {
				// Dragging to 0 gives 1 per minute and dragging to 119 gives 120, so progress
				// stays within 1 to 120.
				progress = mProgress + 1;
				tv_show_rate.setText(new StringBuffer().append(progress)
						.append(getResources().getString(R.string.per_minute)));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ib_title_left:// 返回
				finish();
				break;

		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		SPUtils.put(this, MultimeterManager.SAMPLING_RATE, progress);
	}
}
