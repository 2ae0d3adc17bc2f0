/**
 * Runnable that opens the URL-SUPPORT application property through the platform and ignores any
 * failure.
 */
final class UrlLauncher implements Runnable {
	UrlLauncher(GameCore core) {
	}

	@Override
	public final void run() {
		try {
			String url = GameCore.midlet.getAppProperty("URL-SUPPORT");
			GameCore.midlet.platformRequest(url);
			Thread.sleep(200L);
		} catch (Exception exception) {
		}
	}
}
