package com.galderel.scribefinder.volunteer;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PermissionUtils {

  /**
   * True when the stored rationale flag equals what the system reports now. Nothing here writes
   * that flag, and an unset flag reads as false, so after a denial this is true when the system
   * will show no rationale, that is, will not prompt again.
   */
  public static boolean neverAskAgainSelected(final Activity activity, final String permission) {
    final boolean prevShouldShowStatus = getRatinaleDisplayStatus(activity,permission);
    final boolean currShouldShowStatus = activity.shouldShowRequestPermissionRationale(permission);
    return prevShouldShowStatus == currShouldShowStatus;
  }

  public static boolean getRatinaleDisplayStatus(final Context context, final String permission) {
    final SharedPreferences genPrefs = context.getSharedPreferences("GENERIC_PREFERENCES", Context.MODE_PRIVATE);
     return genPrefs.getBoolean(permission,false);
  }
}
