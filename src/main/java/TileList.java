/**
 * Growable list of actors backed by an array that starts at 20 slots and grows by 20 when full;
 * removeAt shifts later items down so order is kept.
 */
final class TileList {
	private int capacity;	
	PlayerState[] items;
	int count;

	public TileList() {
		reset();
	}

	public final PlayerState get(int index) {
		// Out-of-range indexes return null instead of throwing.
		return index < count && index >= 0 ? items[index] : null;
	}

	public final void reset() {
		capacity = 20;
		items = new PlayerState[capacity];
		count = 0;
	}

	public final void removeAt(int index) {
		if (index < count && index >= 0) {
			items[index] = null;
			for (int i = index + 1; i < count; i++)
				items[i - 1] = items[i];
			count--;
		}
	}

	public final void add(PlayerState actor) {
		count++;
		if (count > capacity) {
			capacity += 20;
			PlayerState[] old = items;
			items = new PlayerState[capacity];
			for (int i = 0; i < old.length; i++)
				items[i] = old[i];
		}
		items[count - 1] = actor;
	}
}
