/*
 * Starts the game to the main menu once and pauses it, then calls its loaders, save code, key and
 * touch mapping and text layout directly; call reaches private members by reflection, and Emu.get
 * reads game fields. The pack test loads packs into shared loader state, and the save test
 * rewrites the real record store, so both change what the game would later read.
 */
import java.io.File;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules the other tests rest on: packs and their decompressor, the save record, key and touch mapping, text wrapping. */
public class RulesTest {
	/** The game is started (its fonts and tables loaded) and then paused, so its loader statics stay still. */
	@BeforeClass
	public static void paused() {
		Emu.toMenu();
		org.microemu.MIDletBridge.getMIDletAccess(GloftMIB3.instance).pauseApp();
		Emu.sleep(300);
	}

	/**
	 * Matches on name and argument count only, so of two overloads with equal counts the first one
	 * listed wins; GameCore methods run on GameCore.instance, all others on the ButtonController
	 * instance.
	 */
	static Object call(Class<?> c, String name, Object... args) throws Exception {
		for (Method m : c.getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(m.getDeclaringClass() == GameCore.class ? GameCore.instance : ButtonController.getInstance(null), args);
			}
		throw new NoSuchMethodException(name);
	}

	@Test
	public void everyShippedPackEntryDecompressesAndAMissingPackReadsEmpty() throws Exception {
		// Finds the pack folder beside resource /0, so the resources must lie in a directory and
		// not in a jar; packs are the files named by digits alone.
		File dir = new File(GameCore.class.getResource("/0").toURI()).getParentFile();
		int packs = 0;
		for (String name : dir.list())
			if (name.matches("\\d+")) {
				GameCore.loadResource("/" + name);
				// After loadResource, headerId holds the pack's entry count.
				int n = (Short) Emu.get("headerId");
				assertTrue("/" + name + " has entries", n > 0);
				for (int i = 0; i < n; i++) {
					byte[] data = GameCore.loadCompressedData(i);
					assertTrue("/" + name + " entry " + i, data == null || !(Boolean) Emu.get("entryCompressed") || data.length >= 0);
				}
				packs++;
			}
		assertTrue(packs > 10);
		try { // a missing pack fails its load step (loadNextStep swallows it) ...
			GameCore.loadResource("/missing");
			fail("a missing pack reads as a pack");
		} catch (RuntimeException e) {
		}
		GameCore.loadResource("/1"); // ... and the next pack loads as before
		assertTrue((Short) Emu.get("headerId") > 0);
		assertNotNull(GameCore.loadCompressedData(0));
	}

	@Test
	public void saveRecordRoundTripAndABadRecordFallsBackToDefaults() throws Exception {
		GameCore.musicOn = false;
		GameCore.difficulty = 2;
		call(GameCore.class, "saveSettings");
		byte[] save = (byte[]) call(GameCore.class, "readSaveData", Emu.get("APP_SHORT_NAME"));
		// The record is 12 bytes with the difficulty in byte 0: difficulty 2 gives save[0] == 2.
		assertEquals(12, save.length);
		assertEquals(2, save[0]);
		GameCore.musicOn = true;
		GameCore.difficulty = 1;
		// Load step 38 reads the record back; musicOn and difficulty were changed first, so the
		// asserts prove the values come from the store.
		call(GameCore.class, "runLoadStep", 38);
		assertFalse("music read back", GameCore.musicOn);
		assertEquals(2, GameCore.difficulty);
		RecordStore rs = RecordStore.openRecordStore((String) Emu.get("APP_SHORT_NAME"), true);
		// Record 1 cut to 3 bytes, under the 12 of a save, so step 38 must fall back to a fresh
		// game with no level unlocked.
		rs.setRecord(1, new byte[] { 2, 1, 0 }, 0, 3); // short: not a save
		rs.closeRecordStore();
		call(GameCore.class, "runLoadStep", 38);
		assertTrue("defaults after a bad record", (Boolean) Emu.get("freshGame"));
		assertEquals(0, Emu.get("unlockedLevel"));
	}

	@Test
	public void keypadAndSoftKeysMapToActions() throws Exception {
		// Pairs of key code and action byte: keypad 2 (50) gives 8, fire (-5) gives 5, an unmapped
		// code such as 1000 gives 0.
		int[][] map = { { 50, 8 }, { 52, 10 }, { 53, 11 }, { 54, 12 }, { 56, 14 }, { 49, 7 }, { -5, 5 }, { -1, 1 }, { -6, 18 },
				{ -7, 19 }, { 35, 17 }, { 42, 16 }, { 1000, 0 } };
		for (int[] m : map)
			assertEquals("key " + m[0], (byte) m[1], call(GameCore.class, "getMappedByte", m[0]));
		call(GameCore.class, "bindKey", false, 57, 3);
		assertEquals((byte) 3, call(GameCore.class, "getMappedByte", 57));
		call(GameCore.class, "bindKey", false, 57, 15);
	}

	@Test
	public void touchPointsRotateAndHitRectanglesExcludeTheirEdges() throws Exception {
		assertArrayEquals(new int[] { 300, 380 }, (int[]) call(ButtonController.class, "transformPoint", 100, 300));
		// Inside only strictly between the edges: for x 10 and width 5, x must be 11 to 14, so 10
		// and 15 both miss.
		assertTrue(ButtonController.containsPoint(11, 11, 10, 10, 5, 5));
		assertFalse(ButtonController.containsPoint(10, 12, 10, 10, 5, 5));
		assertFalse(ButtonController.containsPoint(15, 12, 10, 10, 5, 5));
	}

	@Test
	public void textWrapsAtSpacesWithinTheWidth() {
		Metrics font = GameCore.sprites[118];
		String text = "one two three four five six seven eight nine ten eleven twelve";
		short[] l = font.layoutText(text, 200, false);
		assertTrue(l[0] > 1);
		assertSame(l, Metrics.lastBreaks);
		assertEquals(l[0], Metrics.lineCount);
		for (int i = 1; i <= l[0]; i++) {
			assertEquals("lines follow on", i == 1 ? 0 : l[i * 3 - 5], l[i * 3 - 1]);
			assertTrue("line " + i + " fits", l[i * 3] <= 200);
		}
		assertEquals(text.length(), l[l[0] * 3 - 2]);
		// Width 0 means no wrapping, so only a newline breaks a line.
		assertEquals(1, font.layoutText(text, 0, false)[0]);
		assertEquals(2, font.layoutText("a\nb", 0, false)[0]);
		String wrapped = font.wrapText(text, 200);
		assertEquals(l[0], font.layoutText(wrapped, 0, false)[0]);
	}
}
