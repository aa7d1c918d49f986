/*
 * Runs the startup splash as a state machine that advances once per paint call, with timer
 * counting the calls. It shows a title and five progress dots, and from the 30th call it waits for
 * one of two key states that load sound and turn it on or off. Next it briefly shows three letter
 * images, then plays animationSteps one row per call before a short pause. At the end finished
 * becomes true and every image field is cleared; one instance is shared through getInstance, and
 * isFinished lets the caller poll for the end.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
{
    /**
     * Created on the first getInstance call; later calls return it unchanged.
     */
    private static SplashScreen instance;
    private SplashScene owner;

    private int screenWidth;
    private int screenHeight;

    private Image introImage;
    private Image dotOffImage;
    private Image dotOnImage;
    private Image[] letterImages;

    private boolean finished;
    /**
     * States 0 and 1 draw the progress screen, 2 waits for a key, 3 shows still letters, 4
     * animates and 5 counts down to the end.
     */
    private int state;
    /**
     * How many of the five dots are lit; getInstance always passes 3.
     */
    private int progress;

    private Image titleImage;
    private Image labelImage;
    private Image markerImage = null;
    private Image altMarkerImage = null;
    private Image headerImage = null;

    // counters for animation
    private int timer = 0;
    private static int frameDelay = 40;
    private int stepIndex = 0;
    /**
     * Center x of the three columns (35, 88, 140), relative to the left edge of the 176-pixel
     * layout.
     */
    private int[] xColumns = {0x23, 0x58, 0x8C};
    /**
     * Values 16, 14, 5, 1, -3, -2 and 2: vertical offsets added to y + 100 for letter images.
     */
    private int[] yOffsetsA = {0x10, 0x0E, 0x05, 0x01, 0xFFFFFFFD, 0xFFFFFFFE, 0x02};
    /**
     * Values 18, 15, -2 and 0; for image 5 they choose what is drawn rather than acting as
     * offsets.
     */
    private int[] lanes = {0x12, 0x0F, 0xFFFFFFFE, 0x00};
    // each row: three (image index, offset) pairs followed by a timing value; -1 hides a column
    private int[][] animationSteps = new int[][]{
        {2, yOffsetsA[2], 0, yOffsetsA[2], 1, yOffsetsA[2], frameDelay},
        {2, yOffsetsA[1], 0, yOffsetsA[1], 1, yOffsetsA[1], frameDelay},
        {2, yOffsetsA[0], 0, yOffsetsA[0], 1, yOffsetsA[0], frameDelay},

        {-1, lanes[0], -1, lanes[0], -1, lanes[0], frameDelay},
        {-1, lanes[0], 5, lanes[0], -1, lanes[0], frameDelay},
        {-1, lanes[0], 5, lanes[1], -1, lanes[0], frameDelay},
        {-1, lanes[0], 5, lanes[2], -1, lanes[0], frameDelay},
        {-1, lanes[0], 5, lanes[3], -1, lanes[0], frameDelay},
        {-1, lanes[0], 5, lanes[0], -1, lanes[0], frameDelay},

        {-1, lanes[0], 5, lanes[1], 5, lanes[0], frameDelay},
        {-1, lanes[0], 5, lanes[2], 5, lanes[1], frameDelay},

        {5, lanes[0], 5, lanes[3], 5, lanes[2], frameDelay},
        {5, lanes[1], 5, lanes[0], 5, lanes[3], frameDelay},
        {5, lanes[2], 5, lanes[1], 5, lanes[0], frameDelay},
        {5, lanes[3], 5, lanes[2], 5, lanes[1], frameDelay},
        {5, lanes[0], 5, lanes[3], 5, lanes[2], frameDelay},
        {5, lanes[1], 5, lanes[0], 5, lanes[3], frameDelay},

        {5, lanes[2], 2, yOffsetsA[0], 5, lanes[0], frameDelay},
        {5, lanes[3], 2, yOffsetsA[1], 5, lanes[1], frameDelay},
        {5, lanes[0], 2, yOffsetsA[2], 5, lanes[2], frameDelay},
        {5, lanes[1], 2, yOffsetsA[3], 5, lanes[3], frameDelay},
        {5, lanes[2], 2, yOffsetsA[4], 5, lanes[0], frameDelay},
        {5, lanes[3], 2, yOffsetsA[5], 5, lanes[1], frameDelay},

        {3, yOffsetsA[0], 2, yOffsetsA[6], 5, lanes[2], frameDelay},
        {3, yOffsetsA[1], 2, yOffsetsA[6], 5, lanes[3], frameDelay},
        {3, yOffsetsA[2], 2, yOffsetsA[6], 5, lanes[0], frameDelay},
        {3, yOffsetsA[3], 2, yOffsetsA[6], 5, lanes[1], frameDelay},
        {3, yOffsetsA[4], 2, yOffsetsA[6], 5, lanes[2], frameDelay},
        {3, yOffsetsA[5], 2, yOffsetsA[6], 5, lanes[3], frameDelay},

        {4, yOffsetsA[0], 2, yOffsetsA[6], 3, yOffsetsA[6], frameDelay},
        {4, yOffsetsA[1], 2, yOffsetsA[6], 3, yOffsetsA[6], frameDelay},
        {4, yOffsetsA[2], 2, yOffsetsA[6], 3, yOffsetsA[6], frameDelay},
        {4, yOffsetsA[6], 2, yOffsetsA[6], 3, yOffsetsA[6], 1000},
    };

    /**
     * progress comes from the first argument; images are loaded here, and paint loads them again
     * on its first call.
     */
    private SplashScreen(int originalProgress, SplashScene scene, int unused,
        int width, int height, GameMidlet midletInstance)
    {
        screenWidth = width;
        screenHeight = height;

        owner = scene;
        progress = originalProgress;
        loadImages();

        GameCanvas.verifyChecksum2();
    }

    /**
     * The first call creates the instance with progress 3, whatever mode is; later calls ignore
     * their arguments.
     */
    public static SplashScreen getInstance(int mode, SplashScene scene, int unused,
        int width, int height, GameMidlet midletInstance)
    {
        if (instance == null)
        {
            instance = new SplashScreen(3, scene, 1, width, height, midletInstance);
        }

        return instance;
    }

    /**
     * Reports false whenever GameCanvas.verifyChecksum0 returns true, and the finished flag
     * otherwise.
     */
    public final boolean isFinished()
    {
        if (GameCanvas.verifyChecksum0())
        {
            return false;
        }
        return finished;
    }

    /**
     * Entries of /res/logoPng.bin are read in a fixed order: 0 label, 1 intro, 2 header, 3 and 4
     * the dots, 5 to 10 the letters, 11 and 12 the markers, 13 the title.
     */
    private void loadImages()
    {
        labelImage      = ImageLoader.loadImage("/res/logoPng.bin", 0);
        introImage      = ImageLoader.loadImage("/res/logoPng.bin", 1);
        headerImage     = ImageLoader.loadImage("/res/logoPng.bin", 2);
        dotOffImage     = ImageLoader.loadImage("/res/logoPng.bin", 3);
        dotOnImage      = ImageLoader.loadImage("/res/logoPng.bin", 4);
        letterImages    = new Image[6];

        for (int i = 0; i < 6; i++)
        {
            letterImages[i] = ImageLoader.loadImage("/res/logoPng.bin", 5 + i);
        }

        markerImage     = ImageLoader.loadImage("/res/logoPng.bin", 11);
        altMarkerImage  = ImageLoader.loadImage("/res/logoPng.bin", 12);
        titleImage      = ImageLoader.loadImage("/res/logoPng.bin", 13);
    }

    private void drawProgress(Graphics g)
    {
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int y = 0;
        // The title is centered horizontally at a third of the height, 10 pixels higher on
        // 320-wide screens.
        int x = screenWidth >> 1;
        y = screenHeight / 3;
        if (screenWidth == 320)
        {
            y -= 10;
        }
        g.drawImage(titleImage, x, y, Graphics.HCENTER | Graphics.VCENTER);

        if (progress > 0)
        {
            int labelWidth = labelImage.getWidth();
            int labelHeight = labelImage.getHeight();
            int dotOnWidth = dotOnImage.getWidth();
            int dotOnHeight = dotOnImage.getHeight();
            int yPos;
            int xPadding = 0;

            // The row start, the row y and the gap between images depend on the screen width, with
            // a fallback for other widths.
            if (screenWidth == 240)
            {
                x = 30;
                y = 167;
                xPadding = 6;
            }
            else if (screenWidth == 320)
            {
                x = 70;
                y = 122;
                xPadding = 6;
            }
            else if (screenWidth == 208)
            {
                x = 28;
                y = 108;
                xPadding = 4;
            }
            else
            {
                x = 22;
                y = 108;
                xPadding = 2;
            }

            // x moves past the label so the dots start one gap after it; the label itself is drawn
            // back at the row start.
            x += xPadding + labelWidth;
            // Centers the dots vertically on the label: a label height of 12 and a dot height of 6
            // put the dots 3 pixels down.
            yPos = y + ((labelHeight - dotOnHeight) / 2);
            g.drawImage(labelImage, x - xPadding - labelWidth, y, Graphics.LEFT | Graphics.TOP);

            // The first progress dots are lit: with progress 3, dots 0 to 2 use dotOnImage and
            // dots 3 and 4 use dotOffImage.
            for (int i = 0; i < 5; i++)
            {
                if (i < progress)
                {
                    g.drawImage(dotOnImage, x, yPos, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    g.drawImage(dotOffImage, x, yPos, Graphics.LEFT | Graphics.TOP);
                }

                x += xPadding + dotOnWidth;
            }
        }
    }

    private void drawHeader(Graphics g)
    {
        if (GameCanvas.verifyChecksum0())
        {
            return;
        }

        int yOffset = 0;
        if (screenWidth == 240)
        {
            yOffset = 55;
        }
        else if (screenWidth == 320)
        {
            yOffset = 15;
        }

        // The clip is reset to the full screen before clearing, so a clip left by earlier drawing
        // does not limit it.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(14, 18, 11);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.drawImage(headerImage, screenWidth >> 1, yOffset, Graphics.HCENTER | Graphics.TOP);
    }

    public final void paint(Graphics g)
    {
        timer++;
        int x;
        int y;

        if (timer == 1)
        {
            // The first call reloads every image and moves from the initial state 0 to state 1.
            loadImages();
            state = 1;
        }
        else if (timer == 30)
        {
            // The 30th call opens the key wait; until then only the progress screen shows.
            state = 2;
        }

        switch (state)
        {
            case 0:
                drawProgress(g);
                break;
            case 1:
                drawProgress(g);
                break;
            case 2: // wait for key press
                drawProgress(g);

                x = 0;
                if (screenWidth == 320)
                {
                    x = 40;
                }

                g.drawImage(introImage, x, screenHeight, Graphics.LEFT | Graphics.BOTTOM);

                // Only key states 65536 and 131072 advance. Both call GameScene.loadSound, but
                // only 65536 calls soundPlayer.play(4, 1) and sets soundOn. Setting timer to 60
                // makes state 3 last until timer reaches 65.
                switch (InputHandler.getInstance().getKeyState())
                {
                    case 65536:
                        GameScene.loadSound();
                        GameCanvas.soundPlayer.play(4, 1);
                        GameCanvas.soundOn = true;
                        state = 3;
                        timer = 60;
                        break;
                    case 131072:
                        GameScene.loadSound();
                        GameCanvas.soundOn = false;
                        state = 3;
                        timer = 60;
                        break;
                }
                break;
            case 3:
                drawHeader(g);
                // Letter images 2, 0 and 1 sit at the screen center minus 52, at the center, and
                // at the center plus 50.
                g.drawImage(letterImages[2], (screenWidth / 2) - 52, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(letterImages[0], (screenWidth / 2) + 0, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(letterImages[1], (screenWidth / 2) + 50, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

                if (timer == 65)
                {
                    state = 4;
                }
                break;
            case 4: // step through the letter animation
                // One row per call; past the last row the animation ends and state 5 starts from
                // timer 100.
                stepIndex++;
                if (stepIndex >= animationSteps.length)
                {
                    state = 5;
                    timer = 100;
                    break;
                }

                drawHeader(g);

                // Centers the 176-pixel-wide layout: a 240-wide screen gives x 32.
                x = (screenWidth - 176) >> 1;
                y = 0;
                if (screenWidth == 240)
                {
                    y = 52;
                }
                else if (screenWidth == 320)
                {
                    y = 12;
                }

                for (int i = 0; i < 3; i++)
                {
                    // Row entries come in pairs, the image index at 2i and its offset at 2i + 1;
                    // -1 leaves column i empty.
                    if (animationSteps[stepIndex][i << 1] == -1)
                    {
                        continue;
                    }

                    int xBase = xColumns[i];
                    // Images 3 and 4 always go in the left and right columns, whichever column i
                    // holds them.
                    if (animationSteps[stepIndex][i << 1] == 3)
                    {
                        xBase = xColumns[0];
                    }
                    else if (animationSteps[stepIndex][i << 1] == 4)
                    {
                        xBase = xColumns[2];
                    }

                    // For image 5 the offset picks the picture: 18 draws markerImage, 15 draws
                    // letterImages[5] at y + 100, -2 draws altMarkerImage, and 0 draws nothing.
                    if (animationSteps[stepIndex][i << 1] == 5)
                    {
                        // eyeOffsets shifts the markers one pixel left in the middle and right
                        // columns.
                        int[] eyeOffsets = new int[]{0, -1, -1};
                        if (animationSteps[stepIndex][(i << 1) + 1] == lanes[0])
                        {
                            g.drawImage(markerImage, xBase + x + eyeOffsets[i], y + 73, Graphics.HCENTER | Graphics.TOP);
                        }
                        else if (animationSteps[stepIndex][(i << 1) + 1] == lanes[1])
                        {
                            g.drawImage(letterImages[animationSteps[stepIndex][i << 1]], xBase + x, y + 100, Graphics.HCENTER | Graphics.VCENTER);
                        }
                        else if (animationSteps[stepIndex][(i << 1) + 1] == lanes[2])
                        {
                            g.drawImage(altMarkerImage, xBase + x + eyeOffsets[i], y + 72, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    else
                    {
                        // Example: a row starting {2, 5, 0, 5, 1, 5} draws letters 2, 0 and 1 in
                        // the three columns, 5 pixels below y + 100.
                        g.drawImage(letterImages[animationSteps[stepIndex][i << 1]], xBase + x,
                            y + animationSteps[stepIndex][(i << 1) + 1] + 100, Graphics.HCENTER | Graphics.VCENTER);
                    }
                }
                break;
            case 5: // finish and release the images
                // With the increment at the top of paint, timer rises by 2 per call in this state:
                // from 100 it reaches 110 on the fifth call.
                timer++;
                if (timer == 110)
                {
                    // Every image field is cleared here, so the images can be garbage collected
                    // once finished is reported.
                    finished = true;
                    titleImage = null;
                    labelImage = null;
                    dotOffImage = null;
                    dotOnImage = null;
                    introImage = null;
                    markerImage = null;
                    altMarkerImage = null;
                    headerImage = null;
                    letterImages = null;
                }
                break;
        }
    }
}
