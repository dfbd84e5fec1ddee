/*
 * Builds the app's folder paths under the external storage root: a cutoutcam folder for
 * compositions, holding temp and cutouts subfolders, each path ending in a slash.
 */
package net.dorlavia.util;

import android.os.Environment;

public class Globals {

  public static String getCompositionDirectoryPath() {
    return Environment.getExternalStorageDirectory().getPath() + "/" + Globals.COMPOSITION_FOLDERNAME
        + "/";
  }

  public static String getTempDirectoryPath() {
    return Environment.getExternalStorageDirectory().getPath() + "/" + Globals.COMPOSITION_FOLDERNAME
        + "/" + TEMP_FOLDERNAME + "/";
  }

  public static String getTempFilePath() {
    // A fixed file name, so each image load reuses the same temp file path.
    return getTempDirectoryPath() + "_cutoutcam_load_image.jpg";
  }

  /**
   * Like the other getters, the returned path ends with "/".
   */
  public static String getCutoutDirectoryPath() {
    return getCompositionDirectoryPath() + CUTOUT_FOLDERNAME + "/";
  }

  public static final String COMPOSITION_FOLDERNAME = "cutoutcam";

  public static final String CUTOUT_FOLDERNAME = "cutouts";

  private final static String TEMP_FOLDERNAME = "temp";

}
