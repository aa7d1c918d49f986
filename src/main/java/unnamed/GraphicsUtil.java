/*
 * Static drawing helpers for lcdui Graphics: text split into lines at carriage returns, text with
 * a one-pixel outline, integers drawn as ImageSheet digit frames, and solid fills. Digit frames
 * are numbered so that frame d + 1 shows digit d. fillBackground reuses one lazily allocated pixel
 * buffer across calls.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GraphicsUtil
{
    private static Random random;
    /**
     * 4800 pixels, which is 27 rows of the 176-pixel width; created on the first fillBackground
     * call.
     */
    private static int[] buffer;

    static
    {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    public GraphicsUtil()
    {
    }

    /**
     * Skips the first skipLines lines, then draws up to numLines more, one lineHeight apart. It
     * returns true when the text ran out, and false when numLines stopped it first.
     */
    public static boolean drawWrappedText(Graphics g, String text, int skipLines,
        int numLines, int x, int y, int lineHeight, int anchor)
    {
        int line;
        int index;
        int posX = 0;
        int posY = 0;

        do
        {
            // lines are separated by "\r\n"
            index = text.indexOf(13, posX);
            // A line is drawn once the decremented count goes negative: with skipLines 1 the first
            // line leaves 0 and is skipped, and the second gives -1 and is drawn.
            line = --skipLines;

            if (line < 0)
            {
                if (index== -1)
                {
                    g.drawString(text.substring(posX), x, y, Graphics.LEFT | Graphics.TOP);
                }
                else
                {
                    g.drawString(text.substring(posX, index ), x, y, Graphics.LEFT | Graphics.TOP);
                }

                numLines--;
                y += lineHeight;
            }

            // Steps past the carriage return and the line feed after it: for "ab\r\ncd" index is 2
            // and the next line starts at 4.
            posX = index + 2;
        }
        while (index >= 0 && numLines > 0);

        if (index < 0)
        {
            return true;
        }

        return false;
    }

    /**
     * Eight copies in color1 at the surrounding one-pixel offsets form the outline; the last copy,
     * in color2, sits on top at x, y.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int anchor,
        int color1, int color2)
    {
        g.setColor(color1);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x - 1, y - 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x - 1, y + 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x + 1, y + 1, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x + 1, y - 1, anchor);
        g.setColor(color2);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws a non-negative integer of up to 10 digits ending at x; returns the left edge.
     */
    public static int drawNumberRightAligned(Graphics g, ImageSheet sprite, int a, int x, int y, int number, boolean p6)
    {
        int index = 0;
        int digit;
        int width;

        // no negative numbers
        if (number < 0)
        {
            number = 0;
        }

        // Ten passes cover the 10 digits of the largest int, and 0 still draws one digit because
        // the check follows the drawing. Example 305: draws 5, then 0, then 3, each left of the
        // previous one.
        for (index = 0; index < 10; index++)
        {
            digit = number % 10;
            number /= 10;

            width = sprite.getFrameWidth(digit + 1);
            x -= width;

            sprite.drawFrame(g, x, y, digit + 1, 0);

            if (number == 0)
            {
                break;
            }
        }

        return x;
    }

    /**
     * Draws a non-negative integer of up to 10 digits starting at x; returns the right edge.
     */
    public static int drawNumber(Graphics g, ImageSheet sprite, int a, int x, int y, int number)
    {
        int index;
        int digit;
        int width;
        int lastDigit = 0;
        long power = 1;

        // no negative numbers
        if (number < 0)
        {
            number = 0;
        }

        // Counts digits: lastDigit is the digit count minus one and power the matching power of
        // ten. Example: 305 gives lastDigit 2 and power 1000, so drawing starts from the hundreds.
        int temp = number;
        for (index = 0; index < 10; index++)
        {
            temp /= 10;
            power *= 10;

            if (temp == 0)
            {
                lastDigit = index;
                break;
            }
        }

        // power is a long because a 10-digit number drives it to 10^10, past the int range.
        // Example 305: counter starts at 100 and the loop draws 3, 0 and 5 left to right.
        int counter = (int) (power / 10);
        for (digit = 0; digit <= lastDigit; digit++)
        {
            index = number / counter;
            number %= counter;
            counter /= 10;

            sprite.drawFrame(g, x, y, index + 1, 0);

            x += sprite.getFrameWidth(index + 1);
        }

        return x;
    }

    // Fills the 176x220 screen with one ARGB color, drawn in horizontal strips.
    public static void fillBackground(Graphics g, int x, int y, int width, int height, int color)
    {
        int index;

        if (buffer == null)
        {
            buffer = new int[4800];
        }

        for (index = 0; index < 4800; index++)
        {
            buffer[index] = color;
        }

        // 27 rows per strip: the 220 rows take eight full strips (216 rows) and a last strip of 4,
        // trimmed below.
        index = buffer.length / 176;
        g.setClip(0, 0, 176, 220);

        for (int i = 0; i < 220; i += index)
        {
            if (i + index > 220)
            {
                index = 220 - i;
            }

            // processAlpha is true, so the color's alpha byte blends with what is already on
            // screen.
            g.drawRGB(buffer, 0, 176, 0, i, 176, index, true);
        }
    }

    /**
     * The clip stays set to this rectangle after the call, limiting later drawing until it is
     * reset.
     */
    public static void fillRectColor(Graphics g, int x, int y, int width, int height, int color)
    {
        g.setClip(x, y, width, height);
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }
}
