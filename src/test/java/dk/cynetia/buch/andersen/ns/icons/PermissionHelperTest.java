/*
 * Checks PermissionHelper. When every permission is already granted, it answers the activity's
 * callback at once; otherwise it hands the whole request to the system. allGranted needs a
 * non-empty array made only of grants.
 */
package dk.cynetia.buch.andersen.ns.icons;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {
    private static final String[] PERMISSIONS = { Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS };

    /**
     * Records the grant results it receives, so the tests can see whether the helper called back
     * directly.
     */
    public static class CallbackActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
        int[] results;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            results = grantResults;
        }
    }

    @Test
    public void grantedPermissionsAnswerAtOnce() {
        CallbackActivity activity = Robolectric.setupActivity(CallbackActivity.class);
        shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        // Both permissions are granted, so the callback runs synchronously with two GRANTED
        // results.
        PermissionHelper.requestPermissions(activity, 7, PERMISSIONS);
        assertArrayEquals(new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED },
                activity.results);
        assertTrue(PermissionHelper.allGranted(activity.results));
    }

    @Test
    public void aMissingPermissionGoesToTheSystem() {
        CallbackActivity activity = Robolectric.setupActivity(CallbackActivity.class);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        PermissionHelper.requestPermissions(activity, 7, PERMISSIONS);
        // With READ_CONTACTS missing, no callback happens and the request goes to the system
        // instead.
        assertNull(activity.results);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        // Every permission is requested, including the one already granted, with the caller's
        // request code 7.
        assertArrayEquals(PERMISSIONS, request.requestedPermissions);
    }

    @Test
    public void allGrantedNeedsEveryResult() {
        // An empty result array counts as not granted.
        assertFalse(PermissionHelper.allGranted(new int[0]));
        assertFalse(PermissionHelper.allGranted(
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED }));
    }
}
