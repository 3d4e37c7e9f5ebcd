/*
 * Checks a runtime permission for an activity, requesting it when it is missing.
 */
package com.renlavio.android.mobile.bebar.utils;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

public class PermissionChecker {

    public static boolean checkPermission(String permission, Activity context) {
        boolean result = false;
        // Below API 23 permissions are granted at install, so this returns true without checking.
        // On API 23 and above it returns true only when the permission is already granted.
        if (Build.VERSION.SDK_INT >= 23 && context.checkSelfPermission(permission)
                != PackageManager.PERMISSION_GRANTED) {
            // The grant or denial arrives later in the activity's onRequestPermissionsResult,
            // tagged with request code 44044, so this call returns false.
            context.requestPermissions(new String[]{permission}, 44044);
        } else {
            result = true;
        }
        return result;
    }
}
