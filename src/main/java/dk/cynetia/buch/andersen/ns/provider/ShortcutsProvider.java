/*
 * Stores shortcut rows in one SQLite table and serves icon files from the app's private "icons"
 * directory, under one authority. Table operations pass the caller's selection straight to SQLite
 * and ignore the URI path. openFile uses only the numeric id at the end of the URI. The database
 * helper is built in onCreate and closed by shutdown.
 */
package dk.cynetia.buch.andersen.ns.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Holds the shortcuts table (Globals.ShortcutsTable) and the icon files (Globals.IconsTable plus
 * an id, the file of that name in the "icons" folder).
 */
public class ShortcutsProvider extends ContentProvider {
    private static final String TABLE = "shortcuts";
    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; the file is created on the first
        // read or write, which runs the CREATE TABLE below.
        helper = new SQLiteOpenHelper(getContext(), "shortcuts.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " row INTEGER, position INTEGER, function INTEGER, label TEXT,"
                        + " package TEXT, customIcon INTEGER, iconUri TEXT, intentUri TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insert(TABLE, null, values);
        // SQLite returns -1 when the insert fails, which is reported as null; otherwise the row id
        // is appended, e.g. .../shortcuts/7.
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File icons = getContext().getDir("icons", Context.MODE_PRIVATE);
        // The last path segment is the slot id: .../icons/2003 opens the file "2003"; a
        // non-numeric segment makes parseId throw.
        File file = new File(icons, Long.toString(ContentUris.parseId(uri)));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public void shutdown() {
        // Closes the database so that a later call reopens it; ShortcutStoreTest calls this after
        // each test.
        helper.close();
    }
}
