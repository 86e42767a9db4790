package cn.net.zalvotia.clamptable;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "cn.net.zalvotia.clamptable.custom";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "custom";
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "1.0.3";
}
