/*
 * Hosts the four main pages in a view pager tied to a bottom radio group, and passes events
 * between the Bluetooth base activity and those pages. Each reading from onGetData gets one
 * timestamp and goes to whichever page listeners have attached. Connection events drive scanning,
 * and a rescan is posted one second after a disconnect or after Bluetooth turns on. When
 * ProductUtils.NEED_UPDATE is set, Bluetooth setup waits for the update answer or for its dialog
 * to be dismissed. Save requests come back through getStoragePermission, the storage permission
 * callback and saveFile.
 */
package cn.net.zalvotia.clamptable.act;

import zalvotia.net.cn.RippleEffect.RippleView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cn.net.zalvotia.clamptable.R;
import cn.net.zalvotia.clamptable.act.base.PermissionsCheckActivity;
import cn.net.zalvotia.clamptable.adapter.TabPagerAdapter;
import cn.net.zalvotia.clamptable.fragments.DataFragment;
import cn.net.zalvotia.clamptable.fragments.GraphFragment;
import cn.net.zalvotia.clamptable.fragments.HomePageFragment;
import cn.net.zalvotia.clamptable.fragments.SettingFragment;
import cn.net.zalvotia.clamptable.fragments.base.MyFragment;
import cn.net.zalvotia.clamptable.impl.OnDataSaveListener;
import cn.net.zalvotia.clamptable.impl.OnFragListener;
import cn.net.zalvotia.clamptable.impl.OnGetDataListener;
import cn.net.zalvotia.clamptable.impl.OnGraphDataListener;
import cn.net.zalvotia.clamptable.permission.CheckBluetoothPermissionUtils;
import cn.net.zalvotia.clamptable.utils.ProductUtils;
import cn.net.zalvotia.clamptable.utils.ScreenUtils;
import cn.net.zalvotia.clamptable.utils.UpdateUtils;
import cn.net.zalvotia.clamptable.views.NoScrollViewPager;
import cn.net.zalvotia.clamptable.views.SaveDataPopWindow;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileService;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.T;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 主Activity
 */
