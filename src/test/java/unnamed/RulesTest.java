/*
 * Checks the rules that the screens rely on, directly on the game's classes: container entries,
 * tile maps, record storage, the key ring, text wrapping, rotated frames, inventory room and the
 * save round trip. Method order is not fixed, so each test that needs the game's data or canvas
 * calls atTitle first, and the static flag lets only the first call answer the splash. Bodies that
 * touch the canvas or the player run inside Game.between, which the class comment ties to the
 * game's held loop.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the title-side screens rest on, checked on the game's own code with its loop held. */
@RunWith(InGame.class)
public class RulesTest {

	/**
	 * Set once the splash is answered; it lives for the whole class run and is shared by every
	 * test.
	 */
	private static boolean atTitle;

	private static void atTitle() throws Exception {
		if (!atTitle) {
			Game.answerSplash(Game.SOFT_RIGHT);
			atTitle = true;
		}
	}

	@Test
	public void containerEntriesAreLittleEndianAndTheLastIsEmpty() throws Exception {
		byte[] first = ResourceReader.readEntryBytes("/container.bin", 0);
		assertEquals(5, first.length);
		assertEquals(0x1234, ResourceReader.readBytesAsInt(first, 0, 2));
		// Bytes 2 and 3 both read as 0xff: the low byte counts unsigned, the high byte signed, so
		// 255 - 256 gives -1.
		assertEquals(-1, ResourceReader.readBytesAsInt(first, 2, 2));
		// only the last byte keeps its sign
		assertEquals(0x80ff - 0x10000, ResourceReader.readBytesAsInt(first, 3, 2));
		assertEquals(0, ResourceReader.readEntryBytes("/container.bin", 1).length);
		assertEquals("xyz", new String(ResourceReader.readEntryBytes("/container.bin", 2)));
		// Entries 1 and 3 are empty, and entry 3 is the last.
		assertEquals(0, ResourceReader.readEntryBytes("/container.bin", 3).length);
		// A stream over entry 0 reads the same bytes in sequence: two shorts, then the fifth byte.
		InputStream in = ResourceReader.openEntry("/container.bin", 0);
		assertEquals(0x1234, ResourceReader.readShort(in));
		assertEquals(-1, ResourceReader.readShort(in));
		assertFalse(ResourceReader.readBoolean(in));
		assertEquals('x', ResourceReader.openEntryUnchecked("/container.bin", 2).read());
		// A missing resource gives null rather than an exception, for both bytes and images.
		assertNull(ResourceReader.readEntryBytes("/missing.bin", 0));
		assertNull(ResourceReader.loadImage("/missing.bin", 0));
	}

	@Test
	public void tileRowsReadBackRawOrRunLengthAndEveryLayerReleases() throws Exception {
		// 2 x 2 cells of 16 px, collision in 16 px chunks: row 0 raw (5, 7), row 1 one run (10, 2)
		TileLayer map = new TileLayer(true);
		map.loadMap("/tiles.bin", 0);
		// getTileAt takes pixel coordinates: (20, 5) divides by 16 into cell (1, 0), and (20, 20)
		// into cell (1, 1), which the run of 10 covers.
		assertEquals(5, map.getTileAt(5, 5));
		assertEquals(7, map.getTileAt(20, 5));
		assertEquals(10, map.getTileAt(20, 20));
		map.release();
		// The layer built with false only has to load and release without throwing.
		TileLayer background = new TileLayer(false);
		background.loadMap("/tiles.bin", 0);
		background.release();
	}

	@Test
	public void recordStorageSavesLoadsAndClears() throws Exception {
		RecordStorage store = new RecordStorage("RulesTest", 1);
		// Assumes no earlier run left a record under this name; deleteRecord below clears it for
		// the next run.
		assertFalse(store.hasValidRecord(1));
		byte[] record = { 1, 2, 3 };
		assertTrue(store.saveRecord(record, 1));
		assertArrayEquals(record, store.loadRecord(1));
		assertTrue(store.hasValidRecord(1));
		// a second store object on the same name keeps the record
		assertTrue(new RecordStorage("RulesTest", 1).hasValidRecord(1));
		assertTrue(store.deleteRecord());
		assertFalse(store.hasValidRecord(1));
		// After deleting, record 1 reads back as a one-byte array and record 2 as null.
		assertEquals(1, store.loadRecord(1).length);
		assertNull(store.loadRecord(2));
	}

	@Test
	public void keyRingKeepsTheLastFourKeysInOrder() throws Throwable {
		atTitle();
		Game.between(new Game.Body() {
			public void run() throws Exception {
				InputHandler keys = Game.canvas();
				// Clears the ring so that keys the game saw earlier are not counted.
				keys.reset();
				assertEquals(0, keys.pollKey());
				int[] codes = { Game.LEFT, Game.RIGHT, Game.UP, Game.DOWN, Game.FIRE, '0' };
				for (int i = 0; i < codes.length; i++) {
					keys.keyPressed(codes[i]);
					keys.keyReleased(codes[i]);
				}
				// five slots: a full ring pushes the oldest out, so four keys remain
				assertEquals(4, keys.pollKey());
				assertEquals(8, keys.pollKey());
				assertEquals(16, keys.pollKey());
				assertEquals(128, keys.pollKey());
				assertEquals(0, keys.pollKey());
				keys.keyPressed('7');
				// While '7' is held its bit 8192 is set; an unmapped key such as 'x' sets nothing.
				assertEquals(8192, keys.getKeyState());
				keys.keyReleased('7');
				assertEquals(0, keys.getKeyState());
				keys.keyPressed('x');
				assertEquals(0, keys.getKeyState());
				// Resets again so the keys pressed here do not reach the running game.
				Game.canvas().reset();
			}
		});
	}

