package es.torsator.pidetaxi;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.interfacom.taxiclick";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20240416;
  public static final String VERSION_NAME = "7.4.6";
  // Field from build type: release
  public static final String[] TRANSLATION_ARRAY = {"en","es","pt","de","fr"};
}
