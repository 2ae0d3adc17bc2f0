/**
 * Cursor that yields actors from a block of grid cells around a point, then the extras list, then
 * null, moving through three phases; setBounds must run first to set the block and rewind.
 */
final class GridCursor extends Cursor {
	private int index;
	private int col;
	private int row;
	private int minCol;
	private int minRow;
	private int maxCol;
	private int maxRow;
	private int phase;

	public GridCursor() {		
	}

	/**
	 * Yields actors from the grid cells inside the bounds, then every extra, then null.
	 */
	@Override
	public final Object next() {
		if (phase == 0) {
			PlayerState actor = null;
			search: {
				if (row > maxRow) {
					actor = null;
				} else if (minCol <= maxCol && minRow <= maxRow) {
					// Skips empty cells column by column and wraps to the next row, and going past
					// maxRow ends the grid phase.
					while (index >= PlayerState.cells[col][row].count) {
						index = 0;
						col++;
						if (col > maxCol) {
							col = minCol;
							if (++row > maxRow) {
								actor = null;
								break search;
							}
						}
					}
					actor = PlayerState.cells[col][row].get(index);
					index++;
				}
			}
			if (actor != null)
				return actor;
			// The grid is exhausted, so the extras are read from index 0.
			phase = 1;
			index = 0;
		}
		if (phase == 1) {
			PlayerState actor;
			if (index < PlayerState.extras.count) {
				actor = PlayerState.extras.get(index);
				index++;
			} else {
				actor = null;
			}

			if (actor != null)
				return actor;
			phase = 2;
		}
		return null;
	}

	@Override
	public final void remove() {
		// Steps index back to the item last returned and removes it; a negative index means
		// nothing was returned yet in this phase.
		if (phase == 0) {
			index--;
			if (index < 0) {
				index++;
				return;
			}
			PlayerState.cells[col][row].removeAt(index);
		}
		if (phase == 1) {
			index--;
			if (index < 0) {
				index++;
				return;
			}
			PlayerState.extras.removeAt(index);
		}
	}

	public final void setBounds(int centerX, int centerY) {
		// For example, 100 with cellSize 32 gives 4, so columns 2..6 and rows 3..5, then clamped
		// to the grid.
		int centerCol = centerX / PlayerState.cellSize + 1;
		int centerRow = centerY / PlayerState.cellSize + 1;
		// Two columns and one row on each side of the centre cell, so at most five columns by
		// three rows.
		byte delta = 2;
		minCol = centerCol - delta;
		minRow = centerRow - (delta - 1);
		maxCol = centerCol + delta;
		maxRow = centerRow + (delta - 1);
		if (minCol < 0)
			minCol = 0;
		if (minRow < 0)
			minRow = 0;
		if (maxCol >= PlayerState.cols)
			maxCol = PlayerState.cols - 1;
		if (maxRow >= PlayerState.rows)
			maxRow = PlayerState.rows - 1;
		reset();
	}

	public final boolean isGridPhase() {
		return phase == 0;
	}

	@Override
	public final void reset() {
		index = 0;
		col = minCol;
		row = minRow;
		phase = 0;
	}
}
