package com.calralor.rfidbridge;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calralor.rfidbridge";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "legacy";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "2.9.0-android6";
  public static final String DEFAULT_API_KEY = "";
  public static final String DEFAULT_LOCATION = "Tienda";
  public static final String DEFAULT_READER_ID = "";
  public static final String DEFAULT_SERVER_URL = "https://backend.example";
  public static final boolean A11Y_UHF = false;
}
