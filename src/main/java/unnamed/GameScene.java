/*
 * Runs one playable scene: it loads the scene's map, object and trigger data in numbered steps,
 * moves a camera after the hero, adds and removes objects as the camera crosses map regions, and
 * paints the map, the depth-sorted sprites and timed overlays. The static loadScene must be called
 * with step 0 (which creates the instance) and then steps 1 to 4 in order, because each step reads
 * the next part of one shared data stream; any higher step then loads the animation sets and
 * sprite pools. The static objects array and the itemgroups pools are shared with Sprite code, and
 * itemgroups can outlive a scene. Positions and camera values are fixed-point with 10 fraction
 * bits, so shifting right by 10 gives pixels.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One instance per loaded scene, reachable through getInstance; update and paint are called once
 * per frame and both rely on the tables filled by loadScene.
 */
public final class GameScene {

    /**
     * Indexed by scene object id and sized to objectTotal in load step 3; spawnObject will not
     * spawn an id whose entry is true, and reset clears every entry.
     */
    private boolean[] visited;

    //关卡里的物体列表
    public static Sprite[] objects;

    //参与遮挡渲染的物体数组
    private Sprite[] renderList;

    /**
     * Scratch list filled by update with the ids that must be spawned when the camera enters a new
     * region; it holds at most 40 ids.
     */
    private static byte[] optIDs = new byte[40];

    //每项为 [动画类型, 预载数量]
    private static int[][] mapGidLen = new int[20][2];

    //已创建的物体
    private static Sprite[][] itemgroups = new Sprite[20][];
    /**
     * One byte record per region, read in load step 4; a region whose length prefix is zero or
     * negative keeps a null entry.
     */
    private byte[][] mapData;
    /**
     * One record per scene object, read in load step 3 with length = prefix byte + 7. Byte 0 picks
     * the sprite pool type in spawnObject, and the whole record is handed to Sprite.load.
     */
    private byte[][] monGroupIDs;
    /**
     * Number of regions, computed as (mapHeight / tileHeight) * (mapWidth / tileWidth) in load
     * step 4; it sizes mapData and appearData.
     */
    private int tileCount;
    /**
     * Region width in pixels: a scroll position divided by this gives the region column. For
     * example, a 704-pixel-wide map with tileWidth 176 has 4 columns.
     */
    private int tileWidth;
    private int tileHeight;
    //当前点
    private int currentTile;
    //地图触发区域
    private byte[][] triggerData;
    //每个“地图块”（tile）的怪物列表，当玩家走到这个块，决定哪些怪物要生成
    private byte[][] appearData;
    //参与顺序创建的ID列表
    private byte[] appearList;
    //参与顺序创建的ID列表大小
    private int listLength;
    /**
     * Count of non-null objects that update packed at the front of renderList; paint sorts and
     * draws only these entries.
     */
    private int objectCount;
    /**
     * Number of rows of mapGidLen that were filled in load step 2; only these rows get animation
     * sets and pools in the final load step.
     */
    private int regionCount;
    /**
     * Number of objects defined by the scene. Slots below this value in objects are reserved for
     * those ids, and the 30 extra slots above it take objects spawned with index < 0.
     */
    private int objectTotal;
    /**
     * Camera left edge in fixed point (1024 = one pixel), kept inside the map by clampCamera.
     */
    public int cameraX;

    private int cameraY;
    /**
     * Offset passed to hero.getLeftEdge to get the camera target; 180224 is 176 << 10, the screen
     * width in fixed point.
     */
    public int startX;

    private int startY;

    /**
     * Horizontal camera step for this frame, either 0 or ±16384 (16 pixels).
     */
    private int velocityX;

    /**
     * Vertical camera step. While locked it keeps the value set by setFrozen until update zeroes
     * it.
     */
    private int velocityY;

    private boolean spawned;
    private GameCanvas host;
    private TileMap map;
    private Sprite hero;
    /**
     * Built over triggerData in load step 4; update hands it the hero's hit box in world pixels
     * every frame.
     */
    private CommandPlayer effectLayer;
    /**
     * Reused for every call to effectLayer, so no rectangle is allocated per frame.
     */
    private ViewRect viewRect;
    /**
     * Holds the script most recently loaded and run by saveProgress.
     */
    private ScriptLoader hud;
    /**
     * Id passed to loadScene; ids from 100 upward are read from the second scene archive.
     * showBanner looks this id up in sceneIds.
     */
    public static int currentScene = -1;
    /**
     * Consecutive frames on the last level in which no object of type 7, 8 or 9 exists; once it
     * passes 10, the ending transition starts.
     */
    private int idleCounter;
    public boolean finished;
    /**
     * Banner state: bannerTimer starts at -10, so the scene name appears after a 10-frame delay
     * and then plays over 19 frames.
     */
    private boolean showingBanner;
    private int bannerTimer;
    private String bannerText;
    /**
     * damageNumbers is a queue of columns with rows value, x, y, remaining frames and direction;
     * the live entries are the columns from damageStart up to, but not including, damageCount.
     */
    private int damageStart;
    private int damageCount;
    private int[][] damageNumbers;
    /**
     * While true, the camera does not follow the hero vertically. It keeps moving by velocityY
     * until the hero is no lower than the camera top.
     */
    private boolean locked;
    /**
     * Tile coordinates where reset places the hero; when both are 0 the hero keeps its position.
     */
    public static int startSpawnX;
    public static int startSpawnY;
    /**
     * Value passed to Sprite.defaultSprite.setState by reset when a spawn point is set: 0 for
     * event mode 0, otherwise Integer.MIN_VALUE.
     */
    private static int pendingMode;
    /**
     * Rows whose first element is a scene id, matched by index with sceneNames for the banner
     * text.
     */
    public static int[][] sceneIds;
    private InputStream dataStream;
    public static String[] sceneNames;
    public static String[] itemDescriptions;
    /**
     * Sixty item records read in loadStage step 6; buildShopItems takes shopItems from them.
     */
    public static ItemInfo[] items;
    public static int[] shopItems;

    /**
     * Header values from load step 1, passed as they are to map.load.
     */
    private int stageIndex;
    private int extraFlag;
    private int mapMode;
    public static ImageSheet uiFrames;
    public static ImageSheet effectFrames;
    public static Image cgImage;
    public static Image cgBackground;
    /**
     * The scene being built or played. loadScene step 0 replaces it, and every later step works on
     * it.
     */
    private static GameScene instance;
    /**
     * Step of the intro ring animation in paint: case 0 waits one frame, case 1 draws shrinking
     * rings, case 2 ends the intro.
     */
    public int phase;
    /**
     * Five rows of eight ARGB colours, one per ring; startIntro always uses row 2.
     */
    private int[][] palette;
    /**
     * While true, update stops calling update and onCollide on any sprite it has not reached yet
     * this frame; the end of the intro clears it.
     */
    public static boolean paused;
    private static boolean dialogOpen;
    /**
     * While true, paint fills the screen black and draws rings instead of the map.
     */
    private static boolean introActive;
    private int introX;

    private int introY;
    /**
     * Diameter in pixels of the outer intro ring; paint shrinks it by 40 each frame.
     */
    private int introRadius;
    private int introCount;
    private Sprite introTarget;

    private int introPalette;
    /**
     * One-shot full-width flash: paint draws it once and clears the flag after the sprites are
     * drawn.
     */
    private static boolean flashing;
    /**
     * Countdown for a blinking flash: paint draws the colour on frames where the decremented value
     * is even.
     */
    private static int flashTimer;
    /**
     * 16777215 is 0xFFFFFF, white.
     */
    private static int flashColor = 16777215;

