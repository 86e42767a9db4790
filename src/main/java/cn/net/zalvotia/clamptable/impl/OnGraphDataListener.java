/*
 * Callbacks for saving a graph, resetting, and receiving units, data strings and format.
 */
package cn.net.zalvotia.clamptable.impl;

import java.util.List;

public interface OnGraphDataListener {
    void saveGraph();

    void reset();

    void onGetData(String units, List<String> dataList, String format);
}
