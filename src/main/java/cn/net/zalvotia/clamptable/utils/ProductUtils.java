/*
 * Two product constants: a boolean update flag and the export folder name used by
 * Config.getSDPath.
 */
package cn.net.zalvotia.clamptable.utils;

/**
 * 产品工具类
 *
 */

public class ProductUtils {
    public static final boolean NEED_UPDATE = false; // 是否需要app在线升级检测
    public static final String FILE_SAVE_PATH = "bluetoothclamp";
}
