package com.renvolia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvolia.radio6pr";
  public static final String BUILD_TYPE = "release";
  public static final String BUGSNAG_RELEASE_STAGE = "release";
  public static final String FLAVOR = "6PR";
  public static final int VERSION_CODE = 15536;
  public static final String VERSION_NAME = "25.10.17";
  public static final Boolean ENABLE_ONDEMAND = false;
  public static final String API_FEED_BASE_URL = "https://feed-api.example/station/feed";
  public static final String API_QUERIES_BASE_URL = "https://query-api.example/radio";
  public static final String BRAND_LOCATION = "PERTH";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final Boolean MOCK_DATA = BuildConfig.ENABLE_ONDEMAND;
}
