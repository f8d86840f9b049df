package ru.ixsalia;

import android.content.pm.PackageManager;

/**
 * Reading the result of a runtime permission request.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    /**
     * True when permission is among the requested permissions and was granted.
     */
    public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String permission) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (permission.equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
