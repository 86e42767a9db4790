/*
 * Base activity that finds the multimeter by BLE scan, starts and binds MultimeterService for it,
 * and turns the service's broadcasts and Bluetooth adapter state changes into overridable
 * callbacks. The receiver is registered on the application context in onCreate and removed in
 * onDestroy. Binding happens in onStart and is undone in onStop or on disconnect; mService is
 * non-null only while bound. Scanning uses BluetoothLeScanner from API 21 and startLeScan below
 * it. Both scan callbacks apply the same test: the advertised UUIDs include
 * MULTIMETER_SERVICE_UUID, the manufacturer data starts with 0xAC 0xFF, and the address built from
 * that data equals the device's address. A match stops the scan and calls startConnectService.
 */
package cn.net.zalvotia.clamptablelibrary.bleprofile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelUuid;

import androidx.appcompat.app.AppCompatActivity;

import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterManager;
import cn.net.zalvotia.clamptablelibrary.multimeter.MultimeterService;
import cn.net.zalvotia.clamptablelibrary.scandecoder.ScanRecord;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;

import java.util.ArrayList;
import java.util.List;

public abstract class BleProfileServiceReadyActivity<E extends BleProfileService.LocalBinder> extends AppCompatActivity {

	private final static String TAG = BleProfileServiceReadyActivity.class.getSimpleName();

	/**
	 * Request code for the enable-Bluetooth prompt in showBLEDialog, so a subclass can match the
	 * result in onActivityResult.
	 */
	protected static final int REQUEST_ENABLE_BT = 2;

	/**
	 * Keeps startScan from starting a second scan and lets stopScan act only when a scan is
	 * running.
	 */
	private boolean mIsScanning = false;
	private static final int manufacturerId = 65452;
	private BluetoothManager bluetoothManager = null;
	private BluetoothAdapter mBluetoothAdapter = null;
	private MyScanCallback mScanCallback;
	/**
	 * Counts scan failures since the last result; any result resets it to 0, and onScanFailed uses
	 * it to limit retries.
	 */
	private int mScanErr;

	/**
	 * 打开广播
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets up the adapter that isBLEEnabled, startScan and stopScan read.
		onInitialize();
		// Registered on the application context, so onDestroy must unregister from that same
		// context.
		getApplication().registerReceiver(mCommonBroadcastReceiver, makeIntentFilter());
	}

	@Override
	protected void onStart() {
		super.onStart();
		final Intent service = new Intent(this, MultimeterService.class);
		// Flag 0 omits BIND_AUTO_CREATE, so this only attaches to a service that is already
		// started and never creates one.
		bindService(service, mServiceConnection, 0);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// unbindService throws IllegalArgumentException when nothing is bound, for example after
		// onDeviceDisconnected has already unbound; that case is ignored.
		try {
			unbindService(mServiceConnection);
			mService = null;
			onServiceUnbinded();
		} catch (final IllegalArgumentException e) {
		}
	}

	/**
	 * Unregisters the broadcast receiver.
	 * 注销广播接收器
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getApplication().unregisterReceiver(mCommonBroadcastReceiver);
	}

	private BroadcastReceiver mCommonBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			/* 1.如果action是连接状态 */
			if (BleProfileService.BROADCAST_CONNECTION_STATE.equals(action)) {

				/* 1.1 查看连接状态 */
				final int state = intent.getIntExtra(BleProfileService.EXTRA_CONNECTION_STATE, BleProfileService.STATE_DISCONNECTED);
				switch (state) {

				/* 1.1.1 连接状态的几种情况 */
				case BleProfileService.STATE_CONNECTED:
					onDeviceConnected();
					break;
				case BleProfileService.STATE_DISCONNECTED:
					onDeviceDisconnected();
					break;
				case BleProfileService.STATE_LINK_LOSS:
					onLinklossOccur();
					break;
				}
			}
			/* 2.广播action是服务被发现 */
			else if (BleProfileService.BROADCAST_SERVICES_DISCOVERED.equals(action)) {
				onServicesDiscovered();
			}
			/* 3.广播action是错误信息 */
			else if (BleProfileService.BROADCAST_ERROR.equals(action)) {

				final String message = intent.getStringExtra(BleProfileService.EXTRA_ERROR_MESSAGE);
				// A missing code reads as 0.
				final int errorCode = intent.getIntExtra(BleProfileService.EXTRA_ERROR_CODE, 0);
				BleProfileServiceReadyActivity.this.onError(message, errorCode);
			}

