import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertTrue;

/**
 * Runs the real MIDlet GloftMIB3 in MicroEmulator, in-process with the system class loader (so GameCore's statics are
 * the ones the game uses), and drives it through MicroEmulator's own key and pointer events. One emulator per JVM.
 */
class Emu {
	static final int K1 = 49, K2 = 50, K3 = 51, K5 = 53, DOWN = 56, FIRE = -5, SOFT_L = -6, SOFT_R = -7;

	/** The states the game went through, in order, as ",2,4,5" (recorded every 5 ms). */
	static final StringBuffer seen = new StringBuffer();

	/** Everything the emulator and the game printed (MicroEmulator reports platformRequest there). */
	static final StringBuffer out = new StringBuffer();

	/** Starts the MIDlet once (rms: "memory" or "file") and waits for its first screen. */
	static void start(String rms) {
		if (GloftMIB3.instance == null) {
			Thread t = new Thread(() -> {
				for (int last = -1;; sleep(5))
					if (GameCore.state != last)
						seen.append(',').append(last = GameCore.state);
			});
			t.setDaemon(true);
			t.start();
			java.io.PrintStream o = System.out;
			System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
				public void write(int b) {
					o.write(b);
					out.append((char) b);
				}
			}, true));
			org.microemu.app.Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", "--resizableDevice",
					"480", "800", "--propertiesjad", "GloftMIB3.jad", "GloftMIB3" });
		}
		assertTrue("started", waitFor(() -> GameCore.state >= 2, 5000));
	}

	/** Start, then skip the intro by the fire key until the main menu (6). */
	static void toMenu() {
		start(System.getProperty("emu.rms", "memory"));
		until(6, FIRE, 30000);
		sleep(500);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(GloftMIB3.instance).getDisplayAccess();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/** Answers the open dialog yes: down to the second choice, then confirm once the game has read the move (two
	 * releases in one long frame count as one key), again if the dialog is still open after a while. */
	static void yes() {
		key(DOWN);
		assertTrue("choice yes", waitFor(() -> (Integer) get("dialogChoice") == 1, 3000));
		for (int i = 0; i < 3 && GameCore.dialogOpen; i++) {
			key(FIRE);
			waitFor(() -> !GameCore.dialogOpen, 1500);
		}
	}

	/** A key press held for a few frames, then released. */
	static void key(int code) {
		hold(code, 250);
	}

	static void hold(int code, int ms) {
		display().keyPressed(code);
		sleep(ms);
		display().keyReleased(code);
		sleep(200);
	}

	/** From the start through the play menu's new game (a fresh record: no dialog) and the first difficulty into
	 * level 1 (16). (The main menu's Start plays a level that ends in the menu: the play menu sets gameStarted.) */
	static void play() {
		toMenu();
		key(K2);
		waitState(39, 3000);
		key(K1);
		waitState(14, 5000);
		key(K1);
		waitState(4, 5000);
		until(16, FIRE, 90000);
	}

	/** A tap at a logical (landscape) point: the device is portrait, the controller maps device (x,y) to (y,480-x). */
	static void tap(int x, int y) {
		display().pointerPressed(480 - y, x);
		sleep(250);
		display().pointerReleased(480 - y, x);
		sleep(250);
	}

	/** A touch held at a logical point for ms, then lifted. */
	static void touch(int x, int y, int ms) {
		display().pointerPressed(480 - y, x);
		sleep(ms);
		display().pointerReleased(480 - y, x);
		sleep(200);
	}

	/** Taps the middle of the shown touch button that sends this key code, once the buttons are laid out for the
	 * state; fails if none is shown. */
	static void tapButton(int keyCode) {
		ButtonController c = ButtonController.getInstance(null);
		assertTrue("buttons laid out", waitFor(() -> (Integer) get(c, "lastScreen") == GameCore.state && !(Boolean) get(c, "screenChanged"), 3000));
		for (int[] b : (int[][]) get(c, "buttons"))
			if (b[4] == keyCode && b[5] > 0) {
				tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
				return;
			}
		throw new AssertionError("no touch button for key " + keyCode + " in state " + GameCore.state);
	}

	/** Waits until no menu button plays its press animation (a press meanwhile is not read). */
	static void idle() {
		assertTrue("a button still pressed", waitFor(() -> (Integer) get("pressedButton") == -1, 3000));
	}

	static boolean waitFor(Callable<Boolean> c, long ms) {
		long end = System.currentTimeMillis() + ms;
		try {
			while (!c.call()) {
				if (System.currentTimeMillis() > end)
					return false;
				sleep(20);
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	static void waitState(int s, long ms) {
		assertTrue("state " + s + " not reached, still " + GameCore.state, waitFor(() -> GameCore.state == s, ms));
	}

	/** Presses the key until state s is reached (skips prompts and timed screens). */
	static void until(int s, int keyCode, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (GameCore.state != s && System.currentTimeMillis() < end) {
			key(keyCode);
			waitFor(() -> GameCore.state == s, 700);
		}
		waitState(s, 1000);
	}

	/** A GameCore static (or a field of obj) of any visibility. */
	static Object get(Object obj, String name) {
		try {
			Class<?> c = obj == null ? GameCore.class : obj instanceof Class ? (Class<?>) obj : obj.getClass();
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(obj instanceof Class ? java.lang.reflect.Modifier.isStatic(f.getModifiers()) ? null : get("instance") : obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static Object get(String name) {
		return get(GameCore.class, name);
	}

	/** Sets a GameCore static of any visibility (a test's own shortcut past earlier levels). */
	static void set(String name, Object value) {
		try {
			Field f = GameCore.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
