package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** The in-game menu, status screen, shop, pause and music, from play with sound on, one game in order. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InPlayMenuTest {

	private static Object canvasField(String name) throws Exception {
		return Game.get(Game.game(), name);
	}

	/** Opens the in-game menu (right soft) and moves to this choice. */
	private static void menu(int choice) throws Exception {
		Game.press(Game.SOFT_RIGHT);
		assertTrue(Game.game().exitPending);
		assertTrue(GameScene.paused);
		while (((Integer) canvasField("menuChoice")).intValue() != choice) {
			Game.press(Game.RIGHT);
		}
	}

	/** Opens this menu choice's page, closes it with right soft, then closes the menu in play. */
	private static void openAndBack(int choice, int page) throws Exception {
		menu(choice);
		Game.press(Game.FIRE);
		Game.awaitState(page, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.awaitState(5, 5000);
		Game.press(Game.SOFT_RIGHT);
		assertFalse(Game.game().exitPending);
	}

	@Test
	public void a_levelMusicPlaysThroughMmapi() throws Exception {
		Game.answerSplash(Game.SOFT_LEFT);
		Game.newGame();
		assertEquals(0, GameCanvas.soundPlayer.playerIndex);
		assertEquals(javax.microedition.media.Player.STARTED, GameCanvas.soundPlayer.players[0].getState());
	}

	@Test
	public void b_inGameMenuResumes() throws Exception {
		menu(0);
		Game.press(Game.FIRE);
		assertFalse(Game.game().exitPending);
		assertFalse(GameScene.paused);
		assertEquals(5, Game.state());
	}

	@Test
	public void c_soundOffFromTheGameStopsTheMusic() throws Exception {
		menu(1);
		Game.press(Game.FIRE);
		Game.awaitState(14, 5000);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		Game.awaitState(5, 5000);
		assertFalse(GameCanvas.soundOn);
		assertEquals(-1, GameCanvas.soundPlayer.playerIndex);
		// back in play the menu is still open: right soft closes it
		assertTrue(Game.game().exitPending);
		Game.press(Game.SOFT_RIGHT);
		assertFalse(Game.game().exitPending);
	}

	@Test
	public void d_helpFromTheGameGoesBackToPlay() throws Exception {
		openAndBack(2, 20);
	}

	@Test
	public void e_statusScreenShowsTheStats() throws Exception {
		Game.press(Game.SOFT_LEFT);
		Game.awaitState(19, 5000);
		Game.frames(2);
		Game.press(Game.SOFT_RIGHT);
		Game.awaitState(5, 5000);
	}

	@Test
	public void f_shopSellsWhatMoneyAffordsAndRefusesTheRest() throws Exception {
		Player p = Sprite.defaultSprite;
		menu(3);
		Game.press(Game.FIRE);
		Game.awaitState(22, 5000);
		// item 0 heals 100 for 50: without money the shop refuses
		assertEquals(0, p.getMoney());
		Game.press(Game.FIRE);
		assertEquals(GameCanvas.texts[17], canvasField("toastText"));
		p.addMoney(120);
		p.health = 10;
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		Game.press(Game.RIGHT);
		// a third unit would cost 150
		assertEquals(2, ((Integer) canvasField("quantity")).intValue());
		Game.press(Game.FIRE);
		assertEquals(GameCanvas.texts[18], canvasField("toastText"));
		assertEquals(20, p.getMoney());
		assertEquals(210, p.health);
		// a full heal (item 3) is sold one at a time
		for (int i = 0; i < 3; i++) {
			Game.hold(Game.DOWN, 1);
		}
		assertEquals(3, ((Integer) canvasField("selectedItem")).intValue());
		p.addMoney(1000);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		assertEquals(1, ((Integer) canvasField("quantity")).intValue());
		Game.press(Game.SOFT_RIGHT);
		// a revival charge (item 8) is held once: the second is refused
		for (int i = 0; i < 5; i++) {
			Game.hold(Game.DOWN, 1);
		}
		p.addMoney(600);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(GameCanvas.texts[18], canvasField("toastText"));
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(GameCanvas.texts[32], canvasField("toastText"));
		assertEquals(820, p.getMoney());
		Game.press(Game.SOFT_RIGHT);
		Game.awaitState(5, 5000);
		Game.press(Game.SOFT_RIGHT);
		assertFalse(Game.game().exitPending);
	}

	@Test
	public void g_pauseWhenHiddenAndResume() throws Exception {
		Game.canvas().hideNotify();
		Game.awaitState(23, 5000);
		assertEquals(-1, GameCanvas.soundPlayer.playerIndex);
		Game.press(Game.SOFT_RIGHT);
		Game.awaitState(5, 5000);
	}

	@Test
	public void g2_exitFromTheGameCancelsBackToPlay() throws Exception {
		openAndBack(5, 33);
	}

	@Test
	public void h_backToTitleNeedsAConfirmation() throws Exception {
		menu(4);
		Game.press(Game.FIRE);
		assertTrue(Game.game().exitConfirmed);
		assertEquals(5, Game.state());
		Game.press(Game.FIRE);
		Game.awaitState(2, 5000);
		assertFalse(GameScene.paused);
	}
}
