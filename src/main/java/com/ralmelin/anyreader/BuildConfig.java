package com.ralmelin.anyreader;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.ralmelin.anyreader";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "1.1.0";
  public static final int VERSION_CODE = 4;
}
