/*
 * Holds app-wide constants and small helpers: update-download names and folders, intent extra
 * keys, the export folder path, a rounding helper, and a classifier that maps a reading's unit
 * tokens to a UnitType. APK_UPDATE_DIRECTORY is computed by getUpdatePath when Config is first
 * loaded, so the application instance must already exist at that time.
 */
package cn.net.zalvotia.clamptable.utils;

import android.content.Context;

import cn.net.zalvotia.clamptable.act.base.InitApplication;
import cn.net.zalvotia.clamptablelibrary.utils.SPUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

/**
 * 全局配置
 */
public class Config {

    public static final String ACTIVITY_TITLE = "ACTIVITY_TITLE";

    public static final String SERVER_VER_NAME = "SEVER_VER_NAME";
    public static final String LOCAL_VER_NAME = "LOCAL_VER_NAME";
    public static final String DOWNLOAD_VER_NAME = "DOWNLOAD_VER_NAME";

    //升级服务器地址、升级文件名称、升级路径
    public static final String SERVER_URL = "http://203.0.113.10/app/iPincers/app/";
    public static final String UPDATE_URL = "update.txt";
    public static final String APP_UPDATE_NAME = "iPincers";
    public static final String APP_FILE_TYPE = ".apk";
    /**
     * Evaluates to "iPincers.apk". It is used both as the download target and as the file the
     * installer intent looks up.
     */
    public static final String APP_NAME = APP_UPDATE_NAME + APP_FILE_TYPE;
    /**
     * "update/" is appended directly, because getUpdatePath already ends with a separator.
     */
    public static final String APK_UPDATE_DIRECTORY = getUpdatePath() + "update/";
    public static final UnitType DEFAULT_UNIT_TYPE = UnitType.DCV_MV;


    /**
     * 升级服务器地址：SERVER_URL设置项，未设置时为SERVER_URL
     */
    public static String getServerUrl(Context context) {
        // Returns whatever SPUtils.get gives for the key "SERVER_URL", with SERVER_URL passed as
        // the default. The cast assumes that result is a String.
        return (String) SPUtils.get(context, "SERVER_URL", SERVER_URL);
    }

    /**
     * Builds "<external files dir>/bluetoothclamp/" with a trailing separator, so callers can
     * append file names directly. It does not create the folder. getExternalFilesDir(null) must
     * return a directory; it returns null when shared storage is unavailable.
     */
    public static String getSDPath(Context context) {
        StringBuilder sbd = new StringBuilder();
        sbd.append(context.getExternalFilesDir(null).getAbsolutePath());
        sbd.append(File.separator);
        sbd.append(ProductUtils.FILE_SAVE_PATH);
        sbd.append(File.separator);
        return sbd.toString();
    }

    /**
     * The checks run in a fixed order and the first match wins, so more specific token sets come
     * first. For example, ["AC","m","V"] returns ACV_MV before the plain "m"+"V" test, and
     * ["DIODE","m","V"] returns DIODE_V. Tokens are matched as whole list elements, so "AC" does
     * not satisfy the "C" test. A list holding only "A" matches no rule. value is checked only
     * when no token rule matches: a decimal point gives UNKNOWN_400, anything else UNKNOWN_1000.
     */
    public static UnitType getUnitType(List<String> units, String value) {
        if (units.contains("AC") && units.contains("m") && units.contains("V")) {
            return UnitType.ACV_MV;
        }
        if (units.contains("AC") && units.contains("V")) {
            return UnitType.ACV_V;
        }
        if (units.contains("DIODE") && units.contains("V")) {
            return UnitType.DIODE_V;
        }
        if (units.contains("m") && units.contains("V")) {
            return UnitType.DCV_MV;
        }
        if (units.contains("V")) {
            return UnitType.DCV_V;
        }
        if (units.contains("K") && units.contains("Hz")) {
            return UnitType.FRE_kHz;
        }
        if (units.contains("M") && units.contains("Hz")) {
            return UnitType.FRE_MHz;
        }
        if (units.contains("Hz")) {
            return UnitType.FRE_Hz;
        }
        if (units.contains("%")) {
            return UnitType.DUTY;
        }
        if (units.contains("M") && units.contains("OHM")) {
            return UnitType.MOHM;
        }
        if (units.contains("K") && units.contains("OHM")) {
            return UnitType.KOHM;
        }
        if (units.contains("OHM")) {
            return UnitType.OHM;
        }
        if (units.contains("n") && units.contains("F")) {
            return UnitType.CAP_nF;
        }
        if (units.contains("u") && units.contains("F")) {
            return UnitType.CAP_uF;
        }
        if (units.contains("C")) {
            return UnitType.TMP_C;
        }
        if (units.contains("AC") && units.contains("u") && units.contains("A")) {
            return UnitType.ACA_uA;
        }
        if (units.contains("u") && units.contains("A")) {
            return UnitType.DCA_uA;
        }
        if (units.contains("AC") && units.contains("m") && units.contains("A")) {
            return UnitType.ACA_mA;
        }
        if (units.contains("m") && units.contains("A")) {
            return UnitType.DCA_mA;
        }
        if (units.contains("AC") && units.contains("A")) {
            return UnitType.ACA_A;
        }
        if (units.contains("PC_LINK") && units.contains("DC")) {
            return UnitType.DCA_A;
        }
        if (value.contains(".")) {
            return UnitType.UNKNOWN_400;
        }
        return UnitType.UNKNOWN_1000;
    }

    public enum UnitType {
        ACV_V,
        DCV_V,
        DIODE_V,
        ACV_MV,
        DCV_MV,
        FRE_Hz,
        FRE_kHz,
        FRE_MHz,
        DUTY,
        MOHM,
        OHM,
        KOHM,
        CAP_nF,
        CAP_uF,
        TMP_C,
        ACA_uA,
        DCA_uA,
        ACA_mA,
        DCA_mA,
        ACA_A,
        DCA_A,
        UNKNOWN,
        UNKNOWN_400,
        UNKNOWN_1000
    }

    /**
     * 保留float类型的指定位数小数（四舍五入）
     *
     * @param f 原始值
     * @param i 保留的小数位数
     * @return 保留小数后的值
     */
    public static float keepDecimal(float f, int i) {
        // The float's shortest decimal text, not its binary expansion, is rounded.
        BigDecimal bigDecimal = new BigDecimal(Float.toString(f));
        // Example: 2.345f with i = 2 becomes "2.345", rounds half-up to 2.35, then converts to the
        // nearest float. A negative i rounds to the left of the decimal point, so 1234.5f with -2
        // gives 1200. NaN or infinite input makes the BigDecimal constructor throw
        // NumberFormatException.
        bigDecimal = bigDecimal.setScale(i, RoundingMode.HALF_UP);
        return bigDecimal.floatValue();
    }

        public static String getUpdatePath() {
            // Calls getExternalCacheDir on the application instance; the returned path ends with a
            // separator.
            String path = InitApplication.getInstance().getExternalCacheDir().getAbsolutePath() + File.separator;
            return path;
        }


}
