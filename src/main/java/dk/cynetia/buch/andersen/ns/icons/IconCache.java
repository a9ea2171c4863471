/*
 * Process-wide LRU store of icon bitmaps, keyed by the package and resource names of their icon
 * reference. IconLoadTask fills it and AppPickerAdapter reads it before starting loads;
 * getInstance creates the single instance lazily.
 */
package dk.cynetia.buch.andersen.ns.icons;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.LruCache;

class IconCache {
    private static IconCache instance;
    /**
     * Capacity counts entries, not bytes, because sizeOf is not overridden: at most 100 bitmaps,
     * evicting the least recently used.
     */
    private final LruCache<String, Bitmap> bitmaps = new LruCache<>(100);

    private IconCache() {
    }

    static public IconCache getInstance() {
        if (null == instance) {
            instance = new IconCache();
        }
        return instance;
    }

    private String keyFor(final Intent.ShortcutIconResource icon) {
        // An icon with package "p" and resource "p:drawable/x" gives the key "p/p:drawable/x";
        // null names appear as "null".
        return icon.packageName + "/" + icon.resourceName;
    }

    public Bitmap getBitmap(final Intent.ShortcutIconResource icon) {
        Bitmap result = null;
        if (null != icon) {
            final String key = keyFor(icon);
            result = bitmaps.get(key);
        }
        return result;
    }

    void putBitmap(final Intent.ShortcutIconResource icon, final Bitmap bitmap) {
        final String key = keyFor(icon);
        bitmaps.put(key, bitmap);
    }
}
