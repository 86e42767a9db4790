/*
 * A process-wide singleton that owns one BluetoothGatt link to the meter. connect closes any
 * previous link and opens a new one; the GATT callback then discovers services, turns on
 * indication through the 0x2902 descriptor of FFB0's first indicating characteristic, and reports
 * each stage to the callbacks. Frames go through onFrame, which drops them unless sampling is
 * started and a sampling interval has passed since the last frame handed on, then parses them with
 * ParseData. Callbacks must be set before connect, because the GATT callback calls them without a
 * null check.
 */
package cn.net.zalvotia.clamptablelibrary.multimeter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.SystemClock;

import cn.net.zalvotia.clamptablelibrary.bleprofile.BleManager;
import cn.net.zalvotia.clamptablelibrary.utils.L;
import cn.net.zalvotia.clamptablelibrary.utils.ParseData;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

import java.util.UUID;

/**
 * The meter's GATT link: connects, turns on the indication of the FFB0 service's characteristic
 * and hands on the readings while sampling is started, at most one per sampling interval.
 */
public class MultimeterManager implements BleManager<MultimeterManagerCallbacks> {

	private static final String TAG = "MultimeterManager";
	public static final UUID MULTIMETER_SERVICE_UUID = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	/**
	 * The Client Characteristic Configuration descriptor; writing the indication value to it asks
	 * the meter to send indications.
	 */
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Key and default of the sampling rate (readings a minute), which DataSamplingActivity sets. */
	public static final String SAMPLING_RATE = "SAMPLING_RATE";
	/**
	 * A rate of 60 a minute gives one reading a second.
	 */
	public static final int DEFAULT_SAMPLING_RATE = 60;

	private static MultimeterManager managerInstance;

	private MultimeterManagerCallbacks mCallbacks;
	private BluetoothGatt mBluetoothGatt;
	private Context mContext;
	/**
	 * While this is false, every incoming frame is dropped.
	 */
	private boolean isStarted = false;
	/** When the last reading was handed on; -1 lets the next one through. */
	private long lastHandedOn = -1;

	private MultimeterManager() {
	}

	public static synchronized MultimeterManager getMultimeterManager() {
		if (managerInstance == null) {
			managerInstance = new MultimeterManager();
		}
		return managerInstance;
	}

	@Override
	public void setGattCallbacks(MultimeterManagerCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	@Override
	public void connect(Context context, BluetoothDevice device) {
		// The application context is kept, so the singleton holds no activity; it is used to read
		// the sampling rate.
		mContext = context.getApplicationContext();
		closeBluetoothGatt();
		// autoConnect is false, so this is a direct connection attempt.
		mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
	}

	@Override
	public void closeBluetoothGatt() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	@Override
	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Only disconnects; the close follows in onConnectionStateChange when the DISCONNECTED
			// state arrives.
			mBluetoothGatt.disconnect();
		}
	}

	public boolean isStarted() {
		return isStarted;
	}

	public void setStarted(boolean started) {
		isStarted = started;
		// The reset lets the first frame after a start or stop through at once.
		lastHandedOn = -1;
	}

	private long getSamplingInterval() {
		int rate = (int) SPUtils.get(mContext, SAMPLING_RATE, DEFAULT_SAMPLING_RATE);
		// Interval in milliseconds: a rate of 120 gives 60000 / 120 = 500 ms. A rate of 0 or below
		// counts as 1, giving 60000 ms, so there is no division by zero.
		return 60000L / Math.max(rate, 1);
	}

	private void onFrame(byte[] frame) {
		if (!isStarted || frame == null || mCallbacks == null) {
			return;
		}
		long now = SystemClock.elapsedRealtime();
		// Frames inside the interval are discarded, not queued: with 500 ms, frames at t, t+300
		// and t+600 hand on only those at t and t+600.
		if (lastHandedOn >= 0 && now - lastHandedOn < getSamplingInterval()) {
			return;
		}
		lastHandedOn = now;
		mCallbacks.onDataReceived(ParseData.getData(frame), ParseData.getFlags(frame));
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			L.i(TAG, "onConnectionStateChange status=" + status + " newState=" + newState);
			if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onDeviceConnected();
				// Discovery starts only after a successful connect, and its result arrives in
				// onServicesDiscovered.
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Closed here so the link is released. The field is cleared only if it still holds
				// this link, because connect may have opened a newer one already.
				gatt.close();
				if (gatt == mBluetoothGatt) {
					mBluetoothGatt = null;
				}
				mCallbacks.onDeviceDisconnected();
			} else if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("connection state error", status);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onError("service discovery failed", status);
				return;
			}
			BluetoothGattCharacteristic characteristic = findIndicateCharacteristic(gatt.getService(MULTIMETER_SERVICE_UUID));
			BluetoothGattDescriptor descriptor = characteristic == null ? null
					: characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
			// A missing service, indicating characteristic or descriptor all mean the device is
			// unsupported, and the link is dropped.
			if (descriptor == null) {
				mCallbacks.onDeviceNotSupported();
				gatt.disconnect();
				return;
			}
			mCallbacks.onServicesDiscovered();
			// Both steps are needed: the local flag routes changes to onCharacteristicChanged, and
			// the descriptor write asks the meter to send them; the write's result arrives in
			// onDescriptorWrite.
			gatt.setCharacteristicNotification(characteristic, true);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			gatt.writeDescriptor(descriptor);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				mCallbacks.onIndicationSuccess();
			} else {
				mCallbacks.onError("enabling indication failed", status);
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			onFrame(characteristic.getValue());
		}
	};

	private static BluetoothGattCharacteristic findIndicateCharacteristic(BluetoothGattService service) {
		if (service == null) {
			return null;
		}
		for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
			// The first characteristic, in the service's order, with the INDICATE property is
			// taken.
			if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
				return characteristic;
			}
		}
		return null;
	}
}