public class MainActivity extends PermissionsCheckActivity
		implements View.OnClickListener, OnFragListener,
		RippleView.OnRippleCompleteListener, UpdateUtils.OnUpdateListener {

	private static final String TAG = "MainActivity";//本类Log标记
	/**
	 * Only onPageSelected changes this. save() uses it to choose what to save, so its values must
	 * match the page order built in initFragments.
	 */
	private int currentItem = 0;//ViewPager当前显示的item
	private RadioGroup rg_nav;//导航之主RadioGroup
	//ViewPager
	private NoScrollViewPager main_view_pager;

	//ViewPager的适配器
	private TabPagerAdapter adapter;
	//Fragments的集合
	private List<Fragment> fragmentList = new ArrayList<>();


	//四个Fragment
	private HomePageFragment homePageFragment;
	private DataFragment dataFragment;
	private GraphFragment graphFragment;
	private SettingFragment settingFragment;

	//Fragment的接口
	private OnGetDataListener onGetDataListener;
	private OnDataSaveListener onDataSaveListener;
	private OnGraphDataListener onGraphDataListener;
	/**
	 * 获取Fragment
	 * @param fragment
	 */
	@Override
	public void onAttachFragment(Fragment fragment) {
		L.e(TAG, "onAttachFragment");
		super.onAttachFragment(fragment);

		// Each listener stays null until its fragment type has attached; the callers below check
		// for null, except the save paths. The attaching fragment itself is taken, because after a
		// recreation the restored fragments attach before initFragments fills the fields.
		if (fragment instanceof GraphFragment) {
			onGraphDataListener = (GraphFragment) fragment;
		} else if (fragment instanceof DataFragment) {
			onDataSaveListener = (DataFragment) fragment;
		} else if (fragment instanceof HomePageFragment) {
			onGetDataListener = (HomePageFragment) fragment;
		}
	}

	//自定义弹框
	private SaveDataPopWindow popWindow;
	//用于延时任务
	private Handler mHandler = new Handler();
	//记录返回键是否两次点击
	private static int mBackKeyPressedTimes = 0;

	/**
	 * 初始化
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//判断当前设备是否支持BLE
		if (!ensureBLESupported()) {
			T.showShort(this, R.string.ble_not_supported);
		} else if (!ProductUtils.NEED_UPDATE) {
			// An unsupported device gets only the toast. With the update check on, setup starts
			// later from whetherUpdate or onDialogDismiss instead.
			initBLE();
		}
		initData();
		// initFragments must run before initViews, which hands fragmentList to the pager adapter.
		initFragments();
		initViews();
		initEvents();
		L.e(TAG, "屏幕宽度：" + ScreenUtils.getScreenWidth(this));
		L.e(TAG, "屏幕高度：" + ScreenUtils.getScreenHeight(this));

		// This is registered here and unregistered in onDestroy, so initBLE runs again each time
		// the location providers change while the activity exists.
		registerReceiver(gpsReceiver, makeFilter());
	}

	//监听系统GPS是否打开
	private BroadcastReceiver gpsReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
				initBLE();
			}
		}
	};
	/**
	 * 权限申请成功后
	 */
	@Override
	public void onBluePermissionsOk() {
		startScan();
	}
	/**
	 * 保存到SD卡权限成功后
	 */
	@Override
	public void onStorePermissionsOk() {
		// saveFile acts on typeSaveFile, which getStoragePermission set before it asked for the
		// permission.
		saveFile();
	}

	//升级工具类
	private UpdateUtils updateUtils;
	/**
	 * 初始化数据方法
	 */
	private void initData() {
		updateUtils = UpdateUtils.getUpdateUtils(this, this);
		// With the online check, BLE setup waits for its answer (whetherUpdate).
		if (ProductUtils.NEED_UPDATE) {
			updateUtils.checkUpdate();
		}
	}

	private boolean isDeviceConnected;
	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only the first, so returning to the screen while no
		// device is connected starts a new scan.
		if (CheckBluetoothPermissionUtils.checkPermissionIsOk(this) && !isDeviceConnected) {
			onBluePermissionsOk();
		}
	}

	/**
	 * 当前是否需要升级的回调
	 * @param map
	 */
	@Override
	public void whetherUpdate(Map<Boolean, Map<String, String>> map) {
		// The keys are Booleans, so there are at most two entries. For example, {false: …} only
		// runs initBLE, while {true: info} downloads with info and leaves Bluetooth setup to the
		// dialog callbacks.
		if (!map.isEmpty()) {
			for (Map.Entry<Boolean, Map<String, String>> entry : map.entrySet()) {
				L.e(TAG, "是否需要升级：" + entry.getKey());
				if (entry.getKey()) {
					updateUtils.downloadApk(entry.getValue());
				} else {
					initBLE();
				}
			}
		} else {
			initBLE();
		}
	}


	/**
	 * 显示弹框的回调
	 * @param which
	 * @param title
	 * @param content
	 */
	@Override
	public void showDialog(int which, String title, String content) {
		// This skips the dialog while the activity is finishing, so the update result does not
		// show a dialog on a window that is being closed.
		if (!isFinishing()) {
			updateUtils.createTipDialog(which, title, content, this).show();
		}
	}

	/**
	 * 弹框取消的回调
	 */
	@Override
	public void onDialogDismiss() {
		initBLE();
	}

	/**
	 * 初始化蓝牙
	 */
	private void initBLE() {
		initBluePermissions();
	}

	/**
	 * 初始化所有Fragment
	 */
	private void initFragments() {
		homePageFragment = new HomePageFragment();
		dataFragment = new DataFragment();
		graphFragment = new GraphFragment();
		settingFragment = new SettingFragment();

		// The list order fixes the page indexes: 0 home, 1 data, 2 graph, 3 settings. The radio
		// handler, setNavItemAndTitle and save() all rely on these numbers.
		fragmentList.add(homePageFragment);
		fragmentList.add(dataFragment);
		fragmentList.add(graphFragment);
		fragmentList.add(settingFragment);
	}

	/**
	 * 初始化视图方法
	 */
	private void initViews() {
		setContentView(R.layout.activity_main);

		rg_nav = findViewById(R.id.rg_nav);
		main_view_pager = findViewById(R.id.main_view_pager);

		//ViewPager加入Adapter
		adapter = new TabPagerAdapter(getSupportFragmentManager(), fragmentList);
		main_view_pager.setAdapter(adapter);
		// With four pages, a limit of 4 keeps every page alive, so all fragments keep getting
		// readings and their listener fields stay valid.
		main_view_pager.setOffscreenPageLimit(4);
	}

	/**
	 * 初始化事件方法
	 */
	private void initEvents() {
		main_view_pager.setOnPageChangeListener(new MainOnPageChangeListener());
		rg_nav.setOnCheckedChangeListener(new MainOnCheckedChangeListener());

		// Checking rb_home_page fires onCheckedChanged, which selects page 0. Page selection
		// checks the radio button in turn, and the loop stops because checking the button that is
		// already checked does nothing.
		setNavItemAndTitle(currentItem);
	}

	@Override
	public void onClick(View view) {


	}


	/**
	 * RadioGroup监听器，监听导航栏内RadioButton的状态改变
	 */
	private class MainOnCheckedChangeListener implements RadioGroup.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			L.e(TAG, "onCheckedChanged-----");
			switch (checkedId) {
				case R.id.rb_home_page://数据实时监测
					main_view_pager.setCurrentItem(0);

					break;
				case R.id.rb_data://采样数据列表
					main_view_pager.setCurrentItem(1);

					break;
				case R.id.rb_graph://实时温度折线图
					main_view_pager.setCurrentItem(2);

					break;
				case R.id.rb_setting://设置界面
					main_view_pager.setCurrentItem(3);

					break;
			}
		}
	}

	/**
	 * ViewPager的监听事件，主要为滑动itemView监听
	 */
	private class MainOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			currentItem = position;
			setNavItemAndTitle(position);
		}
	}

	/**
	 * 重置数据和图表
	 */
	@Override
	public void onReset() {
		if (onDataSaveListener != null) {
			onDataSaveListener.reset();
		}
		if (onGraphDataListener != null) {
			onGraphDataListener.reset();
		}
	}

	/**
	 * 保存到Excel表格回调
	 */
	@Override
	public void onSaveExcel() {
		onDataSaveListener.saveExcel();
	}

	/**
	 * 保存到Txt文本回调
	 */
	@Override
	public void onSaveTxt() {
		onDataSaveListener.saveText();
	}

	/**
	 * 标题栏右侧按钮点击回调
	 * @param view
	 */
	@Override
	public void onComplete(RippleView view) {
		switch (view.getId()) {
			case R.id.rv_title_right:// 保存
				save();
				break;

		}
	}

	/**
	 * 根据其他页面设置本activity中导航区域RadioButton被选中，以及显示对应的提示
	 * @param index 当前显示的Fragment序号
	 */
	public void setNavItemAndTitle(int index) {
		// The last argument is true only for the data and graph pages, which are the two pages
		// that save() acts on.
		switch (index) {
			case 0:
				rg_nav.check(R.id.rb_home_page);
				setActivityTitle(this, 0, R.string.app_name, false);

				break;
			case 1:
				rg_nav.check(R.id.rb_data);
				setActivityTitle(this, 0, R.string.app_name, true);
				break;
			case 2:
				rg_nav.check(R.id.rb_graph);
				setActivityTitle(this, 0, R.string.app_name, true);
				break;
			case 3:
				rg_nav.check(R.id.rb_setting);
				setActivityTitle(this, 0, R.string.app_name, false);
				break;
		}
	}

	/**
	 * 根据不同的页面进行保存
	 */
	public void save() {
		// Home and settings do nothing. The data page opens the save popup, and the graph page
		// saves the chart through its listener.
		switch (currentItem) {
			case 0:

				break;
			case 1:
				showPopupView();
				break;
			case 2:
				if (onGraphDataListener != null) {
					onGraphDataListener.saveGraph();
				}
			// Case 2 has no break and runs into this case, which adds nothing.
			case 3:
				break;
		}
	}


	/**
	 * 显示弹框界面
	 */
	private void showPopupView() {
		if (popWindow == null) {
			popWindow = new SaveDataPopWindow(this, this);
		}

		if (popWindow.isShowing()) {
			popWindow.dismiss();
		} else {

			int width_screen = ScreenUtils.getScreenWidth(this);
			int width_pop = popWindow.getWidth();

			// The x offset is the screen width minus the popup width; for example, 1080 − 400 =
			// 680 px, measured from the title view's left edge.
			popWindow.showAsDropDown(findViewById(R.id.activity_title), width_screen - width_pop, 0);
		}
	}


	private MultimeterService.MultimeterBinder mBinder;

	@Override
	protected void bluetoothTurningOff() {
		super.bluetoothTurningOff();
		L.e(TAG, "bluetoothTurningOff");
		stopScan();

		// mBinder stays null until onServiceBinded runs.
		if (mBinder != null) {
			mBinder.disconnect();
		}


	}

	@Override
	protected void bluetoothStateOn() {
		super.bluetoothStateOn();
		L.e(TAG, "bluetoothStateOn");
		// Scanning restarts one second after Bluetooth reports on, using the same runnable that
		// onDestroy cancels.
		mHandler.postDelayed(reScanRunnable, 1000);
	}

	@Override
	protected void onGetData(String data, List state) {
		// One timestamp is taken per reading, so the home, data and graph pages record the same
		// time for the same sample.
		String date = ParseData.getTime();
		if (onGetDataListener != null) {
			onGetDataListener.onGetData(data, state, date);
		}
		if (onDataSaveListener != null) {
			onDataSaveListener.onGetData(data, state, date);

		}
		if (onGraphDataListener != null) {
			onGraphDataListener.onGetData(data, state, date);
		}
		L.e(TAG, "数据是：" + data);
		// state must be non-null here, even when no page listener is attached.
		L.e(TAG, "状态是：" + state.toString());

	}

	@Override
	protected void onServiceBinded(BleProfileService.LocalBinder binder) {
		// The cast relies on the bound service handing back a MultimeterBinder.
		mBinder = (MultimeterService.MultimeterBinder) binder;
	}

	private Runnable reScanRunnable = new Runnable() {
		@Override
		public void run() {
			startScan();
		}
	};

	@Override
	public void onDeviceConnected() {
		// onResume reads this flag to decide whether to scan again.
		isDeviceConnected = true;
	}

	@Override
	public void onDeviceDisconnected() {
		super.onDeviceDisconnected();
		// The flag is cleared before the rescan is posted, so a resume during the one-second wait
		// can also start a scan.
		isDeviceConnected = false;
		if (onGetDataListener != null) {
			onGetDataListener.onDeviceDisconnected();
		}
		//1秒后重新扫描
		mHandler.postDelayed(reScanRunnable, 1000);
	}

	@Override
	protected void onIndicationSuccess() {
		super.onIndicationSuccess();
		// Scanning stops only once the indication succeeds, and only then is the home page told
		// that the device is connected.
		stopScan();
		if (onGetDataListener != null) {
			onGetDataListener.onDeviceConnected();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(gpsReceiver);
		L.e(TAG, "MainActivity onDestroy");
		// This cancels any pending rescan, whether it came from a disconnect or from Bluetooth
		// turning on, so none fires after destruction.
		mHandler.removeCallbacks(reScanRunnable);
		stopScan();


		if (mBinder != null) {
			mBinder.disconnect();
		}

		// Resets the shared MultimeterManager's started state on the way out.
		MultimeterManager.getMultimeterManager().setStarted(false);
	}

	/**
	 * 点击返回键
	 * @param keyCode 按键Code
	 * @param event 按键事件
	 * @return
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The counter is static, so it is shared by every MainActivity instance. A second back
			// press within 2 s finishes the activity, and a later one starts the cycle again.
			if (mBackKeyPressedTimes == 0) {
				T.showShort(MainActivity.this, getString(R.string.main_back_warnning));
				mBackKeyPressedTimes = 1;
				//开启定时器，2秒后修改变量
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						mBackKeyPressedTimes = 0;
					}
				}, 2 * 1000);
			} else {
				finish();
			}

			// Returning true consumes the back key, so the default handling never runs for it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}


	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		//点击任意空白处取消dialog
		if (popWindow != null && popWindow.isShowing()) {
			// The touch is consumed, so a tap that dismisses the popup does not also reach the
			// views beneath it.
			popWindow.dismiss();
			return true;

		}
		return super.dispatchTouchEvent(ev);
	}

	private int typeSaveFile = -1;

	/**
	 * 保存文件到手机
	 * @param what 用于判断保存类型
	 */
	public void getStoragePermission(int what) {
		// The type must be stored before the request, because the grant callback calls saveFile,
		// which reads it.
		typeSaveFile = what;

		initStorePermissions();
	}




	/**
	 * 保存文件（2：图表，0：Excel，1：Txt）
	 */
	private void saveFile() {
		// The initial -1 or any other value saves nothing.
		if (typeSaveFile == MyFragment.TYPE_SAVE_IMG) {
			// The values 2, 0 and 1 map to the chart, the Excel file and the text file, and they
			// are forwarded to the graph or data page.
			onGraphDataListener.saveGraph();

		} else if (typeSaveFile == MyFragment.TYPE_SAVE_EXCEL) {
			onDataSaveListener.saveExcel();

		} else if (typeSaveFile == MyFragment.TYPE_SAVE_TEXT) {
			onDataSaveListener.saveText();

		}
	}
}
