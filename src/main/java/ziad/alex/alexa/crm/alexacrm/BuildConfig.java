package ziad.alex.alexa.crm.alexacrm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "example.maker.crm.app";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.5.0";
  public static final int VERSION_CODE = 4;
}
