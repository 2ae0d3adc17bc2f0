import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** One run of level 1: gameplay (16), the pause menu (12), hide/show and pauseApp/startApp. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
	@BeforeClass
	public static void play() {
		Emu.play();
	}

	static int frames() {
		return GameCore.frameCount;
	}

	@Test
	public void a_cutsceneCanBeSkipped() {
		int[] track = (int[]) Emu.get("channelTrack");
		assertEquals("level 1 starts with cutscene 0", 0, track[0]);
		assertEquals("as the skippable event", 0, GameCore.cinematicId);
		Emu.key(Emu.SOFT_L);
		assertTrue("left soft key skips it", Emu.waitFor(() -> GameCore.cinematicId < 0 && track[0] != 0, 2000));
	}

	@Test
	public void b_playerMovesByKeysAndTouchPadCameraFollows() {
		Emu.sleep(4000); // the cutscene ends
		int x = PlayerState.player.posX, cam = PlayerState.cameraX;
		Emu.hold(54, 1500);
		assertTrue("keypad 6 moves right", PlayerState.player.posX > x);
		assertTrue("camera follows", PlayerState.cameraX > cam);
		x = PlayerState.player.posX;
		Emu.hold(52, 800);
		assertTrue("keypad 4 moves left", PlayerState.player.posX < x);
		// the pad: centre (130,350) in the logical screen, a touch right of it walks right
		x = PlayerState.player.posX;
		Emu.touch(230, 350, 1000);
		assertTrue("touch pad moves right", PlayerState.player.posX > x);
		// dragged back into the pad's dead centre the walk stops; dragged out again it walks on
		Emu.display().pointerPressed(480 - 350, 230);
		Emu.sleep(500);
		Emu.display().pointerDragged(480 - 350, 132);
		assertTrue("stopped", Emu.waitFor(() -> {
			int at = PlayerState.player.posX;
			Emu.sleep(300);
			return PlayerState.player.posX == at;
		}, 5000));
		int stopped = PlayerState.player.posX;
		Emu.display().pointerDragged(480 - 350, 230);
		assertTrue("walks again", Emu.waitFor(() -> PlayerState.player.posX > stopped, 3000));
		Emu.display().pointerReleased(480 - 350, 230);
		assertTrue("HUD health", PlayerState.health > 0 && PlayerState.displayedHealth > 0);
	}

	@Test
	public void bb_jumpsLandOnTheGround() {
		int ground = PlayerState.player.posY;
		for (int i = 0; i < 4; i++) {
			Emu.display().keyPressed(Emu.K2);
			assertTrue("jumps", Emu.waitFor(() -> PlayerState.player.posY < ground, 2000));
			Emu.display().keyReleased(Emu.K2);
			assertTrue("lands", Emu.waitFor(() -> PlayerState.player.posY >= ground, 3000));
			assertEquals("on the ground, not a tile into it", ground, PlayerState.player.posY);
		}
	}

	@Test
	public void c_pauseAppStartAppPauseAndResume() throws Exception {
		org.microemu.MIDletAccess m = org.microemu.MIDletBridge.getMIDletAccess(GloftMIB3.instance);
		m.pauseApp();
		Emu.sleep(500);
		int g = frames();
		Emu.sleep(500);
		assertEquals("paused: no frames", g, frames());
		m.startApp();
		assertTrue("resumed: frames run", Emu.waitFor(() -> frames() > g + 3, 3000));
		if (GameCore.state == 12)
			Emu.key(Emu.K1); // the game comes back in the pause menu: resume
		Emu.waitState(16, 3000);
	}

	@Test
	public void d_hideShowPauseAndResume() throws Exception {
		Display d = Display.getDisplay(GloftMIB3.instance);
		d.setCurrent(new Form("other"));
		Emu.sleep(500);
		int f = frames();
		Emu.sleep(500);
		try {
			assertEquals("hidden: no frames", f, frames());
			d.setCurrent(GameCore.instance);
			assertTrue("shown again: frames run", Emu.waitFor(() -> frames() > f + 3, 3000));
		} finally {
			org.microemu.MIDletBridge.getMIDletAccess(GloftMIB3.instance).startApp(); // so the next tests run on
			if (GameCore.state == 12)
				Emu.key(Emu.K1);
			Emu.waitState(16, 3000);
		}
	}

	@Test
	public void e_playerDiesAndRespawns() {
		PlayerState.health = 0; // a deadly hit
		assertTrue("respawned with health", Emu.waitFor(() -> PlayerState.health > 0, 15000));
		assertNotNull("the respawn overlay's sprite", GameCore.sprites[34]);
		Emu.sleep(2000);
		assertEquals(16, GameCore.state);
		assertEquals("still running", 0, GameCore.runState);
	}

	@Test
	public void g_levelEndResultsThenNextLevel() {
		int level = (Integer) Emu.get("activeLevel");
		// walk right (arrow key held) and strike (5) through the enemies to the end trigger; 5 releases the arrow
		for (long end = System.currentTimeMillis() + 60000; GameCore.state == 16 && System.currentTimeMillis() < end;) {
			Emu.display().keyPressed(-4);
			Emu.sleep(2000);
			Emu.key(Emu.K5);
		}
		Emu.display().keyReleased(-4);
		assertTrue("results 40", Emu.waitFor(() -> Emu.seen.indexOf(",40") >= 0, 10000));
		// the time band is read from the level's time: over its limit (none is set, 0) with no bonus ranks lowest
		assertTrue("results shown", Emu.waitFor(() -> (Integer) Emu.get("menuState") > 0, 5000));
		assertEquals(0, Emu.get("patternIndex"));
		Emu.until(16, Emu.FIRE, 90000);
		assertEquals("next level " + Emu.seen, level + 1, Emu.get("activeLevel"));
	}

	@Test
	public void f_pauseMenuResumeSettingsHelpAndDialogs() {
		Emu.tapButton(Emu.SOFT_R); // the HUD's pause button
		Emu.waitState(12, 3000);
		Emu.key(Emu.K1); // resume
		Emu.waitState(16, 3000);
		Emu.key(Emu.SOFT_R);
		Emu.waitState(12, 3000);
		Emu.tapButton(Emu.K3); // settings
		Emu.waitState(13, 3000);
		boolean music = GameCore.musicOn;
		Emu.tapButton(Emu.K1); // music on/off, switched in place
		assertTrue("music toggled", Emu.waitFor(() -> GameCore.musicOn != music, 3000));
		Emu.idle();
		Emu.tapButton(Emu.K3); // help: the page draws visibleLines of the help text's bodyLineCount lines and pages
		Emu.waitState(17, 3000);
		int lines = (Integer) Emu.get("bodyLineCount"), page = (Integer) Emu.get("visibleLines");
		assertTrue("help text on the page: " + lines + "/" + page, lines > page && page > 0);
		Emu.key(Emu.DOWN);
		assertEquals(1, Emu.get("scrollLine"));
		Emu.key(Emu.SOFT_R);
		Emu.waitState(13, 3000);
		Emu.key(Emu.SOFT_R);
		Emu.waitState(12, 3000);
		// restart (119), quit (121), exit (50) ask first; "no" keeps the pause menu
		int[] dialog = { 50, 119, 52, 121, 53, 50 };
		for (int i = 0; i < dialog.length; i += 2) {
			Emu.tapButton(dialog[i]);
			int id = dialog[i + 1];
			assertTrue("dialog " + id, Emu.waitFor(() -> GameCore.dialogOpen && GameCore.dialogId == id, 3000));
			Emu.key(Emu.FIRE);
			assertTrue(Emu.waitFor(() -> !GameCore.dialogOpen, 3000));
			assertEquals(12, GameCore.state);
		}
		// the support link opens URL-SUPPORT through platformRequest
		Emu.tapButton(54);
		assertTrue("platformRequest", Emu.waitFor(() -> Emu.out.indexOf("http://localhost:8080/support") >= 0, 3000));
		// restart, yes: back in play the player starts again from the last checkpoint
		Emu.tapButton(Emu.K2);
		assertTrue(Emu.waitFor(() -> GameCore.dialogOpen && GameCore.dialogId == 119, 3000));
		Emu.yes();
		assertTrue(Emu.waitFor(() -> !GameCore.dialogOpen, 3000));
		assertEquals("this life is given up", 0, PlayerState.health);
		Emu.key(Emu.K1);
		Emu.waitState(16, 3000);
		assertTrue("restarted", Emu.waitFor(() -> PlayerState.player.posX == GameCore.respawnX && PlayerState.health > 0, 10000));
	}
}
