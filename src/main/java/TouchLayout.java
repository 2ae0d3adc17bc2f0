/**
 * Geometry of the in-game touch buttons (screen 16), in 800x480 layout coordinates. Each button is hit inside its
 * rectangle and drawn there with the matching frame pair of HUD sprite 115, which has the same size.
 */
final class TouchLayout {
	// key '0': special move, frames 11/12 at (specialButtonX, 140)
	static final int specialButtonX = 480;
	static final int specialButtonWidth = 140;
	static final int specialButtonHeight = 110;
	// key '3': frames 15/16, right edge above the jump button
	static final int menuButtonX = 630;
	static final int menuButtonY = 95;
	static final int menuButtonWidth = 150;
	static final int menuButtonHeight = 125;
	// key '5': jump, frames 9/10 at (630, jumpButtonY), above the bottom-right button (700, 380)
	static final int jumpButtonY = 230;
	static final int jumpButtonWidth = 150;
	static final int jumpButtonHeight = 140;
	// key '*': bonus, frames 13/14 at (480, bonusButtonY), below the special button
	static final int bonusButtonY = 260;
	static final int bonusButtonWidth = 140;
	static final int bonusButtonHeight = 110;
	// The message panel: 475 wide, centred at x 400 (left edge 163), on the top lane
	static final int messageButtonWidth = 475;
	static final int messageButtonHeight = 120;
}