	@Test
	public void textWrapsAtMarkersAndWidthAndTokensAreReplaced() throws Throwable {
		atTitle();
		Game.between(new Game.Body() {
			public void run() throws Exception {
				Graphics g = Image.createImage(176, 220).getGraphics();
				int w = g.getFont().charWidth('M');
				// Both the newline and '@' break lines, so "ab\ncd@ef" gives three lines.
				assertEquals(3, GameCanvas.wrapTextLines(g, "ab\ncd@ef", 176, 0, 0, 10, 20, 0, 0, true));
				// Four 'M's in a width of three fit three on the first line and one on the second.
				assertEquals(2, GameCanvas.wrapTextLines(g, "MMMM", 3 * w, 0, 0, 10, 20, 0, 0, true));
				// Empty text still counts as one line.
				assertEquals(1, GameCanvas.wrapTextLines(g, "", 10, 0, 0, 10, 20, 0, 0, true));
				assertEquals("HP+30", GameCanvas.replaceToken("HP+A", "A", 30));
				// Every occurrence of the token is replaced; text without it comes back unchanged,
				// and null stays null.
				assertEquals("5 and 5.", GameCanvas.replaceToken("A and A.", "A", 5));
				assertEquals("none", GameCanvas.replaceToken("none", "A", 5));
				assertNull(GameCanvas.replaceToken(null, "A", 5));
			}
		});
	}

	@Test
	public void aQuarterTurnedFrameIsCutAtItsOwnSize() throws Throwable {
		atTitle();
		Game.between(new Game.Body() {
			public void run() throws Exception {
				Image screen = Image.createImage(176, 220);
				// frame 0 of the HUD sheet is 32 wide and 28 high
				GameScene.uiFrames.drawClipped(screen.getGraphics(), 20, 20, 0x3000, 0, 0, 0, 176, 220);
				int[] pixels = new int[176 * 220];
				screen.getRGB(pixels, 0, 176, 0, 0, 176, 220);
				// The bounds start outside the image so the first differing pixel sets them; pixel
				// 3540 is column 20, row 20.
				int left = 176, right = -1, top = 220, bottom = -1;
				for (int i = 0; i < pixels.length; i++) {
					// Any pixel unlike the corner counts as drawn, so the frame must not cover
					// pixel 0.
					if (pixels[i] != pixels[0]) {
						left = Math.min(left, i % 176);
						right = Math.max(right, i % 176);
						top = Math.min(top, i / 176);
						bottom = Math.max(bottom, i / 176);
					}
				}
				assertEquals(28, right - left + 1);
				assertEquals(32, bottom - top + 1);
			}
		});
	}

	@Test
	public void packetBufferAppliesOnlyWhatFits() throws Throwable {
		atTitle();
		Game.between(new Game.Body() {
			public void run() throws Exception {
				Player p = Sprite.defaultSprite;
				p.resetGame(true);
				int energy = -1, full = -1, charge = -1, keep = -1;
				for (int i = 0; i < GameScene.items.length; i++) {
					ItemInfo item = GameScene.items[i];
					// Items of category 1, 2 or 8 count as used at once; the first of each effect
					// 0, 1 and 4 is taken, plus the first item of any other category.
					boolean now = item.category == 1 || item.category == 2 || item.category == 8;
					if (now && item.effect == 0 && energy < 0) energy = i;
					if (now && item.effect == 1 && full < 0) full = i;
					if (now && item.effect == 4 && charge < 0) charge = i;
					if (!now && keep < 0) keep = i;
				}
				assertTrue(p.inventory.hasRoom(energy, 1));
				// health, reserve and the rest must stay under the ceiling of max health + 3000
				assertFalse(p.inventory.hasRoom(energy, 3000 / GameScene.items[energy].amount + 2));
				assertTrue(p.inventory.hasRoom(full, 1));
				// The item with effect 1 has room for one, none for two, and a count of zero
				// always fits.
				assertFalse(p.inventory.hasRoom(full, 2));
				assertTrue(p.inventory.hasRoom(full, 0));
				// Room for three of the effect 4 item matches whether the player can afford three
				// charges.
				assertEquals(p.canAffordCharge(3), p.inventory.hasRoom(charge, 3));
				// After resetGame, an item of another category has no room even for one.
				assertFalse(p.inventory.hasRoom(keep, 1));
			}
		});
	}

	@Test
	public void saveRecordRoundTrip() throws Throwable {
		atTitle();
		Game.between(new Game.Body() {
			public void run() throws Exception {
				Player p = Sprite.defaultSprite;
				p.newGame();
				p.gainExp(500);
				p.addStat(14, 7);
				p.recalcStats(true, true);
				int level = p.level, exp = p.experience, money = p.getMoney(), maxHealth = p.maxHealth;
				byte[] record = p.writeState();
				p.resetGame(true);
				// The reset must change money or level, or restoring them would prove nothing.
				assertTrue(p.getMoney() != money || p.level != level);
				p.readState(record);
				assertEquals(level, p.level);
				assertEquals(exp, p.experience);
				assertEquals(money, p.getMoney());
				assertEquals(maxHealth, p.maxHealth);
				// Resets again so later tests start from a fresh player.
				Sprite.defaultSprite.resetGame(true);
			}
		});
	}
}
