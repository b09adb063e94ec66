package com.drarolia.consumer.util;

import android.content.pm.PackageManager;

public class PermissionUtils {

  /**
   * Convenience method to determine if a permission request has been granted.
   * @param grantedResults the grant results of the permission request
   * @return true if the permissions have been granted.
   */
  public static boolean permissionGranted(int[] grantedResults) {
    // Only the first result is checked, and an empty array means the request was cancelled, which
    // counts as not granted.
    return grantedResults != null && grantedResults.length > 0
        && grantedResults[0] == PackageManager.PERMISSION_GRANTED;
  }

}
