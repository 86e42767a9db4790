package cn.net.zalvotia.clamptablelibrary.bleprofile;

/**
 * Events raised by a BleManager. BleProfileService implements these and rebroadcasts each one as
 * an Intent.
 */
public interface BleManagerCallbacks {

	/**
	 * 当蓝牙连接上后回调
	 */
	void onDeviceConnected();

	/**
	 * 当蓝牙断开时回调
	 */
	void onDeviceDisconnected();

	/**
	 * 连接丢失时回调
	 */
	void onLinklossOccur();

	/**
	 * 当服务被发现时回调
	 */
	void onServicesDiscovered();

	/**
	 * 设备不支持
	 */
	void onDeviceNotSupported();

	/**
	 * 发生错误
	 * @param message
	 * @param errorCode
	 */
	void onError(String message, int errorCode);

	/**
	 * 通知已开启 可以去发送数据
	 */
	void onIndicationSuccess();
}
