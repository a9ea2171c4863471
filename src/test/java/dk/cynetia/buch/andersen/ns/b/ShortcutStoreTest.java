/*
 * Checks ShortcutStore against the real provider: saving and reloading rows with their icon files,
 * deletes by slot, position, row and all, icon replacement, swapping, and row caching. Each test
 * clears the store's cache first and shuts the provider down afterwards, so no database connection
 * carries over.
 */
package dk.cynetia.buch.andersen.ns.b;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dk.cynetia.buch.andersen.ns.icons.ShortcutIcons;
import dk.cynetia.buch.andersen.ns.provider.Globals;

@RunWith(RobolectricTestRunner.class)
public class ShortcutStoreTest {
	/**
	 * Rows are loaded with four positions, so positions 0 to 3 are valid.
	 */
	private static final int CAPACITY = 4;
	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		ShortcutStore.clearCache();
	}

	@After
	public void closeProvider() {
		ContentProviderClient client = context.getContentResolver()
				.acquireContentProviderClient(Globals.ShortcutsTable.contentUri);
		// The local provider instance is reached through the client so that its helper can be
		// closed.
		client.getLocalContentProvider().shutdown();
		client.close();
	}

	private static Bitmap icon(int color) {
		// A 4 by 4 bitmap of one colour, so pixel (0, 0) tells which icon came back.
		Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return bitmap;
	}

	private void save(int row, int position, String action, int color) {
		// Label and package derive from the action, e.g. "mail" gives "mail label" and "pkg.mail",
		// always with function 0.
		ShortcutStore.saveShortcut(context, row, position, 0, action + " label", "pkg." + action, icon(color),
				new Intent(action));
	}

	private int iconColor(int row, int position) {
		// Reads the stored icon file by slot id, e.g. row 1, position 2 is 1002.
		return ShortcutIcons.loadFromUri(context, ContentUris.withAppendedId(Globals.IconsTable.contentUri,
				LaunchRequest.makeId(row, position))).getPixel(0, 0);
	}

	private LaunchRequest load(int row, int position) {
		return ShortcutStore.loadRows(context, CAPACITY)[row].getShortcut(position);
	}

	@Test
	public void savedShortcutsLoadBackWithTheirIcons() {
		save(1, 0, "mail", Color.RED);
		save(1, 2, "maps", Color.BLUE);
		LaunchRequest mail = load(1, 0);
		assertEquals("mail label", mail.getLabel());
		assertEquals("pkg.mail", mail.getPackage());
		assertEquals("mail", mail.getIntent().getAction());
		assertFalse(mail.isCustomIcon());
		assertEquals("maps", load(1, 2).getIntent().getAction());
		// The untouched position between two saved ones loads as null.
		assertNull(load(1, 1));
		assertEquals(Color.RED, iconColor(1, 0));
		assertEquals(Color.BLUE, iconColor(1, 2));
		// An icon that can't be stored still leaves the shortcut saved.
		ShortcutStore.saveShortcut(context, 1, 3, 0, "none label", "pkg.none", null, new Intent("none"));
		assertEquals("none", load(1, 3).getIntent().getAction());
	}

	@Test
	public void anIntentStaysInOneSlot() {
		save(0, 0, "mail", Color.RED);
		save(2, 3, "mail", Color.RED);
		// Saving the same intent in row 2 removes it from row 0, leaving that row empty.
		assertTrue(ShortcutStore.loadRows(context, CAPACITY)[0].isEmpty());
		assertEquals("mail", load(2, 3).getIntent().getAction());
	}

	@Test
	public void deletesRemoveTheirShortcuts() {
		for (int row = 0; row < 3; row++) {
			for (int position = 0; position < 3; position++) {
				save(row, position, "a" + row + position, Color.RED);
			}
		}
		ShortcutStore.deleteShortcut(context, 1, 1);
		assertNull(load(1, 1));
		assertEquals("a10", load(1, 0).getIntent().getAction());
		// Position 2 is removed from every row, not just one.
		ShortcutStore.deleteFromPosition(context, 2);
		assertNull(load(0, 2));
		assertNull(load(2, 2));
		assertEquals("a21", load(2, 1).getIntent().getAction());
		ShortcutStore.deleteRow(context, 2);
		assertTrue(ShortcutStore.loadRows(context, CAPACITY)[2].isEmpty());
		assertFalse(ShortcutStore.loadRows(context, CAPACITY)[1].isEmpty());
		ShortcutStore.clearAllShortcuts(context);
		assertTrue(ShortcutStore.loadRows(context, CAPACITY)[1].isEmpty());
		// After clearAllShortcuts, row 0 keeps its shortcuts while row 1 is emptied.
		assertEquals("a01", load(0, 1).getIntent().getAction());
	}

	@Test
	public void updatedIconIsCustom() {
		save(0, 1, "mail", Color.RED);
		ShortcutStore.updateShortcutIcon(context, 0, 1, icon(Color.GREEN));
		// Replacing the icon marks the shortcut as custom.
		assertTrue(load(0, 1).isCustomIcon());
		assertEquals(Color.GREEN, iconColor(0, 1));
	}

	@Test
	public void swapMovesShortcutsAndIcons() {
		save(0, 0, "mail", Color.RED);
		save(0, 1, "maps", Color.BLUE);
		ShortcutStore.swapShortcuts(context, load(0, 0), load(0, 1));
		assertEquals("maps", load(0, 0).getIntent().getAction());
		assertEquals("mail", load(0, 1).getIntent().getAction());
		assertEquals(Color.BLUE, iconColor(0, 0));
		assertEquals(Color.RED, iconColor(0, 1));

		// Swapping with an empty slot record (function -1 at row 2, position 3) moves the shortcut
		// and its icon there and leaves the old slot empty.
		ShortcutStore.swapShortcuts(context, load(0, 1), new LaunchRequest(2, 3, -1, null, null, false, null, null));
		assertNull(load(0, 1));
		LaunchRequest moved = load(2, 3);
		assertEquals("mail", moved.getIntent().getAction());
		assertEquals("pkg.mail", moved.getPackage());
		assertEquals(Color.RED, iconColor(2, 3));
	}

	@Test
	public void rowsAreCachedPerCapacityUntilAWrite() {
		ShortcutRow[] rows = ShortcutStore.loadRows(context, CAPACITY);
		// A second load with the same capacity returns the very same array.
		assertSame(rows, ShortcutStore.loadRows(context, CAPACITY));
		save(0, 0, "mail", Color.RED);
		ShortcutRow[] reloaded = ShortcutStore.loadRows(context, CAPACITY);
		assertNotSame(rows, reloaded);
		assertEquals("mail", reloaded[0].getShortcut(0).getIntent().getAction());
		// A different capacity builds rows of that length.
		assertEquals(2, ShortcutStore.loadRows(context, 2)[0].getShortcuts().length);
	}
}
