package com.tapsdk.moment;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.tapsdk.moment";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Publish";
  public static final int VERSION_CODE = 10300001;
  public static final String VERSION_NAME = "1.3.0";
  public static final int SDK_VERSION_CODE = 30201001;
  public static final String SDK_VERSION_NAME = "3.2.1";
}
