// Stand-in for the Android MIDP runtime's ContextHolder, which no registry serves: only the member the game calls.
package javax.microedition.util;

import java.io.InputStream;

public final class ContextHolder {
	private ContextHolder() {
	}

	/**
	 * Opens a resource of the MIDlet's own jar. The class argument is ignored: the application's class loader is the
	 * one that sees the MIDlet's resources (String's loader does not on a modular JDK).
	 */
	public static InputStream getResourceAsStream(Class type, String path) {
		if (path.startsWith("/"))
			path = path.substring(1);
		return ContextHolder.class.getClassLoader().getResourceAsStream(path);
	}
}