			/* 4.广播action是通知开启成功 */
			else if (BleProfileService.BROADCAST_INDICATION_SUCCESS.equals(action)) {
				BleProfileServiceReadyActivity.this.onIndicationSuccess();
			}
			/* 5.广播action是返回的数据 */
			else if (MultimeterService.BROADCAST_DATAS.equals(action)) {

				final String data = intent.getStringExtra(MultimeterService.EXTRA_DATA);
				final ArrayList<String> types = intent.getStringArrayListExtra(MultimeterService.EXTRA_TYPE);
				L.e(TAG, data);
				L.e(TAG, types.toString());
				BleProfileServiceReadyActivity.this.onGetData(data, types);
			}

			/* 6. 蓝牙状态发生变化了 */
			else {
				if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {

					L.e(TAG, "ACTION_STATE_CHANGED");

					// Default -1 matches no adapter state, so an intent without the extra does
					// nothing.
					final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
					switch (state) {

					/* 6.1.1 蓝牙状态是开 */
					case BluetoothAdapter.STATE_ON:
						bluetoothStateOn();
						break;

					/* 6.1.2 蓝牙状态是关 */
					case BluetoothAdapter.STATE_OFF:
						bluetoothStateOff();
						break;

					/* 6.1.3 蓝牙状态是正在打开 */
					case BluetoothAdapter.STATE_TURNING_ON:
						bluetoothTurningOn();
						break;

					/* 6.1.4 蓝牙状态是正在关闭 */
					case BluetoothAdapter.STATE_TURNING_OFF:
						bluetoothTurningOff();
						break;
					}
				}
			}
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		@SuppressWarnings("unchecked")
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// Unchecked cast: E must be the binder type that MultimeterService returns from
			// onBind.
			final E bleService = mService = (E) service;
			onServiceBinded(mService);
            /* 当设备连接时 */
			if (bleService.isConnected()) {
				// The CONNECTED broadcast may have gone out before this bind, so binding to an
				// already connected service replays onDeviceConnected.
				BleProfileServiceReadyActivity.this.onDeviceConnected();
			}
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Android calls this when the service's process is lost, not on unbindService, so the
			// unbind paths reset mService themselves.
			mService = null;
			onServiceUnbinded();
		}
	};

	/**
	 * Every action that mCommonBroadcastReceiver branches on must be added here, or its branch
	 * never runs.
	 */
	private static IntentFilter makeIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BleProfileService.BROADCAST_CONNECTION_STATE);
		intentFilter.addAction(BleProfileService.BROADCAST_SERVICES_DISCOVERED);
		intentFilter.addAction(BleProfileService.BROADCAST_ERROR);
		intentFilter.addAction(BleProfileService.BROADCAST_INDICATION_SUCCESS);
		intentFilter.addAction(MultimeterService.BROADCAST_DATAS);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Null whenever the activity is not bound.
	 */
	private E mService;

	protected E getService() {
		return mService;
	}

	/**
	 * 初始化本类和蓝牙适配器
	 */
	protected void onInitialize() {
		bluetoothManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mService != null && !mService.isConnected()) {
			// A resume while bound to a service that has no link drops its pending attempt; a
			// working connection stays.
			mService.disconnect();
		}
	}

	/**
	 * 开启蓝牙监听服务
	 * @param bluetoothDevice
	 * @param deviceName
	 */
	public void startConnectService(BluetoothDevice bluetoothDevice, String deviceName) {
		try {
			L.i("\u5f00\u59cb\u8fde\u63a5:mac=" + bluetoothDevice.getAddress() + " name=" + bluetoothDevice.getName());
			// startService keeps the service running on its own, so unbinding in onStop does not
			// destroy it; the following bind with flag 0 attaches to that started service.
			final Intent service = new Intent(this, MultimeterService.class);
			service.putExtra(BleProfileService.EXTRA_DEVICE_ADDRESS, bluetoothDevice.getAddress());
			startService(service);
			bindService(service, mServiceConnection, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 收到数据时回调
	 */
	protected abstract void onGetData(String data, List<String> type);

	protected void onServiceBinded(final E binder) {
	}

	protected void onServiceUnbinded() {
	}

	protected abstract void bluetoothStateOff();

	protected abstract void bluetoothStateOn();

	protected abstract void bluetoothTurningOff();

	protected abstract void bluetoothTurningOn();

	public void onServicesDiscovered() {
	}

	/**
	 * 当设备连接时回调
	 */
	public void onDeviceConnected() {
	}

	/**
	 * 当设备断开时回调
	 */
	public void onDeviceDisconnected() {
		try {
			// Same guarded unbind as onStop; a second unbind after onStop falls into the catch.
			unbindService(mServiceConnection);
			mService = null;
			onServiceUnbinded();
		} catch (IllegalArgumentException e) {
		}
	}

	public void onLinklossOccur() {
	}

	protected void onIndicationSuccess() {
	}

	public void onDeviceNotSupported() {
	}

	public void onError(final String message, final int errorCode) {
		L.i("ble-error", message + " (" + errorCode + ")");
		// Any error is handled as a disconnect: it is logged, then the service is unbound.
		onDeviceDisconnected();
	}

	protected boolean isDeviceConnected() {
		// Reports binding, not link state: it is true once bound, even before the device connects.
		return mService != null;
	}

	protected boolean ensureBLESupported() {
		return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}

	protected boolean isBLEEnabled() {
		// A null adapter counts as disabled, so startScan shows the enable dialog.
		return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
	}

	protected void showBLEDialog() {
		final Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

		startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * 开始扫描
	 */
	protected void startScan() {
        /* 1.蓝牙已开启 */
		if (isBLEEnabled()) {

            /* 1.1当前非扫描状态 */
			if (!mIsScanning) {
				L.i("\u5f00\u59cb\u626b\u63cf");
                /* 1.1.1 版本不低于21 */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Created once and reused, because stopScan must pass the same callback
					// instance that started the scan.
					if (mScanCallback == null) {
						mScanCallback = new MyScanCallback();
					}

                    /* 1.1.1.1 新版本扫描 */
					ScanSettings scanSetting = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
					BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
					// getBluetoothLeScanner gives null when the adapter is off; returning leaves
					// mIsScanning false, so a later call can try again.
					if(bluetoothLeScanner == null){
						/* 1.1.1.1.1 没有扫描器则不扫描 */
						mIsScanning = false;
						return;
					}
					// A null filter list reports every advertisement; the UUID and
					// manufacturer-data tests run in MyScanCallback.
					bluetoothLeScanner.startScan(null, scanSetting, mScanCallback);
				}
				/* 1.1.2开始旧版本扫描 */
				else {
					mBluetoothAdapter.startLeScan(mLEScanCallback);
				}

				/* 1.2正在扫描 */
				mIsScanning = true;
			}
		}
		/* 2.显示蓝牙对话框 */
		else {
			// When Bluetooth is off, the user is asked to enable it; no scan starts, so the caller
			// must call startScan again later.
			showBLEDialog();
		}
	}

	/**
	 * 停止扫描
	 */
	protected void stopScan() {

        /* 1.正在扫描状态 */
		if (mIsScanning) {
			L.i("\u505c\u6b62\u626b\u63cf");
			if (mBluetoothAdapter != null) {
				/* 1.1 版本不低于21 */
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// With no scanner available, the code falls back to stopLeScan with the legacy
					// callback.
					BluetoothLeScanner bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
					if(bluetoothLeScanner != null){
						bluetoothLeScanner.stopScan(mScanCallback);
					}else{
						mBluetoothAdapter.stopLeScan(mLEScanCallback);
					}
				} else {
					mBluetoothAdapter.stopLeScan(mLEScanCallback);
				}
			}

            /* 1.2 改变扫描状态 */
			mIsScanning = false;
		}
	}

	/**
	 * 新版本扫描回调
	 */
	private class MyScanCallback extends ScanCallback {

		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			super.onScanResult(callbackType, result);
			// A result shows that scanning works, so the failure count starts again at 0.
			mScanErr = 0;
			if (result != null && result.getScanRecord() != null) {
				BluetoothDevice device = result.getDevice();
				L.e(TAG,"------------------------onScanResult " + device.getAddress());
				android.bluetooth.le.ScanRecord s = result.getScanRecord();
				List<ParcelUuid> parcelUuids = s.getServiceUuids();
				boolean hasZalvotia = false;
				if(parcelUuids != null){
					// Devices that do not advertise the multimeter service UUID are ignored.
					hasZalvotia = parcelUuids.contains(new ParcelUuid(MultimeterManager.MULTIMETER_SERVICE_UUID));
				}
				if(hasZalvotia){
					// The raw advertisement bytes are parsed again with the library's own
					// ScanRecord, and its manufacturer data is read as one byte array.
					ScanRecord scanRecord = ScanRecord.parseFromBytes(s.getBytes());
					byte[] specificData = scanRecord.getManufacturerSpecificData();
					// Data shorter than the two prefix bytes is not the meter's.
					if (specificData == null || specificData.length < 2){
						return;
					}
					for (int i = 0; i < specificData.length; i++) {
						L.e(TAG,"specificData[" + i + "] = " + ParseData.binaryToHex(specificData[i]));
					}
					// Both prefix bytes must match; any other prefix is ignored.
					if(specificData[0] == (byte) 0xAC && specificData[1] == (byte) 0xFF){
						// The device's address, passed through ParseData.getAddressStr, must equal
						// the string that ParseData.getAddress builds from the manufacturer data.
						String deviceMac = ParseData.getAddressStr(device.getAddress());
						String advMac = ParseData.getAddress(specificData);
						if(deviceMac.equals(advMac)){
							// The scan is stopped, which also clears mIsScanning, before the
							// service is started for the matched device.
							stopScan();
							startConnectService(device, device.getName());
						}
					}
				}
			}
		}
		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
			mScanErr = 0;
			// Batch results are only counted in the log; no device matching is done on them.
			L.i("\u6279\u91cf\u626b\u63cf\u7ed3\u679c: " + results.size());
		}
		@Override
		public void onScanFailed(int errorCode) {
			super.onScanFailed(errorCode);
			L.i("\u626b\u63cf\u5931\u8d25: " + errorCode);
			// stopScan clears mIsScanning so that startScan can run again. The first two failures
			// each restart the scan (count 0→1, then 1→2); a third failure in a row leaves
			// scanning stopped.
			stopScan();
			if(mScanErr < 2){
				mScanErr++;
				startScan();
			}
		}
	}

	/**
	 * Used for scans below API 21, and by stopScan when no BluetoothLeScanner is available.
	 */
	private BluetoothAdapter.LeScanCallback mLEScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(final BluetoothDevice bluetoothDevice, final int rssi,
				final byte[] scanRecord) {

			L.e(TAG,"------------------------mLEScanCallback " + bluetoothDevice.getAddress());

			// The same matching as MyScanCallback, but applied to the raw advertisement bytes this
			// older API delivers.
			ScanRecord s = ScanRecord.parseFromBytes(scanRecord);

			List<ParcelUuid> uuids = s.getServiceUuids();
			boolean isHasZalvotia = false;
			if(uuids !=null){
				isHasZalvotia = uuids.contains(new ParcelUuid(MultimeterManager.MULTIMETER_SERVICE_UUID));
			}
			if(isHasZalvotia){
				byte[] specificData = s.getManufacturerSpecificData();
				// The two-byte prefix test below needs at least two bytes of manufacturer data.
				if (specificData == null || specificData.length < 2){
					return;
				}

				for (int i = 0; i < specificData.length; i++) {
					L.e(TAG,"specificData[" + i + "] = " + ParseData.binaryToHex(specificData[i]));
				}
				if(specificData[0] == (byte) 0xAC && specificData[1] == (byte) 0xFF){
					String deviceMac = ParseData.getAddressStr(bluetoothDevice.getAddress());
					String advMac = ParseData.getAddress(specificData);
					if(deviceMac.equals(advMac)){
						// Stops the scan first, as in onScanResult, before starting the connection
						// service.
						stopScan();
						startConnectService(bluetoothDevice, bluetoothDevice.getName());
					}
				}
			}
		}
	};
}
