package com.belrator;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.belrator.SaratogaForager";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "SaratogaForager";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "3.1";
}
