package jp.gr.java_conf.shogo.aozora;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.gr.java_conf.shogo.aozora";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.0.17";
  public static final int VERSION_CODE = 72;
}
