package com.app.vioozerapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.app.balcony.magnus";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "magnus";
  public static final int VERSION_CODE = 12974;
  public static final String VERSION_NAME = "1.20.1";
  public static final String APP_ID = "Magnus";
  public static final String MIXPANEL_TOKEN = "";
  public static final boolean DEV_ENDPOINTS = false;
  public static final String DEFAULT_LANGUAGE = "";
  public static final boolean FORCE_LEGACY_AR = false;
  public static final boolean IS_PUBLIC = true;
  public static final String INVITE_CODE = "";
}
