/*
 * Plays one game through a level's trigger commands, a save and a level change, the three boss
 * fights to the ending, Continue, and New game over that save. Methods run in name order and share
 * the running game: a_ stores save record 1 in saved, c_ checks the restored player against those
 * bytes, and d_ confirms the overwrite that deletes the record.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Level triggers, the final level, Continue, and New game with a save. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

	/**
	 * Copy of save record 1 taken in a_; c_ reads it, so it holds data only when a_ has run first.
	 */
	private static byte[] saved;

	@Test
	public void a_triggersDisableRunTheScriptAndChangeLevelAfterSaving() throws Throwable {
		Game.answerSplash(Game.SOFT_RIGHT);
		Game.newGame();
		final GameScene scene = GameScene.getInstance();
		// The scene object in slot 6, which the trigger awaited as command 4 must disable.
		final Sprite guard = GameScene.objects[6];
		assertTrue(guard.enabled);
		Game.listen();
		Game.place(430, 192);
		Game.canvas().keyPressed(Game.RIGHT);
		Game.await("command 4", 20000, new Game.Condition() {
			public boolean holds() {
				return !guard.enabled;
			}
		});
		Game.await("command 1", 20000, new Game.Condition() {
			public boolean holds() throws Exception {
				return Game.get(scene, "hud") != null;
			}
		});
		// RIGHT stays held until both triggers have fired; one more frame lets the script run its
		// entries.
		Game.canvas().keyReleased(Game.RIGHT);
		Game.frames(1);
		Object script = Game.get(scene, "hud");
		Vector entries = (Vector) Game.get(script, "entries");
		assertEquals(4, entries.size());
		// runEntries prints each entry's name after loadScript printed it while reading
		for (int i = 0; i < entries.size(); i++) {
			Object name = Game.get(entries.elementAt(i), "name");
			// A name printed once has equal first and last index, so the check fails; one printed
			// at 0 and again at 40 passes.
			assertTrue(name + " printed twice", Game.printed.lastIndexOf(name) > Game.printed.indexOf(name));
		}
		// save 1: the script runs once a game
		scene.saveProgress(0, 1, 1);
		assertSame(script, Game.get(scene, "hud"));
		int level = Sprite.defaultSprite.level;
		Game.place(700, 192);
		Game.canvas().keyPressed(Game.RIGHT);
		Game.awaitState(4, 30000);
		Game.canvas().keyReleased(Game.RIGHT);
		// Read while state 4 holds, after the save: 3072 bytes, with byte 0 the player's level.
		saved = new RecordStorage("XJActS40", 1).loadRecord(1);
		assertEquals(3072, saved.length);
		assertEquals(level, saved[0]);
		Game.awaitState(5, 60000);
		assertEquals(20, GameCanvas.currentLevel);
		assertEquals(20, GameScene.currentScene);
		Game.landed();
		// Positions carry 10 fraction bits, so 48 pixels is a posX of 49152.
		assertEquals(48, Sprite.defaultSprite.posX >> 10);
	}

	@Test
	public void b_clearingTheBossesRollsTheEndingToTheTitle() throws Throwable {
		int[] bosses = { 7, 8, 9 };
		for (int i = 0; i < bosses.length; i++) {
			Sprite boss = PlayTest.find(bosses[i]);
			PlayTest.fight(boss, 100);
		}
		Game.await("the ending story", 20000, new Game.Condition() {
			public boolean holds() throws Exception {
				return GameScene.getInstance().finished && Game.transitioning();
			}
		});
		// FIRE in state 30 returns to the title, state 2.
		Game.awaitState(30, 120000);
		Game.press(Game.FIRE);
		Game.awaitState(2, 5000);
	}

	@Test
	public void c_continueRestoresThePlayerAndLevelFromTheSave() throws Exception {
		Game.select(1);
		Game.press(Game.FIRE);
		Game.awaitState(5, 60000);
		// The save keeps the level in byte 32, the player level in byte 0 and the money in bytes
		// 16 to 18.
		assertEquals(saved[32], GameCanvas.currentLevel);
		assertEquals(saved[0], Sprite.defaultSprite.level);
		assertEquals(ResourceReader.readBytesAsInt(saved, 16, 3), Sprite.defaultSprite.getMoney());
	}

	@Test
	public void d_newGameOverASaveAsksBeforeOverwriting() throws Exception {
		Game.press(Game.SOFT_RIGHT);
		// RIGHT moves menuChoice until it reaches 4.
		while (((Integer) Game.get(Game.game(), "menuChoice")).intValue() != 4) {
			Game.press(Game.RIGHT);
		}
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.awaitState(2, 5000);
		RecordStorage store = new RecordStorage("XJActS40", 1);
		Game.select(0);
		Game.press(Game.FIRE);
		// State 26 asks before overwriting; SOFT_RIGHT declines and the record survives.
		Game.awaitState(26, 5000);
		Game.press(Game.SOFT_RIGHT);
		Game.awaitState(2, 5000);
		assertTrue(store.hasValidRecord(1));
		// with a save the title offers Continue first
		assertEquals(1, ((Integer) Game.get(Game.game(), "menuIndex")).intValue());
		Game.select(0);
		Game.press(Game.FIRE);
		Game.awaitState(26, 5000);
		Game.press(Game.SOFT_LEFT);
		// SOFT_LEFT confirms, and the record is already gone before the level loads.
		assertFalse(store.hasValidRecord(1));
		Game.awaitState(5, 60000);
		assertEquals(0, GameCanvas.currentLevel);
	}
}
