import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The options (9) and the help and credits text (17). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void menu() {
		Emu.toMenu();
	}

	/** Back to the main menu after each test, also after a failed one. */
	@After
	public void back() {
		for (int i = 0; i < 6 && GameCore.state != 6; i++) {
			Emu.key(GameCore.dialogOpen ? Emu.FIRE : Emu.SOFT_R);
			Emu.waitFor(() -> GameCore.state == 6, 1500);
		}
	}

	@Test
	public void a_optionsToggleMusicAndSoundResetAndDifficulty() {
		Emu.key(Emu.K3);
		Emu.waitState(9, 3000);
		boolean music = GameCore.musicOn, sound = GameCore.soundOn;
		Emu.key(Emu.K1); // row 1 by key: music
		assertTrue(Emu.waitFor(() -> GameCore.musicOn != music, 3000));
		Emu.waitState(9, 3000);
		Emu.tapButton(Emu.K1); // and back by touch
		assertTrue(Emu.waitFor(() -> GameCore.musicOn == music, 3000));
		Emu.tapButton(52); // sound
		assertTrue(Emu.waitFor(() -> GameCore.soundOn != sound, 3000));
		Emu.tapButton(52);
		assertTrue(Emu.waitFor(() -> GameCore.soundOn == sound, 3000));
		// difficulty 14: the first choice is taken and saved, back to the options (a key is not read while a toggle
		// re-enters the options; 14 ignores key 5)
		Emu.until(14, Emu.K5, 5000);
		Emu.key(Emu.K1);
		Emu.waitState(9, 5000);
		assertEquals(0, GameCore.difficulty);
		// reset progress (there is a save now) asks dialog 111
		Emu.key(Emu.K3);
		assertTrue(Emu.waitFor(() -> GameCore.dialogOpen && GameCore.dialogId == 111, 3000));
		Emu.key(Emu.FIRE);
		assertTrue(Emu.waitFor(() -> !GameCore.dialogOpen, 3000));
	}

	@Test
	public void b_helpPagesByKeyAndTouchArrowsCreditsScrollWithVersion() {
		Emu.key(Emu.K1 + 3); // row 4: help
		Emu.waitState(17, 3000);
		int lines = (Integer) Emu.get("bodyLineCount"), page = (Integer) Emu.get("visibleLines");
		assertTrue("help longer than a page: " + lines + "/" + page, lines > page && page > 0);
		Emu.key(Emu.DOWN);
		assertEquals(1, Emu.get("scrollLine"));
		Emu.tap(400, 425); // the lower arrow (scrolls while held)
		int down = (Integer) Emu.get("scrollLine");
		assertTrue("lower arrow", down > 1);
		Emu.display().pointerPressed(480 - 80, 400); // the upper arrow, held until it scrolls
		assertTrue("upper arrow", Emu.waitFor(() -> (Integer) Emu.get("scrollLine") < down, 5000));
		Emu.display().pointerReleased(480 - 80, 400);
		Emu.key(Emu.SOFT_R);
		Emu.waitState(6, 3000);
		Emu.key(Emu.K3);
		Emu.waitState(9, 3000);
		// credits: the text holds the MIDlet version and scrolls
		Emu.key(Emu.K2);
		Emu.waitState(17, 3000);
		assertTrue("version in the credits", ((String) Emu.get("bodyText")).contains("1.0.0"));
		int y = (Integer) Emu.get("scrollY");
		assertTrue("credits scroll", Emu.waitFor(() -> (Integer) Emu.get("scrollY") < y - 20, 3000));
		Emu.key(Emu.SOFT_R);
		Emu.waitState(9, 3000);
	}

	/** Channel 0 as the game keeps it: 2 once Player.start() returned (MicroEmulator's Player.getState() stays 0). */
	static boolean started(int id) {
		Object[] players = (Object[]) Emu.get(MediaEngine.class, "players");
		return players[0] != null && ((int[]) Emu.get(MediaEngine.class, "states"))[0] == 2 && MediaEngine.getCurrentSound(0) == id;
	}

	static boolean stopped() {
		return ((int[]) Emu.get(MediaEngine.class, "states"))[0] != 2;
	}

	@Test
	public void c_musicAndEffectsPlayThroughMmapiAndFollowOnOff() {
		assertTrue("sound on", GameCore.musicOn && GameCore.soundOn);
		Emu.key(Emu.K3);
		Emu.waitState(9, 3000);
		Emu.tapButton(Emu.K1); // music off
		assertTrue("music stops", Emu.waitFor(() -> !GameCore.musicOn && stopped(), 3000));
		assertTrue(Emu.waitFor(() -> (Integer) Emu.get("optionsPhase") == 0, 3000)); // the options re-entered
		Emu.sleep(300);
		Emu.tapButton(Emu.K1); // music on: music 4 plays through a Player, also after the reset dialog of test a
		assertTrue("music plays", Emu.waitFor(() -> GameCore.musicOn && started(4), 3000));
		assertTrue(Emu.waitFor(() -> (Integer) Emu.get("optionsPhase") == 0, 3000));
		Emu.sleep(300);
		Emu.tapButton(52); // effects off
		assertFalse(GameCore.soundOn);
		Emu.until(6, Emu.SOFT_R, 5000); // back: its effect 17 plays only with effects on
		Emu.sleep(300);
		assertTrue("effects off: silent", MediaEngine.getCurrentSound(0) != 17);
	}

	@Test
	public void d_moreGamesThroughTheStandInAndBack() {
		Emu.key(Emu.K5); // row 5: more games
		Emu.waitState(44, 3000);
		Emu.key(Emu.SOFT_R); // the module's back key
		Emu.waitState(6, 5000);
		Emu.tapButton(Emu.K5); // the row's touch button, shown once loading started the module
		Emu.waitState(44, 3000);
		Emu.tap(400, 240); // a tap leaves the blank page too
		Emu.waitState(6, 5000);
	}
}
