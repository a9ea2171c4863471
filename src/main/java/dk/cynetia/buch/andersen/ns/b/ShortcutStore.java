/*
 * Persists launcher shortcuts and their PNG icons through a content provider and reads them back
 * as three ShortcutRow objects. Writes go through the content resolver as plain deletes, updates
 * or batched operations, and the write methods call clearCache once their provider work succeeds,
 * so the static row cache behind loadRows is rebuilt on the next load. saveShortcut stores the
 * icon first and then inserts the record pointing at that icon's URI. swapShortcuts rewrites two
 * records and then renames icon files in the app's private "icons" directory so the icons follow
 * their shortcuts.
 */
package dk.cynetia.buch.andersen.ns.b;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import dk.cynetia.buch.andersen.ns.provider.Globals;
import dk.cynetia.buch.andersen.ns.provider.Globals.IconsTable;
import dk.cynetia.buch.andersen.ns.provider.Globals.ShortcutsTable;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;

public class ShortcutStore {

	/**
	 * Rows from the last loadRows call, reused while the capacity matches. Every write below calls
	 * clearCache, so the next load reads the provider again.
	 */
	private static ShortcutRow[] cachedRows = null;
	/**
	 * Paired with a null cachedRows, -1 means nothing is cached; clearCache restores both
	 * together.
	 */
	private static int cachedCapacity = -1;

	/**
	 * The icon URI is keyed by makeId(row, position), so a slot's icon is overwritten whenever
	 * that slot is saved again. Any exception yields null, which callers use to detect failure.
	 */
	public static Uri saveIcon(Context context, Bitmap icon, int row, int position) {
		OutputStream os = null;
		Uri uri = null;
		try {
			uri = ContentUris.withAppendedId(IconsTable.contentUri, LaunchRequest.makeId(row, position));
			if (uri != null) {
				os = context.getContentResolver().openOutputStream(uri);
				icon.compress(Bitmap.CompressFormat.PNG, 100, os);
				// Cached requests hold icon URIs, so the cache is dropped for the next load to see
				// the new icon.
				ShortcutStore.clearCache();
			}
		} catch (Exception e) {
			Log.e("NS", "Failed to insert icon in content provider", e);
			uri = null;
		} finally {
			// Runs even when compress throws, so the provider stream is not left open.
			closeQuietly(os);
		}
		return uri;
	}

	private static void closeQuietly(OutputStream os) {
		try {
			if (os != null) {
				os.close();
			}
		} catch (IOException e) {
			// Ignore
		}
	}

	public static void clearCache() {
		cachedRows = null;
		cachedCapacity = -1;
	}

	public static void clearAllShortcuts(Context context) {
		// The selection keeps row 0 and deletes the records of every other row.
		context.getContentResolver().delete(ShortcutsTable.contentUri, "row<> 0", null);
		clearCache();
	}

	/**
	 * Delete all shortcuts from specified position onwards
	 */
	public static void deleteFromPosition(Context context, int position) {
		// Applies to all rows: with position 4, slots 4, 5, 6 and onward are removed in rows 0, 1
		// and 2 alike.
		context.getContentResolver().delete(ShortcutsTable.contentUri, "position>=" + position,
				null);
		clearCache();
	}

	public static void deleteShortcut(Context context, int row, int position) {
		context.getContentResolver().delete(ShortcutsTable.contentUri,
				"row= " + row + " and position=" + position, null);
		clearCache();
	}

	public static void saveShortcut(Context context, int row, int position, int function, String label,
			String packageName, Bitmap icon, Intent intent) {
		// Saving the record does not depend on the icon: if saveIcon fails it returns null and the
		// record is inserted with a null iconUri.
		Uri uri = saveIcon(context, icon, row, position);
		insertShortcutRecord(context, row, position, function, label, packageName, uri, intent);
	}

