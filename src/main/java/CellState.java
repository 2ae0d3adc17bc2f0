/**
 * Holds a cell's position and its horizontal flip, vertical flip and rotation flags; setPosition
 * moves it and clears all three flags through setState.
 */
final class CellState {	
	public int posY;
	public int posX;
	public boolean flipH;
	public boolean flipV;
	public boolean rotated;

	public CellState() {
	}

	public CellState(int x, int y) {
		posX = x; 
		posY = y;
	}

	public final void setPosition(int x, int y) {
		setState(x, y, false, false, false);
	}

	public final void setState(int _posX, int _posY, boolean _flipH, boolean _flipV, boolean _rotated) {
		flipH = _flipH;
		flipV = _flipV;
		rotated = _rotated;
		posX = _posX; 
		posY = _posY;
	}
}
