package com.tencent.qapmsdk;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.tencent.qapmsdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "3.6.1.6";
  public static final int SDK_TYPE = 0;
  public static final String URL_DOMAIN = "https://ten.sngapm.qq.com";
}
