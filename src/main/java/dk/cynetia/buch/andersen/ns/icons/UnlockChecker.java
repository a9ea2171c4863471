package dk.cynetia.buch.andersen.ns.icons;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * Helper class, which contains methods for checking if a widget is locked or unlocked.
 */
public class UnlockChecker {

    public static boolean isUnlocked(Context context) {
        return !isLocked(context);
    }

    /**
     * Determines, if the widget is locked. The following conditions must be met for the widget to
     * be considered unlocked:
     * 1) The "Unlocker" app must be installed.
     * 2) The signing certificate of the "Unlocker" package must match the signing certificate of
     * the widget trying to unlock.
     *
     * @param context Context to be used for finding the "Unlocker" package.
     * @return Returns <code>true</code> if the signatures could not be checked or do not match.
     */
    private static boolean isLocked(Context context)
    {
        boolean locked = true;

        final String packageName = context.getPackageName();
        // The unlocker is expected at the app's own package name plus ".unlocker".
        final String unlockerPackage = packageName + ".unlocker";

        final PackageManager pm = context.getPackageManager();
        if (null != pm) {
            // Non-negative results count as unlocked. Negative ones include no signature match and
            // an unknown, uninstalled unlocker package. Without a PackageManager the widget stays
            // locked.
            int rc = pm.checkSignatures(packageName, unlockerPackage);
            if (rc >= 0) {
                locked = false;
            }
            else {
                Log.i("NotificationShortcuts", "Widget is locked: checkSignatures(" + packageName + ", " + unlockerPackage + ") returned " + rc);
            }
        }

        return locked;
    }
}