	private static void insertShortcutRecord(Context context, int row, int position, int function, String label,
			String packageName, Uri iconUri, Intent intent) {
		String intentUri = intent.toUri(0);
		ContentValues values = new ContentValues();
		values.put("row", row);
		values.put("position", position);
		values.put("function", function);
		values.put("label", label);
		values.put("package", packageName);
		values.put("customIcon", 0);
		values.put("iconUri", iconUri != null ? iconUri.toString() : null);
		values.put("intentUri", intentUri);
		Log.d("NS", "save shortcut intentUri: " + intentUri);
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		// The batch runs in order. First any record with the same intent URI is removed, so saving
		// an existing intent into a new slot moves it instead of duplicating it. Then the target
		// slot is cleared so the insert replaces whatever occupied it.
		operations.add(ContentProviderOperation.newDelete(ShortcutsTable.contentUri)
				.withSelection("intentUri= ?", new String[] { intentUri }).build());
		operations.add(ContentProviderOperation.newDelete(ShortcutsTable.contentUri)
				.withSelection("row=" + row + " and position=" + position, null).build());
		operations.add(ContentProviderOperation.newInsert(ShortcutsTable.contentUri).withValues(values)
				.build());
		try {
			context.getContentResolver().applyBatch(Globals.AUTHORITY, operations);
			clearCache();
		} catch (RemoteException | OperationApplicationException e) {
			Log.e("NS", "Failed to save shortcut " + row + ", " + position, e);
		}
	}

	public static void updateShortcutIcon(Context context, int row, int position, Bitmap icon) {
		Uri uri = saveIcon(context, icon, row, position);
		if (uri == null) {
			Log.e("NS", "Failed to upgrade shortcut icon " + row + ", " + position);
		} else {
			ContentValues values = new ContentValues();
			// customIcon 1 flags the slot's icon as one replaced through this method rather than
			// taken when the shortcut was saved.
			values.put("customIcon", 1);
			values.put("iconUri", uri.toString());
			context.getContentResolver().update(ShortcutsTable.contentUri, values,
					"row=" + row + " and position=" + position, null);
			clearCache();
		}
	}

	public static void swapShortcuts(Context context, LaunchRequest sourceRequest, LaunchRequest destRequest) {
		String iconUri;
		// The destination slot's icon URI, used when the source moves into an empty slot, because
		// the icon file is renamed to the destination's id below.
		Uri uri = ContentUris.withAppendedId(IconsTable.contentUri,
				LaunchRequest.makeId(destRequest.getRow(), destRequest.getPosition()));
		if (uri != null) {
			iconUri = uri.toString();
		} else {
			iconUri = null;
		}
		ContentProviderOperation update1 = null;
		ContentProviderOperation update2 = null;
		// Destination slot is empty: move the source shortcut there
		if (destRequest.getFunction() == -1) {
			update1 = ContentProviderOperation
					.newDelete(ShortcutsTable.contentUri)
					.withSelection(
							"row=" + sourceRequest.getRow() + " and position="
									+ sourceRequest.getPosition(), null).build();

			ContentValues values = new ContentValues();
			values.put("row", destRequest.getRow());
			values.put("position", destRequest.getPosition());
			values.put("function", sourceRequest.getFunction());
			values.put("label", sourceRequest.getLabel());
			values.put("package", sourceRequest.getPackage());
			values.put("customIcon", sourceRequest.isCustomIcon() ? 1 : 0);
			values.put("iconUri", iconUri);
			values.put("intentUri", sourceRequest.getIntent().toUri(0));
			update2 = ContentProviderOperation.newInsert(ShortcutsTable.contentUri).withValues(values).build();
		} else {
			// Both slots exist, so each record keeps its row, position and iconUri and only the
			// content columns are exchanged. Icon URIs stay keyed by slot while the files are
			// swapped below.
			ContentValues values = new ContentValues();
			values.put("function", destRequest.getFunction());
			values.put("label", destRequest.getLabel());
			values.put("package", destRequest.getPackage());
			values.put("customIcon", destRequest.isCustomIcon() ? 1 : 0);
			values.put("intentUri", destRequest.getIntent().toUri(0));
			update1 = ContentProviderOperation
					.newUpdate(ShortcutsTable.contentUri)
					.withSelection(
							"row=" + sourceRequest.getRow() + " and position="
									+ sourceRequest.getPosition(), null).withValues(values).build();

			ContentValues values2 = new ContentValues();
			values2.put("function", sourceRequest.getFunction());
			values2.put("label", sourceRequest.getLabel());
			values2.put("package", sourceRequest.getPackage());
			values2.put("customIcon", sourceRequest.isCustomIcon() ? 1 : 0);
			values2.put("intentUri", sourceRequest.getIntent().toUri(0));
			update2 = ContentProviderOperation
					.newUpdate(ShortcutsTable.contentUri)
					.withSelection(
							"row=" + destRequest.getRow() + " and position="
									+ destRequest.getPosition(), null).withValues(values2).build();
		}

		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		operations.add(update1);
		operations.add(update2);

		// Icon files are named by the decimal makeId value, matching the id in the icon URIs.
		File iconDir = context.getDir("icons", Context.MODE_PRIVATE);

		// Three-way rename through a temporary name: with source id A and destination id B, B
		// becomes temp, A becomes B, then temp becomes A. If B had no file, A simply moves to B
		// and nothing moves back.
		File sourceFile = new File(iconDir, "" + LaunchRequest.makeId(sourceRequest.getRow(), sourceRequest.getPosition()));
		File destFile = new File(iconDir, "" + LaunchRequest.makeId(destRequest.getRow(), destRequest.getPosition()));
		File tempFile = new File(iconDir, "temp" + System.currentTimeMillis());
		try {
			// The records change first; the renames run only if the batch succeeds, and the cache
			// is cleared only if every rename succeeds as well.
			context.getContentResolver().applyBatch(Globals.AUTHORITY, operations);
			if (destFile.exists()) {
				if (!destFile.renameTo(tempFile)) {
					throw new IOException("Failed to rename destination file to 'temp'");
				}
			}
			if (sourceFile.exists()) {
				if (!sourceFile.renameTo(destFile)) {
					throw new IOException("Failed to rename source file to destination");
				}
			}
			if (tempFile.exists()) {
				if (!tempFile.renameTo(sourceFile)) {
					throw new IOException("Failed to rename source file to temp");
				}
			}
			clearCache();
		} catch (RemoteException | OperationApplicationException | IOException e) {
			Log.e("NS", "Failed to swap shortcuts (" + sourceRequest.getRow() + "," + sourceRequest.getPosition()
					+ ") -> (" + destRequest.getRow() + "," + destRequest.getPosition() + ")", e);
			Toast.makeText(context, "Failed to move shortcuts", Toast.LENGTH_SHORT).show();
		} finally {
			// Removes a temporary file left behind when a rename failed part way through.
			if (tempFile.exists() && !tempFile.delete()) {
				Log.e("NS", "Failed to delete temporary file: " + tempFile.getName());
			}
		}
	}