    /**
     * Frames of screen shake left; the offset alternates sign each frame, so the camera ends where
     * it started.
     */
    private static int shakeTimer;
    private static int shakeAmount;
    private static boolean flashPending;
    /**
     * Capacity of the circular message queue; messageHead and messageShow wrap back to 0 past this
     * value minus one.
     */
    private byte messageSlots;
    /**
     * Message rows: 0 = frames left to show, 1 = colour, 2 = mode, 3 = second colour.
     */
    private int[][] messageData;
    private String[] messageTexts;
    /**
     * Next write slot used by addMessage.
     */
    private byte messageHead;
    /**
     * Slot that paint currently shows; it advances when that message's frame count reaches zero.
     */
    private byte messageShow;
    private byte messageCount;
    private int[] eventArgs;
    /**
     * Cleared by reset after the region's objects have been respawned.
     */
    public boolean needsReload;
    public static boolean resetFlag;
    /**
     * Text-crawl transition state: while transitioning, transitionStep moves from 0 (setup) to 1
     * (scroll), or through fade step 2 to 3.
     */
    private boolean transitioning;
    private int transitionStep;

    private int transitionAlpha;
    private int transitionType;

    private String transitionText;
    /**
     * Frames left in the crawl, worked out in step 0 so the whole text scrolls past.
     */
    private int transitionCounter;
    /**
     * Crawl speed in fixed point; 1536 is 1.5 pixels per frame.
     */
    private int transitionSpeed;
    public int sceneState;

    /**
     * Set to 23 on frame 3 of the hero effect in paint.
     */
    public static int pendingAction = 0;

    /**
     * Frames the crawl has scrolled so far; the text y position is 195 - (transitionSpeed *
     * transitionOffset >> 10).
     */
    private int transitionOffset;

    //已触发事件的键，每项两字节
    public static byte[] savedSlots = new byte[80];
    public static byte[] indexBuffer = new byte[100];
    public static byte[] scratch = new byte[20];

    /**
     * Private: only loadScene step 0 creates scenes. The start offsets and message buffers are
     * fixed here, before any data is read.
     */
    private GameScene(GameCanvas host) {
        this.dataStream = null;
        this.idleCounter = 0;
        this.bannerTimer = 0;
        this.damageStart = 0;
        this.damageCount = 0;
        this.damageNumbers = new int[5][30];
        // Colour values are used exactly as given, as full ARGB ints.
        this.palette = new int[][]{new int[]{-16572653, -15580626, -14056597, -12016501, -7875650, -5505025, -2951177, -1}, new int[]{-12506586, -10471900, -6071771, -3635157, -2968001, -3094447, -2106189, -1183763}, new int[]{-13631476, -9371647, -3670014, -514560, -36840, -486096, -199736, -393992}, new int[]{-16773272, -16631912, -16753974, -16744231, -16724737, -12392449, -4327681, -397315}, new int[]{-15790209, -15200326, -13955085, -10350593, -4172033, -1411073, -9473, -1}};
        this.messageSlots = 8;
        // Four rows, each with one column per message slot.
        this.messageData = new int[4][this.messageSlots];
        this.messageTexts = new String[this.messageSlots];
        this.messageHead = 0;
        this.messageShow = 0;
        this.eventArgs = new int[6];
        this.host = host;
        // 180224 = 176 << 10 and 225280 = 220 << 10: the screen size in fixed point.
        this.startX = 180224;
        this.startY = 225280;
        this.viewRect = new ViewRect();
    }

    public final GameCanvas getHost() {
        return this.host;
    }

    public static GameScene getInstance() {
        return instance;
    }

    public final TileMap getMap() {
        return this.map;
    }

