/*
 * Holds one immutable shortcut record: its slot, function, label, package, custom-icon flag, icon
 * URI and the intent to launch.
 */
package dk.cynetia.buch.andersen.ns.b;

import android.content.Intent;
import android.net.Uri;

/**
 * One stored shortcut in a slot (row, position). A function of -1 marks an empty slot.
 */
public class LaunchRequest {
	private final int row;
	private final int position;
	private final int function;
	private final String label;
	private final String packageName;
	private final boolean customIcon;
	private final Uri iconUri;
	private final Intent intent;

	public LaunchRequest(int row, int position, int function, String label, String packageName,
			boolean customIcon, Uri iconUri, Intent intent) {
		this.row = row;
		this.position = position;
		this.function = function;
		this.label = label;
		this.packageName = packageName;
		this.customIcon = customIcon;
		this.iconUri = iconUri;
		this.intent = intent;
	}

	/**
	 * The slot's id, used for its icon file and as its PendingIntents' request code. Unique for
	 * positions below 1000.
	 */
	public static int makeId(int row, int position) {
		// Row 2, position 3 gives 2003; row 0, position 1 gives 1, which is also that slot's icon
		// file name.
		return row * 1000 + position;
	}

	public int getRequestCode() {
		// Same value as makeId, so a slot's PendingIntents and its icon file share one number.
		return makeId(row, position);
	}

	public int getRow() {
		return row;
	}

	public int getPosition() {
		return position;
	}

	public int getFunction() {
		return function;
	}

	public String getLabel() {
		return label;
	}

	public String getPackage() {
		return packageName;
	}

	public boolean isCustomIcon() {
		// True once ShortcutStore.updateShortcutIcon has replaced the icon, false after a plain
		// save, as ShortcutStoreTest checks.
		return customIcon;
	}

	public Intent getIntent() {
		return intent;
	}
}
