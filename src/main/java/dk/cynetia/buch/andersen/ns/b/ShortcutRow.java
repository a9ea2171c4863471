package dk.cynetia.buch.andersen.ns.b;

/**
 * One row with a fixed capacity of slots; a null slot is empty.
 */
public class ShortcutRow {
	private final LaunchRequest[] shortcuts;
	private final int capacity;
	private final int row;

	ShortcutRow(int row, int capacity) {
		this.row = row;
		this.capacity = capacity;
		shortcuts = new LaunchRequest[capacity];
	}

	public int getRow() {
		return row;
	}

	public LaunchRequest getShortcut(int position) {
		// Throws for a position outside 0 to capacity-1.
		return shortcuts[position];
	}

	public void setShortcut(LaunchRequest shortcut) {
		// Positions at or beyond capacity are silently ignored; negative ones throw.
		if (shortcut.getPosition() < capacity) {
			shortcuts[shortcut.getPosition()] = shortcut;
		}
	}

	public boolean containsFunction(int function) {
		boolean result = false;
		for (LaunchRequest shortcut : shortcuts) {
			if (shortcut != null && shortcut.getFunction() == function) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Returns the internal array, so changes to it show through this row and any cached copy.
	 */
	public LaunchRequest[] getShortcuts() {
		return shortcuts;
	}

	public boolean isEmpty() {
		boolean result = true;
		for (LaunchRequest request : shortcuts) {
			if (request != null) {
				result = false;
				break;
			}
		}
		return result;
	}

}
