package ru.zenrovia.clouddrive;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.zenrovia.clouddrive";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 50019;
  public static final String VERSION_NAME = "0.5.0-alpha.19";
  public static final String APP_VERSION = "0.5.0-alpha.19";
}
