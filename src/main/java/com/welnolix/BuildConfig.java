package com.welnolix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.liverpoolfcfancal";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "liverpool";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.2.2";
  // Fields from product flavor: liverpool
  public static final String EVENTS_WHERE="dtstart>? AND dtstart<?";
}
