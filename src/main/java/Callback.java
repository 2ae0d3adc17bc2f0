/**
 * Constants the canvas implements.
 */
interface Callback {
	/**
	 * Sprite slot for field [5] of a GUI button element: the menu sheets that the loading lists load (pack "/5"
	 * segments 4, 7, 5 and 6).
	 */
	int[] spriteIds = {126, 127, 129, 134};
}
