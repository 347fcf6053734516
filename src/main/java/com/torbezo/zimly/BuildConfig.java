package com.torbezo.zimly;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "googleplay";
  public static final int VERSION_CODE = 119;
  public static final String VERSION_NAME = "3.29.318";
  public static final String PACKAGE_NAME = "com.torbezo.zimly";
  public static final String RECEIVER_APP_ID = "RECEIVER_APP_ID";
  public static final String RENDEZ_HOST = "prd-rendez.service.example";
  public static final boolean SHOW_RATING = true;
}
