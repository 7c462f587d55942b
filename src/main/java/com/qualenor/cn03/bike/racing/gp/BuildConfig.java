package com.qualenor.cn03.bike.racing.gp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.qualenor.cn03.bike.racing.gp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 260720100;
  public static final String VERSION_NAME = "1.2.2";
}
