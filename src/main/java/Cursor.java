/**
 * Walks a set of actors one at a time; GridCursor walks the grid cells and extras, ListCursor
 * the camera actor and entries.
 */
abstract class Cursor {
	/** Next element, or null at the end. */
	public abstract Object next();

	/** Removes the element next() returned last. */
	public abstract void remove();

	/** Starts the walk again. */
	public abstract void reset();
}
