/*
 * Three no-argument callbacks for text save, Excel save and reset.
 */
package cn.net.zalvotia.clamptable.impl;

public interface OnFragListener {

    void onSaveTxt();

    void onSaveExcel();

    void onReset();
}
