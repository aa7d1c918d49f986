package unnamed;

import org.junit.Test;

/** GMidlet as shipped, without the distributor's /_bb, is ended by the banner check. */
public class BannerTest {
	@Test
	public void shippedMidletIsEndedAtTheBanner() throws Exception {
		InGame.launch("com.obvilio.test.GMidlet");
		// notifyDestroyed hands the host back to MicroEmulator's launcher
		InGame.awaitMidlet("org.microemu.app.launcher.Launcher");
	}
}
