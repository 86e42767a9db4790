/*
 * Stand-in for the clamp meter (a Bluetooth LE peripheral) under Robolectric, shared by the start
 * and the tests: it advertises service FFB0 and its MAC in manufacturer data AC FF + MAC, serves
 * FFB0 with an indicate characteristic and its CCCD, and, once indication is on, sends the frames
 * it is given in turn at its own pace. It advertises whenever it is in range and not connected; it
 * can drop the link and come back.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

public class Meter {

	public static final UUID SERVICE = UUID.fromString("0000ffb0-0000-1000-8000-00805f9b34fb");
	public static final UUID CHARACTERISTIC = UUID.fromString("0000ffb1-0000-1000-8000-00805f9b34fb");
	public static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** The flag names in bit order, as the meter's display lights them. */
	public static final List<String> FLAGS = Arrays.asList("BATTERY", "AUTO", "PC_LINK", "HOLD", "Triangle",
			"AC", "DC", "MINUS", "DIODE", "HORN", "%", "C", "m", "u", "V", "A", "n", "F", "K", "M", "OHM", "Hz");
	private static final long ADVERTISING_INTERVAL = 200;

	public final String address;
	private final BluetoothAdapter adapter;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<byte[]> frames;
	private final long framePeriod;
	private byte[] manufacturerData;
	private int next;
	private int sent;
	private boolean inRange = true;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic characteristic;

	/**
	 * @param frames      sent in turn, over and over
	 * @param framePeriod ms between two frames
	 */
	public Meter(BluetoothAdapter adapter, String address, List<byte[]> frames, long framePeriod) {
		this.adapter = adapter;
		this.address = address;
		this.frames = new ArrayList<>(frames);
		this.framePeriod = framePeriod;
		this.manufacturerData = manufacturerData(0xAC, 0xFF, address);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setGattConnectionInterceptor(this::onNewGattConnection);
		handler.post(advertising);
	}

	/**
	 * A frame: the flag bits (b0 | b1 << 8 | b2 << 16), then the display's text in ASCII.
	 */
	public static byte[] frame(String text, String... flags) {
		int bits = 0;
		for (String flag : flags) {
			int index = FLAGS.indexOf(flag);
			if (index < 0) {
				throw new IllegalArgumentException("no such flag: " + flag);
			}
			bits |= 1 << index;
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(bits & 0xFF);
		out.write((bits >> 8) & 0xFF);
		out.write((bits >> 16) & 0xFF);
		byte[] ascii = text.getBytes(StandardCharsets.US_ASCII);
		out.write(ascii, 0, ascii.length);
		return out.toByteArray();
	}

	/**
	 * Manufacturer data: the company bytes, then the MAC in the order it is written.
	 */
	public static byte[] manufacturerData(int company0, int company1, String mac) {
		String[] parts = mac.split(":");
		byte[] data = new byte[2 + parts.length];
		data[0] = (byte) company0;
		data[1] = (byte) company1;
		for (int i = 0; i < parts.length; i++) {
			data[2 + i] = (byte) Integer.parseInt(parts[i], 16);
		}
		return data;
	}

	/**
	 * What the meter advertises in its manufacturer data from now on.
	 */
	public void setManufacturerData(byte[] data) {
		manufacturerData = data;
	}

	/** How many frames went out since the link came up. */
	public int getSent() {
		return sent;
	}

	public boolean isConnected() {
		return gatt != null && shadowOf(gatt).isConnected();
	}

	/**
	 * The meter goes out of range: the link drops and it no longer advertises.
	 */
	public void dropLink() {
		inRange = false;
		if (isConnected()) {
			shadowOf(gatt).notifyDisconnection(address);
		}
		gatt = null;
	}

	/**
	 * Back in range: it advertises again.
	 */
	public void comeBack() {
		inRange = true;
	}

	private byte[] advertisingBytes() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
		out.write(new byte[]{0x03, 0x03, (byte) 0xB0, (byte) 0xFF}, 0, 4);
		out.write(manufacturerData.length + 1);
		out.write(0xFF);
		out.write(manufacturerData, 0, manufacturerData.length);
		return out.toByteArray();
	}

	private final Runnable advertising = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(this);
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			if (inRange && !isConnected() && adapter.isEnabled() && scanner != null) {
				BluetoothDevice device = adapter.getRemoteDevice(address);
				ScanResult result = new ScanResult(device, 0x13, BluetoothDevice.PHY_LE_1M, ScanResult.PHY_UNUSED,
						ScanResult.SID_NOT_PRESENT, ScanResult.TX_POWER_NOT_PRESENT, -50, 0,
						ScanRecord.parseFromBytes(advertisingBytes()), SystemClock.elapsedRealtimeNanos());
				for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
					ScanCallback callback = scan.scanCallback();
					if (callback != null) {
						callback.onScanResult(android.bluetooth.le.ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
					}
				}
			}
			handler.postDelayed(this, ADVERTISING_INTERVAL);
		}
	};

	private void onNewGattConnection(BluetoothGatt newGatt) {
		if (!inRange) {
			return;
		}
		gatt = newGatt;
		sent = 0;
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
				BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CCCD,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		shadowOf(newGatt).addDiscoverableService(service);
		shadowOf(newGatt).allowCharacteristicNotification(characteristic);
		handler.post(() -> shadowOf(newGatt).notifyConnection(address));
		handler.postDelayed(sending, framePeriod);
	}

	private final Runnable sending = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(this);
			if (!isConnected()) {
				return;
			}
			if (!frames.isEmpty() && send(frames.get(next % frames.size()))) {
				next++;
			}
			handler.postDelayed(this, framePeriod);
		}
	};

	/**
	 * Indicates one frame now, if the link is up and indication is on.
	 */
	public boolean send(byte[] value) {
		if (!isConnected()) {
			return false;
		}
		byte[] cccd = characteristic.getDescriptor(CCCD).getValue();
		if (!Arrays.equals(cccd, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
			return false;
		}
		characteristic.setValue(value);
		shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
		sent++;
		return true;
	}
}