    /**
     * Advances one frame: it packs live objects into renderList, runs their logic, eases the
     * camera toward the hero, streams objects in and out when the region changes, feeds triggers,
     * applies shake, and checks for the end of the last level. Call it before paint, since paint
     * uses the renderList and objectCount built here.
     */
    public final void update() {
        // When GameCanvas.verifyChecksum1() reports true, the whole frame is skipped.
        if (GameCanvas.verifyChecksum1()) {
            return;
        }
        // renderList is rebuilt from scratch each frame so it holds no gaps; objects may contain
        // nulls where objects were released.
        objectCount = 0;
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                renderList[objectCount++] = objects[i];
            }
        }
        // Inactive sprites stay in renderList and are still drawn; only their logic is skipped.
        for (int i = 0; i < objectCount; i++) {
            if (renderList[i].active) {
                if (paused) {
                    break;
                }
                renderList[i].update();
                renderList[i].onCollide();
            }
        }
        // The camera moves at most 16 pixels a frame and snaps when closer than that. For example,
        // from 0 toward a 40-pixel target it goes 0, 16, 32, then snaps to 40.
        int targetX = hero.getLeftEdge(startX);
        int targetY = hero.getTopEdge(startY);
        velocityX = 0;
        if (cameraX < targetX) {
            if (targetX - cameraX > 16384) {
                velocityX = 16384;
            } else {
                cameraX = targetX;
            }
        } else if (cameraX > targetX) {
            if (cameraX - targetX > 16384) {
                velocityX = -16384;
            } else {
                cameraX = targetX;
            }
        }
        // While locked, velocityY keeps the value set by setFrozen and drops to 0 once the hero is
        // no lower than the camera top.
        if (!locked) {
            velocityY = 0;
            if (cameraY < targetY) {
                if (targetY - cameraY > 16384) {
                    velocityY = 16384;
                } else {
                    cameraY = targetY;
                }
            } else if (cameraY > targetY) {
                if (cameraY - targetY > 16384) {
                    velocityY = -16384;
                } else {
                    cameraY = targetY;
                }
            }
        } else {
            if (hero.posY - cameraY <= 0) {
                velocityY = 0;
            }
        }
        cameraX += velocityX;
        cameraY += velocityY;
        // Clamping also drops the fraction bits, so the camera always sits on a whole pixel.
        clampCamera(map.getMapWidth(), map.getMapHeight());
        int tileX = cameraX >> 10;
        int tileY = cameraY >> 10;
        map.setScroll(tileX, tileY);
        int tileIndex;
        // 进入新的地图块时，回收旧块中离屏的物体并生成新块的物体
        if ((tileIndex = tileY / tileHeight * (map.getMapWidth() / tileWidth) + tileX / tileWidth) != currentTile) {
            int oldPos = 0;
            int newPos = 0;
            int pendingCount = 0;
            // Merge walk over both regions' id lists, which it assumes are in ascending order. Ids
            // only in the old region are released if off screen, ids only in the new region are
            // queued, and for shared ids the slot is cleared if the object went inactive.
            while (appearData[currentTile] != null && appearData[tileIndex] != null && oldPos < appearData[currentTile].length && newPos < appearData[tileIndex].length) {
                byte oldId = appearData[currentTile][oldPos];
                byte newId = appearData[tileIndex][newPos];
                if (oldId < newId) {
                    if (objects[oldId] != null && isOffScreen(objects[oldId])) {
                        objects[oldId].release();
                        objects[oldId] = null;
                    }
                    oldPos++;
                    continue;
                }
                if (oldId > newId) {
                    optIDs[pendingCount++] = appearData[tileIndex][newPos++];
                    continue;
                }
                oldPos++;
                newPos++;
                if (objects[oldId] != null && !objects[oldId].active) {
                    objects[oldId] = null;
                }
            }
            // Leftover ids of the old region, after the new list ran out, get the same off-screen
            // release.
            for (; appearData[currentTile] != null && oldPos < appearData[currentTile].length; oldPos++) {
                if (objects[appearData[currentTile][oldPos]] != null && isOffScreen(objects[appearData[currentTile][oldPos]])) {
                    objects[appearData[currentTile][oldPos]].release();
                    objects[appearData[currentTile][oldPos]] = null;
                }
            }
            // Leftover ids of the new region are queued, except id 0, which is skipped here.
            for (; appearData[tileIndex] != null && newPos < appearData[tileIndex].length; newPos++) {
                if (appearData[tileIndex][newPos] != 0) {
                    optIDs[pendingCount++] = appearData[tileIndex][newPos];
                }
            }
            // A queued id is spawned only if its slot is empty, so objects kept from the old
            // region are not duplicated.
            for (int pending = 0; pending < pendingCount; pending++) {
                if (objects[optIDs[pending]] == null) {
                    spawnObject(-1, optIDs[pending]);
                }
            }
            // Updated only after the spawns, so the next frame compares against this region.
            currentTile = tileIndex;
        }
        // The trigger rectangle is the hero's box in world pixels, found by adding the box offsets
        // to the hero position.
        if (effectLayer != null) {
            int heroX = hero.posX >> 10;
            int heroY = hero.posY >> 10;
            int boxLeft = heroX + hero.boxLeft;
            int boxTop = heroY + hero.boxTop;
            int boxRight = heroX + hero.boxRight;
            int boxBottom = heroY + hero.boxBottom;
            viewRect.left = boxLeft;
            viewRect.top = boxTop;
            viewRect.right = boxRight;
            viewRect.bottom = boxBottom;
            effectLayer.runCommands(viewRect, -1);
        }
        // Shake adds shakeAmount pixels on frames where the decremented timer is even and
        // subtracts it on odd frames. A timer of 8 gives four of each, so the net offset is zero;
        // only the map scroll is clamped here.
        if (shakeTimer > 0) {
            if ((--shakeTimer & 1) == 0) {
                cameraX += shakeAmount << 10;
                cameraY += shakeAmount << 10;
                int tx = cameraX >> 10;
                int ty = cameraY >> 10;
                int minX;
                // Same bounds as clampCamera: x in [0, mapWidth - 177], y in [0, mapHeight - 190].
                int maxX = Math.max(minX = Math.min(tx, map.getMapWidth() - 176 - 1), 0);
                int minY;
                int maxY = Math.max(minY = Math.min(ty, map.getMapHeight() - 190), 0);
                map.setScroll(maxX, maxY);
            } else {
                cameraX -= shakeAmount << 10;
                cameraY -= shakeAmount << 10;
                int tx = cameraX >> 10;
                int ty = cameraY >> 10;
                int minX;
                int maxX = Math.max(minX = Math.min(tx, map.getMapWidth() - 176 - 1), 0);
                int minY;
                int maxY = Math.max(minY = Math.min(ty, map.getMapHeight() - 190), 0);
                map.setScroll(maxX, maxY);
            }
        }
        host.canRespond = true;
        // On the last level, any surviving object of type 7, 8 or 9 resets the counter. After 11
        // frames in a row without one, finished is set and startTransition shows label 1.
        if (GameCanvas.currentLevel == GameCanvas.maxLevel - 1 && !finished) {
            for (int i5 = 0; i5 < objects.length; i5++) {
                if (objects[i5] != null && (objects[i5].type == 7 || objects[i5].type == 8 || objects[i5].type == 9)) {
                    idleCounter = 0;
                    return;
                }
            }
            idleCounter++;
            if (idleCounter > 10) {
                finished = true;
                startTransition(2, 1, 0, 0);
            }
        }
    }

    public final boolean isInteractive() {
        return true;
    }

    public final boolean isBlocking() {
        return false;
    }

    /**
     * Draws one frame in layers: intro or map, screen flash, depth-sorted sprites, corner frames
     * and hero overlay, scene banner, hero effect or exit menu, message, damage numbers, footer,
     * and the text transition. Several timers are advanced here, so paint must run once per frame.
     */
    public final void paint(Graphics graphics) {
        if (introActive) {
            int black = -16777216;
            // 176 by 220 is the full screen; the black fill hides the map during the intro.
            graphics.setClip(0, 0, 176, 220);
            graphics.setColor(black);
            graphics.fillRect(0, 0, 176, 220);
            switch (phase) {
                case 0:
                    phase++;
                    break;
                case 1:
                    // Rings are drawn from the outside in, each 16 pixels narrower and centred by
                    // inset. For example, with radius 150, ring 1 has diameter 134 and inset 75 -
                    // 67 = 8. Each frame the radius drops by 40 while the origin moves by 20, so
                    // the rings shrink around the same centre.
                    int paletteRow = introPalette;
                    for (int ring = 0; ring < introCount; ring++) {
                        graphics.setColor(palette[paletteRow][ring]);
                        int inset = introRadius / 2 - (introRadius - (ring << 4)) / 2;
                        graphics.fillArc(introX + inset, introY + inset, introRadius - (ring << 4), introRadius - (ring << 4), 0, 360);
                    }
                    introCount--;
                    introRadius -= 40;
                    introX += 20;
                    introY += 20;
                    // With radius 150 this ends the ring step after the third frame: 110, 70, then
                    // 30, which is below 40.
                    if ((introRadius < 40 ? 1 : 0) != 0) {
                        phase++;
                    }
                    break;
                case 2:
                    // Only a target of type 0 triggers onDefeat on the default sprite; every
                    // target then leaves intro mode and unpauses the game.
                    if (introTarget.type == 0) {
                        Sprite.defaultSprite.onDefeat();
                    }
                    introActive = false;
                    paused = false;
                    dialogOpen = false;
                    break;
            }
        } else {
            map.paint(graphics);
        }
        if (flashing) {
            // Flashes cover the screen from y = 30 down, leaving the top 30 pixels alone.
            graphics.setClip(0, 30, 176, 220);
            graphics.setColor(flashColor);
            graphics.fillRect(0, 30, 176, 220);
        } else {
            // flashPending is cleared once the blinking countdown has reached 0.
            if (flashTimer == 0 && flashPending) {
                flashPending = false;
            } else if (flashTimer > 0 && (--flashTimer & 1) == 0) {
                graphics.setClip(0, 30, 176, 220);
                graphics.setColor(flashColor);
                graphics.fillRect(0, 30, 176, 220);
            }
        }
        Sprite[] list = renderList;
        int count = objectCount;
        Sprite[] sorted = list;
        // 按层级和纵坐标排序，保证遮挡顺序
        for (int i = 0; i < count - 1; i++) {
            int minIndex = i;
            for (int k = i + 1; k < count; k++) {
                Sprite other = sorted[k];
                Sprite current = sorted[minIndex];
                if ((other != null && current != null ? other.animMode < current.animMode ? 1 : other.animMode <= current.animMode && other.posY < current.posY ? 1 : 0 : 0) != 0) {
                    minIndex = k;
                }
            }
            if (i != minIndex) {
                Sprite tmp = sorted[i];
                sorted[i] = sorted[minIndex];
                sorted[minIndex] = tmp;
            }
        }
        int camX = cameraX >> 10;
        int camY = cameraY >> 10;
        for (int index = 0; index < objectCount; index++) {
            renderList[index].paint(graphics, camX, camY);
        }
        if (flashing) {
            // Cleared after the sprites are drawn, so a one-shot flash lasts exactly one frame.
            flashing = false;
        }
        uiFrames.drawFrame(graphics, 0, 213, 23, 0);
        uiFrames.drawFrame(graphics, 165, 213, 23, 0);
        hero.paintOverlay(graphics);
        if (showingBanner) {
            // Post-increment: for the first 10 frames after showBanner the old value is negative
            // and nothing is drawn. The banner draws while the new value is 1 to 19, and it
            // switches off when the value reaches 20.
            if (bannerTimer++ >= 0 && bannerTimer < 20) {
                if (bannerText != null) {
                    int length = bannerText.length();
                    int charWidth = graphics.getFont().charWidth('你');
                    int height = graphics.getFont().getHeight();
                    graphics.setColor(0);
                    // Underline: on frames 1 to 4 it grows by a quarter of the text width per
                    // frame (progress = bannerTimer); from frame 5 to 18 it is full width. On
                    // frame 19, progress = 23 - 19 = 4, which is also full width.
                    if (bannerTimer >= 5 && (bannerTimer < 19 || bannerTimer >= 23)) {
                        if (bannerTimer >= 5 && bannerTimer < 19) {
                            graphics.drawLine(88 - charWidth * length / 2, 55, 88 + charWidth * length / 2, 55);
                            graphics.setColor(16777215);
                            graphics.drawRect(88 - charWidth * length / 2 - 1, 54, charWidth * length + 1, 2);
                        }
                    } else {
                        int progress = bannerTimer >= 19 ? 23 - bannerTimer : bannerTimer;
                        graphics.drawLine(88 - charWidth * length / 2, 55, 88 - charWidth * length / 2 + charWidth * progress * length / 4, 55);
                        graphics.setColor(16777215);
                        graphics.drawRect(88 - charWidth * length / 2 - 1, 54, charWidth * progress * length / 4 + 1, 2);
                    }
                    // Clipped to the band above the underline, so the rising text seems to come
                    // out of the line.
                    graphics.setClip(88 - charWidth * length / 2, 55 - height, charWidth * length, height);
                    // Frames 5 to 8 raise the text by a quarter of its height per frame, frames 9
                    // to 14 hold it, and frames 15 to 18 lower it again. For example, with height
                    // 12, frame 6 has rise 2 and y = 55 - 6 = 49. Anchor 17 is HCENTER|TOP.
                    if (bannerTimer >= 5 && bannerTimer < 9 || bannerTimer >= 15 && bannerTimer < 19) {
                        int rise = bannerTimer >= 15 ? 19 - bannerTimer : bannerTimer - 4;
                        GraphicsUtil.drawOutlinedText(graphics, bannerText, 88, 55 - rise * height / 4, 17, 16777215, 0);
                    } else {
                        if (bannerTimer >= 9 && bannerTimer < 15) {
                            GraphicsUtil.drawOutlinedText(graphics, bannerText, 88, 55 - height, 17, 16777215, 0);
                        }
                    }
                }
            } else {
                if (bannerTimer >= 20) {
                    showingBanner = false;
                }
            }
            graphics.setClip(0, 0, 176, 220);
        }
        // The hero effect plays animation set 11, sequence 7, for 10 frames. On its fourth frame
        // (index 3) it starts a shake and a one-frame flash and sets pendingAction to 23.
        if (Sprite.defaultSprite.effectActive) {
            int camXs = instance.cameraX;
            int camYs = instance.cameraY;
            int effectX = Sprite.defaultSprite.posX - camXs >> 10;
            // Adding 30 moves world coordinates into the play area, which starts 30 pixels down
            // the screen.
            int effectY = (Sprite.defaultSprite.posY - camYs >> 10) + 30;
            AnimationSet effect = AnimationSet.cache[11];
            if (Sprite.defaultSprite.effectTick++ < 10) {
                effect.draw(graphics, effectX, effectY, 7, Sprite.defaultSprite.effectTick - 1, 0);
                if (Sprite.defaultSprite.effectTick - 1 == 3) {
                    startShake(8, 2);
                    triggerFlash();
                    pendingAction = 23;
                } else {
                    if (Sprite.defaultSprite.effectTick - 1 == 11) {
                        triggerFlash();
                    } else {
                        if (Sprite.defaultSprite.effectTick - 1 == 19) {
                            triggerFlash();
                        }
                    }
                }
            } else {
                Sprite.defaultSprite.effectActive = false;
            }
        } else {
            if (host.exitPending) {
                host.drawHud(graphics);
                host.updateMenuCursor();
            }
        }
        // Shows the oldest message. Mode 1 passes both colours; any other mode uses value on even
        // frames-left counts and extra on odd ones, so the text blinks.
        if (messageCount > 0 && messageData[0][messageShow] > 0) {
            if (messageData[2][messageShow] == 1) {
                host.drawPagedText(graphics, messageTexts[messageShow], 88, 70, 136, 33, messageData[1][messageShow], messageData[3][messageShow], false);
            } else {
                int color;
                if ((messageData[0][messageShow] & 1) == 0) {
                    color = messageData[1][messageShow];
                } else {
                    color = messageData[3][messageShow];
                }
                host.drawPagedText(graphics, messageTexts[messageShow], 88, 70, 136, 33, color, color, false);
            }
            // When its frames run out, the message leaves the queue and the read slot moves on,
            // wrapping at messageSlots.
            if (--messageData[0][messageShow] <= 0) {
                messageCount--;
                messageShow++;
                if (messageShow > messageSlots - 1) {
                    messageShow = 0;
                }
            }
        }
        int activeCount;
        if ((activeCount = damageCount - damageStart) > 0) {
            // Every entry starts at 8 and all live entries count down together, so expired entries
            // are always at the front and moving damageStart past them is enough.
            for (int index = damageStart; index < damageCount; index++) {
                int[] timers = damageNumbers[3];
                int remaining = timers[index] - 1;
                timers[index] = remaining;
                int timeLeft = remaining;
                if (remaining >= 0) {
                    int direction = damageNumbers[4][index];
                    // The subtraction happens before the shift: (world - camera) >> 10 gives
                    // screen pixels.
                    int screenX = damageNumbers[1][index] - cameraX >> 10;
                    int screenY = damageNumbers[2][index] - cameraY >> 10;
                    GraphicsUtil.drawNumberRightAligned(graphics, uiFrames, 1, screenX, screenY, damageNumbers[0][index], false);
                    if (direction == 1) {
                        // Drift is (RandomSource.nextSharedBounded(5) + 3) << 10, because + binds
                        // tighter than <<; direction 1 moves left, anything else moves right.
                        damageNumbers[1][index] -= RandomSource.nextSharedBounded(5) + 3 << 10;
                    } else {
                        damageNumbers[1][index] += RandomSource.nextSharedBounded(5) + 3 << 10;
                    }
                    // Remaining frames 7 to 4 move the number up and 3 to 0 move it down, so it
                    // arcs before it disappears.
                    if (timeLeft < 4) {
                        damageNumbers[2][index] += RandomSource.nextSharedBounded(5) + 3 << 10;
                    } else {
                        damageNumbers[2][index] -= RandomSource.nextSharedBounded(7) + 4 << 10;
                    }
                } else {
                    damageStart++;
                }
            }
        } else {
            // With no live entries the queue restarts at slot 0, so addDamage only needs to
            // compact when the queue is busy.
            damageCount = 0;
            damageStart = 0;
        }
        if (host.exitConfirmed) {
            host.drawFooter(graphics);
        }
        host.transition++;
        if (transitioning) {
            // Step 0 works out how many frames the crawl needs: lines = (len - 1) / charsPerLine +
            // 1 and counter = ((lines * (fontHeight + 2) + 60) << 10) / 1536. For example,
            // charWidth 12 gives 9 characters per line; 30 characters make 4 lines, which with
            // fontHeight 12 is 56 pixels, so (56 + 60) * 1024 / 1536 = 77 frames.
            if (transitionStep == 0) {
                switch (transitionType) {
                    case 2:
                        GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
                        transitionSpeed = 1536;
                        int charsPerLine = 116 / GameCanvas.charWidth;
                        int lineCount;
                        int textHeight;
                        transitionCounter = ((textHeight = (lineCount = (transitionText.length() - 1) / charsPerLine + 1) * (GameCanvas.fontHeight + 2)) + 220 - 160 << 10) / transitionSpeed;
                        transitionStep++;
                        break;
                }
            }
            if (transitionStep == 1) {
                switch (transitionType) {
                    case 2:
                        GraphicsUtil.fillRectColor(graphics, 0, 0, 176, 220, 0);
                        // While frames remain, the text scrolls up 1.5 pixels per frame, clipped
                        // to y 25 to 195. Key state 128 ends it early; otherwise it ends when the
                        // counter runs out.
                        if (transitionCounter-- > 0) {
                            int lineHeight = GameCanvas.fontHeight + 2;
                            graphics.setColor(207, 137, 32);
                            graphics.setClip(0, 25, 176, 170);
                            GameCanvas.wrapTextLines(graphics, transitionText, 146, 15, 195 - (transitionSpeed * transitionOffset++ >> 10), lineHeight, 20, 8781290, 8781290, true);
                            graphics.setClip(0, 0, 176, 220);
                            graphics.setColor(7583405);
                            // The prompt text 29 blinks, showing on 5 of every 9 frames.
                            if (InputHandler.getInstance().frameCount % 9 < 5) {
                                graphics.drawString(GameCanvas.texts[29], 88, 215, 33);
                            }
                            int keyState;
                            if ((keyState = InputHandler.getInstance().getKeyState()) != 128) {
                                break;
                            } else {
                                if (finished) {
                                    host.showEnding();
                                }
                                transitioning = false;
                                setAllActive(1, 0);
                            }
                        } else {
                            // Both endings turn objects back on, show the scene banner, drop the
                            // text and reset input, so held keys do not carry into play.
                            transitioning = false;
                            setAllActive(1, 0);
                            if (finished) {
                                finished = false;
                                host.showEnding();
                            }
                        }
                        showBanner();
                        transitionText = null;
                        GameCanvas.resetInput();
                        break;
                }
                // During the crawl the fade code below is not reached this frame.
                return;
            }
            if (transitionStep == 2) {
                // Fade step: the screen is covered with black at alpha transitionAlpha, which
                // drops by 12 per frame; below 17 it moves to step 3. Any other non-zero step
                // jumps to 10.
                GraphicsUtil.fillBackground(graphics, 0, 0, 176, 220, transitionAlpha << 24);
                transitionAlpha -= 12;
                if (transitionAlpha < 17) {
                    transitionStep = 3;
                    return;
                }
            } else {
                if (transitionStep != 0) {
                    transitionStep = 10;
                }
            }
        }
    }

    /**
     * Restarts the banner with a 10-frame delay and picks the name whose sceneIds row starts with
     * currentScene. If no row matches, the previous bannerText is kept.
     */
    private void showBanner() {
        bannerTimer = -10;
        showingBanner = true;
        host.inIntro = false;
        for (int i = 0; i < sceneNames.length; i++) {
            if (currentScene == sceneIds[i][0]) {
                bannerText = sceneNames[i];
                return;
            }
        }
    }

    /**
     * Appends a floating number with an 8-frame life. When the 30 columns are used up but entries
     * before damageStart have expired, the live entries are copied to the front of new arrays. For
     * example, with start 10 and count 31, the 20 old live entries move to 0 to 19 and the new one
     * goes to 20. If 30 live entries already exist, the new one is dropped.
     */
    public final void addDamage(int x, int y, int value, int direction) {
        if (++damageCount > 30) {
            if (damageCount - damageStart > 30) {
                damageCount--;
                System.out.println("伤害数已满！！");
                return;
            }
            int[][] shifted = new int[6][30];
            System.arraycopy(damageNumbers[0], damageStart, shifted[0], 0, damageCount - damageStart - 1);
            System.arraycopy(damageNumbers[1], damageStart, shifted[1], 0, damageCount - damageStart - 1);
            System.arraycopy(damageNumbers[2], damageStart, shifted[2], 0, damageCount - damageStart - 1);
            System.arraycopy(damageNumbers[3], damageStart, shifted[3], 0, damageCount - damageStart - 1);
            System.arraycopy(damageNumbers[4], damageStart, shifted[4], 0, damageCount - damageStart - 1);
            damageCount -= damageStart;
            damageStart = 0;
            for (int i = 0; i < damageNumbers.length; i++) {
                damageNumbers[i] = null;
            }
            damageNumbers = null;
            damageNumbers = shifted;
        }
        damageNumbers[0][damageCount - 1] = value;
        damageNumbers[1][damageCount - 1] = x;
        damageNumbers[2][damageCount - 1] = y;
        damageNumbers[3][damageCount - 1] = 8;
        damageNumbers[4][damageCount - 1] = direction;
    }

    /**
     * Rebuilds the current area from its definition: pools and visited flags are cleared, start
     * objects are spawned, the hero is placed, the camera snaps to it without easing, and the
     * objects of the region under the camera are spawned. appearList must spawn the hero into
     * objects[0], since hero is read from that slot.
     */
    public final void reset() {
        for (int i = 0; i < itemgroups.length; i++) {
            for (int k = 0; itemgroups[i] != null && k < itemgroups[i].length; k++) {
                // Every pooled sprite is deactivated so spawnObject can hand it out again.
                itemgroups[i][k].active = false;
            }
        }
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        if (effectLayer != null) {
            effectLayer.reset();
        }
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
        for (int i = 0; i < renderList.length; i++) {
            renderList[i] = null;
        }
        GameScene self1 = this;
        damageStart = 0;
        self1.damageCount = 0;
        Sprite.defaultSprite.slowed = false;
        resetFlag = false;
        shakeTimer = 0;
        flashTimer = 0;
        self1.host.canRespond = false;
        self1.showBanner();
        GameCanvas.resetInput();
        if (GameCanvas.soundOn) {
            GameCanvas.soundPlayer.reset();
            // The music is restarted from the start of the track chosen by setTargetOption(3).
            GameCanvas.soundPlayer.play(self1.host.setTargetOption(3), -1);
        }
        // A hero whose score is not 0 gets its state reset and its speeds zeroed before
        // respawning.
        if (Sprite.defaultSprite.score != 0) {
            Sprite.defaultSprite.setState(0, Sprite.defaultSprite.hitPoints);
            Sprite.defaultSprite.baseSpeedX = 0;
            Sprite.defaultSprite.fallSpeedY = 0;
        }
        for (int i = 0; i < appearList.length; i++) {
            spawnObject(-1, appearList[i]);
        }
        Sprite first = objects[0];
        GameScene self2 = this;
        hero = first;
        Sprite second = objects[0];
        GameScene self3 = this;
        if (startSpawnX != 0 || startSpawnY != 0) {
            // Tile coordinates become fixed-point pixels: (tile * tileSize) << 10. For example,
            // tile (5, 3) with 16-pixel tiles gives posX = 80 << 10 = 81920.
            second.posX = startSpawnX * self3.map.getTileWidth() << 10;
            second.posY = startSpawnY * self3.map.getTileHeight() << 10;
            Sprite.defaultSprite.setState(0, pendingMode);
        }
        Sprite third = objects[0];
        GameScene self4 = this;
        spawned = false;
        self4.cameraX = third.getLeftEdge(self4.startX);
        self4.cameraY = third.getTopEdge(self4.startY);
        self4.velocityY = 0;
        self4.velocityX = 0;
        self4.clampCamera(self4.map.getMapWidth(), self4.map.getMapHeight());
        int scrollX = cameraX >> 10;
        int scrollY = cameraY >> 10;
        map.resetCache();
        map.setScroll(scrollX, scrollY);
        // Same row-major region index as in update, so the next update sees no region change and
        // does not spawn again.
        int tileIndex = scrollY / tileHeight * (map.getMapWidth() / tileWidth) + scrollX / tileWidth;
        for (int k = 0; appearData[tileIndex] != null && k < appearData[tileIndex].length; k++) {
            spawnObject(-1, appearData[tileIndex][k]);
        }
        currentTile = tileIndex;
        GameScene self5 = this;
        self5.needsReload = false;
    }

    /**
     * 地图锁定，固定位置
     */
    public final void setFrozen(boolean frozen) {
        // Setting the same state again does nothing. Freezing starts the camera moving down 16
        // pixels a frame until update stops it at the hero; unfreezing zeroes the vertical speed
        // until tracking picks up.
        if (this.locked == frozen) return;
        this.locked = frozen;
        if (frozen) {
            velocityY = 16384;
        } else {
            velocityY = 0;
        }
    }

    /**
     * Clamps the camera in pixels to x in [0, mapWidth - 177] and y in [0, mapHeight - 190], then
     * stores the result back in fixed point. For example, with mapWidth 500 a 400-pixel camera
     * becomes 323 << 10. A map smaller than the view clamps to 0.
     */
    private void clampCamera(int mapWidth, int mapHeight) {
        int tileX = this.cameraX >> 10;
        int tileY = this.cameraY >> 10;
        int minX;
        int maxX = Math.max(minX = Math.min(tileX, mapWidth - 176 - 1), 0);
        int minY;
        int maxY = Math.max(minY = Math.min(tileY, mapHeight - 190), 0);
        this.cameraX = maxX << 10;
        this.cameraY = maxY << 10;
    }

    private boolean isOffScreen(Sprite sprite) {
        int left = this.cameraX >> 10;
        int top = this.cameraY >> 10;
        int right = left + 176;
        int bottom = top + 220;
        int sx = sprite.posX >> 10;
        int sy = sprite.posY >> 10;
        // Only creatures can count as on screen. Any other sprite is always treated as off
        // screen and is released when its region is left. The bounds are inclusive and span 176 by
        // 220 pixels.
        if (sprite.isCreature()) {
            if (sx >= left && sx <= right && sy >= top && sy <= bottom) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Takes the first inactive sprite from the pool for the given type (type < 0 means use byte 0
     * of the object's record). With index < 0 the sprite goes into the first free slot at or above
     * objectTotal; otherwise it goes into slot index, unless that id is visited, and is set up
     * from its record. Returns null when the pool is exhausted, the slots are full, or load fails.
     */
    public final Sprite spawnObject(int type, int index) {
        Sprite sprite = null;
        if (type < 0) {
            type = monGroupIDs[index][0];
        }
        int poolIndex;
        // The loop ends on the first inactive sprite; sprite then refers to it. The pool for type
        // must already exist, via preloadPool.
        for (poolIndex = 0; poolIndex < itemgroups[type].length && (sprite = itemgroups[type][poolIndex]).active; poolIndex++) {
        }
        if (poolIndex < itemgroups[type].length) {
            if (index < 0) {
                for (int slot = this.objectTotal; slot < objects.length; slot++) {
                    if (objects[slot] == null) {
                        objects[slot] = sprite.attach(this, slot);
                        return sprite;
                    }
                }
                return null;
            }
            if (!visited[index]) {
                objects[index] = sprite.attach(this, index);
                if (objects[index].load(monGroupIDs[index])) {
                    return sprite;
                }
                // On a failed load the pooled sprite is handed back and the slot stays empty.
                objects[index].active = false;
                objects[index] = null;
            }
        }
        return null;
    }

    /**
     * Deactivating the sprite returns it to its pool for later spawnObject calls.
     */
    public final void removeObject(int index) {
        if (objects[index] == null) {
            return;
        }
        objects[index].active = false;
        objects[index] = null;
    }

    /**
     * Frees the scene's tables and the static objects array; update, paint and spawnObject cannot
     * be used again until loadScene rebuilds them. Pools whose AnimationSet.versions entry is 1
     * are kept for later scenes.
     */
    public final void release() {
        this.map.release();
        this.map = null;
        this.effectLayer = null;
        this.hud = null;
        for (int i = 0; i < objects.length; i++) {
            objects[i] = null;
        }
        objects = null;
        for (int i = 0; i < renderList.length; i++) {
            renderList[i] = null;
        }
        renderList = null;
        for (int i = 0; i < itemgroups.length; i++) {
            int unusedState = 1;
            if ((AnimationSet.versions[i] == 1 ? 1 : 0) == 0 && itemgroups[i] != null) {
                for (int k = 0; k < itemgroups[i].length; k++) {
                    itemgroups[i][k] = null;
                }
                itemgroups[i] = null;
            }
        }
        for (int i = 0; i < mapData.length; i++) {
            mapData[i] = null;
        }
        mapData = null;
        for (int i = 0; i < appearData.length; i++) {
            appearData[i] = null;
        }
        appearData = null;
        for (int i = 0; i < monGroupIDs.length; i++) {
            monGroupIDs[i] = null;
        }
        monGroupIDs = null;
        for (int i = 0; i < triggerData.length; i++) {
            triggerData[i] = null;
        }
        triggerData = null;
        this.visited = null;
        this.appearList = null;
        System.gc();
    }

    /**
     * Keeps an existing pool only if it is strictly longer than count; otherwise it builds count
     * new sprites. For example, an existing pool of 5 with count 5 is rebuilt.
     */
    private static void preloadPool(int type, int count) {
        if (itemgroups[type] != null && itemgroups[type].length > count) {
            return;
        }
        itemgroups[type] = new Sprite[count];
        for (int i = 0; i < count; i++) {
            itemgroups[type][i] = Sprite.create(type, AnimationSet.cache[type]);
        }
    }

    /**
     * One startup loading step per call: step 0 allocates the 20-entry animation and image caches
     * and must run first, and steps 1, 3, 4 and 6 load resources. Only step 6 returns true; every
     * other value returns false, and steps without a case do nothing.
     */
    public static boolean loadStage(int stage) {
        switch (stage) {
            case 0:
                int capacity = 20;
                AnimationSet.cache = new AnimationSet[20];
                AnimationSet.versions = new int[20];
                ImageSheet.init(20);
                break;

            case 1:
                AnimationSet.load("/res/ani.bin", 0, 1, null);
                preloadPool(0, 1);
                cgBackground = ResourceReader.loadImage("/res/cg.bin", 1);
                cgImage = ResourceReader.loadImage("/res/cg.bin", 8);
                break;

            case 3:
                uiFrames = ImageSheet.get(8, 1, null);
                break;

            case 4:
                effectFrames = ImageSheet.get(7, 2, null);
                break;

            case 6:
                // The item table is read after skipping one header byte. Read errors are
                // swallowed, so the tables after a failed read may be partly filled.
                try {
                    try {
                        InputStream stream = ResourceReader.openEntry("/res/string.bin", 3);
                        DataInputStream stream1;
                        (stream1 = new DataInputStream(stream)).readByte();
                        items = new ItemInfo[60];
                        itemDescriptions = new String[60];
                        for (int i = 0; i < 60; i++) {
                            items[i] = new ItemInfo(stream1, i);
                        }

                        if (stream != null) {
                            stream.close();
                        }
                    } catch (Exception e) {
                    }
                    StringLoader.loadSceneTable();
                    StringLoader.loadStringTables();
                } catch (Exception e) {
                }
                buildShopItems();
                return true;
        }

        return false;
    }

    // 音效初始化
    public static void loadSound() {
        // One player serves the whole game, so the music it plays can always be stopped again.
        if (GameCanvas.soundPlayer == null) {
            GameCanvas.soundPlayer = SoundLoader.createPlayer(1, "/res/sound.bin", 5);
        }
    }

    // 加载动画集
    public static boolean loadAnimSet(int set) {
        // Sets 8 and 9 load animation sets 10 and 11, each with a pool of 5 sprites; 19 returns
        // true, and every other value returns false.
        switch (set) {
            case 8:
                AnimationSet.load("/res/ani.bin", 10, 1, null);
                preloadPool(10, 5);
                break;
            case 9:
                AnimationSet.load("/res/ani.bin", 11, 1, null);
                preloadPool(11, 5);
                break;
            case 19:
                return true;
        }
        return false;
    }

    // 清除CG/特效帧图片
    public static void clearImages() {
        cgBackground = null;
        cgImage = null;
        effectFrames = null;
    }

    // 清除特效帧
    public static void clearEffectFrame() {
        effectFrames = null;
    }

    // 重新加载CG/特效图片
    public static void reloadImages() {
        cgBackground = ResourceReader.loadImage("/res/cg.bin", 1);
        cgImage = ResourceReader.loadImage("/res/cg.bin", 8);
        effectFrames = ImageSheet.get(7, 2, null);
    }

    private static void buildShopItems() {
        shopItems = new int[14];
        // slot counts the free entries left, so each match goes to index 14 - slot; for example,
        // the third match is written at index 2.
        int slot = 14;
        for (int i = 0; i < items.length; i++) {
            // Collects the kind of the first 14 items whose category is 1, 2 or 8, in table
            // order. If there are fewer, the remaining slots stay 0.
            if (items[i].category == 1 || items[i].category == 2 || items[i].category == 8) {
                shopItems[14 - slot] = items[i].kind;
                int current = slot;
                slot = current - 1;
                if (current == 1) {
                    return;
                }
            }
        }
    }

    /**
     * Loads a scene in steps over one data stream opened in step 0, so steps 1 to 4 must follow in
     * order. Any step above 4 loads the animation sets and pools and returns true. Steps 0 to 4
     * return false, as does any exception, which is printed and not rethrown.
     */
    public static boolean loadScene(GameCanvas app, int sceneIndex, int step) {
        try {
            switch (step) {
                case 0: {
                    int sceneId = sceneIndex;
                    GameCanvas app2 = app;
                    // Animation sets not marked 1 are marked 0 and then freed below with all their
                    // frame tables, so only sets marked 1 survive a scene change.
                    for (int i = 0; i < AnimationSet.versions.length; i++) {
                        if (AnimationSet.versions[i] != 1) {
                            AnimationSet.versions[i] = 0;
                        }
                    }

                    ImageSheet.releaseUnused();
                    for (int i = 0; i < AnimationSet.versions.length; i++) {
                        if (AnimationSet.versions[i] == 0 && AnimationSet.cache[i] != null) {
                            AnimationSet set;
                            AnimationSet setRef = set = AnimationSet.cache[i];
                            set.boxBottom = null;
                            set.boxTop = null;
                            set.boxRight = null;
                            setRef.boxLeft = null;
                            set.hitBottom = null;
                            set.hitTop = null;
                            set.hitRight = null;
                            set.hitLeft = null;
                            for (int k = 0; k < set.sequenceParts.length; k++) {
                                set.sequenceParts[k] = null;
                            }
                            set.sequenceParts = null;
                            for (int k = 0; k < set.partIndices.length; k++) {
                                set.partIndices[k] = null;
                                set.partDx[k] = null;
                                set.partDy[k] = null;
                            }

                            set.partIndices = null;
                            set.partDx = null;
                            set.partDy = null;
                            set.partCounts = null;
                            set.sequenceLengths = null;
                            set.renderer = null;
                            AnimationSet.cache[i] = null;
                        }
                    }

                    ImageSheet.evictCleared();
                    GameScene scene;
                    (scene = new GameScene(app2)).map = new TileMap(176, 220, 0, 30);
                    // Ids below 100 index the first archive; higher ids index the second after
                    // subtracting 100, so scene 103 is entry 3 of scene2.bin.
                    if (sceneId < 100) {
                        scene.dataStream = ResourceReader.openEntryUnchecked("/res/scene.bin", sceneId);
                    } else {
                        scene.dataStream = ResourceReader.openEntryUnchecked("/res/scene2.bin", sceneId - 100);
                    }

                    currentScene = sceneId;
                    instance = scene;
                    break;
                }

                case 1: {
                    GameScene scene;
                    (scene = instance).tileWidth = ResourceReader.readShort(scene.dataStream);
                    scene.tileHeight = ResourceReader.readShort(scene.dataStream);
                    // Map mode 2 adds two header bytes: the first is skipped and the second
                    // becomes extraFlag.
                    scene.mapMode = scene.dataStream.read();
                    if (scene.mapMode == 2) {
                        ResourceReader.readByte(scene.dataStream);
                        scene.extraFlag = ResourceReader.readByte(scene.dataStream);
                    }

                    // One byte is skipped before the stage index.
                    ResourceReader.readByte(scene.dataStream);
                    scene.stageIndex = ResourceReader.readByte(scene.dataStream);
                    scene.map.load(scene.stageIndex, scene.extraFlag, scene.mapMode);
                    break;
                }

                case 2: {
                    GameScene scene;
                    (scene = instance).regionCount = scene.dataStream.read();
                    for (int i = 0; i < scene.regionCount; i++) {
                        // Each row is an animation kind and the number of sprites to preload for
                        // it.
                        mapGidLen[i][0] = ResourceReader.readByte(scene.dataStream);
                        mapGidLen[i][1] = ResourceReader.readByte(scene.dataStream);
                    }

                    byte regionEntries = ResourceReader.readByte(scene.dataStream);
                    scene.triggerData = new byte[regionEntries][];
                    for (int i = 0; i < regionEntries; i++) {
                        // Trigger records are stored with their length minus 22, so a prefix of 3
                        // means a 25-byte record.
                        int entryLength = ResourceReader.readByte(scene.dataStream);
                        entryLength += 22;
                        scene.triggerData[i] = new byte[entryLength];
                        scene.dataStream.read(scene.triggerData[i]);
                    }
                    break;
                }

                case 3: {
                    GameScene scene;
                    (scene = instance).objectTotal = scene.dataStream.read();
                    // Thirty extra slots above the scene objects take sprites spawned with index <
                    // 0.
                    objects = new Sprite[scene.objectTotal + 30];
                    scene.renderList = new Sprite[scene.objectTotal + 30];
                    scene.monGroupIDs = new byte[scene.objectTotal][];
                    scene.visited = new boolean[scene.objectTotal];
                    for (int i = 0; i < scene.objectTotal; i++) {
                        int typeLength = ResourceReader.readByte(scene.dataStream);
                        typeLength += 7;
                        scene.monGroupIDs[i] = new byte[typeLength];
                        scene.dataStream.read(scene.monGroupIDs[i]);
                    }
                    break;
                }

                case 4: {
                    GameScene scene;
                    //计算 tile 总数
                    (scene = instance).tileCount = scene.map.getMapHeight() / scene.tileHeight * (scene.map.getMapWidth() / scene.tileWidth);
                    scene.mapData = new byte[scene.tileCount][];
                    int unusedCount = 0;
                    for (int i = 0; i < scene.tileCount; i++) {
                        byte entryLength;
                        // Regions with a zero or negative length keep a null entry; update and
                        // reset check for null before use.
                        if ((entryLength = ResourceReader.readByte(scene.dataStream)) > 0) {
                            scene.mapData[i] = new byte[entryLength];
                            scene.dataStream.read(scene.mapData[i]);
                        }
                    }

                    // 地图事件触发层
                    scene.effectLayer = new CommandPlayer(null, scene.triggerData, scene);
                    // appearList holds the ids spawned on every reset, in order; it is read
                    // between the region data and the per-region spawn lists.
                    scene.listLength = ResourceReader.readByte(scene.dataStream);
                    scene.appearList = new byte[scene.listLength];
                    scene.dataStream.read(scene.appearList);
                    scene.appearData = new byte[scene.tileCount][];
                    for (int i = 0; i < scene.tileCount; i++) {
                        int tileLength;
                        // Spawn-list lengths are read with read(), so they are unsigned; 0 leaves
                        // the region with no list.
                        if ((tileLength = scene.dataStream.read()) > 0) {
                            scene.appearData[i] = new byte[tileLength];
                            scene.dataStream.read(scene.appearData[i]);
                        }
                    }

                    // The stream is closed here, so the final loading step reads nothing from it.
                    scene.dataStream.close();
                    scene.dataStream = null;
                    break;
                }

                default: {
                    GameScene scene = instance;
                    for (int entry = 0; entry < scene.regionCount; entry++) {
                        int kind = mapGidLen[entry][0];
                        GameScene sceneRef = scene;
                        int shared;
                        // Kinds 1, 2 and 5 are loaded with an id array; other kinds are loaded
                        // with null.
                        switch (kind) {
                            case 1:
                            case 2:
                            case 5:
                                shared = 1;
                                break;

                            default:
                                shared = 0;
                                break;
                        }

                        if (shared != 0) {
                            int[] ids = new int[3];
                            for (int k = 0; k < ids.length; k++) {
                                ids[k] = -1;
                            }

                            // Two kinds match if they are equal or getCodeForType gives the same
                            // non-negative code for both. The row compared with itself always
                            // matches, so ids is {0, -1, -1} for these kinds.
                            for (int k = 0; k < mapGidLen.length; k++) {
                                int ownType = mapGidLen[entry][0];
                                int otherType = mapGidLen[k][0];
                                int type = ownType;
                                GameScene codeScene = scene;
                                int matches;
                                if (type == otherType) {
                                    matches = 1;
                                } else {
                                    int code1 = codeScene.getCodeForType(type);
                                    int code2 = codeScene.getCodeForType(otherType);
                                    matches = code1 != -1 && code1 == code2 ? 1 : 0;
                                }

                                if (matches != 0) {
                                    ids[0] = 0;
                                }
                            }

                            AnimationSet.load("/res/ani.bin", mapGidLen[entry][0], 2, ids);
                        } else {
                            AnimationSet.load("/res/ani.bin", mapGidLen[entry][0], 2, null);
                        }

                        // Each kind gets a pool of the preload count from its row, reusing a
                        // larger existing pool.
                        preloadPool(mapGidLen[entry][0], mapGidLen[entry][1]);
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            Exception error = e;
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Starts the ring intro centred on the target: the 150-pixel circle's corner is the target's
     * screen position minus 75. Palette row 2 is used, with one ring per colour, whatever the
     * target type.
     */
    public final void startIntro(Sprite target, int flags) {
        introActive = true;
        this.introTarget = target;
        introPalette = 2;
        introX = (target.posX - cameraX >> 10) - 75;
        introY = (target.posY - cameraY >> 10) - 75;
        introRadius = 150;
        if (target.type == 0) {
            introCount = palette[introPalette].length;
            return;
        }
        introCount = palette[2].length;
    }

    /**
     * Sets a white flash for exactly one paint frame.
     */
    private static void triggerFlash() {
        flashing = true;
        flashColor = 16777215;
    }

    /**
     * Starts a blinking flash in the given colour for timer frames; paint draws it on every other
     * frame.
     */
    public static void setFlash(int timer, int color) {
        flashTimer = timer;
        flashColor = color;
        flashPending = true;
    }

    /**
     * A running shake is not restarted; the amplitude is always 2 pixels.
     */
    public static void startShake(int timer, int ignored) {
        if (shakeTimer <= 0) {
            shakeTimer = timer;
            shakeAmount = 2;
        }
    }

    /**
     * Adds a message to the circular queue for 10 frames and returns its slot, or -1 when all 8
     * slots are used. Mode is stored as 0, so paint blinks between value and extra.
     */
    public final int addMessage(String text, int kind, int value, int extra, boolean repeat) {
        if (messageCount <= messageSlots - 1) {
            messageTexts[this.messageHead] = text;
            messageData[0][this.messageHead] = 10;
            messageData[1][this.messageHead] = value;
            messageData[2][this.messageHead] = 0;
            messageData[3][this.messageHead] = extra;
            byte head = this.messageHead;
            this.messageHead++;
            if (this.messageHead > messageSlots - 1) {
                this.messageHead = 0;
            }

            messageCount++;
            return head;
        }
        return -1;
    }

    /**
     * Builds "/res/s" + stage + index + ".s2n" (stage 2, index 3 gives "/res/s23.s2n") and runs
     * that script. When save > 0, key stage * 10 + index makes it run only once.
     */
    public final void saveProgress(int stage, int index, int save) {
        // When GameCanvas.verifyChecksum1() reports true, no script runs.
        if (GameCanvas.verifyChecksum1()) {
            return;
        }
        StringBuffer buffer;
        (buffer = new StringBuffer()).append("/res/s");
        buffer.append(stage);
        buffer.append(index);
        buffer.append(".s2n");
        if (save > 0) {
            int key = stage * 10 + index;
            if (isSaved(key)) {
                return;
            }

            markSaved(key);
        }

        hud = new ScriptLoader(buffer.toString());
        hud.loadScript();
        hud.runEntries();
    }

    /**
     * Stores the key as low byte then high byte in the first pair whose first byte is 0; when all
     * 40 pairs are used the key is not stored.
     */
    private void markSaved(int key) {
        for (int i = 0; i < savedSlots.length; i += 2) {
            if (savedSlots[i] == 0) {
                savedSlots[i] = (byte) key;
                savedSlots[i + 1] = (byte) (key >> 8);
                return;
            }
        }
    }

    /**
     * Returns false whenever GameCanvas.verifyChecksum0() reports true. Otherwise it scans all 40
     * two-byte pairs with ResourceReader.readBytesAsInt.
     */
    private boolean isSaved(int key) {
        if (GameCanvas.verifyChecksum0()) {
            return false;
        }
        for (int i = 0; i < savedSlots.length; i += 2) {
            if (ResourceReader.readBytesAsInt(savedSlots, i, 2) == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for states 1 and 2.
     */
    public final boolean isSpecialState(int state) {
        switch (state) {
            case 1:
            case 2:
                return true;
        }

        return false;
    }

    /**
     * The sixth argument is always reset to 0.
     */
    public final void setEventArgs(int arg0, int arg1, int arg2, int arg3, int arg4) {
        eventArgs[0] = arg0;
        eventArgs[1] = arg1;
        eventArgs[2] = arg2;
        eventArgs[3] = arg3;
        eventArgs[4] = arg4;
        eventArgs[5] = 0;
    }

    /**
     * @param level 等级
     * @param spawnX 生成X坐标
     * @param spawnY 生成Y坐标
     * @param mode 模式
     */
    public final void triggerEvent(int level, int spawnX, int spawnY, int mode) {
        if (isPlayerDown()) return;

        switch (mode) {
            case 0:
                pendingMode = mode;
                break;

            default:
                pendingMode = Integer.MIN_VALUE;
                break;
        }

        startSpawnX = spawnX;
        startSpawnY = spawnY;
        host.startLevel(level);
    }

    /**
     * Like triggerEvent, but gated by action: action 0 needs hero.hitPoints == 0, action 1 needs
     * hero.hitPoints == Integer.MIN_VALUE, and any other action returns without starting a level.
     */
    public final void triggerEventChecked(int level, int spawnX, int spawnY, int mode, int action) {
        if (isPlayerDown()) {
            return;
        }

        checked:
        {
            if (action == 0) {
                GameScene self = this;
                if (hero.hitPoints == 0) {
                    break checked;
                }
            }

            if (action != 1) {
                return;
            }

            GameScene self = this;
            if (hero.hitPoints != Integer.MIN_VALUE) {
                return;
            }
        }

        switch (mode) {
            case 0:
                pendingMode = mode;
                break;

            default:
                pendingMode = Integer.MIN_VALUE;
                break;
        }

        startSpawnX = spawnX;
        startSpawnY = spawnY;
        host.startLevel(level);
    }

    public final void deactivateObject(int index) {
        if (objects[index] != null) {
            objects[index].setEnabled(false);
        }
    }

    /**
     * One-shot event: a key already saved returns at once. The key is marked before the hit-point
     * check, so an event whose check fails is still used up. Only mode 0 (hitPoints 0) or mode 1
     * (hitPoints Integer.MIN_VALUE) proceed.
     */
    public final void triggerSavedEvent(int level, int spawnX, int spawnY, int mode, int key) {
        if (isSaved(key)) {
            return;
        }
        markSaved(key);
        checked:
        {
            if (mode == 0) {
                GameScene self = this;
                if (hero.hitPoints == 0) {
                    break checked;
                }
            }
            if (mode != 1) {
                return;
            } else {
                GameScene self = this;
                if (hero.hitPoints != Integer.MIN_VALUE) {
                    return;
                }
            }
        }
        switch (mode) {
            case 0:
                pendingMode = mode;
                break;

            default:
                pendingMode = Integer.MIN_VALUE;
                break;
        }
        startSpawnX = spawnX;
        startSpawnY = spawnY;
        host.startLevel(level);
    }

    /**
     * Turns every live object's logic on when enabled > 0 and off otherwise; always returns true.
     */
    private boolean setAllActive(int enabled, int unusedFlag) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                objects[i].setEnabled(enabled > 0);
            }
        }
        return true;
    }

    /**
     * Disables all objects and starts the text crawl with label labelIndex. The type is always set
     * to 2 whatever mode is passed, and the call always returns false.
     */
    public final boolean startTransition(int mode, int labelIndex, int arg2, int arg3) {
        this.transitionText = GameCanvas.labels[labelIndex];
        setAllActive(0, 0);
        String label = this.transitionText;
        int unusedCount = 2;
        String text = label;
        GameScene self = this;
        transitioning = true;
        self.transitionType = 2;
        self.transitionStep = 0;
        self.transitionAlpha = 0;
        self.transitionText = text;
        self.transitionOffset = 0;
        switch (self.transitionType) {
            case 5:
            case 6:
                self.transitionAlpha = 255;
                break;
        }
        return false;
    }

    /**
     * True when the default sprite's health is zero or below; the event triggers use it to ignore
     * requests after death.
     */
    private boolean isPlayerDown() {
        if (Sprite.defaultSprite.health <= 0) {
            return true;
        }
        return false;
    }

    public static void setPendingAction(int action) {
        pendingAction = action;
    }

    /**
     * Maps kinds 1, 2 and 5 to codes 6, 5 and 2 and any other kind to -1. It returns 0 for every
     * type when GameCanvas.verifyChecksum0() reports true.
     */
    private int getCodeForType(int type) {
        if (GameCanvas.verifyChecksum0()) {
            return 0;
        }
        switch (type) {
            case 1:
                return 6;
            case 2:
                return 5;
            case 5:
                return 2;
            default:
                return -1;
        }
    }
}
