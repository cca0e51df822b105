/**
 * Automatically generated file. DO NOT MODIFY
 */
package com.lanbelia.player;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lanbelia.player";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 156;
  public static final String VERSION_NAME = "1.5.6";
}
