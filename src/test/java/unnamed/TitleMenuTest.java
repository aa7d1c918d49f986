/*
 * Walks one session from the splash through loading, the title menu and each of its entries,
 * ending by leaving the midlet. Methods run in name order and each starts at the title where the
 * previous one left it: a_ turns sound on, which e_ and f_ rely on, and h_ exits, so it has to run
 * last.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The splash, loading, the title menu and its entries, one game in order. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleMenuTest {

	/**
	 * Reads the title menu's current entry from the game object.
	 */
	private static int menuIndex() throws Exception {
		return ((Integer) Game.get(Game.game(), "menuIndex")).intValue();
	}

	@Test
	public void a_splashWithSoundOnPlaysTheJingleAndAnimatesTheLetters() throws Exception {
		Object splash = null;
		// Waits up to 30 seconds for the splash object to exist before answering it.
		Game.await("the splash", 30000, new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.get(SplashScreen.class, "instance") != null;
			}
		});
		splash = Game.get(SplashScreen.class, "instance");
		// SOFT_LEFT answers the splash with sound on, which starts clip 4.
		Game.answerSplash(Game.SOFT_LEFT);
		assertTrue(GameCanvas.soundOn);
		// the jingle, clip 4
		assertEquals(4, Game.answerPlayer);
		assertTrue(((Boolean) Game.get(splash, "finished")).booleanValue());
		int steps = ((int[][]) Game.get(splash, "animationSteps")).length;
		// stepIndex equal to the number of steps shows the whole letter animation ran.
		assertEquals(steps, ((Integer) Game.get(splash, "stepIndex")).intValue());
	}

	@Test
	public void b_loadingFillsTablesAndOpensTheSaveStore() throws Exception {
		assertEquals(2, Game.state());
		assertEquals(60, GameScene.items.length);
		assertEquals(14, GameScene.shopItems.length);
		assertTrue(GameCanvas.texts.length >= 65);
		assertNotNull(GameScene.uiFrames);
		assertNotNull(GameScene.cgBackground);
		// With false the store is not created, and the MIDP call throws if it is missing, so
		// loading must have opened it; it holds one record.
		RecordStore store = RecordStore.openRecordStore("XJActS40", false);
		assertEquals(1, store.getNumRecords());
		store.closeRecordStore();
	}

	@Test
	public void c_titleMenuCyclesSixEntries() throws Exception {
		assertEquals(0, menuIndex());
		Game.press(Game.LEFT);
		// The six entries wrap: LEFT from entry 0 gives 5, and RIGHT from 5 gives 0.
		assertEquals(5, menuIndex());
		Game.press(Game.RIGHT);
		assertEquals(0, menuIndex());
		for (int i = 1; i <= 5; i++) {
			Game.press(Game.RIGHT);
			assertEquals(i, menuIndex());
		}
		Game.press(Game.RIGHT);
		assertEquals(0, menuIndex());
	}

	@Test
	public void d_continueWithoutSaveSaysSo() throws Exception {
		Game.select(1);
		Game.press(Game.FIRE);
		// Entry 1 with no save leads to state 27; SOFT_RIGHT returns to the title.
		Game.awaitState(27, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.awaitState(2, 5000);
	}

	@Test
	public void e_musicPlaysOnTheTitleWithSoundOn() throws Throwable {
		final SoundLoader sound = GameCanvas.soundPlayer;
		assertEquals(0, sound.playerIndex);
		// Sound is on from a_, so music player 0 is playing at the title.
		assertEquals(Player.STARTED, sound.players[0].getState());
		// at volume 0 the music is not started again
		Game.between(new Game.Body() {
			public void run() {
				sound.setVolume(0);
				sound.reset();
				// At volume 0, play after reset leaves playerIndex at -1; at volume 60 the same
				// call starts player 0.
				sound.play(0, -1);
				assertEquals(-1, sound.playerIndex);
				sound.setVolume(60);
				sound.play(0, -1);
				assertEquals(0, sound.playerIndex);
			}
		});
	}

	@Test
	public void f_soundSettingTurnsMusicOffAndOn() throws Exception {
		Game.select(2);
		// Entry 2 opens state 14 with SOFT_LEFT here and with FIRE further down.
		Game.press(Game.SOFT_LEFT);
		Game.awaitState(14, 5000);
		// RIGHT then FIRE turns sound off and stops the music; later LEFT then SOFT_LEFT turns it
		// back on.
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.awaitState(2, 5000);
		assertFalse(GameCanvas.soundOn);
		assertEquals(-1, GameCanvas.soundPlayer.playerIndex);
		Game.select(2);
		Game.press(Game.FIRE);
		Game.awaitState(14, 5000);
		Game.press(Game.LEFT);
		Game.press(Game.SOFT_LEFT);
		Game.awaitState(2, 5000);
		assertTrue(GameCanvas.soundOn);
		assertEquals(Player.STARTED, GameCanvas.soundPlayer.players[0].getState());
	}

	@Test
	public void g_helpAndAboutPageWithFireAndCloseWithRightSoft() throws Exception {
		int[] entries = { 3, 4 };
		int[] states = { 10, 11 };
		for (int i = 0; i < 2; i++) {
			Game.select(entries[i]);
			Game.press(Game.FIRE);
			Game.awaitState(states[i], 5000);
			// Help (entry 3, state 10) and About (entry 4, state 11) open on page 1, and FIRE
			// moves to page 2.
			assertEquals(1, ((Integer) Game.get(GameCanvas.class, "pageIndex")).intValue());
			Game.press(Game.FIRE);
			assertEquals(2, ((Integer) Game.get(GameCanvas.class, "pageIndex")).intValue());
			Game.press(Game.SOFT_RIGHT);
			Game.awaitState(2, 5000);
		}
	}

	@Test
	public void h_exitCancelsBackAndConfirmEndsTheMidlet() throws Exception {
		Game.select(5);
		Game.press(Game.FIRE);
		Game.awaitState(33, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.awaitState(2, 5000);
		// FIRE reopens the prompt, so entry 5 is still selected after cancelling.
		Game.press(Game.FIRE);
		Game.awaitState(33, 5000);
		Game.canvas().keyPressed(Game.SOFT_LEFT);
		// Confirming ends the midlet, and the test waits until the emulator's launcher is running.
		InGame.awaitMidlet("org.microemu.app.launcher.Launcher");
	}
}
