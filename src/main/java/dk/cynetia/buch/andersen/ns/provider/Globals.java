/*
 * Builds the two content URIs, under one authority, through which shortcut rows and their icon
 * files are reached.
 */
package dk.cynetia.buch.andersen.ns.provider;

import android.net.Uri;

/**
 * The content URIs of ShortcutsProvider.
 */
public final class Globals {
    public static final String AUTHORITY = "dk.cynetia.buch.andersen.ns";

    public static final class ShortcutsTable {
        /**
         * Rows are queried and written through this URI; the provider maps every table call to its
         * single table.
         */
        public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/shortcuts");
    }

    /**
     * An icon's URI is this one plus the slot id, which is also its file's name.
     */
    public static final class IconsTable {
        public static final Uri contentUri = Uri.parse("content://" + AUTHORITY + "/icons");
    }
}
