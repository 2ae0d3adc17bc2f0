import org.junit.Test;

import static org.junit.Assert.*;

/** Start to the main menu, the main menu by keys and touch, exit. */
public class StartTest {
	@Test
	public void startsThroughSplashLoadingAndIntroToMenuThenExitsByDialog50() {
		Emu.start("memory");
		assertTrue(Emu.waitFor(() -> GameCore.state == 5, 20000));
		assertNotNull("the intro's title logo", GameCore.sprites[112]);
		Emu.toMenu();
		Emu.sleep(100);
		assertTrue("splash, loading, intro, menu: " + Emu.seen, Emu.seen.toString().matches(".*,2(,3)?,4,5,6"));
		// keys: down (keypad 8) moves the cursor, fire opens the play menu; back returns
		Emu.key(Emu.DOWN);
		assertEquals(1, Emu.get("selection"));
		Emu.key(Emu.FIRE);
		Emu.waitState(39, 3000);
		Emu.key(Emu.SOFT_R);
		Emu.waitState(6, 3000);
		// touch: row 4 is help (17), its back button returns
		Emu.tapButton(52);
		Emu.waitState(17, 3000);
		Emu.tapButton(Emu.SOFT_R);
		Emu.waitState(6, 3000);
		// back asks dialog 50; "no" stays, "yes" ends the MIDlet
		Emu.key(Emu.SOFT_R);
		assertTrue(Emu.waitFor(() -> GameCore.dialogOpen && GameCore.dialogId == 50, 2000));
		Emu.key(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> !GameCore.dialogOpen, 2000));
		Emu.sleep(1000);
		assertEquals(0, GameCore.runState);
		Emu.key(Emu.SOFT_R);
		assertTrue(Emu.waitFor(() -> GameCore.dialogOpen, 2000));
		Emu.yes();
		assertTrue("runState -1", Emu.waitFor(() -> GameCore.runState == -1, 3000));
		assertTrue("MIDlet destroyed", Emu.waitFor(() -> org.microemu.MIDletBridge.getMIDletContext(GloftMIB3.instance) == null, 3000));
	}
}
