package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** Jobs 5, 10, 11 and 17 in level 0, one game in order. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	private static Player2 player() {
		return Sprite.defaultSprite;
	}

	/** Jumps with this key held for n frames (and a second press in the air) and returns the top. */
	private static int apex(int key, int held, boolean twice) throws Exception {
		Player2 p = player();
		int top = p.posY;
		Game.canvas().keyPressed(key);
		for (int i = 0; i < held; i++) {
			Game.frames(1);
			top = Math.min(top, p.posY);
		}
		Game.canvas().keyReleased(key);
		if (twice) {
			Game.frames(2);
			Game.canvas().keyPressed(key);
			Game.canvas().keyReleased(key);
		}
		while (!p.ready || p.speedY != 0 || top == p.posY) {
			Game.frames(1);
			top = Math.min(top, p.posY);
		}
		Game.landed();
		return top;
	}

	@Test
	public void a_newGameWithoutSaveLoadsLevelZeroAfterTheStory() throws Exception {
		Game.answerSplash(Game.SOFT_RIGHT);
		Game.newGame();
		assertEquals(5, Game.state());
		assertEquals(0, GameCanvas.currentLevel);
		assertEquals(0, GameScene.currentScene);
		Game.landed();
		assertEquals(152, player().posX >> 10);
		// the feet end one pixel inside the ground, whose top is at 192
		assertEquals(193, player().posY >> 10);
	}

	@Test
	public void b_playerRunsJumpsCrouchesAndAttacks() throws Exception {
		Player2 p = player();
		int x = p.posX;
		Game.canvas().keyPressed(Game.LEFT);
		Game.frames(3);
		assertEquals(1, p.score);
		Game.canvas().keyReleased(Game.LEFT);
		Game.frames(2);
		assertTrue(p.posX < x - (10 << 10));
		// full jump: up held, launched after two held frames
		int ground = p.posY;
		int top = apex(Game.UP, 3, false);
		assertTrue(top < ground - (16 << 10));
		// double jump: a second press in the air launches again, higher
		assertTrue(apex(Game.UP, 3, true) < top);
		// short jump: released before the launch
		int shortTop = apex(Game.UP, 1, false);
		assertTrue(shortTop < ground && shortTop > top);
		// diagonal jump with '3'
		x = p.posX;
		Game.hold('3', 3);
		Game.landed();
		assertTrue(p.posX > x + (20 << 10));
		// crouch
		Game.canvas().keyPressed(Game.DOWN);
		Game.frames(6);
		assertEquals(8, p.score);
		Game.canvas().keyReleased(Game.DOWN);
		Game.frames(2);
		// ground attack
		Game.press(Game.FIRE);
		assertEquals(13, p.score);
		Game.await("the attack to end", 5000, new Game.Condition() {
			public boolean holds() {
				return Sprite.defaultSprite.score == 0;
			}
		});
		// power attack costs 30 mana
		int mana = p.y;
		Game.press('0');
		assertEquals(mana - 30, p.y);
		Game.await("the power attack to end", 10000, new Game.Condition() {
			public boolean holds() {
				return Sprite.defaultSprite.score == 0 && !GameScene.paused;
			}
		});
	}

	/** The first object of this type in the scene, or null. */
	static Sprite find(int type) throws Exception {
		for (int i = 0; i < GameScene.objects.length; i++) {
			Sprite s = GameScene.objects[i];
			if (s != null && ((Integer) Game.get(s, "type")).intValue() == type) {
				return s;
			}
		}
		return null;
	}

	/** Walks up to the target and attacks until it is gone; returns the lowest health seen. */
	static int fight(Sprite target, int frames) throws Exception {
		Player2 p = player();
		int lowest = p.health;
		StringBuffer trace = new StringBuffer();
		for (int i = 0; i < frames && java.util.Arrays.asList(GameScene.objects).contains(target); i++) {
			int dx = (target.posX - p.posX) >> 10;
			boolean facingRight = p.hitPoints == 0;
			int dy = (target.posY - p.posY) >> 10;
			if (dx > 20 || dx < -20 || (dx > 0) != facingRight) {
				Game.hold(dx > 0 ? Game.RIGHT : Game.LEFT, 1);
			} else if (dy < -24) {
				// out of reach above: jump and attack in the air
				Game.hold(Game.UP, 3);
				Game.press(Game.FIRE);
				Game.landed();
			} else {
				Game.press(Game.FIRE);
			}
			lowest = Math.min(lowest, p.health);
			if (i % 20 == 0) trace.append(" [" + (p.posX >> 10) + "," + (p.posY >> 10) + " s" + p.score + " h" + p.health + " t " + (target.posX >> 10) + "," + (target.posY >> 10) + " h" + target.health + " st" + Game.get(target, "state") + "]");
		}
		assertFalse("the target is still there" + trace, java.util.Arrays.asList(GameScene.objects).contains(target));
		return lowest;
	}

	@Test
	public void c_heroActsHurtsAndIsKilledForExperienceAndMoney() throws Exception {
		Player2 p = player();
		Sprite hero = find(1);
		int heroX = hero.posX;
		int exp = p.x, level = p.state, money = p.getScore();
		int lowest = fight(hero, 400);
		assertTrue(hero.posX != heroX);
		assertTrue(lowest < p.dirX);
		assertTrue(p.x > exp || p.state > level);
		assertTrue(p.getScore() > money);
	}
}
