/*
 * Single-method callback that hands an integer key to the implementer.
 */
package cn.net.zalvotia.clamptable.impl;

public interface OnAnimCompleteListener {
    void OnAnimComplete(int key);
}
