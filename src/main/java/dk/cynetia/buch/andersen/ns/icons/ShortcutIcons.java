package dk.cynetia.buch.andersen.ns.icons;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;

import dk.cynetia.buch.andersen.ns.R;
import dk.cynetia.buch.andersen.ns.tasker.TaskerIcons;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Builds shortcut icons from intent extras, URIs or activities. Explicit icons are fit within
 * 48dp.
 */
public class ShortcutIcons {
    /**
     * Returns the default icon for shortcuts, if no icon is explicitly provided.
     *
     * @param context Context to be used if accessing system resources.
     * @return Bitmap containing the default shortcut icon.
     */
    private static Bitmap defaultIcon(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_shortcut_app_holo);
    }

    /**
     * Tries to load a shortcut icon, by looking for associated extras, and returns the default icon
     * (defined in R.drawable.ic_shortcut_app_holo), if no explicitly defined icon could be retrieved.
     */
    public static Bitmap loadIcon(Context context, Intent intent) {
        Bitmap result = loadFromExtraBitmap(context, intent);

        if (null == result) {
            result = loadFromExtraResource(context, intent);
        }

        if (null == result) {
            result = loadFromShortcutIntent(context, intent);
        }

        if (null == result) {
            result = defaultIcon(context);
        }

        return result;
    }

    /**
     * A bitmap larger than 48dp on either side becomes a maxDim square, so its aspect ratio is not
     * kept. For example, 200x100 at density 2 (maxDim 96) becomes 96x96. Smaller bitmaps are
     * returned unchanged.
     */
    private static Bitmap scaleBitmap(Context context, Bitmap bitmap) {
        final int bw = bitmap.getWidth();
        final int bh = bitmap.getHeight();

        Log.d("NS", "ShortcutIcons.scaleBitmap source size: " + bw + "," + bh);

        // 48dp in pixels, truncated: 144 at density 3.0.
        int maxDim = (int)TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                48,
                context.getResources().getDisplayMetrics());
        Log.d("NS", "ShortcutIcons.scaleBitmap max size: " + maxDim + "," + maxDim);

        final int nw;
        final int nh;
        if ((bw > maxDim) || (bh > maxDim)) {
            nw = nh = maxDim;
            Log.d("NS", "Scaling: (" + bw + "," + bh + ") -> (" + nw + "," + nh + ")");
            bitmap = Bitmap.createScaledBitmap(bitmap, nw, nh, false);
        }

        return bitmap;
    }

    /**
     * Bitmap drawables go through scaleBitmap. Other drawables are drawn into a new ARGB bitmap at
     * their minimum size, clamped to a maxDim square when either side exceeds it. Null gives null.
     */
    private static Bitmap drawableToBitmap(Context context, Drawable drawable) {
        Bitmap bitmap;
        if (drawable == null) {
            bitmap = null;
        }
        else if (drawable instanceof BitmapDrawable) {
            bitmap = scaleBitmap(context, ((BitmapDrawable)drawable).getBitmap());
        }
        else {
            final int iw = drawable.getMinimumWidth();
            final int ih = drawable.getMinimumHeight();
            Log.d("NS", "Icon size: " + iw + "," + ih);

            int nw = iw;
            int nh = ih;

            int maxDim = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP,
                    48,
                    context.getResources().getDisplayMetrics());
            Log.d("NS", "max: " + maxDim + "," + maxDim);

            if ((iw > maxDim) || (ih > maxDim)) {
                nw = nh = maxDim;
                Log.d("NS", "Scaling: (" + iw + "," + ih + ") -> (" + nw + "," + nh + ")");
            }

            bitmap = Bitmap.createBitmap(nw, nh, Bitmap.Config.ARGB_8888);

            final Canvas c = new Canvas(bitmap);
            drawable.setBounds(0, 0, nw, nh);
            drawable.draw(c);
        }
        return bitmap;
    }

    /**
     * Loads an icon image from a URI and returns it as a Bitmap.
     *
     * @param context Context to be used for loading the image.
     * @param iconUri Uri pointing to the image to be loaded as icon.
     * @return Bitmap object containing the icon image.
     */
    public static Bitmap loadFromUri(final Context context, final Uri iconUri) {
        Bitmap b = null;
        InputStream imageStream = null;
        InputStream boundsStream = null;
        try {
            // Any failure, including a missing or unreadable URI, is logged and yields null. Both
            // streams are closed either way.
            try {
                // Start by reading the image without decoding pixels
                boundsStream = context.getContentResolver().openInputStream(iconUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(boundsStream, null, options);

                int maxIconSize = (int)TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        48,
                        context.getResources().getDisplayMetrics());
                int w = options.outWidth;
                int h = options.outHeight;
                int scale = 1;
                // Halves while both halves stay at least maxIconSize, giving a power-of-two sample
                // size. With 400x300 and maxIconSize 96, 200x150 passes and 100x75 does not, so
                // scale is 2 and the decoded bitmap is 200x150, still not below 48dp. If the size
                // could not be read, outWidth is -1 and scale stays 1.
                while (true) {
                    if ((w / 2 >= maxIconSize) && (h / 2 >= maxIconSize)) {
                        w /= 2;
                        h /= 2;
                        scale *= 2;
                    }
                    else {
                        break;
                    }
                }

                imageStream = context.getContentResolver().openInputStream(iconUri);
                options = new BitmapFactory.Options();
                options.inSampleSize = scale;
                b = BitmapFactory.decodeStream(imageStream, null, options);
            } catch (final Exception ex) {
                Log.e("NS", "Unable to read custom icon from Uri: " + iconUri.toString());
            }
        } finally {
            if (null != boundsStream) {
                try {
                    boundsStream.close();
                } catch (IOException e) { }
            }
            if (null != imageStream) {
                try {
                    imageStream.close();
                } catch (IOException e) { }
            }
        }
        return b;
    }

    /**
     * The resource name is passed with null type and package, so it must be fully qualified, as
     * "package:type/name". Returns null for an unknown package or name.
     */
    private static Drawable loadDrawableFromResource(final Context context,
                                                     final Intent.ShortcutIconResource resource) {
        Drawable drawable = null;
        try {
            final PackageManager pm = context.getPackageManager();
            if (null != pm) {
                final Resources res = pm.getResourcesForApplication(resource.packageName);
                if (null != res) {
                    final int id = res.getIdentifier(resource.resourceName,  null, null);
                    if (id != 0) {
                        drawable = res.getDrawable(id);
                    }
                }
            }
        } catch (final PackageManager.NameNotFoundException nnfe) {
            // Specified package was not found. Return null.
        }
        return drawable;
    }

    /**
     * Loads the icon from the supplied Activity and returns it as a Bitmap. The returned Bitmap
     * will be <code>null</code>, if no icon is set on the Activity, or if the resource referred to
     * by the icon cannot be retrieved.
     *
     * @param context Context to be used for loading resources.
     * @param intent The Activity to search for an icon.
     * @return Bitmap object containing the Activity icon. Will be <code>null</code> in case no icon
     *         can be retrieved from the Activity.
     */
    public static Bitmap loadFromActivity(Context context, Intent intent) {
        Bitmap result = null;
        PackageManager packageManager = context.getPackageManager();
        if (null != packageManager) {
            List<ResolveInfo> activityList = packageManager.queryIntentActivities(intent, 0);
            if ((null != activityList) && !activityList.isEmpty()) {
                ResolveInfo resolveInfo = activityList.get(0);
                ActivityInfo activityInfo = resolveInfo.activityInfo;
                if (null != activityInfo) {
                    final int iconResourceId = resolveInfo.getIconResource();
                    if (iconResourceId != 0) {
                        String packageName = activityInfo.packageName;
                        String name = activityInfo.name;
                        try {
                            Resources resources = packageManager.getResourcesForApplication(packageName);
                            if (resources == null) {
                                throw new PackageManager.NameNotFoundException("getResourcesForApplication() returned 'null'");
                            }
                            Drawable drawable = resources.getDrawable(iconResourceId);
                            result = drawableToBitmap(context, drawable);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.w("NS", "Could not load icon resource name for the app: " +
                                  packageName + "/" + name, e);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Loads a Bitmap object from the shortcut intent, if a valid Bitmap is contained within the
     * Intent extras. The Bitmap is scaled down if it is larger than the maximum icon size. The
     * Bitmap will be <code>null</code> if no Bitmap can be found inside the Intent extras.
     *
     * @param context Context to use for system resources.
     * @param intent Intent representing the shortcut that the icon is for.
     * @return Bitmap object containing the icon image. Will be <code>null</code> if no Bitmap is
     *         found inside the Intent extras.
     */
    private static Bitmap loadFromExtraBitmap(Context context, Intent intent) {
        Bitmap result = null;

        if (intent.hasExtra(Intent.EXTRA_SHORTCUT_ICON)) {
            // The Intent may contain an explicit image for the icon
            Bitmap extraBitmap = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
            if (null != extraBitmap) {
                result = scaleBitmap(context, extraBitmap);
            }
        }

        return result;
    }

    /**
     * Loads the icon image which is referenced within the intent extras. The image will be
     * <code>null</code> if the extras does not have an appropriate icon reference, or if the
     * icon could not be retrieved from the identified resource.
     *
     * @return Bitmap containing the icon image. Will be <code>null</code> if the intent extras
     * does not contain a reference to an icon, or if the icon could not be loaded from the resource.
     */
    private static Bitmap loadFromExtraResource(Context context, Intent intent) {
        Bitmap result = null;

        if (intent.hasExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE)) {
            // The Intent may contain a reference to the icon of the Activity
            Intent.ShortcutIconResource resource = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
            if (null != resource) {
                Drawable drawable = loadDrawableFromResource(context, resource);
                if (null != drawable) {
                    result = drawableToBitmap(context, drawable);
                }
            }
        }

        return result;
    }

    /**
     * Loads the icon image associated with a shortcut to a Tasker task using <code>TaskerIcons.createIconFromMacro()
     * </code>, before scaling the icon correctly. If the shortcut to be loaded isn't Tasker related,
     * the icon will be <code>null</code>.
     *
     * @return Bitmap containing the icon image for the shortcut. Will be <code>null</code> if the
     *         shortcut wasn't Tasker-related.
     */
    private static Bitmap loadFromShortcutIntent(Context context, Intent intent) {
        // Only shortcuts whose component belongs to a Tasker package are handled. The task's macro
        // is taken from the "mcro" extra.
        Intent shortcutIntent = intent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Bitmap shortcutIcon = null;
        if (null != shortcutIntent) {
            String packageName = shortcutIntent.getComponent() != null ?
                    shortcutIntent.getComponent().getPackageName() : null;
            if ((null != packageName) && TaskerIcons.isTaskerPackage(packageName)) {
                String macro = shortcutIntent.getStringExtra("mcro");
                if (null != macro) {
                    Bitmap macroIcon = TaskerIcons.createIconFromMacro(macro);
                    if (null != macroIcon) {
                        shortcutIcon = scaleBitmap(context, macroIcon);
                    }
                }
            }
        }

        return shortcutIcon;
    }
}
