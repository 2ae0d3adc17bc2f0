/*
 * MIDlet entry point that builds a single GameCore on the first startApp and starts its loop, then
 * resumes it on every start; pause and destroy go to GameCore's static state.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftMIB3 extends MIDlet  {
	private static GameCore engine;
	public static GloftMIB3 instance;

	public GloftMIB3() {
		instance = this;
	}

	public final void destroyApp(boolean force) {
		if (engine != null)
			GameCore.runState = -1;
	}

	public final void pauseApp() {
		GameCore.pauseGame();
	}

	public final void startApp() {
		// startApp can run again after a pause, so the engine is created only once.
		if (engine == null) {
			engine = new GameCore(this, Display.getDisplay(this));
			engine.startLoop();
		}
		engine.resume();
	}
}
