package ru.ixsalia;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.ixsalia";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5526;
  public static final String VERSION_NAME = "3.0.19";
  public static final String API_URL = "https://backend.rides.example:13440";
}
