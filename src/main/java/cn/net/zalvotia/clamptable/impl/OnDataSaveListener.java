/*
 * Callbacks for text save, Excel save, reset, and incoming units, data strings and format.
 */
package cn.net.zalvotia.clamptable.impl;

import java.util.List;

public interface OnDataSaveListener {
    void saveText();

    void saveExcel();

    void reset();

    void onGetData(String units, List<String> dataList, String format);
}
