import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/** The play menu (39), new game through the difficulty (14) into level 1, the level select (38). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	@BeforeClass
	public static void menu() {
		Emu.toMenu();
	}

	@Test
	public void a_newGameAsksDifficultyThenLevel1Plays() {
		Emu.tapButton(Emu.K2); // play menu
		Emu.waitState(39, 3000);
		Emu.key(Emu.K1); // new game
		Emu.waitFor(() -> GameCore.state == 14 || GameCore.dialogOpen, 5000);
		if (GameCore.dialogOpen) { // dialog 53 only when there is progress to lose
			assertEquals(53, GameCore.dialogId);
			Emu.yes();
		}
		Emu.waitState(14, 3000);
		Emu.key(Emu.K1); // the first difficulty
		loads(0);
		assertEquals(0, GameCore.difficulty);
		int x = PlayerState.player.posX;
		for (long end = System.currentTimeMillis() + 20000; PlayerState.player.posX <= x && System.currentTimeMillis() < end;)
			Emu.hold(54, 1000); // once the opening cutscene gives control
		assertTrue("level 1 plays", PlayerState.player.posX > x);
	}

	/** From a level: pause, quit (dialog 121, yes) to the main menu, then the play menu's level select (38). */
	static void quitToLevelSelect() {
		quitToMenu();
		toLevelSelect();
	}

	static void quitToMenu() {
		Emu.until(12, Emu.SOFT_R, 10000); // pause, quit, yes
		Emu.key(52);
		assertTrue(Emu.waitFor(() -> GameCore.dialogOpen && GameCore.dialogId == 121, 3000));
		Emu.yes();
		Emu.waitState(6, 60000);
	}

	/** From the main menu through the play menu (39) to its level select (38). */
	static void toLevelSelect() {
		Emu.key(Emu.K2);
		Emu.waitState(39, 3000);
		Emu.key(Emu.K2); // level select
		Emu.waitState(38, 5000);
	}

	/** A level was picked: its loading (4) leads into play (16) of level index n. */
	static void loads(int n) {
		Emu.waitState(4, 5000);
		Emu.until(16, Emu.FIRE, 90000);
		assertEquals(n, Emu.get("activeLevel"));
	}

	/** The level select by taps: the page arrows (next at 640,190, previous at 60,190) and the level rows. */
	@Test
	public void b_levelSelectPagesLocksAndLoadsByTouch() {
		quitToLevelSelect();
		int unlocked = (Integer) Emu.get("unlockedLevel");
		assertTrue("a new game unlocks level 1 only", unlocked < 3);
		Emu.tap(680, 230); // next page
		assertTrue("pages", Emu.waitFor(() -> (Integer) Emu.get("pageStart") == 4, 2000));
		Emu.idle(); // the arrow's press animation ends
		Emu.tap(400, 130); // a locked level: nothing loads
		Emu.sleep(1500);
		assertEquals("level 5 pressed", 4, Emu.get("pendingLevel"));
		assertEquals(38, GameCore.state);
		Emu.tap(100, 230); // back to the first page
		assertTrue(Emu.waitFor(() -> (Integer) Emu.get("pageStart") == 0, 2000));
		Emu.idle();
		Emu.tap(400, 130); // level 1
		loads(0);
	}

	/** Level 1's briefing (script message 65, six lines): its box turns to the second page, then closes by itself. */
	@Test
	public void bb_levelMessagePagesThenClosesByItself() {
		assertTrue("shown", Emu.waitFor(() -> GameCore.dialogVisible, 10000));
		assertTrue("second page", Emu.waitFor(() -> ((int[]) Emu.get("laneColors"))[0] == 1, 30000));
		assertTrue("closed", Emu.waitFor(() -> !GameCore.dialogVisible && (Integer) Emu.get("cinematicStep") == 0, 30000));
	}

	/** Level 5 (pack /11) holds a QTE: let run out, it fails and the level plays on; played again, key 3 passes it
	 * and its cutscene ends the level in the results. */
	@Test
	public void c_qteFailsThenPassesToResults() {
		Emu.set("unlockedLevel", 4); // as after four levels
		for (int round = 0; round < 2; round++) {
			quitToLevelSelect();
			Emu.key(35);
			assertTrue(Emu.waitFor(() -> (Integer) Emu.get("pageStart") == 4, 2000));
			Emu.idle();
			Emu.key(Emu.K1); // level 5
			loads(4);
			for (long end = System.currentTimeMillis() + 20000; !GameCore.qteActive && System.currentTimeMillis() < end;)
				Emu.hold(-4, 300); // right, to the QTE trigger
			assertTrue("the QTE runs", GameCore.qteActive);
			if (round == 0) {
				assertTrue("failed", Emu.waitFor(() -> !GameCore.qteActive, 6000));
				Emu.sleep(1000);
				assertEquals("the level plays on", 16, GameCore.state);
			}
		}
		Emu.key(Emu.K3);
		Emu.waitState(40, 10000);
	}

	/** After the last level the results lead to the end sequence (42); leaving it shows the more-games teaser (43),
	 * which opens the module's page (44), and back to the menu. */
	@Test
	public void d_lastLevelEndsInTheEndSequenceThenMoreGames() {
		Emu.waitState(40, 1000);
		Emu.set("currentMode", 10); // as in the last level
		Emu.until(42, Emu.K5, 30000);
		Emu.until(43, Emu.SOFT_R, 10000);
		Emu.until(44, Emu.K5, 5000);
		Emu.until(6, Emu.SOFT_R, 5000);
	}

	/** From the main menu to level 4 (pack /12), a boss level, through the level select. */
	static void toBossLevel() {
		Emu.set("unlockedLevel", 3); // as after three levels
		Emu.waitState(6, 5000);
		toLevelSelect();
		Emu.idle();
		Emu.key(52); // level 4
		loads(3);
	}

	/** Pause, restart (dialog 119, yes) while boss mode holds the player for the boss's entrance: the life is given
	 * up, and the respawn hands the player control back. */
	@Test
	public void dd_bossEntranceRestartedThenPlayerMoves() {
		toBossLevel();
		Emu.until(12, Emu.SOFT_R, 10000);
		assertTrue("paused while the boss walks in", PlayerState.locked);
		Emu.key(Emu.K2); // restart
		assertTrue(Emu.waitFor(() -> GameCore.dialogOpen && GameCore.dialogId == 119, 3000));
		Emu.yes();
		Emu.until(16, Emu.K1, 10000); // resume
		assertTrue("respawned", Emu.waitFor(() -> (Integer) Emu.get("fadeState") == 0 && PlayerState.health > 0, 10000));
		int x = PlayerState.player.posX;
		Emu.hold(-4, 1500); // right
		assertTrue("the player moves", PlayerState.player.posX > x);
		// in level mode 5 the pad's up-right diagonal sends the right key, held down while the touch stays
		byte[] keys = (byte[]) Emu.get("keyStates");
		Emu.display().pointerPressed(480 - 290, 190);
		assertTrue("right held", Emu.waitFor(() -> keys[12] > 5, 3000));
		Emu.display().pointerReleased(480 - 290, 190);
		quitToMenu();
	}

	/** Level 4 (pack /12) is a boss level: boss mode holds the player only while the boss walks in; then the player
	 * walks to the boss and strikes it by keys, and its death ends the level in the results. */
	@Test
	public void e_bossLevelFoughtByKeysToResults() {
		toBossLevel();
		boolean seen = false;
		for (long end = System.currentTimeMillis() + 120000; GameCore.state == 16 && System.currentTimeMillis() < end;) {
			PlayerState b = PlayerState.boss;
			seen |= b != null;
			int dx = b == null ? 1000 : b.posX - PlayerState.player.posX >> 8;
			if (b == null && seen && PlayerState.bossHealthPercent == 0)
				Emu.sleep(200); // beaten: its cinematic ends the level
			else if (b != null && (dx < 0 ? -dx : dx) < 90 && PlayerState.facing * dx >= 0)
				Emu.key(Emu.K5); // strike
			else
				Emu.hold(dx < 0 ? -3 : -4, 200); // toward the boss
		}
		Emu.waitState(40, 10000);
		assertEquals("the boss's death ended the level", 0, PlayerState.bossHealthPercent);
	}
}
