package com.rentavia.xsvi_ble;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.rentavia.AX_CUSTOM_BT_PROD";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "PRODUCTION";
  public static final int VERSION_CODE = 201;
  public static final String VERSION_NAME = "2_1";
  public static final long TIMESTAMP = 1690978801166L;
  public static final int MIN_SDK_VERSION = 21;
  public static final Date BUILD_TIME = new Date(1690978801275L);
  public static final int COMPILE_SDK_VERSION = 31;
}
