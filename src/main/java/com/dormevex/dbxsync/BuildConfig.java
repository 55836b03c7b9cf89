package com.dormevex.dbxsync;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dormevex.dbxsync";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3050;
  public static final String VERSION_NAME = "v3.05";
}
