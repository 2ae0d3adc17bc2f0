import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.*;

/** The difficulty and the progress (a game begun, next and unlocked level) survive a restart through the record store (two runs of the game, file RMS). */
public class SaveTest {
	/** One run: "save" starts a new game at the first difficulty, then exits; each prints what it holds. */
	public static void main(String[] a) {
		try {
			Emu.toMenu();
			if (a[0].equals("save")) {
				Emu.key(Emu.K2); // play menu, new game (no progress yet: no dialog), the first difficulty
				Emu.waitState(39, 3000);
				Emu.key(Emu.K1);
				Emu.waitState(14, 5000);
				Emu.key(Emu.K1);
				Emu.waitState(4, 5000);
			}
		} catch (Throwable t) {
			System.out.println("FAILED " + t);
		} finally {
			System.out.println("RESULT difficulty=" + GameCore.difficulty + " fresh=" + GameCore.freshGame + " next=" + Emu.get("nextLevel")
					+ " unlocked=" + Emu.get("unlockedLevel") + ";");
			System.exit(0);
		}
	}

	static String run(File home, String phase) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"-Djava.awt.headless=true", "-Demu.rms=file", "-cp", System.getProperty("java.class.path"), "SaveTest", phase)
				.redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream in = p.getInputStream();
		for (int n; (n = in.read()) >= 0;)
			out.write(n);
		p.waitFor();
		String s = out.toString();
		int i = s.indexOf("RESULT");
		return i < 0 ? s : s.substring(i);
	}

	@Test
	public void settingsSurviveARestart() throws Exception {
		File home = Files.createTempDirectory("rms").toFile();
		String first = run(home, "load");
		assertTrue(first, first.startsWith("RESULT difficulty=1 fresh=true next=0 unlocked=0;"));
		String saved = run(home, "save"); // (music and sound are turned on at every start, as the code has it)
		assertTrue(saved, saved.startsWith("RESULT difficulty=0 fresh=false next=0 unlocked=0;"));
		assertEquals(saved, run(home, "load"));
	}
}
