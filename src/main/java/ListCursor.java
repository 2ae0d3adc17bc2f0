final class ListCursor extends Cursor {
	int index;

	public final PlayerState nextActor() {
		return (PlayerState) next();
	}

	@Override
	public final Object next() {
		Object object = null;
		if (index == -1) {
			index++;
			object = PlayerState.cameraActor;
		} else {
			if (index < PlayerState.entries.count) {
				object = PlayerState.entries.get(index);
				index++;
			} else {
				object = null;
			}
		}
		return object;
	}

	@Override
	public final void remove() {
	}

	@Override
	public final void reset() {
		// Index -1 makes the next call return the camera actor before any entries.
		index = -1;
	}
}
