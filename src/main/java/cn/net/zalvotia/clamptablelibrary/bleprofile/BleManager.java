package cn.net.zalvotia.clamptablelibrary.bleprofile;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

/**
 * Generic over the callback type so a service can register itself as E and receive connection
 * events from the implementation.
 */
public interface BleManager<E extends BleManagerCallbacks> {

	/**
	 * 设置回调
	 * @param callbacks
	 */
	void setGattCallbacks(E callbacks);

	/**
	 * 开始连接
	 * @param context
	 * @param device
	 */
	void connect(Context context, BluetoothDevice device);

	/**
	 * 关闭蓝牙服务
	 */
	void closeBluetoothGatt();
	/**
	 * 主动断开连接
	 */
	void disconnect();
}
