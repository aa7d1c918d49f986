/*
 * Drives one splash screen frame by frame on a fixed 176 by 220 area, clearing it to white each
 * frame and reporting when the screen is done.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SplashScene {
	private int width = 176;
	private int height = 220;
	private SplashScreen currentStage;
	private int step = 0;
	private GameMidlet resources;

	public SplashScene(int parentComponent, int screenWidth, GameMidlet resources) {
		this.resources = resources;
	}

	public final boolean renderStep(Graphics g) {
		g.setClip(0, 0, this.width, this.height);
		g.setColor(16777215);
		g.fillRect(0, 0, this.width, this.height);
		// The stage is created on the first frame and first painted on the next; from step 2 on,
		// every call returns true.
		if (this.step == 0) {
			this.currentStage = SplashScreen.getInstance(3, this, 1, this.width, this.height, this.resources);
			++this.step;
		} else if (this.step == 1) {
			this.currentStage.paint(g);
			if (this.currentStage.isFinished()) {
				this.currentStage = null;
				++this.step;
			}
		}
		if (this.step >= 2) {
			return true;
		}
		return false;
	}
}
