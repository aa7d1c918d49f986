package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;

/** New game, play, enemies and death in level 0, one game in order. */
@RunWith(InGame.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

	private static Player player() {
		return Sprite.defaultSprite;
	}

	/** Jumps with this key held for n frames (and a second press in the air) and returns the top. */
	private static int apex(int key, int held, boolean twice) throws Exception {
		Player p = player();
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
		// sound off: no jingle
		assertFalse(GameCanvas.soundOn);
		assertEquals(-1, Game.answerPlayer);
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
		Player p = player();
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
		int mana = p.stamina;
		Game.press('0');
		assertEquals(mana - 30, p.stamina);
		Game.await("the power attack to end", 10000, new Game.Condition() {
			public boolean holds() {
				return Sprite.defaultSprite.score == 0 && !GameScene.paused;
			}
		});
		// '*' and '#' refill health and mana from the reserves that overflow filled
		p.restore(true, true);
		Game.set(p, "extraEnergy", Integer.valueOf(0));
		Game.set(p, "extraStamina", Integer.valueOf(0));
		p.health -= 50;
		p.stamina -= 10;
		p.addEnergy(200, true);
		p.addStamina(50, true);
		// only what is over the maximum goes to the reserve
		assertEquals(150, ((Integer) Game.get(p, "extraEnergy")).intValue());
		assertEquals(40, ((Integer) Game.get(p, "extraStamina")).intValue());
		p.health -= 150;
		p.stamina -= 40;
		Game.press('*');
		assertEquals(p.maxHealth, p.health);
		Game.press('#');
		assertEquals(p.maxStamina, p.stamina);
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

	/** Seen during a fight: a hit spark (type 10), a death puff (type 11), damage numbers. */
	static boolean sparks, puff, numbers;

	/**
	 * Attacks the target until it is gone: before each blow the target is put right in front of
	 * the player (floating types at their height) and the player is healed. Returns the lowest
	 * health the player had between blows.
	 */
	static int fight(final Sprite target, int tries) throws Throwable {
		final Player p = player();
		final int type = ((Integer) Game.get(target, "type")).intValue();
		int lowest = p.health;
		for (int i = 0; i < tries && java.util.Arrays.asList(GameScene.objects).contains(target); i++) {
			lowest = Math.min(lowest, p.health);
			Game.await("the player free to act", 5000, new Game.Condition() {
				public boolean holds() {
					return p.score == 0 || p.score == 2;
				}
			});
			Game.between(new Game.Body() {
				public void run() {
					p.restore(true, true);
					p.setState(0, 0);
					target.posX = p.posX + (14 << 10);
					target.posY = p.posY - (type >= 2 && type <= 4 ? 8 << 10 : 0);
				}
			});
			Game.press(Game.FIRE);
			for (int k = 0; k < 5; k++) {
				sparks |= find(10) != null;
				puff |= find(11) != null;
				numbers |= ((Integer) Game.get(GameScene.getInstance(), "damageCount")).intValue() > 0;
				Game.frames(1);
			}
		}
		assertFalse("the target is still there", java.util.Arrays.asList(GameScene.objects).contains(target));
		return lowest;
	}

	@Test
	public void c_heroActsHurtsAndIsKilledForExperienceAndMoney() throws Throwable {
		final Player p = player();
		final Sprite hero = find(1);
		Game.place(200, 192);
		p.restore(true, true);
		// it acts: next to the player it strikes
		for (int i = 0; i < 20 && p.health == p.maxHealth; i++) {
			Game.between(new Game.Body() {
				public void run() {
					hero.posX = p.posX + (24 << 10);
					hero.posY = p.posY;
				}
			});
			Game.frames(15);
		}
		assertTrue(p.health < p.maxHealth);
		int exp = p.experience, level = p.level, money = p.getMoney();
		fight(hero, 100);
		assertTrue("sparks", sparks);
		assertTrue("puff", puff);
		assertTrue("numbers", numbers);
		assertTrue(p.experience > exp || p.level > level);
		assertTrue(p.getMoney() > money);
		// the number shown over a hero killed by a blow is the blow's damage
		Game.between(new Game.Body() {
			public void run() throws Exception {
				GameScene scene = GameScene.getInstance();
				Sprite again = scene.spawnObject(-1, hero.layer);
				again.health = 1;
				again.applyDamage(p.attackPower, p.attackPower, p, 0, false);
				int[][] labels = (int[][]) Game.get(scene, "damageNumbers");
				int last = ((Integer) Game.get(scene, "damageCount")).intValue() - 1;
				assertEquals(((Integer) Game.get(again, "hitValue")).intValue(), labels[0][last]);
			}
		});
	}

	@Test
	public void d_tilesStopAtWallsCarryOnPlatformsAndSlopesAndLiquidHurts() throws Throwable {
		final Player p = player();
		p.restore(true, true);
		// wall: column 0 stops the body at x 16
		Game.place(40, 192);
		Game.hold(Game.LEFT, 8);
		assertEquals(16 + 6, p.posX >> 10);
		// one-way platform: landed on from above at y 144 ...
		Game.place(230, 120);
		Game.landed();
		assertEquals(145, p.posY >> 10);
		// ... and dropped through with down pressed again while crouched
		Game.canvas().keyPressed(Game.DOWN);
		Game.frames(4);
		Game.canvas().keyPressed(Game.DOWN);
		Game.frames(2);
		Game.canvas().keyReleased(Game.DOWN);
		Game.landed();
		assertEquals(193, p.posY >> 10);
		// slope: walking right climbs to the plateau at y 176
		Game.place(300, 192);
		Game.canvas().keyPressed(Game.RIGHT);
		Game.await("the plateau", 10000, new Game.Condition() {
			public boolean holds() {
				return p.posX >> 10 >= 344;
			}
		});
		Game.canvas().keyReleased(Game.RIGHT);
		Game.landed();
		assertEquals(177, p.posY >> 10);
		// harmful liquid: not solid, the player sinks to the pool floor and loses health
		Game.place(88, 192);
		Game.landed();
		assertEquals(225, p.posY >> 10);
		int health = p.health;
		Game.frames(25);
		assertTrue(p.health < health);
		Game.place(152, 192);
		Game.landed();
		p.restore(true, true);
	}

	@Test
	public void e_everyEnemyTypeIsHurtAndKilledAndEffectsSpawn() throws Throwable {
		final Player p = player();
		// a type 4 enemy far below the player swoops up no faster than its top speed
		Game.between(new Game.Body() {
			public void run() throws Exception {
				Enemy flyer = (Enemy) (find(4) != null ? find(4) : GameScene.getInstance().spawnObject(-1, 5));
				flyer.posX = p.posX;
				flyer.posY = p.posY + (200 << 10);
				Game.set(flyer, "state", Integer.valueOf(2));
				Game.set(flyer, "step", Integer.valueOf(0));
				for (int i = 0; i < 20 && ((Integer) Game.get(flyer, "step")).intValue() < 2; i++) {
					flyer.onCollide();
				}
				assertEquals(-15360, flyer.fallSpeedY);
				Game.set(flyer, "state", Integer.valueOf(0));
				Game.set(flyer, "step", Integer.valueOf(0));
				flyer.fallSpeedY = 0;
			}
		});
		int[] types = { 5, 3, 2, 4 };
		int[] ids = { 2, 3, 4, 5 };
		for (int i = 0; i < types.length; i++) {
			Sprite enemy = find(types[i]);
			if (enemy == null) {
				// gone with a region or an earlier blow: the scene spawns its record again
				enemy = GameScene.getInstance().spawnObject(-1, ids[i]);
			}
			assertEquals(types[i], ((Integer) Game.get(enemy, "type")).intValue());
			int money = p.getMoney();
			fight(enemy, 100);
			assertTrue("type " + types[i] + " gave no money", p.getMoney() > money);
		}
		// the experience levelled the player up
		assertTrue(p.level > 1);
	}

	/** A trigger record: command, area left, top, right, bottom, then its arguments. */
	private static byte[] command(int id, int left, int top, int right, int bottom, int[] args) {
		byte[] record = new byte[22 + args.length];
		record[0] = (byte) id;
		int[] area = { left, top, right, bottom };
		for (int i = 0; i < 4; i++) {
			record[14 + 2 * i] = (byte) area[i];
			record[15 + 2 * i] = (byte) (area[i] >> 8);
		}
		for (int i = 0; i < args.length; i++) {
			record[22 + i] = (byte) args[i];
		}
		return record;
	}

	@Test
	public void f_commandsRunWhileTheAreaIsTouchedAndStoredOnesOnce() throws Throwable {
		Game.between(new Game.Body() {
			public void run() throws Exception {
				GameScene scene = GameScene.getInstance();
				Sprite target = scene.spawnObject(-1, 2);
				int id = target.layer;
				byte[][] records = { command(4, 100, 100, 200, 200, new int[] { id }),
						command(2, 300, 300, 310, 310, new int[] { 7, 8, 9, 10, 11 }) };
				CommandPlayer commands = new CommandPlayer(null, records, scene);
				ViewRect rect = new ViewRect();
				// an empty rectangle touches nothing
				rect.left = rect.right = 150;
				rect.top = 150;
				rect.bottom = 160;
				commands.runCommands(rect, -1);
				assertTrue(target.enabled);
				// edges that meet count as touching
				rect.left = 90;
				rect.right = 100;
				commands.runCommands(rect, -1);
				assertFalse(target.enabled);
				// command 4 is not marked done, command 2 is
				target.setEnabled(true);
				commands.runCommands(rect, -1);
				assertFalse(target.enabled);
				rect.left = 305;
				rect.right = 320;
				rect.top = 290;
				rect.bottom = 300;
				commands.runCommands(rect, -1);
				boolean[] done = (boolean[]) Game.get(commands, "entries");
				assertFalse(done[0]);
				assertTrue(done[1]);
				assertArrayEquals(new int[] { 7, 8, 9, 10, 11, 0 }, (int[]) Game.get(scene, "eventArgs"));
				commands.reset();
				assertFalse(((boolean[]) Game.get(commands, "entries"))[1]);
				scene.removeObject(id);
			}
		});
	}

	@Test
	public void g_damageNumbersKeepThirtyAndCompactWhenFull() throws Throwable {
		Game.between(new Game.Body() {
			public void run() throws Exception {
				GameScene scene = GameScene.getInstance();
				Game.set(scene, "damageStart", Integer.valueOf(0));
				Game.set(scene, "damageCount", Integer.valueOf(0));
				for (int i = 0; i < 30; i++) {
					scene.addDamage(i << 10, 0, i, 0);
				}
				// a full list drops the next number
				scene.addDamage(0, 0, 99, 0);
				assertEquals(30, ((Integer) Game.get(scene, "damageCount")).intValue());
				// with the first 25 expired the live five move to the front
				Game.set(scene, "damageStart", Integer.valueOf(25));
				scene.addDamage(0, 0, 77, 1);
				int[][] numbers = (int[][]) Game.get(scene, "damageNumbers");
				assertEquals(0, ((Integer) Game.get(scene, "damageStart")).intValue());
				assertEquals(6, ((Integer) Game.get(scene, "damageCount")).intValue());
				assertEquals(25, numbers[0][0]);
				assertEquals(29, numbers[0][4]);
				assertEquals(77, numbers[0][5]);
				assertEquals(8, numbers[3][5]);
				assertEquals(1, numbers[4][5]);
			}
		});
	}

	@Test
	public void h_deathRevivesWithAChargeAndOtherwiseAsksToContinue() throws Exception {
		final Player p = player();
		p.addCharge();
		Game.await("the player free to be hit", 5000, new Game.Condition() {
			public boolean holds() {
				return !p.isBlocked();
			}
		});
		// mode 6 deals the amount as given
		p.attack(p.health, 0, null, 6, -1, false, -1);
		assertEquals(11, p.score);
		Game.await("the revival", 10000, new Game.Condition() {
			public boolean holds() {
				return p.score == 12 || p.score == 0;
			}
		});
		assertEquals(p.maxHealth, p.health);
		// the charge is used up
		assertTrue(p.canAffordCharge(1));
		Game.await("the player free to be hit", 5000, new Game.Condition() {
			public boolean holds() {
				return !p.isBlocked();
			}
		});
		p.attack(p.health, 0, null, 6, -1, false, -1);
		Game.awaitState(6, 10000);
		// no save: continue goes back to the title
		Game.press(Game.FIRE);
		Game.awaitState(2, 5000);
	}
}
