/*
 * Interprets the arrays from a runtime permission request, and checks a single permission for the
 * current context.
 */
package ru.beldelix;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

public class PermissionsUtils {
    /**
     * True only when both arrays have equal length and every result is PERMISSION_GRANTED. For
     * example, two permissions with results {GRANTED, DENIED} give false. Two empty arrays give
     * true.
     */
    public static boolean isAllPermissionsGranted(String[] permissions, int[] grantResults) {
        boolean isAllPermissionsGranted = (permissions.length == grantResults.length);
        if (isAllPermissionsGranted) {
            int grantedcount = 0;
            for (int grantResult : grantResults) {
                if (PackageManager.PERMISSION_GRANTED == grantResult)
                    grantedcount++;
            }
            isAllPermissionsGranted = grantedcount == permissions.length;
        }
        return isAllPermissionsGranted;
    }

    /**
     * True when permission appears at an index whose result is granted. Arrays of different
     * lengths give false.
     */
    public static boolean isPermissionGranted(String permission, String[] permissions, int[] grantResults) {
        boolean isGranted = false;
        if (permissions.length == grantResults.length) {
            for (int i = 0; i < permissions.length; i++) {
                if (PackageManager.PERMISSION_GRANTED == grantResults[i] && permissions[i].equals(permission)) {
                    isGranted = true;
                    break;
                }
            }
        }
        return isGranted;
    }

    /**
     * Runtime checks apply only above API 22. At 22 or below this returns true without asking.
     */
    public static boolean checkPermission(Context context, String permission) {
        return Build.VERSION.SDK_INT > 22 ? (PackageManager.PERMISSION_GRANTED == ActivityCompat.checkSelfPermission(context, permission)) : true;
    }
}
