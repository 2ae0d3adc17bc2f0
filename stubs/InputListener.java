// Plain stand-in for the external in-game promotion (advertising) module, which is not rebuilt: its pages are blank.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class InputListener {
	/** The module's back key (the canvas maps action 19 to it). */
	static final int KEY_BACK = 26;
	private static boolean ready, shown, leave, paused;
	// Where the current touch began; -1 when no tap is under way
	private static int pressX = -1, pressY;

	/** The stand-in needs no data of its own, so it is ready once set up. */
	static void init(MIDlet midlet, Canvas canvas, int width, int height) {
		ready = true;
	}

	static boolean isReady() {
		return ready;
	}

	/** The stand-in offers no extra menu entry. */
	static boolean hasAltLayout() {
		return false;
	}

	static void showText(String text, int style) {
		showDefault();
	}

	static void showDefault() {
		shown = true;
		leave = false;
		paused = false;
	}

	/** One frame; true once the page is left by the back key or a tap. */
	static boolean update(int key) {
		if (shown && !paused && (key == KEY_BACK || leave))
			shown = false;
		return !shown;
	}

	/** A blank page over the whole clip. */
	static void paint(Graphics g) {
		g.setColor(0xFFFFFF);
		g.fillRect(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
	}

	static void setPaused(boolean pause) {
		paused = pause;
	}

	static void pointerPressed(int x, int y) {
		pressX = x;
		pressY = y;
	}

	/** A touch that moves more than 20 px is no tap. */
	static void pointerDragged(int x, int y) {
		if (Math.abs(x - pressX) > 20 || Math.abs(y - pressY) > 20)
			pressX = -1;
	}

	/** A tap on a shown page leaves it, like the back key. */
	static void pointerReleased(int x, int y) {
		if (pressX >= 0 && shown)
			leave = true;
		pressX = -1;
	}
}
