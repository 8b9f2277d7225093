package jp.co.velbemex.usbcameracommon;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "jp.co.velbemex.usbcameracommon";
  public static final String BUILD_TYPE = "release";
}