	public static void deleteRow(Context context, int row) {
		// Deletes every record in the row, whatever its position.
		context.getContentResolver().delete(ShortcutsTable.contentUri, "row= " + row, null);
		clearCache();
	}

	/**
	 * The capacity is the number of positions per row, and a cached result is returned only for
	 * the same capacity. There are always three rows (0 to 2). The returned array is shared with
	 * the cache.
	 */
	public static ShortcutRow[] loadRows(Context context, final int capacity) {
		// A hit returns the same array instance, so changes a caller makes to it are visible to
		// later callers until clearCache runs.
		if (cachedRows != null && cachedCapacity == capacity) {
			return cachedRows;
		}
		// The cache fields are set before the queries, so a later call with the same capacity
		// reuses these rows.
		cachedRows = new ShortcutRow[3];
		cachedCapacity = capacity;
		for (int i = 0; i < cachedRows.length; i++) {
			cachedRows[i] = new ShortcutRow(i, capacity);
			Cursor cursor = null;
			try {
				cursor = context.getContentResolver().query(ShortcutsTable.contentUri, null,
						"row= " + i, null, "position");
				while (cursor != null && cursor.moveToNext()) {
					int position = cursor.getInt(cursor.getColumnIndex("position"));
					int function = cursor.getInt(cursor.getColumnIndex("function"));
					String label = cursor.getString(cursor.getColumnIndex("label"));
					String packageName = cursor.getString(cursor.getColumnIndex("package"));
					int customIcon = cursor.getInt(cursor.getColumnIndex("customIcon"));
					String iconUriString = cursor.getString(cursor.getColumnIndex("iconUri"));
					String intentUriString = cursor.getString(cursor.getColumnIndex("intentUri"));
					Uri iconUri = iconUriString != null ? Uri.parse(iconUriString) : null;
					// A malformed intent URI throws here and ends only this row's loop: if the
					// third record of row 1 fails, its first two stay set and row 2 still loads.
					Intent intent = intentUriString != null ? Intent.parseUri(intentUriString, 0) : null;
					// The stored integer flag becomes a boolean; any value other than 1 reads as
					// false.
					LaunchRequest request = new LaunchRequest(i, position, function, label, packageName, customIcon == 1,
							iconUri, intent);
					cachedRows[i].setShortcut(request);
				}
			} catch (URISyntaxException e) {
				Log.e("NS", "Failed to retrieve row " + i, e);
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return cachedRows;
	}
}
