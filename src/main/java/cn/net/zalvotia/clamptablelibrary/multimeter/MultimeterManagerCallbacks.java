package cn.net.zalvotia.clamptablelibrary.multimeter;

import cn.net.zalvotia.clamptablelibrary.bleprofile.BleManagerCallbacks;

import java.util.ArrayList;

/**
 * The manager's events, with the readings it hands on.
 */
public interface MultimeterManagerCallbacks extends BleManagerCallbacks {

	/**
	 * A reading: the display's text and the names of the flags that are lit.
	 */
	void onDataReceived(String data, ArrayList<String> types);
}
