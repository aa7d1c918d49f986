/*
 * Runs a 176 by 220 game screen as a state machine. drawScreen switches on the state field, draws
 * that screen, polls InputHandler and moves to the next state, while handleLeftKey and
 * handleRightKey give the soft-key actions for the same states. A game start goes through
 * preloadAndEnter, which runs the 19-step preload state 29 once, then enterState, which prepares
 * the player sprite and enters state 4, where the scene loads one step per frame until state 5
 * plays it. The MIDlet constructor decrypts the bundled /_bb resource into a string table and
 * banner image, and run shows that banner for a fixed number of frames before raising runState,
 * which gates currentTimeMillis, openResource and currentDisplayable. Much of the shared state is
 * static (level, sound flags, text tables, runState), so other classes read and set it directly.
 */
package unnamed;

import com.obvilio.test.GMidlet;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Created only when state 1 finishes loading, and record 1 holds the saved player state; until
	 * then it is null, so every title, save and continue path relies on state 1 having completed.
	 */
	private RecordStorage session;
	/**
	 * Save-slot cursor for state 25; left and right wrap it within 0..2.
	 */
	private int selectedSlot;
	/**
	 * Title entry 0..5, wrapping at both ends; it selects the label texts[43 + menuIndex] and the
	 * action taken by selectTitleEntry.
	 */
	private int menuIndex;
	/**
	 * Level that state 4 loads; enterLoading compares it with GameScene.currentScene to decide
	 * whether the scene must be rebuilt.
	 */
	public static int currentLevel;
	public static int maxLevel;
	/**
	 * Text of the current help page, and the character offset of its first page; the offset
	 * advances by stringParams[1] per page and returns to 0 after the last.
	 */
	private String text;
	private int textOffset;
	/**
	 * Screen id read by drawScreen and both soft-key handlers; starts at 1 so the first frames run
	 * the startup loader.
	 */
	private int state;
	/**
	 * Step counter for the staged loaders in states 1, 4 and 29, reset to 0 before each run and
	 * incremented once per frame.
	 */
	private int cursor;
	/**
	 * Set by enterLoading when the requested level is already the loaded scene, so state 4 skips
	 * reloading and only waits five frames.
	 */
	private boolean isCurrentLevel;
	private GameScene gameScene;
	public static SoundLoader soundPlayer;
	private boolean introDone;
	public boolean inIntro;
	/**
	 * State that preloadAndEnter hands to enterState once the preload in state 29 is done.
	 */
	private int pendingState;
	/**
	 * Five values filled by ResourceReader.readStringEntry; the page count is (p[0] - 1) / p[1] +
	 * 1, p[1] is also the offset step per page, and p[1..4] go to GraphicsUtil.drawWrappedText as
	 * layout.
	 */
	private static int[] stringParams;
	public static String[] texts;
	public static String[] menuTexts;
	public static String[] labels;
	/**
	 * Amount the level picker in state 16 moves per key press; key code 128 toggles it between 1
	 * and 10.
	 */
	private int step;
	/**
	 * Lets state 4 draw one frame before any loading starts, so the loading screen appears before
	 * the first slow step.
	 */
	private boolean wasDrawn;
	private String subtitle;
	/**
	 * Set to 3, 10, 11 or 21 at points in the screen flow; no method in this class reads it.
	 */
	public int transition;
	/**
	 * 1-based page number of the help text, shared by drawScreen and handleLeftKey so both page
	 * the same way.
	 */
	private static int pageIndex;
	/**
	 * State to return to when the pause screen, state 23, is left with the right key.
	 */
	private int previousState;
	/**
	 * Recorded by setTargetOption; optionState starts at 0 and becomes -1 after the first call,
	 * which is the condition for restarting music when leaving pause.
	 */
	private int optionIndex;
	private int optionState;
	/**
	 * Must be true for the left or right key to open the status screen or in-game menu during
	 * play.
	 */
	public boolean canRespond;
	private boolean needsReset;
	public static int fontHeight;
	public static int charWidth;
	/**
	 * subState and subSubState are nested screen modes: in the shop and save-slot screens,
	 * subSubState 0 means browsing and 1 means the quantity or confirmation box is open;
	 * selectedItem is the shop row 0..13.
	 */
	private int subState;
	private int subSubState;
	private int selectedItem;
	/**
	 * Shop description scrolling: scrollTicks counts frames, scrollOffset is the vertical shift in
	 * pixels, and scrollLimit is the delay in frames before scrolling starts (30, or 0 while it
	 * repeats).
	 */
	private int scrollTicks;
	private int scrollOffset;
	private int scrollLimit;
	/**
	 * One buffer shared by replaceToken, drawSaveSlots and the ending screen; each clears it
	 * before use, so no caller may hold its contents across another of these calls.
	 */
	private static StringBuffer textBuilder;
	/**
	 * In-game menu entry 0..5, wrapping; drawHud shows its label and selectMenuItem acts on it.
	 */
	private int menuChoice;
	/**
	 * exitPending is true while the in-game menu is open (the scene is paused with it);
	 * exitConfirmed marks that entry 4 has been pressed once and waits for a second press.
	 */
	public boolean exitPending;
	public boolean exitConfirmed;
	public static boolean soundOn;
	/**
	 * Where applySoundSetting returns: 0 to the title with default selection, 1 to the title
	 * keeping the selection, 2 back to play.
	 */
	private int option;
	public static boolean musicEnabled;
	/**
	 * Working copy of soundOn edited in state 14; it is written back to soundOn only when the
	 * setting is applied.
	 */
	private boolean soundToggle;
	/**
	 * Toast shown for 8 draws; toastX and toastY hold the text and outline colours passed to
	 * showToast, not a position.
	 */
	private int toastTimer;
	private String toastText;
	private int toastX;
	private int toastY;
	/**
	 * Current line pair and frame counter used by drawWrappedText to cycle long hint text two
	 * lines at a time.
	 */
	private int pageTextIndex;
	private int pageTicks;
	/**
	 * Units to buy in the shop quantity box, kept at 1 or more and capped by money and inventory
	 * room.
	 */
	private int quantity;
	/**
	 * First visible shop row; the list shows four of the 14 rows, so it stays within 0..10.
	 */
	private int scrollStart;
	/**
	 * Three bytes per save slot are printed by drawSaveSlots, but only for slots whose slotUsed
	 * flag is set; with no flag set the screen shows the empty message instead.
	 */
	private static byte[][] saveSlots;
	private boolean[] slotUsed;
	/**
	 * Where the exit prompt returns on the right key: 0 to the title, anything else back to play.
	 */
	private int exitReturn;
	private static String[] promoLines;
	private Image logoImage;
	/**
	 * Twenty entries, filled by loadBanner with the decimal text of 4-byte integers and then
	 * passed one per splash paint through decodeString; entries 0, 7 and 16 feed the checksum
	 * methods.
	 */
	private static String[] stringTable;
	/**
	 * Raw bytes of /_bb read at class load, replaced by the decrypted payload in loadBanner and
	 * then set to null once the image is built.
	 */
	private static byte[] data;
	private int paintCount = 0;
	/**
	 * 64 ms per splash frame and 2048 ms in total, so run shows the banner for 2048 / 64 = 32
	 * frames.
	 */
	private int frameMillis;
	private long totalMillis;
	private static long elapsedMillis;
	private static MIDlet midlet;
	private Image bannerImage;
	/**
	 * Required value of the first byte of the packed data; decrypt rejects input that does not
	 * start with it.
	 */
	private byte magic = 2;
	/**
	 * RC4 permutation and its two indices, kept between rc4Crypt calls so consecutive calls
	 * continue one keystream.
	 */
	private final byte[] rc4State = new byte[256];
	private int rc4I;
	private int rc4J;
	/**
	 * SHA-1 chaining words, bit count, partial-block buffer and its fill length, plus the 80-word
	 * schedule; sha1Reset allocates the buffers and sha1Finish releases them.
	 */
	private int hash0;
	private int hash1;
	private int hash2;
	private int hash3;
	private int hash4;
	private long byteCount;
	private int bufferLen;
	private byte[] blockBuffer;
	private int[] wordBuffer;
	/**
	 * 0 while the splash runs, raised to 1 at the end of run; currentTimeMillis, openResource,
	 * currentDisplayable and paint all branch on it.
	 */
	private static int runState;
	/**
	 * checkSeed0, checkSeed7 and checkSeed16 are the values compared by verifyChecksum0,
	 * verifyChecksum1 and verifyChecksum2.
	 */
	private static int checkSeed0 = -1835821653;
	private static long checkSeed1 = -685469301;
	private static int checkSeed2 = -1621937855;
	private static long checkSeed3 = -72193853;
	private static int checkSeed4 = 1257178899;
	private static long checkSeed5 = -2048647988;
	private static int checkSeed6 = -96620827;
	private static long checkSeed7 = 664280620;
	private static int checkSeed8 = -1188963177;
	private static long checkSeed9 = 681712766;
	private static int checkSeed10 = -1620181059;
	private static long checkSeed11 = 1313134860;
	private static int checkSeed12 = -1564829454;
	private static long checkSeed13 = 2113717540;
	private static int checkSeed14 = 1386344459;
	private static long checkSeed15 = -96620827;
	private static int checkSeed16 = -878719529;
	private static long checkSeed17 = 2113717540;
	private static int checkSeed18 = 1402502940;
	private static long checkSeed19 = -779149751;

	static {
		// The size 20 matches the 20 integers loadBanner reads and the 20 splash paints that
		// decode them.
		stringTable = new String[20];
		data = new byte[2915];
		runState = 0;
		maxLevel = 21;
		stringParams = new int[5];
		pageIndex = 1;
		int[][] positions = {{113, 150}, {73, 115}, {153, 115}};
		promoLines = new String[]{"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
				"wap.studio.example"};
		byte[] buffer = new byte[2915];
		try {
			// "".getClass() is String.class, so the absolute path resolves from the root of the
			// application's resources.
			InputStream resourceAsStream = "".getClass().getResourceAsStream("/_bb");
			// A single read may fill less than the buffer, and any failure is swallowed, leaving
			// data zero-filled; decrypt then fails its first-byte check and loadBanner ends the
			// MIDlet.
			resourceAsStream.read(data);
			resourceAsStream.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Starts in state 1 so the first drawScreen frames run the startup loader, and creates the
	 * shared text buffer and slot arrays.
	 */
	public GameCanvas() {
		step = 1;
		state = 1;
		cursor = 0;
		textBuilder = new StringBuffer();
		saveSlots = new byte[3][3];
		slotUsed = new boolean[3];
	}

	/**
	 * Resets input first so the key that chose the entry does not carry into the next screen.
	 */
	private void selectTitleEntry() {
		InputHandler.getInstance().reset();
		switch (menuIndex) {
			case 0:
				// With a save present, starting a new game first asks for confirmation in state
				// 26, which deletes the save.
				if (session.hasValidRecord(1)) {
					state = 26;
					break;
				}
				needsReset = true;
				// state is 2 here, and enterState(2) takes the fresh-game branch at level 0.
				preloadAndEnter(state);
				break;
			case 1:
				// Continue loads record 1 through preloadAndEnter(25); without a save, state 27
				// only shows a message.
				if (session.hasValidRecord(1)) {
					preloadAndEnter(25);
					break;
				}
				state = 27;
				break;
			case 2:
				// Option 1 makes applySoundSetting return to the title without changing the
				// selected entry.
				openSoundSetting(1);
				break;
			case 3:
				openTextPage(10);
				break;
			case 4:
				openTextPage(11);
				break;
			case 5:
				// Return code 0 sends the right key of the exit prompt back to the title.
				requestExit(0);
				break;
			default:
				break;
		}
	}

	/**
	 * Stages 10 and 20 show string entry 0 and stage 11 shows entry 1, all on the same page
	 * screen; the stage kept in state decides where the right key leads (10 and 11 to the title,
	 * 20 back to play). Any other value changes nothing.
	 */
	private void openTextPage(int stage) {
		switch (stage) {
			case 10:
			case 20:
				text = ResourceReader.readStringEntry("/res/string.bin", 0, stringParams);
				textOffset = 0;
				state = stage;
				pageIndex = 1;
				break;
			case 11:
				text = ResourceReader.readStringEntry("/res/string.bin", 1, stringParams);
				textOffset = 0;
				state = stage;
				pageIndex = 1;
				break;
			default:
				break;
		}
	}

	/**
	 * Game-over screen; its left key continues from the save and its right key goes to the title.
	 */
	public final void showGameOver() {
		state = 6;
	}

	/**
	 * Goes straight to enterState(25), bypassing preloadAndEnter, so the load runs even if the
	 * state 29 preload has not yet run.
	 */
	private void continueFromSave() {
		if (session.hasValidRecord(1)) {
			transition = 11;
			enterState(25);
		} else {
			resetMenu();
		}
	}

	/**
	 * The subtitle is drawn by state 4 while the level loads; cursor and wasDrawn are reset so
	 * loading starts on the second frame.
	 */
	private void enterLoading() {
		isCurrentLevel = currentLevel == GameScene.currentScene;
		cursor = 0;
		wasDrawn = false;
		state = 4;
		subtitle = labels[RandomSource.nextSharedBounded(4) + 2];
	}

	/**
	 * The save is written before currentLevel changes, so record 1 holds the sprite as it left the
	 * previous level.
	 */
	public final void startLevel(int level) {
		transition = 3;
		session.saveRecord(Sprite.defaultSprite.writeState(), 1);
		currentLevel = level;
		enterLoading();
	}

	/**
	 * Does one frame of the current state: each case both draws and reads keys, so state changes
	 * take effect on the next call.
	 */
	public final void drawScreen(Graphics graphics) {
		switch (state) {
			case 1: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				graphics.setColor(16678828);
				graphics.drawString("\u8bfb\u53d6\u6570\u636e\u4e2d", 88, 154, 17);
				drawSliderBar(graphics, 180, 117, cursor, 6, 1179603);
				// Runs one startup load stage per frame with the cursor as stage number; when it
				// reports done, the record store, font metrics and title screen are set up.
				if (GameScene.loadStage(cursor++)) {
					session = new RecordStorage("XJActS40", 1);
					InputHandler input = InputHandler.getInstance();
					// Cached once here; layouts throughout this class use fontHeight and
					// charWidth, so they are 0 until startup finishes.
					fontHeight = input.font.getHeight();
					charWidth = input.font.charWidth('\u4f60');
					InputHandler.getInstance().reset();
					returnToTitle(true);
					soundToggle = soundOn;
				}
				break;
			}
			case 2: {
				int barWidth = 80;
				// Alternates the bar width between 80 and 86 every three frames, giving a pulse;
				// at 80 the bar spans x 48 to 128.
				if (InputHandler.getInstance().frameCount % 6 >= 3) {
					barWidth = 86;
				}
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 16777215);
				graphics.drawImage(GameScene.cgBackground, 88, 25, 17);
				graphics.drawImage(GameScene.cgImage, 88, 85, 17);
				graphics.setColor(7100529);
				graphics.fillRect((176 - barWidth) / 2, 190, barWidth, 21);
				graphics.setColor(5028947);
				graphics.drawLine((176 - barWidth) / 2 - 1, 189, (barWidth + 176) / 2 + 1, 189);
				graphics.drawLine((176 - barWidth) / 2 - 1, 211, (barWidth + 176) / 2 + 1, 211);
				GameScene.effectFrames.drawFrame(graphics, (176 - barWidth) / 2 + 1, 188, Integer.MIN_VALUE, 0);
				GameScene.effectFrames.drawFrame(graphics, (barWidth + 176) / 2 - 1, 188, 0, 0);
				// Centres the label vertically in the 21-pixel bar; anchor 17 is TOP | HCENTER.
				GraphicsUtil.drawOutlinedText(graphics, texts[43 + menuIndex], 88, 190 + (21 - fontHeight) / 2, 17,
						16019864, 16777215);
				// Key codes 1 and 2 move the entry down and up the list with wrap-around; 16
				// activates it.
				int key = InputHandler.getInstance().pollKey();
				if (key == 1) {
					if (menuIndex > 0) {
						menuIndex--;
						break;
					}
					menuIndex = 5;
					break;
				}
				if (key == 2) {
					if (menuIndex < 5) {
						menuIndex++;
						break;
					}
					menuIndex = 0;
					break;
				}
				if (key == 16) {
					selectTitleEntry();
				}
				break;
			}
			case 3:
				break;
			case 4: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				// inIntro is set after the first preload, in which case the screen shows labels[2]
				// and a full bar instead of the random tip and live progress.
				if (!inIntro) {
					graphics.setColor(16678828);
					if (subtitle != null) {
						wrapTextLines(graphics, subtitle, 136, 20, 35, fontHeight + 2, 20, 8781290, 8781290, true);
					}
					graphics.setColor(7368816);
					graphics.drawString(texts[1], 88, 154, 17);
					drawSliderBar(graphics, 180, 117, cursor, 5, 1179603);
				} else {
					graphics.setColor(16678828);
					if (subtitle != null) {
						wrapTextLines(graphics, labels[2], 136, 20, 35, fontHeight + 2, 20, 8781290, 8781290, true);
					}
					graphics.setColor(7368816);
					graphics.drawString(texts[1], 88, 154, 17);
					drawSliderBar(graphics, 180, 117, 1, 1, 1179603);
				}
				transition = 21;
				// Loading runs one step per frame, starting from the second frame
				if (wasDrawn) {
					// With the scene already loaded, the cursor only counts frames: play begins on
					// the frame where cursor reaches 5.
					if (isCurrentLevel) {
						if (cursor == 5) {
							transition = 10;
							gameScene.reset();
							if (needsReset) {
								gameScene.startTransition(2, 0, 0, 0);
								needsReset = false;
							}
							resetInput();
							state = 5;
						}
					} else if (cursor == 0) {
						if (gameScene != null) {
							gameScene.release();
						}
					} else if (GameScene.loadScene(this, currentLevel, cursor - 1)) {
						transition = 10;
						gameScene = GameScene.getInstance();
						state = 5;
						gameScene.reset();
						if (needsReset) {
							gameScene.startTransition(2, 0, 0, 0);
							needsReset = false;
						}
						GameScene.loadSound();
						resetInput();
					}
					cursor++;
				}
				wasDrawn = true;
				break;
			}
			case 5:
				// Blink while the timer runs: skip every other frame
				if (GameScene.pendingAction > 0 && (--GameScene.pendingAction & 1) != 0) {
					break;
				}
				gameScene.update();
				gameScene.paint(graphics);
				break;
			case 6: {
				// Game over screen, whose left key, code 16 here, continues from the save.
				drawFrame(graphics, 0, 0, 176, 220);
				drawWrappedLines(graphics, texts[3], 88, 80 - fontHeight - 1, 106, 2374762, 16711125, 17);
				drawSoftKeys(graphics, 56, 57);
				switch (InputHandler.getInstance().pollKey()) {
					case 16:
						continueFromSave();
						break;
					default:
						break;
				}
				break;
			}
			case 7:
				state = 7;
				break;
			case 8:
				break;
			case 10:
			case 11:
			case 20: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 3749195);
				graphics.setColor(1186095);
				graphics.drawRect(1, 1, 173, 217);
				graphics.setColor(9040112);
				graphics.drawRect(0, 0, 175, 219);
				// For example p[0] = 250 and p[1] = 100 give 249 / 100 + 1 = 3 pages; the left
				// soft-key label appears only when there is more than one page.
				int pages = (stringParams[0] - 1) / stringParams[1] + 1;
				if (pages > 1) {
					drawSoftKeys(graphics, 15, 12);
				} else {
					drawSoftKeys(graphics, -1, 12);
				}
				graphics.setColor(16561812);
				GraphicsUtil.drawWrappedText(graphics, text, textOffset, stringParams[1], stringParams[2],
						stringParams[3], stringParams[4], 20);
				// Same paging as handleLeftKey: advance one page, wrapping to page 1 after the
				// last.
				if (InputHandler.getInstance().pollKey() == 16 && pages > 1) {
					if (pageIndex < pages) {
						textOffset += stringParams[1];
						pageIndex++;
						break;
					}
					textOffset = 0;
					pageIndex = 1;
				}
				break;
			}
			case 12:
				break;
			case 13:
				break;
			case 14: {
				// Keys are read before the hint is drawn, because drawWrappedText may clear the
				// key state while drawing long text.
				int key = InputHandler.getInstance().pollKey();
				drawFrame(graphics, 0, 0, 176, 220);
				graphics.setColor(11796223);
				if (soundToggle) {
					graphics.drawString(texts[54], 88, 110, 33);
				} else {
					graphics.drawString(texts[55], 88, 110, 33);
				}
				drawWrappedText(graphics, "\u5de6\u53f3\u952e\u8c03\u8282\u5f00\u5173", 136, 125, 2374762, 16711125,
						false);
				drawSoftKeys(graphics, 11, 12);
				// Any of key codes 1, 2, 4 or 8 flips the pending setting; 16 applies it.
				switch (key) {
					case 1:
					case 2:
					case 4:
					case 8:
						soundToggle = !soundToggle;
						break;
					case 16:
						applySoundSetting();
						break;
					default:
						break;
				}
				break;
			}
			case 15: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				graphics.setColor(255);
				graphics.drawString(texts[0], 88, 110, 17);
				InputHandler input = InputHandler.getInstance();
				int key = input.pollKey();
				// Key code 65536 loads the current level, and 131072 returns to the title without
				// touching music.
				if (key == 65536) {
					enterLoading();
					break;
				}
				if (key == 131072) {
					state = 2;
					input.reset();
				}
				break;
			}
			// Level picker: for example with step 10 at level 15, code 2 tries 25, which is not
			// below 21, so it wraps to 0; code 1 below zero wraps to 20.
			case 16: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				graphics.setColor(255);
				graphics.drawRect(30, 20, 116, 170);
				graphics.drawString(new StringBuffer().append("[   Level ").append(currentLevel).append("    ]")
						.toString(), 88, 110, 17);
				switch (InputHandler.getInstance().pollKey()) {
					case 1:
						if (currentLevel - step >= 0) {
							currentLevel -= step;
							break;
						}
						currentLevel = 20;
						break;
					case 2:
						if (currentLevel + step < 21) {
							currentLevel += step;
							break;
						}
						currentLevel = 0;
						break;
					case 16:
						// enterState(16) takes the newGame branch, which keeps the picked
						// currentLevel.
						preloadAndEnter(state);
						break;
					case 128:
						if (step == 1) {
							step = 10;
							break;
						}
						step = 1;
						break;
					default:
						break;
				}
				break;
			}
			case 17: {
				drawLogo(graphics);
				// Uses getKeyState rather than pollKey, so a held key keeps triggering the promo
				// request.
				switch (InputHandler.getInstance().getKeyState()) {
					case 16:
						openPromo();
						break;
					default:
						break;
				}
				break;
			}
			case 19: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 7249401);
				graphics.setColor(1186095);
				graphics.drawRect(1, 1, 173, 217);
				graphics.drawLine(1, 105, 174, 105);
				graphics.setColor(9040112);
				graphics.drawRect(0, 0, 175, 219);
				graphics.drawLine(0, 104, 176, 104);
				GameScene.uiFrames.drawFrame(graphics, 75, 10, 0, 0);
				// Each bar fills value * 109 / maximum pixels; each number is drawn, then drawn
				// again to get the x where the separator frame 21 and the maximum go.
				drawBar(graphics, 33, 40, 110, 4, Sprite.defaultSprite.health, Sprite.defaultSprite.maxHealth,
						16767597, 16722432);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 68, 35, Sprite.defaultSprite.health);
				int healthX = GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 68, 35,
						Sprite.defaultSprite.health);
				GameScene.uiFrames.drawFrame(graphics, healthX, 35, 21, 0);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, healthX + 7, 35,
						Sprite.defaultSprite.maxHealth);
				drawBar(graphics, 33, 52, 110, 4, Sprite.defaultSprite.stamina, Sprite.defaultSprite.maxStamina,
						7992319, 1869567);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 68, 47, Sprite.defaultSprite.stamina);
				int manaX = GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 68, 47,
						Sprite.defaultSprite.stamina);
				GameScene.uiFrames.drawFrame(graphics, manaX, 47, 21, 0);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, manaX + 7, 47, Sprite.defaultSprite.maxStamina);
				drawBar(graphics, 33, 64, 110, 4, Sprite.defaultSprite.experience,
						Sprite.defaultSprite.maxExperience, 12451765, 2935830);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 68, 59,
						Sprite.defaultSprite.experience);
				int experienceX = GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 68, 59,
						Sprite.defaultSprite.experience);
				GameScene.uiFrames.drawFrame(graphics, experienceX, 59, 21, 0);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, experienceX + 7, 59,
						Sprite.defaultSprite.maxExperience);
				GraphicsUtil.drawOutlinedText(graphics, texts[58], 30, 72, 20, 16766626, 7094289);
				// Each stat value starts one wide character plus 2 pixels right of its label.
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 30 + charWidth + 2, 77,
						Sprite.defaultSprite.attackPower);
				GraphicsUtil.drawOutlinedText(graphics, texts[59], 70, 72, 20, 16766626, 7094289);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 70 + charWidth + 2, 77,
						Sprite.defaultSprite.defense);
				GraphicsUtil.drawOutlinedText(graphics, texts[60], 110, 72, 20, 16766626, 7094289);
				GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 110 + charWidth + 2, 77,
						Sprite.defaultSprite.attackBonus);
				GraphicsUtil.drawOutlinedText(graphics, texts[61], 50, 111, 20, 1535826, 16777215);
				GraphicsUtil.drawOutlinedText(graphics, texts[62], 50 + 3 * charWidth, 111, 20, 16776672, 16715103);
				drawSoftKeys(graphics, -1, 12);
				switch (InputHandler.getInstance().pollKey()) {
					case 1:
					case 16:
						break;
					case 2:
						switch (subState) {
							case 0:
								subSubState = 0;
								selectedItem = 0;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			}
			case 22: {
				drawFrame(graphics, 0, 0, 176, 220);
				drawShop(graphics);
				switch (InputHandler.getInstance().pollKey()) {
					// While browsing, key codes 1 and 2 reset the shop to subState 1; in the
					// quantity box 1 lowers the count (not below 1).
					case 1:
						switch (subSubState) {
							case 0:
								subState = 1;
								selectedItem = 0;
								subSubState = 0;
								scrollStart = 0;
								toastTimer = 0;
								break;
							case 1:
								if (quantity > 1) {
									quantity--;
								}
								break;
							default:
								break;
						}
						break;
					case 2:
						switch (subSubState) {
							case 0:
								subState = 1;
								selectedItem = 0;
								subSubState = 0;
								scrollStart = 0;
								toastTimer = 0;
								break;
							case 1: {
								// Raises the count only if one more unit is affordable and fits;
								// for example price 30, money 100, count 3: 4 * 30 = 120 > 100, so
								// it stays 3.
								ItemInfo item = GameScene.items[GameScene.shopItems[selectedItem]];
								if ((quantity + 1) * item.getPrice() <= Sprite.defaultSprite.getMoney()
										&& Sprite.defaultSprite.inventory.hasRoom(GameScene.shopItems[selectedItem],
												quantity + 1)) {
									quantity++;
								}
								break;
							}
							default:
								break;
						}
						break;
					case 4:
						switch (subSubState) {
							case 0:
								scrollTicks = 0;
								scrollOffset = 0;
								// Moving up from the top visible row scrolls the window first;
								// moving up from row 0 wraps to row 13 with rows 10..13 shown.
								if (selectedItem > 0) {
									if (selectedItem == scrollStart) {
										scrollStart--;
									}
									selectedItem--;
									break;
								}
								selectedItem = 13;
								scrollStart = 10;
								break;
							default:
								break;
						}
						break;
					case 8:
						switch (subSubState) {
							case 0:
								scrollTicks = 0;
								scrollOffset = 0;
								// At the bottom visible row the window scrolls one row down before
								// the cursor moves, and leaving row 13 wraps both to 0.
								if (selectedItem - scrollStart == 3) {
									scrollStart++;
								}
								if (selectedItem < 13) {
									selectedItem++;
									break;
								}
								selectedItem = 0;
								scrollStart = 0;
								break;
							default:
								break;
						}
						break;
					case 16:
						buySelectedItem();
						break;
					default:
						break;
				}
				break;
			}
			case 23: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				// Pause screen; only the right key, via handleRightKey, leaves it.
				GraphicsUtil.drawOutlinedText(graphics, "\u6e38\u620f\u6682\u505c\u4e2d", 88, 110, 65, 7949, 6246231);
				GraphicsUtil.drawOutlinedText(graphics, "\u8fd4\u56de", 173, 217, 40, 16724655, 16773566);
				break;
			}
			case 25: {
				drawSaveSlots(graphics);
				// Key codes 4 and 8 move among the three slots with wrap-around; 16 opens the
				// confirmation only if record 1 exists, and a second 16 loads it.
				switch (InputHandler.getInstance().pollKey()) {
					case 4:
						switch (subSubState) {
							case 0:
								if (selectedSlot > 0) {
									selectedSlot--;
									break;
								}
								selectedSlot = 2;
								break;
							default:
								break;
						}
						break;
					case 8:
						switch (subSubState) {
							case 0:
								if (selectedSlot < 2) {
									selectedSlot++;
									break;
								}
								selectedSlot = 0;
								break;
							default:
								break;
						}
						break;
					case 16:
						switch (subSubState) {
							case 0:
								if (session.hasValidRecord(1)) {
									subSubState = 1;
								}
								break;
							case 1:
								preloadAndEnter(state);
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				break;
			}
			case 26: {
				drawFrame(graphics, 0, 0, 176, 220);
				// Shown before a new game overwrites an existing save.
				drawWrappedLines(graphics, texts[22], 88, 60, 116, 16769208, 6106643, 17);
				drawSoftKeys(graphics, 56, 57);
				switch (InputHandler.getInstance().pollKey()) {
					case 16:
						// The save is deleted before preloadAndEnter(26), which enterState treats as a
						// new game.
						session.deleteRecord();
						transition = 11;
						preloadAndEnter(state);
						break;
					default:
						break;
				}
				break;
			}
			case 27: {
				// Shown when continue is chosen without a save; only the right key leaves it.
				drawFrame(graphics, 0, 0, 176, 220);
				drawWrappedLines(graphics, texts[27], 88, 110, 116, 16769208, 6106643, 17);
				drawSoftKeys(graphics, -1, 12);
				break;
			}
			case 29: {
				// Reached only if state 29 is entered after the preload has finished; it then just
				// clears inIntro.
				if (introDone) {
					inIntro = false;
					break;
				}
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				graphics.setColor(16678828);
				wrapTextLines(graphics, labels[2], 136, 20, 35, fontHeight + 2, 20, 8781290, 8781290, true);
				graphics.setColor(7368816);
				graphics.drawString(texts[1], 88, 154, 17);
				drawSliderBar(graphics, 180, 117, cursor, 19, 1179603);
				// Preloading takes 19 steps, one per frame. introDone makes later preloadAndEnter
				// calls skip this state.
				if (GameScene.loadAnimSet(cursor++)) {
					introDone = true;
					inIntro = true;
					transition = 11;
					// inIntro is true during this call, so a fresh game clears the effect frame
					// instead of loading sound, and state 4 shows the intro text.
					enterState(pendingState);
				}
				break;
			}
			case 30: {
				drawFrame(graphics, 0, 0, 176, 220);
				// The newline between the two texts makes wrapTextLines start the second on its
				// own line.
				textBuilder.delete(0, textBuilder.length());
				textBuilder.append(texts[53]);
				textBuilder.append("\n");
				textBuilder.append(texts[3]);
				drawWrappedLines(graphics, textBuilder.toString(), 88, 78, 116, 16769208, 6106643, 17);
				drawSoftKeys(graphics, 11, 12);
				switch (InputHandler.getInstance().pollKey()) {
					case 16:
						// finished is cleared before leaving, whichever key is used.
						gameScene.finished = false;
						resetMenu();
						break;
					default:
						break;
				}
				break;
			}
			case 32: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				drawSoftKeys(graphics, 56, 57);
				// Consumes key presses so they do not carry over; only the right key, which
				// returns to the title, leaves this state.
				InputHandler.getInstance().pollKey();
				break;
			}
			case 33: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(255);
				GraphicsUtil.drawOutlinedText(graphics, "\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", 88, 110, 17,
						16724655, 16773566);
				drawSoftKeys(graphics, 11, 12);
				// Uses getKeyState, so the held key ends the MIDlet as soon as it is read.
				switch (InputHandler.getInstance().getKeyState()) {
					case 16:
						GameMidlet.getInstance().notifyDestroyed();
						break;
					default:
						break;
				}
				break;
			}
			case 34: {
				GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
				graphics.setClip(0, 0, 176, 220);
				graphics.setColor(255);
				drawWrappedLines(graphics, "\u662f\u5426\u8fdb\u5165\u66f4\u591a\u6e38\u620f\uff1f", 88, 78, 116,
						16724655, 16773566, 17);
				drawSoftKeys(graphics, 11, 12);
				switch (InputHandler.getInstance().getKeyState()) {
					case 16:
						openMoreGames();
						break;
					default:
						break;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Until the first preload completes, any start goes through state 29 with the cursor reset so
	 * loadAnimSet begins at step 0; afterwards it enters the target at once.
	 */
	private void preloadAndEnter(int nextState) {
		pendingState = nextState;
		transition = 11;
		if (introDone) {
			enterState(pendingState);
			return;
		}
		state = 29;
		cursor = 0;
	}

	/**
	 * Three cases: 2 and 26 start a fresh game at level 0; 25 loads record 1 into the sprite; any
	 * other value calls newGame at the current level. All reset the spawn point and go to state 4.
	 */
	private void enterState(int target) {
		if (target != 2 && target != 26) {
			if (target == 25) {
				Sprite.defaultSprite.readState(session.loadRecord(1));
				GameScene.startSpawnX = 0;
				GameScene.startSpawnY = 0;
				enterLoading();
				GameScene.clearEffectFrame();
				return;
			}
			Sprite.defaultSprite.newGame();
			GameScene.startSpawnX = 0;
			GameScene.startSpawnY = 0;
			enterLoading();
		} else {
			currentLevel = 0;
			Sprite.defaultSprite.resetGame(true);
			currentTimeMillis();
			enterLoading();
			GameScene.startSpawnX = 0;
			GameScene.startSpawnY = 0;
			needsReset = true;
			// During the intro the sound load is skipped and the effect frame is cleared instead.
			if (inIntro) {
				GameScene.clearEffectFrame();
				return;
			}
			GameScene.loadSound();
		}
	}

	/**
	 * Keeps previousState unchanged when already paused, so a second pause does not make state 23
	 * its own return target.
	 */
	public final void pauseGame() {
		if (soundPlayer != null) {
			soundPlayer.reset();
		}
		if (state != 23) {
			previousState = state;
		}
		InputHandler.getInstance().clearKeyState();
		state = 23;
	}

	/**
	 * Clears both the held-key state and the queued input, so a key that changed the screen is not
	 * read again by the next one.
	 */
	public static void resetInput() {
		InputHandler.getInstance().clearKeyState();
		InputHandler.getInstance().reset();
	}

	/**
	 * Left soft key: mostly repeats the code-16 action of the same state in drawScreen.
	 */
	public final void handleLeftKey() {
		switch (state) {
			case 2:
				selectTitleEntry();
				break;
			case 5:
				// During play it opens the status screen if nothing is paused or open; with the
				// menu open it selects the entry; with an exit confirmation pending it confirms.
				if (!GameScene.paused && !exitPending && Sprite.defaultSprite.enabled && canRespond) {
					openStatus(0);
					resetInput();
					break;
				}
				if (exitPending && !exitConfirmed) {
					selectMenuItem();
					break;
				}
				if (exitConfirmed) {
					confirmExit();
				}
				break;
			case 6:
				continueFromSave();
				break;
			case 10:
			case 11:
			case 20: {
				int pages = (stringParams[0] - 1) / stringParams[1] + 1;
				if (pages > 1) {
					if (pageIndex < pages) {
						textOffset += stringParams[1];
						pageIndex++;
						break;
					}
					textOffset = 0;
					pageIndex = 1;
				}
				break;
			}
			case 14:
				applySoundSetting();
				break;
			case 17:
				openPromo();
				break;
			case 22:
				buySelectedItem();
				break;
			case 26:
				session.deleteRecord();
				transition = 11;
				preloadAndEnter(state);
				break;
			case 30:
				gameScene.finished = false;
				resetMenu();
				resetInput();
				break;
			case 33:
				GameMidlet.getInstance().notifyDestroyed();
				break;
			case 34:
				openMoreGames();
				break;
			default:
				break;
		}
		System.out.println("pressed left key !");
	}

	/**
	 * Right soft key: mostly backs out of the current screen.
	 */
	public final void handleRightKey() {
		switch (state) {
			case 5:
				// During play the first press opens the in-game menu by pausing the scene, the
				// next closes it, and a pending exit confirmation is cancelled instead.
				if (!GameScene.paused && !exitPending && Sprite.defaultSprite.enabled && canRespond) {
					exitPending = true;
					GameScene.paused = true;
					menuChoice = 0;
					break;
				}
				if (exitPending && !exitConfirmed) {
					closeMenu();
					resetInput();
					break;
				}
				if (exitConfirmed) {
					exitConfirmed = false;
				}
				break;
			case 6:
				returnToTitle(false);
				GameScene.reloadImages();
				break;
			case 10:
			case 11:
				returnToTitle(false);
				break;
			case 14:
				switch (option) {
					case 0:
						returnToTitle(true);
						break;
					case 1:
						returnToTitle(false);
						break;
					case 2:
						enterPlaying();
						break;
					default:
						break;
				}
				break;
			case 17:
				GameMidlet.getInstance().notifyDestroyed();
				break;
			case 19:
				switch (subState) {
					case 0:
						enterPlaying();
						break;
					default:
						break;
				}
				resetInput();
				break;
			case 20:
				enterPlaying();
				break;
			case 22:
				switch (subState) {
					case 0:
						switch (subSubState) {
							case 0:
								enterPlaying();
								break;
							case 1:
								subSubState = 0;
								break;
							default:
								break;
						}
						break;
					case 1:
						switch (subSubState) {
							case 0:
								enterPlaying();
								break;
							case 1:
								subSubState = 0;
								break;
							default:
								break;
						}
						break;
					default:
						break;
				}
				resetInput();
				break;
			case 23:
				// setTargetOption always returns 0, so play receives 0 here; optionIndex only
				// records the index that was requested.
				if (soundPlayer != null && soundOn && optionState == -1) {
					soundPlayer.reset();
					soundPlayer.play(setTargetOption(optionIndex), -1);
				}
				state = previousState;
				resetInput();
				break;
			case 25:
				switch (subSubState) {
					case 0:
						// A save screen opened from play returns through resetMenu and clears the
						// flag, otherwise to the title.
						if (Sprite.defaultSprite.openedFromGame) {
							resetMenu();
							Sprite.defaultSprite.openedFromGame = false;
							break;
						}
						returnToTitle(false);
						break;
					case 1:
						subSubState = 0;
						break;
					default:
						break;
				}
				break;
			case 26:
				returnToTitle(true);
				break;
			case 27:
				returnToTitle(false);
				break;
			case 30:
				gameScene.finished = false;
				returnToTitle(false);
				menuIndex = 5;
				GameScene.reloadImages();
				resetInput();
				break;
			case 32:
				returnToTitle(true);
				break;
			case 33:
			case 34:
				// requestExit(0) comes from the title and requestExit(1) from the in-game menu, so
				// this returns to where the prompt was opened.
				if (exitReturn == 0) {
					returnToTitle(false);
				} else {
					enterPlaying();
				}
				resetInput();
				break;
			default:
				break;
		}
		System.out.println("pressed right key !");
	}

	/**
	 * Forwards the key code to the player sprite only while a scene is playing.
	 */
	public final void notifyKey(int keyCode) {
		if (Sprite.defaultSprite != null && state == 5) {
			Sprite.defaultSprite.applyLaunch(keyCode);
		}
	}

	/**
	 * With selectDefault the title cursor lands on continue when record 1 exists and on new game
	 * otherwise; false keeps the last entry. soundPlayer is used without a null check whenever
	 * soundOn is set.
	 */
	private void returnToTitle(boolean selectDefault) {
		state = 2;
		if (selectDefault) {
			if (session.hasValidRecord(1)) {
				menuIndex = 1;
			} else {
				menuIndex = 0;
			}
		}
		if (soundOn) {
			soundPlayer.reset();
			soundPlayer.setVolume(60);
			soundPlayer.play(setTargetOption(0), -1);
		}
		resetInput();
	}

	private void resetMenu() {
		returnToTitle(true);
		GameScene.reloadImages();
	}

	private void enterPlaying() {
		state = 5;
		resetInput();
	}

	/**
	 * Sorts the inventory by selection sort, sortOrder ascending and for equal order count
	 * descending, then moves entries with a non-zero column 3 ahead of those with zero.
	 */
	private void openStatus(int unused) {
		subState = 0;
		state = 19;
		resetScroll(30);
		toastTimer = 0;
		Inventory inventory = Sprite.defaultSprite.inventory;
		// Sort entries by item order, then by count descending
		for (int i = 0; i < inventory.entries.size() - 1; i++) {
			// Column 0 of an entry is its item id and column 4 its count.
			int id = inventory.getValue(0, i);
			int count = inventory.getValue(4, i);
			int best = i;
			int order = Inventory.findById(id).sortOrder;
			for (int k = i + 1; k < inventory.entries.size(); k++) {
				int otherId = inventory.getValue(0, k);
				int otherCount = inventory.getValue(4, k);
				int otherOrder = Inventory.findById(otherId).sortOrder;
				if (order > otherOrder || order == otherOrder && count < otherCount) {
					best = k;
					order = otherOrder;
					count = otherCount;
				}
			}
			if (i != best) {
				byte[] first = (byte[]) inventory.entries.elementAt(best);
				byte[] second = (byte[]) inventory.entries.elementAt(i);
				inventory.entries.setElementAt(first, i);
				inventory.entries.setElementAt(second, best);
			}
		}
		// Move entries with a non-zero flag in column 3 forward
		for (int i = 0; i < inventory.entries.size(); i++) {
			int marked = inventory.getValue(3, i) == 0 ? 0 : 1;
			if (marked == 0) {
				for (int k = i + 1; k < inventory.entries.size(); k++) {
					int otherMarked = inventory.getValue(3, k) == 0 ? 0 : 1;
					if (otherMarked != 0) {
						byte[] first = (byte[]) inventory.entries.elementAt(k);
						byte[] second = (byte[]) inventory.entries.elementAt(i);
						inventory.entries.setElementAt(first, i);
						inventory.entries.setElementAt(second, k);
						break;
					}
				}
			}
		}
	}

	/**
	 * The argument is ignored; scrolling always waits 30 frames.
	 */
	private void resetScroll(int unused) {
		scrollTicks = 0;
		scrollOffset = 0;
		scrollLimit = 30;
	}

	/**
	 * The label for entry 5 is drawn from a literal rather than texts. The left arrow passes frame
	 * 24 with the sign bit set (Integer.MIN_VALUE + 24), the right one plain 24, each placed two
	 * wide characters plus an arrow width from the centre.
	 */
	public final void drawHud(Graphics graphics) {
		int arrowWidth = GameScene.uiFrames.getFrameWidth(24);
		int arrowHeight = GameScene.uiFrames.getFrameHeight(24);
		int y = 220 - fontHeight;
		if (menuChoice == 5) {
			GraphicsUtil.drawOutlinedText(graphics, "\u9000\u51fa\u6e38\u620f", 88, y, 33, 16722432, 16777171);
		} else {
			GraphicsUtil.drawOutlinedText(graphics, texts[5 + menuChoice], 88, y, 33, 16722432, 16777171);
		}
		GameScene.uiFrames.drawFrame(graphics, 88 - (charWidth << 1) - arrowWidth,
				y - fontHeight / 2 - arrowHeight / 2, -2147483624, 0);
		GameScene.uiFrames.drawFrame(graphics, 88 + (charWidth << 1) + arrowWidth,
				y - fontHeight / 2 - arrowHeight / 2, 24, 0);
	}

	/**
	 * Entry 0 resumes, 1 opens sound settings returning to play, 2 the help page that returns to
	 * play, 3 the shop, 4 exits to the title on a second press, and 5 the exit prompt returning to
	 * play.
	 */
	private void selectMenuItem() {
		switch (menuChoice) {
			case 0:
				closeMenu();
				break;
			case 1:
				openSoundSetting(2);
				break;
			case 2:
				openTextPage(20);
				break;
			case 3:
				state = 22;
				subState = 0;
				selectedItem = 0;
				subSubState = 0;
				scrollStart = 0;
				resetScroll(30);
				toastTimer = 0;
				break;
			case 4:
				if (!exitConfirmed) {
					exitConfirmed = true;
					break;
				}
				confirmExit();
				break;
			case 5:
				requestExit(1);
				break;
			default:
				break;
		}
	}

	/**
	 * Key codes 1 and 4 move back and 2 and 8 forward through entries 0..5 with wrap-around.
	 */
	public final void updateMenuCursor() {
		switch (InputHandler.getInstance().pollKey()) {
			case 1:
			case 4:
				if (menuChoice > 0) {
					menuChoice--;
					break;
				}
				menuChoice = 5;
				break;
			case 2:
			case 8:
				if (menuChoice < 5) {
					menuChoice++;
					break;
				}
				menuChoice = 0;
				break;
			case 16:
				selectMenuItem();
				break;
			default:
				break;
		}
	}

	private void closeMenu() {
		exitPending = false;
		GameScene.paused = false;
	}

	public final void drawFooter(Graphics graphics) {
		drawFrame(graphics, 0, 150, 176, 70);
		drawWrappedText(graphics, texts[10], 136, 160, 2374762, 16711125, false);
		drawSoftKeys(graphics, 56, 57);
	}

	private void confirmExit() {
		resetMenu();
		exitPending = false;
		exitConfirmed = false;
		GameScene.paused = false;
	}

	/**
	 * Records the requested track and marks that music has been chosen; the return value is what
	 * callers pass to play.
	 */
	public final int setTargetOption(int index) {
		optionIndex = index;
		optionState = -1;
		return 0;
	}

	private void openSoundSetting(int target) {
		state = 14;
		option = target;
		soundToggle = soundOn;
	}

	/**
	 * Leaves the screen before saving the choice, so returnToTitle still sees the old soundOn; the
	 * assignment in the condition then commits soundToggle and restarts or stops the music.
	 */
	private void applySoundSetting() {
		switch (option) {
			case 0:
				returnToTitle(true);
				break;
			case 1:
				returnToTitle(false);
				break;
			case 2:
				enterPlaying();
				break;
			default:
				break;
		}
		if (soundOn = soundToggle) {
			if (soundPlayer != null) {
				soundPlayer.reset();
				soundPlayer.setVolume(60);
				switch (option) {
					case 0:
						soundPlayer.play(setTargetOption(0), -1);
						break;
					case 1:
						soundPlayer.play(setTargetOption(0), -1);
						break;
					case 2:
						// Back in play the recorded index is 3, while play still receives 0.
						soundPlayer.play(setTargetOption(3), -1);
						break;
					default:
						break;
				}
			}
		} else if (soundPlayer != null) {
			soundPlayer.reset();
		}
	}

	/**
	 * -1 omits a label and 14 draws a literal instead of texts[14]; anchor 36 is BOTTOM | LEFT and
	 * 40 is BOTTOM | RIGHT.
	 */
	private void drawSoftKeys(Graphics graphics, int left, int right) {
		if (left != -1) {
			if (left != 14) {
				GraphicsUtil.drawOutlinedText(graphics, texts[left], 3, 217, 36, 16724655, 16773566);
			} else {
				GraphicsUtil.drawOutlinedText(graphics, "\u9000\u51fa", 3, 217, 36, 16724655, 16773566);
			}
		}
		if (right != -1) {
			if (right != 14) {
				GraphicsUtil.drawOutlinedText(graphics, texts[right], 173, 217, 40, 16724655, 16773566);
				return;
			}
			GraphicsUtil.drawOutlinedText(graphics, "\u9000\u51fa", 173, 217, 40, 16724655, 16773566);
		}
	}

	/**
	 * x and width are ignored: the panel always spans the full 176-pixel width from y.
	 */
	private void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		GraphicsUtil.fillRectColor(graphics, 0, y, 176, height, 7249401);
		graphics.setColor(1186095);
		graphics.drawRect(1, y + 1, 173, height - 3);
		graphics.setColor(9040112);
		graphics.drawRect(0, y, 175, height - 1);
	}

	/**
	 * Two outline rectangles with a filled interior inset by 2 pixels.
	 */
	private void drawBox(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(9040112);
		graphics.drawRect(x, y, width, height);
		graphics.setColor(2374762);
		graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
		graphics.setColor(6577539);
		graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
	}

	/**
	 * Splits the string into fixed-length chunks of 136 / wide-char-width characters, with the
	 * last line at y 70 and earlier lines stacked above it; x, y, width, lineHeight and framed are
	 * ignored. For example 12-pixel characters give 11 per line, and 25 characters give 3 lines.
	 */
	public final void drawPagedText(Graphics graphics, String value, int x, int y, int width, int lineHeight,
			int color, int outlineColor, boolean framed) {
		int perLine = 136 / graphics.getFont().charWidth('\u4f60');
		int lines = (value.length() - 1) / perLine + 1;
		graphics.setColor(outlineColor);
		for (int line = 0; line < lines; line++) {
			if (line != lines - 1) {
				if (outlineColor == color) {
					graphics.drawString(value.substring(perLine * line, perLine * line + perLine), 88,
							70 - (lines - line - 1) * fontHeight, 33);
				} else {
					GraphicsUtil.drawOutlinedText(graphics, value.substring(perLine * line, perLine * line + perLine),
							88, 70 - (lines - line - 1) * fontHeight, 33, color, outlineColor);
				}
			} else if (outlineColor == color) {
				graphics.drawString(value.substring(perLine * line), 88, 70 + (lines - line - 1) * fontHeight, 33);
			} else {
				GraphicsUtil.drawOutlinedText(graphics, value.substring(perLine * line), 88,
						70 + (lines - line - 1) * fontHeight, 33, color, outlineColor);
			}
		}
	}

	/**
	 * Wraps at the given width with a line height of fontHeight + 3; note that wrapTextLines takes
	 * the width before x and y.
	 */
	private int drawWrappedLines(Graphics graphics, String value, int x, int y, int width, int color,
			int outlineColor, int anchor) {
		return wrapTextLines(graphics, value, width, x, y, fontHeight + 3, anchor, color, outlineColor, true);
	}

	/**
	 * Draws value as wrapped lines and returns how many were drawn. A line ends at '\n' or '@',
	 * which are dropped, or before the first character that pushes the width past maxWidth, which
	 * starts the next line. With 12-pixel characters and maxWidth 136, eleven fit (132) and the
	 * twelfth (144) breaks.
	 */
	public static int wrapTextLines(Graphics graphics, String value, int maxWidth, int x, int y, int lineHeight,
			int anchor, int color, int outlineColor, boolean unused) {
		int lines = 0;
		while (true) {
			Font font = graphics.getFont();
			int width = 0;
			int index = 0;
			int breakAt;
			// Find the end of the next line: a line break marker or the width limit
			while (true) {
				if (index >= value.length()) {
					// breakAt 0 signals that the rest fits, so it is drawn whole; a first
					// character wider than maxWidth also yields 0 and is drawn unbroken, which
					// keeps the loop finite.
					breakAt = 0;
					break;
				}
				char ch;
				if ((ch = value.charAt(index)) == '\n' || ch == '@') {
					breakAt = index + 1;
					break;
				}
				if ((width += font.charWidth(ch)) > maxWidth) {
					breakAt = index;
					break;
				}
				index++;
			}
			if (breakAt == 0) {
				if (color == outlineColor) {
					graphics.setColor(outlineColor);
					graphics.drawString(value, x, y, anchor);
				} else {
					GraphicsUtil.drawOutlinedText(graphics, value, x, y, anchor, color, outlineColor);
				}
				lines++;
				return lines;
			}
			lines++;
			String line;
			if (value.charAt(breakAt - 1) != '\n' && value.charAt(breakAt - 1) != '@') {
				line = value.substring(0, breakAt);
			} else {
				line = value.substring(0, breakAt - 1);
			}
			if (color == outlineColor) {
				graphics.setColor(outlineColor);
				graphics.drawString(line, x, y, anchor);
			} else {
				GraphicsUtil.drawOutlinedText(graphics, line, x, y, anchor, color, outlineColor);
			}
			value = value.substring(breakAt, value.length());
			y += lineHeight;
		}
	}

	/**
	 * Replaces each occurrence of token with the decimal replacement, stepping one character past
	 * each match, so it works for one-character tokens. For "Heals A HP" with "A" and 50: match at
	 * 6 gives "Heals 50", then the tail from index 7 gives " HP". Null gives null, and no match
	 * returns value unchanged.
	 */
	public static String replaceToken(String value, String token, int replacement) {
		if (value == null) {
			return null;
		}
		int start = 0;
		int index;
		if ((index = value.indexOf(token, 0)) == -1) {
			return value;
		}
		textBuilder.delete(0, textBuilder.length());
		for (; index != -1; index = value.indexOf(token, start)) {
			textBuilder.append(new StringBuffer().append(value.substring(start, index)).append(replacement)
					.toString());
			start = index + 1;
		}
		int tail = value.indexOf(token, start - 1) + 1;
		textBuilder.append(value.substring(tail, value.length()));
		return textBuilder.toString();
	}

	/**
	 * Counts down once per draw, so a toast lasts 8 frames of the screen that draws it.
	 */
	private void drawToast(Graphics graphics) {
		if (toastTimer-- > 0) {
			graphics.setClip(0, 0, 176, 220);
			drawWrappedText(graphics, toastText, 136, 110, toastX, toastY, true);
		}
	}

	private void showToast(String message, int color, int outlineColor) {
		toastTimer = 8;
		toastText = message;
		toastX = color;
		toastY = outlineColor;
	}

	private void drawWrappedText(Graphics graphics, String value, int width, int y, int color, int outlineColor,
			boolean framed) {
		int textY = y + 5;
		int length = value.length();
		int perLine = 136 / graphics.getFont().charWidth('\u4f60');
		int pages = (length - 1) / perLine + 1;
		int lineHeight = fontHeight;
		if (length <= perLine) {
			if (framed) {
				drawBox(graphics, 10, y, 156, lineHeight + 10);
			}
			GraphicsUtil.drawOutlinedText(graphics, value, 88, textY, 17, color, outlineColor);
			return;
		}
		if (framed) {
			drawBox(graphics, 10, y, 156, (lineHeight << 1) + 10);
		}
		if (pageTextIndex >= pages) {
			pageTextIndex = 0;
		}
		GraphicsUtil.drawOutlinedText(graphics,
				value.substring(pageTextIndex * perLine, Math.min((pageTextIndex + 1) * perLine, length)), 20, textY,
				20, color, outlineColor);
		if ((pageTextIndex + 1) * perLine < length) {
			GraphicsUtil.drawOutlinedText(graphics,
					value.substring((pageTextIndex + 1) * perLine, Math.min((pageTextIndex + 2) * perLine, length)),
					20, textY + lineHeight, 20, color, outlineColor);
		}
		if (length <= perLine << 1) {
			return;
		}
		// Show the next two lines every 20 frames; any key restarts from the top
		if (pageTicks++ % 20 == 19) {
			pageTextIndex += 2;
			if (pageTextIndex >= pages) {
				pageTextIndex = 0;
				return;
			}
		} else {
			// On frames that do not advance, the key state is read and cleared, so screens that
			// use this must read their keys before calling it.
			InputHandler input = InputHandler.getInstance();
			int key = input.getKeyState();
			input.clearKeyState();
			if (key != 0) {
				pageTextIndex = 0;
				pageTicks = 0;
			}
		}
	}

	/**
	 * The border brightness cycles over six frames; x and y are ignored. The fill is progress *
	 * 111 / total pixels, clamped at total, so 3 of 6 gives 55; total must not be 0.
	 */
	private void drawSliderBar(Graphics graphics, int x, int y, int progress, int total, int color) {
		if (InputHandler.getInstance().frameCount % 6 == 0) {
			graphics.setColor(5069396);
		} else if (InputHandler.getInstance().frameCount % 6 == 1) {
			graphics.setColor(7437174);
		} else if (InputHandler.getInstance().frameCount % 6 == 2) {
			graphics.setColor(9278865);
		} else if (InputHandler.getInstance().frameCount % 6 == 3) {
			graphics.setColor(11712436);
		} else if (InputHandler.getInstance().frameCount % 6 == 4) {
			graphics.setColor(9278865);
		} else if (InputHandler.getInstance().frameCount % 6 == 5) {
			graphics.setColor(7437174);
		}
		graphics.drawRect(29, 180, 116, 9);
		graphics.setColor(2108495);
		graphics.fillRect(30, 181, 115, 8);
		if (progress > total) {
			progress = total;
		}
		graphics.setColor(color);
		graphics.fillRect(32, 183, progress * 111 / total, 4);
	}

	/**
	 * x, width and height are ignored; value * 109 / maxValue pixels are filled, so 50 of 200
	 * gives 27, and a maxValue of 0 throws ArithmeticException.
	 */
	private void drawBar(Graphics graphics, int x, int y, int width, int height, int value, int maxValue,
			int topColor, int bottomColor) {
		graphics.setColor(5200966);
		graphics.drawRect(33, y, 110, 4);
		graphics.setColor(3220014);
		graphics.fillRect(34, y + 1, 109, 3);
		graphics.setColor(topColor);
		graphics.fillRect(34, y + 1, value * 109 / maxValue, 1);
		graphics.setColor(bottomColor);
		graphics.fillRect(34, y + 2, value * 109 / maxValue, 2);
	}

	private void buySelectedItem() {
		switch (subState) {
			case 0: {
				ItemInfo item = GameScene.items[GameScene.shopItems[selectedItem]];
				switch (subSubState) {
					// The quantity box opens only if one unit is affordable; otherwise texts[17]
					// is shown as a toast.
					case 0:
						if (item.getPrice() <= Sprite.defaultSprite.getMoney()) {
							subSubState = 1;
							quantity = 1;
							return;
						}
						showToast(texts[17], 2374762, 16711125);
						return;
					case 1: {
						String message;
						// Money is spent only when the inventory has room for the whole quantity;
						// either way the box closes and a toast reports the result.
						if (Sprite.defaultSprite.inventory.hasRoom(GameScene.shopItems[selectedItem], quantity)) {
							Sprite.defaultSprite.spendMoney(quantity * item.getPrice());
							int itemId = GameScene.shopItems[selectedItem];
							int count = quantity;
							// Items of category 1, 2 or 8 take effect at once, one effect per unit.
							// Stats are recomputed once after the loop.
							switch (GameScene.items[itemId].category) {
								case 1:
								case 2:
								case 8:
									for (int n = 0; n < count; n++) {
										if (itemId >= 0) {
											ItemInfo info = GameScene.items[itemId];
											switch (info.effect) {
												case 0:
													Sprite.defaultSprite.addEnergy(info.amount, true);
													break;
												case 1:
													Sprite.defaultSprite.restore(true, false);
													break;
												case 2:
													Sprite.defaultSprite.addStamina(info.amount, true);
													break;
												case 3:
													Sprite.defaultSprite.restore(false, true);
													break;
												case 4:
													Sprite.defaultSprite.addCharge();
													break;
												case 5:
													Sprite.defaultSprite.addStat(14, info.amount);
													break;
												case 6:
													Sprite.defaultSprite.addStat(15, info.amount);
													break;
												case 7:
													Sprite.defaultSprite.addStat(16, info.amount);
													break;
												case 8:
													Sprite.defaultSprite.addStat(17, info.amount);
													break;
												case 41:
													Sprite.defaultSprite.advanceLevel(true);
													break;
												default:
													break;
											}
										}
									}
									Sprite.defaultSprite.recalcStats(false, true);
									break;
								default:
									if (count != 0) {
										System.out.println("\u7269\u54c1\u680f\u5df2\u6ee1\u3002");
									}
									break;
							}
							message = texts[18];
						} else {
							// When there is no room, the message depends on effect; an unlisted
							// effect gives an empty toast.
							switch (GameScene.items[GameScene.shopItems[selectedItem]].effect) {
								case 0:
									message = texts[30];
									break;
								case 1:
								case 3:
									message = texts[33];
									break;
								case 2:
									message = texts[31];
									break;
								case 4:
									message = texts[32];
									break;
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
								case 41:
									message = texts[34];
									break;
								default:
									message = "";
									break;
							}
						}
						showToast(message, 2374762, 16711125);
						subSubState = 0;
						return;
					}
					default:
						return;
				}
			}
			default:
				break;
		}
	}

	/**
	 * Draws four rows from scrollStart, a scrollbar whose thumb is at 22 + selectedItem * (bottom
	 * - 27) / 14, the selected item's description clipped to three lines below the rows, the
	 * player's money and, in subSubState 1, the quantity box. With fontHeight 12, bottom is 76 and
	 * row 13 puts the thumb at 67.
	 */
	private void drawShop(Graphics graphics) {
		int y = 20;
		for (int index = scrollStart; index < Math.min(scrollStart + 4, 14); index++) {
			ItemInfo item = GameScene.items[GameScene.shopItems[index]];
			int color;
			int outlineColor;
			if (selectedItem == index) {
				if (subSubState == 0) {
					drawSelector(graphics, 19, y + 4, false, true);
				} else {
					drawSelector(graphics, 19, y + 4, false, false);
				}
				color = 1186095;
				outlineColor = 16776938;
			} else {
				color = 16769208;
				outlineColor = 6106643;
			}
			GraphicsUtil.drawOutlinedText(graphics, item.label, 25, y, 20, color, outlineColor);
			GraphicsUtil.drawOutlinedText(graphics, new StringBuffer().append(item.getPrice()).append("").toString(),
					140, y, 24, color, outlineColor);
			y += fontHeight + 2;
		}
		int bottom = y;
		graphics.setColor(4082284);
		graphics.drawLine(150, 20, 154, 20);
		graphics.drawLine(150, bottom, 154, bottom);
		graphics.drawLine(152, 20, 152, bottom);
		graphics.setColor(9302256);
		graphics.fillRect(151, 22 + selectedItem * (bottom - 20 - 7) / 14, 3, 7);
		ItemInfo selected = GameScene.items[GameScene.shopItems[selectedItem]];
		graphics.setClip(0, 20 + 4 * (fontHeight + 2), 176, 3 * (fontHeight + 3));
		StringBuffer buffer = new StringBuffer().append(texts[4]);
		// The description is texts[4] followed by the item text with its 'A' placeholder replaced
		// by the item amount.
		int lineCount = drawWrappedLines(graphics,
				buffer.append(replaceToken(GameScene.itemDescriptions[selected.kind], String.valueOf('A'),
						selected.amount)).toString(),
				25, 20 + 4 * (fontHeight + 2) + scrollOffset, 126, 11796223, 11796223, 20);
		int lineHeight = fontHeight + 3;
		// Scroll the description after a delay when it has more than three lines
		if (lineCount > 3 && (scrollTicks++ >= scrollLimit || scrollTicks <= 0)) {
			if (scrollLimit > 0 && scrollTicks < lineHeight * lineCount / 2 + scrollLimit
					|| scrollLimit == 0 && scrollTicks < lineHeight * (lineCount + 3) / 2) {
				scrollOffset -= 2;
			} else {
				scrollTicks = 0;
				scrollOffset = 0;
				scrollOffset = lineHeight * 3;
				scrollLimit = 0;
			}
		}
		// Any key restarts the scroll from the top with the 30-frame delay, and the key state is
		// cleared here.
		InputHandler input = InputHandler.getInstance();
		int key = input.getKeyState();
		input.clearKeyState();
		if (key != 0) {
			scrollTicks = 0;
			scrollOffset = 0;
			scrollLimit = 30;
		}
		graphics.setClip(0, 0, 176, 220);
		GameScene.uiFrames.drawFrame(graphics, 68, 202, 22, 0);
		GraphicsUtil.drawNumber(graphics, GameScene.uiFrames, 1, 88, 205, Sprite.defaultSprite.getMoney());
		switch (subSubState) {
			case 1: {
				drawBox(graphics, 25, 102, 126, fontHeight * 3 + 15);
				graphics.setColor(16711125);
				StringBuffer title = new StringBuffer().append(texts[16]);
				graphics.drawString(title.append(selected.label).toString(), 88, 110, 17);
				graphics.drawString(new StringBuffer().append(texts[19]).append("\uff1a").toString(), 88,
						110 + fontHeight, 24);
				graphics.drawString(new StringBuffer().append(quantity).append("").toString(), 118, 110 + fontHeight,
						17);
				graphics.drawString(new StringBuffer().append(texts[20]).append("\uff1a")
						.append(quantity * selected.getPrice()).toString(), 88, 110 + (fontHeight << 1), 17);
				// The quantity arrows move 3 pixels outward on half of each six-frame cycle.
				if (InputHandler.getInstance().frameCount % 6 > 2) {
					GameScene.uiFrames.drawFrame(graphics, 104, 110 + fontHeight + (fontHeight - 10) / 2,
							-2147483624, 0);
					GameScene.uiFrames.drawFrame(graphics, 132, 110 + fontHeight + (fontHeight - 10) / 2, 24, 0);
					break;
				}
				GameScene.uiFrames.drawFrame(graphics, 101, 110 + fontHeight + (fontHeight - 10) / 2, -2147483624, 0);
				GameScene.uiFrames.drawFrame(graphics, 135, 110 + fontHeight + (fontHeight - 10) / 2, 24, 0);
				break;
			}
			default:
				break;
		}
		drawToast(graphics);
		drawSoftKeys(graphics, 11, 12);
	}

	/**
	 * x and flip are ignored; when animated the selector sits 3 pixels further left on one frame
	 * in every four.
	 */
	private void drawSelector(Graphics graphics, int x, int y, boolean flip, boolean animate) {
		if (animate && InputHandler.getInstance().frameCount % 4 > 2) {
			GameScene.uiFrames.drawFrame(graphics, 16, y, 24, 0);
			return;
		}
		GameScene.uiFrames.drawFrame(graphics, 19, y, 24, 0);
	}

	/**
	 * If no slot is flagged as used, only the empty message is shown; otherwise the three rows are
	 * drawn at y 80, 110 and 140.
	 */
	private void drawSaveSlots(Graphics graphics) {
		drawFrame(graphics, 0, 0, 176, 220);
		int index;
		for (index = 0; index < slotUsed.length && !slotUsed[index]; index++) {
		}
		if (index == 3) {
			drawSoftKeys(graphics, -1, 12);
			drawWrappedLines(graphics, texts[27], 88, 60, 116, 16769208, 6106643, 33);
			return;
		}
		for (int slot = 0; slot < 3; slot++) {
			graphics.setColor(1186095);
			graphics.drawRect(11, 110 + (slot - 1) * 30 - fontHeight - 1, 154, fontHeight + 2);
			graphics.setColor(9040112);
			graphics.drawRect(10, 110 + (slot - 1) * 30 - fontHeight - 2, 156, fontHeight + 4);
			int color;
			int outlineColor;
			if (selectedSlot == slot) {
				color = 16726545;
				outlineColor = 16776938;
			} else {
				color = 1186095;
				outlineColor = 12829635;
			}
			if (slotUsed[slot]) {
				textBuilder.delete(0, textBuilder.length());
				textBuilder.append(" ");
				textBuilder.append(saveSlots[slot][0]);
				textBuilder.append(texts[25]);
				textBuilder.append(saveSlots[slot][1]);
				textBuilder.append(texts[26]);
				GraphicsUtil.drawOutlinedText(graphics, textBuilder.toString(), 88, 110 + (slot - 1) * 30, 33, color,
						outlineColor);
			} else {
				GraphicsUtil.drawOutlinedText(graphics, texts[27], 88, 110 + (slot - 1) * 30, 33, color,
						outlineColor);
			}
		}
		switch (subSubState) {
			case 1:
				if (slotUsed[selectedSlot]) {
					drawBox(graphics, 25, 102, 126, (fontHeight << 1) + 15);
					GraphicsUtil.drawOutlinedText(graphics, texts[28], 88, 110, 17, 2374762, 16711125);
				}
				break;
			default:
				break;
		}
		drawToast(graphics);
		drawSoftKeys(graphics, 11, 12);
	}

	public final void showEnding() {
		state = 30;
	}

	/**
	 * Goes to the title first; with exit false the MIDlet closes only if the platform requires it.
	 */
	private void openMoreGames() {
		state = 2;
		openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel", false);
	}

	private void requestExit(int returnTo) {
		exitReturn = returnTo;
		state = 33;
	}

	/**
	 * platformRequest returns true when the MIDlet must exit before the request can be handled;
	 * passing exit forces the close anyway. Any exception is ignored.
	 */
	private void openUrl(String url, boolean exit) {
		try {
			if (GameMidlet.getInstance().platformRequest(url) || exit) {
				GameMidlet.getInstance().notifyDestroyed();
				Thread.sleep(1500L);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * The logo is loaded on first use and centred; (176 - width) >> 1 because the shift binds
	 * looser than the subtraction.
	 */
	private void drawLogo(Graphics graphics) {
		GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
		graphics.setClip(0, 0, 176, 220);
		if (logoImage == null) {
			logoImage = ImageLoader.loadImage("/res/logoPng.bin", 8);
		}
		graphics.drawImage(logoImage, 176 - logoImage.getWidth() >> 1, 220 - logoImage.getHeight() >> 1, 0);
		graphics.setClip(0, 0, 176, 220);
		graphics.setColor(16777215);
		for (int i = 0; i < promoLines.length; i++) {
			graphics.drawString(promoLines[i], 88, 80 + i * 20, 17);
		}
		drawSoftKeys(graphics, 11, 14);
	}

	/**
	 * Unlike openMoreGames, this always closes the MIDlet after the request.
	 */
	private void openPromo() {
		openUrl("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel", true);
	}

	// RC4 key schedule
	private void rc4Init(byte[] key) {
		// Standard RC4 key scheduling; key bytes are signed, and the & 0xff applies to the whole
		// sum because + binds tighter.
		for (int i = 0; i < 256; i++) {
			rc4State[i] = (byte) i;
		}
		int j = 0;
		for (int i = 0; i < 256; i++) {
			j = j + rc4State[i] + key[i % key.length] & 0xff;
			byte swap = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = swap;
		}
		rc4I = 0;
		rc4J = 0;
	}

	/**
	 * Folds the bytes from last to first: hash = hash * 147 ^ byte, starting from 147, with signed
	 * bytes and the platform default encoding. For "A" (65): 147 * 147 = 21609 and 21609 ^ 65 =
	 * 21544.
	 */
	private static final int hashString(String value) {
		byte[] bytes = value.getBytes();
		int hash = 147;
		try {
			int length = bytes.length;
			while (length > 0) {
				length--;
				hash = hash * 147 ^ bytes[length];
			}
			return hash;
		} catch (Exception e) {
			return hash;
		}
	}

	/**
	 * Returns 0 until the splash has finished.
	 */
	public static long currentTimeMillis() {
		if (runState >= 1) {
			return System.currentTimeMillis();
		}
		return 0L;
	}

	/**
	 * Returns null until the splash has finished; with no class given it loads through
	 * String.class, adding a leading slash so the name is absolute.
	 */
	public static InputStream openResource(Class type, String name) {
		if (runState >= 1) {
			if (type != null) {
				return type.getResourceAsStream(name);
			}
			if (!name.startsWith("/")) {
				name = new StringBuffer().append("/").append(name).toString();
			}
			return "".getClass().getResourceAsStream(name);
		}
		return null;
	}

	/**
	 * Subtracts 1 from each character and XORs it with its index; for example 'b' becomes 'a' at
	 * index 0 and '`' at index 1.
	 */
	private String decodeString(String value) {
		char[] chars = new char[value.length()];
		value.getChars(0, value.length(), chars, 0);
		int key = 0;
		for (int i = 0; i < chars.length; i++) {
			chars[i] = (char) (chars[i] - 1 ^ key++);
		}
		return new String(chars);
	}

	// RC4 keystream applied to length bytes
	private void rc4Crypt(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
		int i = rc4I;
		int j = rc4J;
		for (int n = 0; n < length; n++) {
			i = i + 1 & 0xff;
			j = j + rc4State[i] & 0xff;
			byte swap = rc4State[i];
			rc4State[i] = rc4State[j];
			rc4State[j] = swap;
			output[outputOffset + n] = (byte) (input[inputOffset + n] ^ rc4State[rc4State[i] + rc4State[j] & 0xff]);
		}
		rc4I = i;
		rc4J = j;
	}

	// SHA-1 initial state
	private final void sha1Reset() {
		hash0 = 1732584193;
		hash1 = -271733879;
		hash2 = -1732584194;
		hash3 = 271733878;
		hash4 = 0;
		byteCount = 0L;
		bufferLen = 0;
		hash4 = -1009589776;
		blockBuffer = new byte[64];
		wordBuffer = new int[80];
	}

	/**
	 * Writes value as four big-endian bytes.
	 */
	private static void putInt(byte[] buffer, int offset, int value) {
		buffer[offset] = (byte) (value >>> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	// Processes one 64-byte SHA-1 block
	private void sha1Block(byte[] block, int offset) {
		int[] w = wordBuffer;
		int n = 0;
		while (n < 16) {
			// The first byte needs no mask, because shifting by 24 drops its sign extension.
			w[n] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8
					| block[offset + 3] & 0xff;
			n++;
			offset += 4;
		}
		for (int t = 16; t < 80; t++) {
			int x = w[t - 3] ^ w[t - 8] ^ w[t - 14] ^ w[t - 16];
			w[t] = x << 1 | x >>> 31;
		}
		int a = hash0;
		int b = hash1;
		int c = hash2;
		int d = hash3;
		int e = hash4;
		int t;
		for (t = 0; t < 20; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[t] + 1518500249;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 40; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] + 1859775393;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 60; t++) {
			int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[t] - 1894007588;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		for (; t < 80; t++) {
			int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[t] - 899497514;
			e = d;
			d = c;
			c = b << 30 | b >>> 2;
			b = a;
			a = temp;
		}
		hash0 += a;
		hash1 += b;
		hash2 += c;
		hash3 += d;
		hash4 += e;
		byteCount += 512L;
	}

	// Pads the last block and writes the 20-byte digest
	private final void sha1Finish(byte[] output, int offset) {
		// If the 0x80 marker leaves more than 56 bytes used, for example 60 buffered bytes, the
		// block is padded to 64 and processed, and the length goes into an extra block.
		byte[] block = blockBuffer;
		if (block != null) {
			int length = bufferLen;
			long bits = byteCount + (length << 3);
			block[length++] = (byte) -128;
			if (length > 56) {
				while (length < 64) {
					block[length++] = (byte) 0;
				}
				sha1Block(block, 0);
				length = 0;
			}
			while (length < 56) {
				block[length++] = (byte) 0;
			}
			putInt(block, 56, (int) (bits >> 32));
			putInt(block, 60, (int) bits);
			sha1Block(block, 0);
			// With the buffers gone, a second call only writes out the same digest again.
			blockBuffer = null;
			wordBuffer = null;
		}
		putInt(output, offset, hash0);
		putInt(output, offset + 4, hash1);
		putInt(output, offset + 8, hash2);
		putInt(output, offset + 12, hash3);
		putInt(output, offset + 16, hash4);
	}

	private final byte[] sha1Digest() {
		byte[] digest = new byte[20];
		sha1Finish(digest, 0);
		return digest;
	}

	/**
	 * Fills the partial block first, processes full blocks straight from the input and buffers the
	 * rest; for example 10 buffered plus 100 new bytes: 54 complete one block and 46 stay
	 * buffered.
	 */
	private final void sha1Update(byte[] input, int offset, int length) {
		if (bufferLen > 0) {
			int free = 64 - bufferLen;
			if (length >= free) {
				System.arraycopy(input, offset, blockBuffer, bufferLen, free);
				sha1Block(blockBuffer, 0);
				bufferLen = 0;
				offset += free;
				length -= free;
			}
		}
		for (; length >= 64; length -= 64) {
			sha1Block(input, offset);
			offset += 64;
		}
		System.arraycopy(input, offset, blockBuffer, bufferLen, length);
		bufferLen += length;
	}

	/**
	 * Null while the splash runs or when nothing is on screen.
	 */
	public static Displayable currentDisplayable() {
		return Display.getDisplay(midlet).getCurrent() == null ? null
				: runState < 1 ? null : Display.getDisplay(midlet).getCurrent();
	}

	private void advanceRunState() {
		runState++;
	}

	/**
	 * Reads four big-endian bytes as an int.
	 */
	private static int getInt(byte[] buffer, int offset) {
		return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8
				| buffer[offset + 3] & 0xff;
	}

	// Decrypts an RC4 payload keyed by SHA-1 and checks its SHA-1 trailer
	private byte[] decrypt(byte[] key, byte[] packed) {
		// Layout: byte 0 must equal magic, bytes 1..7 plus the key are hashed into the RC4 key,
		// and the rest is ciphertext; 36 is the minimum for the 8-byte header, an 8-byte inner
		// header and a 20-byte hash.
		int length = packed.length;
		if (length >= 36 && packed[0] == magic) {
			sha1Reset();
			sha1Update(packed, 1, 7);
			sha1Update(key, 0, key.length);
			rc4Init(sha1Digest());
			byte[] plain = new byte[length - 8];
			rc4Crypt(packed, 8, plain, 0, length - 8);
			sha1Reset();
			sha1Update(packed, 0, 8);
			// The last 20 decrypted bytes must equal SHA-1 over the 8 header bytes and all other
			// decrypted bytes; any mismatch throws.
			sha1Update(plain, 0, length - 28);
			byte[] digest = sha1Digest();
			for (int i = 0; i < 20; i++) {
				if (digest[i] != plain[length - 28 + i]) {
					throw new IllegalArgumentException();
				}
			}
			// The inner header gives the result size and a marker that must be -1; the payload
			// sits between it and the hash. For 2915 bytes, 2879 payload bytes are copied, and a
			// size smaller than that makes the copy throw.
			int size = getInt(plain, 0);
			int marker = getInt(plain, 4);
			byte[] result = new byte[size];
			if (marker == -1) {
				System.arraycopy(plain, 8, result, 0, length - 36);
				return result;
			}
			throw new IllegalArgumentException();
		}
		throw new IllegalArgumentException();
	}

	/**
	 * The 16-byte key is two 8-character strings passed through decodeString; any failure yields
	 * null.
	 */
	private byte[] decryptData() {
		try {
			byte[] key = new byte[16];
			System.arraycopy(decodeString("12h6hb13").getBytes(), 0, key, 0, 8);
			System.arraycopy(decodeString("41aaf5h2").getBytes(), 0, key, 8, 8);
			return decrypt(key, data);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first 80 payload bytes are 20 big-endian ints, stored as decimal strings for paint to
	 * decode; the rest is the banner image. Any failure, including a null payload, ends the
	 * MIDlet.
	 */
	private void loadBanner() {
		try {
			data = decryptData();
			int offset = 0;
			for (int i = 0; i < stringTable.length; i++) {
				stringTable[i] = new StringBuffer().append("")
						.append((data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16
								| (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff)
						.toString();
				offset += 4;
			}
			bannerImage = Image.createImage(data, 80, data.length - 80);
			data = null;
			if (bannerImage == null) {
				midlet.notifyDestroyed();
			}
		} catch (Exception e) {
			data = null;
			midlet.notifyDestroyed();
		}
	}

	/**
	 * Draws the text in black offset one pixel in four directions and then in white on top, giving
	 * an outline.
	 */
	private static final void DrawEffect(Graphics graphics, String value, int x, int y) {
		graphics.setColor(0);
		graphics.drawString(value, x, y - 1, 20);
		graphics.drawString(value, x - 1, y, 20);
		graphics.drawString(value, x + 1, y, 20);
		graphics.drawString(value, x, y + 1, 20);
		graphics.setColor(16777215);
		graphics.drawString(value, x, y, 20);
	}

	/**
	 * Requires the owner to be a GMidlet; run swallows the resulting exception otherwise.
	 */
	public void shutdown() throws Exception {
		((GMidlet) midlet).onPause();
		((GMidlet) midlet).onDestroy();
	}

	private void tick() {
	}

	/**
	 * 2048 / 64 means the splash lasts 32 shown frames. The banner is decrypted before the canvas
	 * goes full screen and becomes current; the frame thread starts only when start2 is called.
	 */
	public GameCanvas(MIDlet owner) {
		frameMillis = 64;
		totalMillis = 2048L;
		elapsedMillis = 0L;
		midlet = owner;
		loadBanner();
		setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
	}

	public void run() {
		// elapsedMillis grows by frameMillis per shown frame, whatever the real time, and not at
		// all while the canvas is hidden, so the loop ends after 32 visible frames.
		while (elapsedMillis < totalMillis) {
			if (isShown()) {
				long startMillis = System.currentTimeMillis();
				tick();
				repaint();
				serviceRepaints();
				int spent = (int) (System.currentTimeMillis() - startMillis);
				if (spent < frameMillis) {
					try {
						Thread.sleep(frameMillis - spent);
					} catch (Exception e) {
					}
					elapsedMillis += (long) frameMillis;
					continue;
				}
				elapsedMillis += (long) frameMillis;
			}
		}
		// Only after this do currentTimeMillis, openResource and currentDisplayable return real values,
		// and paint stops drawing the splash.
		advanceRunState();
		try {
			shutdown();
		} catch (Exception e) {
		}
	}

	public void start2() {
		new Thread(this).start();
	}

	/**
	 * During the splash each paint decodes one stringTable entry, 20 in all, which fits within the
	 * 32 frames, and draws the banner centred (anchor 3 is HCENTER | VCENTER); afterwards it draws
	 * nothing.
	 */
	public void paint(Graphics graphics) {
		if (runState < 1) {
			if (paintCount < 20) {
				stringTable[paintCount] = decodeString(stringTable[paintCount]);
				paintCount++;
			}
			graphics.setColor(0);
			graphics.fillRect(0, 0, getWidth(), getHeight());
			graphics.setColor(16777215);
			if (bannerImage != null) {
				graphics.drawImage(bannerImage, getWidth() / 2, getHeight() / 2, 3);
			}
			return;
		}
	}

	/**
	 * True when the stored value differs from the hash of the entry minus elapsedMillis, which is
	 * 2048 once the splash has run; the int is widened to long for the comparison.
	 */
	public static boolean verifyChecksum0() {
		return checkSeed0 != hashString(stringTable[0]) - elapsedMillis;
	}

	public static boolean verifyChecksum1() {
		return checkSeed7 != hashString(stringTable[7]) - elapsedMillis;
	}

	public static boolean verifyChecksum2() {
		return checkSeed16 != hashString(stringTable[16]) - elapsedMillis;
	}
}
