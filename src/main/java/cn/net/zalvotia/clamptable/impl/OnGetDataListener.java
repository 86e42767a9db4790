/*
 * Callbacks for data arriving as units, strings and format, plus connect and disconnect events.
 */
package cn.net.zalvotia.clamptable.impl;

import java.util.List;

public interface OnGetDataListener {
    void onGetData(String units, List<String> dataList, String format);

    void onDeviceConnected();

    void onDeviceDisconnected();
}
