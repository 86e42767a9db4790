/*
 * Runs a BLE connection to one device as an Android service and turns the manager's connection
 * events into app-wide broadcasts. onCreate builds the manager through the subclass's
 * initializeManager and registers this service as its callbacks. onStartCommand reads the target
 * address, broadcasts CONNECTING, resolves the device and asks the manager to connect. Each
 * callback then updates mConnected, mDeviceAddress and mDeviceName, which LocalBinder exposes to
 * bound clients, and sends a matching broadcast. A disconnect or an error ends with stopSelf, and
 * onDestroy closes the GATT and clears the shared state.
 */
package cn.net.zalvotia.clamptablelibrary.bleprofile;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import cn.net.zalvotia.clamptablelibrary.utils.L;

public abstract class BleProfileService extends Service implements BleManagerCallbacks {
	private static final String TAG = "BleProfileService";
	/** 设备连接状态常量 */
	public static final int STATE_DISCONNECTED = 0;
	/**
	 * Link loss is a separate negative state, so receivers can tell a dropped link from a
	 * requested disconnect.
	 */
	public static final int STATE_LINK_LOSS = -1;
	public static final int STATE_CONNECTED = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_DISCONNECTING = 3;

	/** 广播Intent Actions */
	public static final String BROADCAST_CONNECTION_STATE = "zalvotia.net.cn.BROADCAST_CONNECTION_STATE";
	public static final String BROADCAST_SERVICES_DISCOVERED = "zalvotia.net.cn.BROADCAST_SERVICES_DISCOVERED";
	public static final String BROADCAST_ERROR = "zalvotia.net.cn.BROADCAST_ERROR";
	public static final String BROADCAST_INDICATION_SUCCESS = "zalvotia.net.cn.BROADCAST_INDICATION_SUCCESS";

	/** 广播细节 */
	public static final String EXTRA_DEVICE_ADDRESS = "zalvotia.net.cn.EXTRA_DEVICE_ADDRESS";
	public static final String EXTRA_DEVICE_NAME = "zalvotia.net.cn.EXTRA_DEVICE_NAME";
	public static final String EXTRA_CONNECTION_STATE = "zalvotia.net.cn.EXTRA_CONNECTION_STATE";
	public static final String EXTRA_SERVICE_PRIMARY = "zalvotia.net.cn.EXTRA_SERVICE_PRIMARY";
	public static final String EXTRA_ERROR_MESSAGE = "zalvotia.net.cn.EXTRA_ERROR_MESSAGE";
	public static final String EXTRA_ERROR_CODE = "zalvotia.net.cn.EXTRA_ERROR_CODE";

	/**
	 * Raw-typed because initializeManager returns a raw BleManager; set to null in onDestroy,
	 * which is why onError checks it before use.
	 */
	private BleManager<BleManagerCallbacks> mBleManager;
	private String mDeviceName;
	private String mDeviceAddress;
	private boolean mConnected;

	/** 供绑定方使用的本地绑定器 */
	public class LocalBinder extends Binder {

		/**
		 * When no link is up, the manager is not called: onDeviceDisconnected is run directly so
		 * clients still receive DISCONNECTED and the service stops. Otherwise only DISCONNECTING
		 * is sent here, and the final DISCONNECTED broadcast comes from onDeviceDisconnected.
		 */
		public final void disconnect() {
			if (!mConnected) {
				onDeviceDisconnected();
				return;
			}
			final Intent intent = new Intent(BROADCAST_CONNECTION_STATE);
			intent.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTING);
			sendBroadcast(intent);
			mBleManager.disconnect();
		}

		public String getDeviceAddress() {
			return mDeviceAddress;
		}

		public String getDeviceName() {
			return mDeviceName;
		}

