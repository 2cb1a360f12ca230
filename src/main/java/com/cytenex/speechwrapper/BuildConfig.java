package com.cytenex.speechwrapper;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.cytenex.speechwrapper";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "1.0.5";
  public static final String WEB_APP_URL = "https://web-app.example/";
  public static final String REPLIT_ORG_ID = "example-org-id";
}
