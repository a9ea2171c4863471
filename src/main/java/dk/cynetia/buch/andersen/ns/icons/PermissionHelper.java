/*
 * Requests runtime permissions through the support library and skips the system dialog when every
 * requested permission is already held. In that case, the activity's own result callback is
 * invoked synchronously with all results granted, so callers can handle both paths in
 * onRequestPermissionsResult. allGranted then checks a delivered result array.
 */
package dk.cynetia.buch.andersen.ns.icons;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionHelper {

    public static void requestPermissions(final Activity activity,
                                          int requestCode,
                                          String... permissions) {
        // First, check, if we already have been granted the requested permissions
        if (hasAllPermissions(activity, permissions)) {
            // We already had requested permissions granted, so we will simulate the permissions
            // being granted.
            if (activity instanceof ActivityCompat.OnRequestPermissionsResultCallback) {
                // One PERMISSION_GRANTED entry per requested permission, matching the shape the
                // system delivers; an activity without the callback interface gets no notification
                // on this path.
                final int[] grantResults = new int[permissions.length];
                for (int i = 0; i < grantResults.length; i++) {
                    grantResults[i] = PackageManager.PERMISSION_GRANTED;
                }
                ((ActivityCompat.OnRequestPermissionsResultCallback)activity)
                        .onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        else {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    private static boolean hasAllPermissions(final Context context, final String[] permissions) {
        for (final String permission : permissions) {
            final int permissionStatus = ContextCompat.checkSelfPermission(context, permission);
            // Stops at the first permission not granted; an empty permission list counts as all
            // held.
            if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public static boolean allGranted(final int[] grantResults) {
        // An empty array, which the system delivers for an interrupted request, yields false;
        // otherwise the result is true only if every entry is PERMISSION_GRANTED.
        boolean result = false;
        if (grantResults.length >= 1) {
            result = true;
            for (final int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }
}