		public boolean isConnected() {
			return mConnected;
		}
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Every bind gets a new binder from getBinder, so a subclass can override getBinder to
		// hand out a richer LocalBinder subtype.
		return getBinder();
	}

	@Override
	public boolean onUnbind(final Intent intend) {
		// Returning true asks Android to call onRebind, not onBind, when a client binds again.
		return true;
	}

	/**
	 * 返回由本地应用程序通过绑定获得的绑定器.
	 * @return the binder
	 */
	protected LocalBinder getBinder() {
		return new LocalBinder();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The manager must exist before onStartCommand, because connect uses it;
		// setGattCallbacks(this) sends its events into this service's callback methods.
		mBleManager = initializeManager();
		mBleManager.setGattCallbacks(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		Log.i("Suzy", "service started!");
		// A missing or empty start intent is rejected; START_REDELIVER_INTENT below makes a
		// restarted service get the last intent back with its address.
		if (intent == null || !intent.hasExtra(EXTRA_DEVICE_ADDRESS))
			throw new UnsupportedOperationException("No device address at EXTRA_DEVICE_ADDRESS key");
		mDeviceAddress = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
		// CONNECTING carries no address or name extras; only the CONNECTED broadcast adds them.
		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTING);
		sendBroadcast(broadcast);

		final BluetoothDevice device = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter()
				.getRemoteDevice(mDeviceAddress);
		mDeviceName = device.getName();
		// Subclass hook, run after the address and name are stored and before the connection
		// attempt begins.
		onServiceStarted();
		mBleManager.connect(this, device);
		return START_REDELIVER_INTENT;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The GATT is closed while the manager reference is still held; the fields are reset
		// afterwards.
		mBleManager.closeBluetoothGatt();
		mBleManager = null;
		mDeviceAddress = null;
		mDeviceName = null;
		mConnected = false;
	}

	/**
	 * 当服务启动时回调
	 */
	protected void onServiceStarted() {

	}

	@Override
	public void onDeviceConnected() {
		mConnected = true;

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_CONNECTED);
		broadcast.putExtra(EXTRA_DEVICE_ADDRESS, mDeviceAddress);
		broadcast.putExtra(EXTRA_DEVICE_NAME, mDeviceName);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceDisconnected() {
		// The address and name are cleared, so the binder's getters return null from here on.
		mConnected = false;
		mDeviceAddress = null;
		mDeviceName = null;

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_DISCONNECTED);
		sendBroadcast(broadcast);

		stopSelf();
	}

	@Override
	public void onLinklossOccur() {
		// Unlike a disconnect, link loss keeps the address and name and does not stop the service.
		mConnected = false;

		final Intent broadcast = new Intent(BROADCAST_CONNECTION_STATE);
		broadcast.putExtra(EXTRA_CONNECTION_STATE, STATE_LINK_LOSS);
		sendBroadcast(broadcast);
	}

	@Override
	public void onServicesDiscovered() {

		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		sendBroadcast(broadcast);
	}

	@Override
	public void onDeviceNotSupported() {

		// Reuses the SERVICES_DISCOVERED action; only EXTRA_SERVICE_PRIMARY set to false marks it
		// as "not supported", so a receiver must read that extra to tell the two apart.
		final Intent broadcast = new Intent(BROADCAST_SERVICES_DISCOVERED);
		broadcast.putExtra(EXTRA_SERVICE_PRIMARY, false);
		sendBroadcast(broadcast);
	}

	@Override
	public void onError(final String message, final int errorCode) {
		final Intent broadcast = new Intent(BROADCAST_ERROR);
		broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast.putExtra(EXTRA_ERROR_CODE, errorCode);

		sendBroadcast(broadcast);

		// Sends the error broadcast first, then drops the link if a manager is still present, then
		// stops the service.
		if (mBleManager != null)
			mBleManager.disconnect();
		stopSelf();
	}

	/**
	 * 初始化BLE管理器
	 */
	protected abstract BleManager initializeManager();

	@Override
	public void onIndicationSuccess() {
		L.i("\u8fde\u63a5\u8bbe\u5907\u6210\u529f!");
		final Intent broadcast = new Intent(BROADCAST_INDICATION_SUCCESS);
		sendBroadcast(broadcast);
	}

}
