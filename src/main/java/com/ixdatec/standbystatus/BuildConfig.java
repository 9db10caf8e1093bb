package com.ixdatec.standbystatus;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixdatec.standbystatus";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 91113;
  public static final String VERSION_NAME = "3.18.0";
  public static final boolean IS_HERMES_ENABLED = true;
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = true;
}
