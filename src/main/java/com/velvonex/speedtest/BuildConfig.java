package com.velvonex.speedtest;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String BUILD_TYPE = "release";

  public static final String APPLICATION_ID = "com.velvonex.speedtest";

  public static final String VERSION_NAME = "v018";

  public static final int VERSION_CODE = 18;
}
