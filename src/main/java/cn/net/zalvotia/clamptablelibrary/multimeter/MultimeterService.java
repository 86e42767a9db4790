/*
 * Runs the BLE profile service on the MultimeterManager singleton and relays each reading as a
 * BROADCAST_DATAS intent. The display text goes in EXTRA_DATA and the lit flag names in
 * EXTRA_TYPE.
 */
package cn.net.zalvotia.clamptablelibrary.multimeter;

import android.content.Intent;

import cn.net.zalvotia.clamptablelibrary.bleprofile.BleManager;
import cn.net.zalvotia.clamptablelibrary.bleprofile.BleProfileService;

import java.util.ArrayList;

/**
 * The meter's service: runs MultimeterManager and broadcasts each reading it hands on.
 */
public class MultimeterService extends BleProfileService implements MultimeterManagerCallbacks {

	public static final String BROADCAST_DATAS = "zalvotia.net.cn.BROADCAST_DATAS";
	public static final String EXTRA_DATA = "zalvotia.net.cn.EXTRA_DATA";
	public static final String EXTRA_TYPE = "zalvotia.net.cn.EXTRA_TYPE";

	public class MultimeterBinder extends LocalBinder {
	}

	@Override
	protected BleManager initializeManager() {
		return MultimeterManager.getMultimeterManager();
	}

	@Override
	protected LocalBinder getBinder() {
		// A new MultimeterBinder object on every call.
		return new MultimeterBinder();
	}

	@Override
	public void onDataReceived(String data, ArrayList<String> types) {
		final Intent broadcast = new Intent(BROADCAST_DATAS);
		broadcast.putExtra(EXTRA_DATA, data);
		broadcast.putStringArrayListExtra(EXTRA_TYPE, types);
		// A global broadcast: any receiver registered for BROADCAST_DATAS gets it and reads the
		// two extras.
		sendBroadcast(broadcast);
	}
}
