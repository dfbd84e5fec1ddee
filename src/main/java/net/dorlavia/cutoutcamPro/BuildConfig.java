package net.dorlavia.cutoutcamPro;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final boolean DEV = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "net.dorlavia.cutoutcamPro";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "CutoutCamPro";
  public static final int VERSION_CODE = 3141;
  public static final String VERSION_NAME = "3.14.1";
  public static final boolean isPro = true;
}
