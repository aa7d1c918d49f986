/*
 * Serves as the full-screen canvas that drives painting and key input. paint draws the splash
 * scene until its renderStep returns true, then switches to the game scene for good, and painting
 * marks a frame in progress. keyPressed maps each device key code to a bit value, stores it as the
 * held key and pushes it onto a five-slot static ring queue that pollKey drains oldest first; the
 * two soft keys also go straight to the game. keyReleased reports the key to the game and clears
 * the held key, and hideNotify pauses the game. keyReleased and hideNotify dereference game
 * without a check, so setScenes has to run before them.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class InputHandler extends Canvas {
    private Display display;
    /**
     * volatile so that a thread calling isNotPainting sees the updates made inside paint.
     */
    private volatile boolean painting;
    /**
     * Static ring queue shared by every instance: bufferHead is the next write slot, bufferTail
     * the oldest unread one, and equal indices mean empty.
     */
    private static int[] keyBuffer;
    private static int bufferHead;
    private static int bufferTail;
    /**
     * Set in the constructor to the last canvas built; null before any is built.
     */
    private static InputHandler instance;
    private SplashScene logo;
    private GameCanvas game;
    private int sceneState;
    /**
     * Mapped bit of the key currently held, or 0 after a release, reset or clearKeyState.
     */
    private int keyState;
    private int pendingFlags;
    public int frameCount;
    public Font font;

    /**
     * One slot must stay free to tell full from empty, so at most four keys wait in the queue.
     */
    private static final int QUEUE_SIZE = 5;
    private static final int SCENE_LOGO = 0;
    private static final int SCENE_GAME = 1;
    private static final int KEY_SOFT_LEFT = 65536;
    private static final int KEY_SOFT_RIGHT = 131072;

    public static InputHandler getInstance() {
        return instance;
    }

    public InputHandler(Display display) {
        this.setFullScreenMode(true);

        instance = this;
        this.sceneState = SCENE_LOGO;
        this.pendingFlags = 0;
        this.display = display;
        this.painting = false;
    }

    public final void vibrate() {
        this.display.vibrate(0);
    }

    public final void setScenes(SplashScene splashScene, GameCanvas gameScene) {
        this.logo = splashScene;
        if (this.logo == null) {
            System.out.println("错误：Logo实例为空！");
        }

        this.game = gameScene;
        if (this.game == null) {
            System.out.println("错误：Game 实例为空！");
        }
    }

    // 渲染绘制
    protected final void paint(Graphics graphics2d) {
        this.painting = true;
        // Face 0, style 0 and size 8 are the system face, plain style and small size; the first
        // font read back is kept in font.
        graphics2d.setFont(Font.getFont(0, 0, 8));
        if (this.font == null) {
            this.font = graphics2d.getFont();
        }

        try {
            switch (this.sceneState) {
                case SCENE_LOGO:
                    // When renderStep returns true the splash ends, and the game is first drawn on
                    // the next paint.
                    if (this.logo.renderStep(graphics2d)) {
                        this.sceneState = SCENE_GAME;
                    }
                    break;
                case SCENE_GAME:
                    this.game.drawScreen(graphics2d);
                    break;
            }

            // frameCount rises only for frames that finish without an exception.
            this.frameCount++;
        } catch (Exception e) {
            // Exceptions from either scene are printed and swallowed, so painting is still reset
            // to false below.
            e.printStackTrace();
        }

        this.painting = false;
    }

    // 按键按下事件
    public final void keyPressed(int keyCode) {
        // 修改了 keyState
        this.keyState = this.mapKey(keyCode);

        // 将 keyState 变量存入 keyBuffer 的 bufferHead 位置
        keyBuffer[bufferHead] = this.keyState;
        // Example: head 4 wraps to 0, and if tail is also 0 the check below moves tail to 1,
        // dropping the oldest queued key.
        if (++bufferHead >= QUEUE_SIZE) {
            bufferHead = 0;
        }

        // 这意味着当头索引逻辑上“追上”尾索引时，需要“推”着尾索引往前走
        // 这并非像 while 一样的连续运行的
        if (bufferHead == bufferTail && ++bufferTail >= QUEUE_SIZE) {
            bufferTail = 0;
        }

        // 处理菜单
        if (this.keyState == KEY_SOFT_LEFT) {
            // Soft keys are both queued and handed to the game at once.
            this.game.handleLeftKey();
        }
        else if (this.keyState == KEY_SOFT_RIGHT) {
            this.game.handleRightKey();
        }
    }

    // 按键释放事件
    public final void keyReleased(int keyCode) {
        // The local shadows the field, so the released key goes to the game, and the held state is
        // cleared whichever key was released.
        int keyState = this.mapKey(keyCode);
        this.game.notifyKey(keyState);
        this.keyState = 0;
    }

    // 隐藏通知
    protected final void hideNotify() {
        this.game.pauseGame();
    }

    // 将设备键码映射为游戏按键位标志
    private int mapKey(int keyCode) {
        // Values 1, 2, 5 and 6 equal the Canvas game actions UP, LEFT, RIGHT and DOWN, and 48-57,
        // 35 and 42 are the digit, pound and star key codes. Any other code maps to 0, which, once
        // queued, pollKey returns just as it does for an empty queue.
        int key = 0;
        switch (keyCode) {
            case -7:
                key = KEY_SOFT_RIGHT;
                break;
            case -6:
                key = KEY_SOFT_LEFT;
                break;
            case -5:
            case 53:
                key = 16;
                break;
            case -4:
            case 5:
            case 54:
                key = 2;
                break;
            case -3:
            case 2:
            case 52:
                key = 1;
                break;
            case -2:
            case 6:
            case 56:
                key = 8;
                break;
            case -1:
            case 1:
            case 50:
                key = 4;
                break;
            case 35:
                key = 64;
                break;
            case 42:
                key = 32;
                break;
            case 48:
                key = 128;
                break;
            case 49:
                key = 256;
                break;
            case 51:
                key = 1024;
                break;
            case 55:
                key = 8192;
                break;
            case 57:
                key = 32768;
                break;
        }

        return key;
    }

    /**
     * Empties the queue by making both indices equal; the slot contents stay as they are.
     */
    public final void reset() {
        bufferTail = 0;
        bufferHead = 0;
        this.keyState = 0;
    }

    /**
     * Returns 0 when empty; otherwise reads the oldest key and moves tail forward, wrapping at
     * QUEUE_SIZE.
     */
    public final int pollKey() {
        if (bufferHead == bufferTail) {
            return 0;
        }

        int key = keyBuffer[bufferTail];
        if (++bufferTail == QUEUE_SIZE) {
            bufferTail = 0;
        }

        return key;
    }

    public final int getKeyState() {
        return this.keyState;
    }

    public final void clearKeyState() {
        this.keyState = 0;
    }

    public final boolean isNotPainting() {
        return !this.painting;
    }

    // 初始化全局环形按键缓存访问容量
    static {
        keyBuffer = new int[QUEUE_SIZE];
        bufferHead = 0;
        bufferTail = 0;
    }
}
