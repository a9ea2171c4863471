/*
 * Holds one pickable entry: a base label, an optional icon resource reference, the intent, and a
 * changeable custom label that prefixes the shown text. loadIcon resolves the icon reference
 * against the owning package's resources through the PackageManager. It returns null instead of
 * throwing when anything is missing. IconLoadTask calls it from its background work.
 */
package dk.cynetia.buch.andersen.ns.icons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class AppItem {
    private final CharSequence label;
    private final Intent.ShortcutIconResource iconResource;
    private final Intent intent;
    private CharSequence customLabel;

    public AppItem(CharSequence label,
            Intent.ShortcutIconResource resource,
            Intent intent) {
        this.label = label;
        this.iconResource = resource;
        this.intent = intent;
    }

    /**
     * Returns null when the reference is incomplete, the package is unknown, the name does not
     * resolve (getIdentifier gives 0) or the drawable is absent; the two lookup failures are
     * logged, not rethrown.
     */
    Drawable loadIcon(final Context context) {
        Drawable result = null;

        if ((null == iconResource) || (null == iconResource.packageName) ||
            (null == iconResource.resourceName)) {
            Log.d("NS", "AppItem.loadIcon - Icon is empty, returning null");
        }
        else {
            try {
                final PackageManager pm = context.getPackageManager();
                if (null != pm) {
                    final Resources res =
                            pm.getResourcesForApplication(iconResource.packageName);
                    if (null != res) {
                        final int id =
                                res.getIdentifier(iconResource.resourceName, null, null);
                        if (id != 0) {
                            result = res.getDrawable(id);
                        }
                    }
                }
            }
            catch (final PackageManager.NameNotFoundException nnfe) {
                Log.e("NS", "Resource name not found : " +
                      iconResource.packageName + "/" + iconResource.resourceName);
            }
            catch (final Resources.NotFoundException nfe) {
                Log.e("NS", "Resource drawable not found : " +
                      iconResource.packageName + "/" + iconResource.resourceName);
            }
        }

        return result;
    }

    public CharSequence getDisplayLabel() {
        // With customLabel "Work" and label "Mail" this yields "Work - Mail"; a null custom label
        // shows the base label alone.
        return null == customLabel ? label : customLabel + " - " + label;
    }

    public void setCustomLabel(CharSequence customLabel) {
        this.customLabel = customLabel;
    }

    public Intent.ShortcutIconResource getIconResource() {
        return iconResource;
    }

    public Intent getIntent() {
        return intent;
    }

}
