/*
 * Static helpers for a 240-by-320 screen: level-based stat formulas, random numbers, rounded
 * distance, and drawing of bevelled panels, outlined text split into fixed-width rows, digits cut
 * from image strips, and recoloured images. Three images load once at class initialisation and
 * stay null if loading fails; drawImageClipped then prints the null and draws nothing. The text
 * helpers split by character count, treat every character as GameData.cjkCharWidth wide, and draw
 * each row through drawOutlinedSubstring. drawScrollableText keeps its position in a static field
 * across frames, and resetScroll sets it back to zero.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GraphicsUtil {

    private static Random random = new Random();
    /**
     * Two 14-by-12 cells side by side, at source x 0 and 14.
     */
    private static Image yesNoIcon = loadImage("/tool/yes_no");
    /**
     * Digit strip: digit d starts at source x d*8 and is drawn 7 by 9 pixels.
     */
    private static Image bloodNumIcon = loadImage("/tool/bloodnum");
    /**
     * Two 11-by-11 cells; drawScrollableText puts the one at source x 0 above the text window and
     * the one at x 11 below it.
     */
    public static Image arrowImage = loadImage("/gameui/arrow");
    /**
     * Pixels subtracted from each row's y in drawScrollableText; it persists between calls, so the
     * text keeps moving frame after frame.
     */
    private static int scrollOffset;

    private GraphicsUtil() {
    }

    /**
     * Level 20 gives 100+100+400+350 = 950; level 120 gives 100+600+2400+2100+2000 = 7200.
     */
    public static final int getLevelHp(int level) {
        return 100 + level * 5 + (level / 5) * 100 + (level / 20) * 350 + (level / 50) * 1000;
    }

    public static final int getLevelAttack(int cur) {
        return 80 + cur * cur;
    }

    /**
     * Integer division throughout: 21 gives 1+7+15 = 23, and 0 gives 1.
     */
    public static final int getCoinReward(int coins) {
        return 1 + coins / 3 + (coins / 7) * 5;
    }

    /**
     * Rows are one font height apart from y. Text shorter than one row is centred on its own
     * width; longer text starts every row at the x that centres a full row, so a short last row
     * sits left-aligned under the others. A charsPerLine of zero throws ArithmeticException before
     * the empty check.
     */
    public static final void drawWrappedText(Graphics g, String text, int charsPerLine, int y) {
        int totalChars = text.length();
        int totalLines = text.length() / charsPerLine;
        int startX = (240 - GameData.cjkCharWidth * charsPerLine) >> 1;
        if (totalChars == 0) {
            return;
        }
        if (totalChars < charsPerLine) {
            int x = (240 - GameData.cjkCharWidth * totalChars) >> 1;
            drawOutlinedSubstring(g, text, 0, totalChars, x, y, 0);
        } else if (totalChars % charsPerLine == 0) {
            for (int i = 0; i < totalLines; i++) {
                drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight, 0);
            }
        } else if (totalChars % charsPerLine != 0) {
            for (int i = 0; i < totalLines; i++) {
                drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight, 0);
            }
            // Leftover characters: 25 characters at 10 per row give two full rows, then 5 on a
            // third.
            drawOutlinedSubstring(g, text, totalLines * charsPerLine, totalChars - totalLines * charsPerLine, startX, y + totalLines * GameData.fontHeight, 0);
        }
    }

    /**
     * The frame is drawn first so the text lies on top; it spans the screen width, starts 5 pixels
     * above y and is 8 pixels taller than the row count, taken as the integer quotient plus one.
     */
    public static final void drawTextBox(Graphics g, String text, int y) {
        int lines = text.length() / GameData.maxCharsPerLine + 1;
        drawFrame(g, 0, y - 5, 240, lines * GameData.fontHeight + 8);
        drawWrappedText(g, text, GameData.maxCharsPerLine, y);
    }

    public static final void resetScroll() {
        scrollOffset = 0;
    }

    /**
     * Draws like drawWrappedText when the text fits in maxVisibleLines rows; otherwise clips to a
     * window of that many rows and shifts every row up by scrollOffset. With autoScroll it moves
     * one pixel per call, two while fire is held, and wraps around; without it the down and up
     * flags move one pixel per call within the text height, and arrows show which ways remain.
     */
    public static final void drawScrollableText(Graphics g, String text, int charsPerLine, int y, int maxVisibleLines, boolean autoScroll) {
        int totalChars;
        if ((totalChars = text.length()) == 0) {
            return;
        }
        int totalLines = totalChars / charsPerLine;
        int startX = (240 - GameData.cjkCharWidth * charsPerLine) >> 1;
        // Rounds up so a partial last row counts: 25 characters at 10 per row make 3 rows.
        if (totalChars % charsPerLine != 0) {
            totalLines++;
        }
        if (maxVisibleLines < totalLines) {
            g.setClip(0, y, 240, GameData.fontHeight * maxVisibleLines);
            if (totalChars % charsPerLine == 0) {
                for (int i = 0; i < totalLines; i++) {
                    drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight - scrollOffset, 0);
                }
            } else if (totalChars % charsPerLine != 0) {
                for (int i = 0; i < totalLines - 1; i++) {
                    drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight - scrollOffset, 0);
                }
                drawOutlinedSubstring(g, text, (totalLines - 1) * charsPerLine, totalChars - (totalLines - 1) * charsPerLine, startX, y + totalLines * GameData.fontHeight - GameData.fontHeight - scrollOffset, 0);
            }
            if (autoScroll) {
                if (scrollOffset < totalLines * GameData.fontHeight) {
                    scrollOffset++;
                    if (GameCanvas.firePressed) {
                        scrollOffset += 1;
                    }
                } else {
                    // Once the whole text has passed the top, the offset jumps to minus the window
                    // height so the text re-enters from below; 3 visible rows of 12 pixels give
                    // -36.
                    scrollOffset = -maxVisibleLines * GameData.fontHeight;
                }
            } else {
                // Both arrows move away from the window as GameCanvas.blinkPhase grows, so they
                // appear to bob.
                int downArrowY = y + maxVisibleLines * GameData.fontHeight + GameCanvas.blinkPhase;
                int upArrowY = y - 11 - GameCanvas.blinkPhase;
                if (scrollOffset == 0) {
                    if (GameCanvas.downPressed) {
                        scrollOffset++;
                    }
                    drawImageClipped(g, arrowImage, 115, downArrowY, 11, 0, 11, 11);
                } else {
                    // The limit is the text height minus the window height; there, down is ignored
                    // and only the upper arrow shows.
                    if (scrollOffset < (totalLines - maxVisibleLines) * GameData.fontHeight) {
                        if (GameCanvas.downPressed) {
                            scrollOffset++;
                        } else if (GameCanvas.upPressed) {
                            scrollOffset--;
                        }
                        drawImageClipped(g, arrowImage, 115, downArrowY, 11, 0, 11, 11);
                    } else if (GameCanvas.upPressed) {
                        scrollOffset--;
                    }
                    drawImageClipped(g, arrowImage, 115, upArrowY, 0, 0, 11, 11);
                }
            }
            // Resets to the full screen rather than restoring the caller's clip.
            g.setClip(0, 0, 240, 320);
        } else {
            if (totalChars < charsPerLine) {
                int x = (240 - GameData.cjkCharWidth * totalChars) >> 1;
                drawOutlinedSubstring(g, text, 0, totalChars, x, y, 0);
            } else if (totalChars % charsPerLine == 0) {
                for (int i = 0; i < totalLines; i++) {
                    drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight, 0);
                }
            } else if (totalChars % charsPerLine != 0) {
                for (int i = 0; i < totalLines - 1; i++) {
                    drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight, 0);
                }
                drawOutlinedSubstring(g, text, (totalLines - 1) * charsPerLine, totalChars - (totalLines - 1) * charsPerLine, startX, y + totalLines * GameData.fontHeight - GameData.fontHeight, 0);
            }
        }
    }

    /**
     * Same row splitting as drawWrappedText, but text shorter than one row also starts at the
     * full-row x instead of being centred on its own width.
     */
    public static final void drawCenteredText(Graphics g, String text, int charsPerLine, int y) {
        int totalChars;
        if ((totalChars = text.length()) == 0) {
            return;
        }
        int totalLines = totalChars / charsPerLine;
        int startX = (240 - GameData.cjkCharWidth * charsPerLine) >> 1;
        if (totalChars % charsPerLine != 0) {
            totalLines++;
        }
        if (totalChars < charsPerLine) {
            drawOutlinedSubstring(g, text, 0, totalChars, startX, y, 0);
        } else if (totalChars % charsPerLine == 0) {
            for (int i = 0; i < totalLines; i++) {
                drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight, 0);
            }
        } else if (totalChars % charsPerLine != 0) {
            for (int i = 0; i < totalLines - 1; i++) {
                drawOutlinedSubstring(g, text, i * charsPerLine, charsPerLine, startX, y + i * GameData.fontHeight, 0);
            }
            drawOutlinedSubstring(g, text, (totalLines - 1) * charsPerLine, totalChars - (totalLines - 1) * charsPerLine, startX, y + totalLines * GameData.fontHeight - GameData.fontHeight, 0);
        }
    }

    /**
     * Four copies shifted one pixel up, down, left and right in the outline colour, then one in
     * place in the fill colour, give a one-pixel border; the colour is left at fillColor.
     */
    public static final void drawOutlinedString(Graphics g, String text, int x, int y, int outlineColor, int fillColor, int anchor) {
        g.setColor(outlineColor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.setColor(fillColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Same outline with fixed colours; every draw uses anchor 0, the top-left default, whatever
     * anchor is passed.
     */
    private static final void drawOutlinedSubstring(Graphics g, String text, int offset, int length, int x, int y, int anchor) {
        g.setColor(0xFFDF2F);
        g.drawSubstring(text, offset, length, x, y - 1, 0);
        g.drawSubstring(text, offset, length, x, y + 1, 0);
        g.drawSubstring(text, offset, length, x - 1, y, 0);
        g.drawSubstring(text, offset, length, x + 1, y, 0);
        g.setColor(0xC40707);
        g.drawSubstring(text, offset, length, x, y, 0);
    }

    /**
     * With absolute, the unsigned shift clears the sign bit, giving 0..max-1; without it the
     * remainder keeps the random sign, giving -(max-1)..max-1. A max of zero or less returns 0.
     */
    public static final int randomInt(int max, boolean absolute) {
        if (max > 0) {
            if (absolute) {
                return (random.nextInt() >>> 1) % max;
            }
            return random.nextInt() % max;
        }
        return 0;
    }

    /**
     * The value lies in 0..99, so 20 is true about one time in five; 0 or less is never true, 100
     * or more always.
     */
    public static final boolean chance(int percent) {
        int value = (random.nextInt() >>> 1) % 100;
        if (value < percent) {
            return true;
        }
        return false;
    }

    // Integer square root, rounded to the nearer whole number.
    public static final int sqrtRound(int x) {
        // Counts up from 0 until the value lies between sqrt squared and (sqrt+1) squared, then
        // returns the nearer root, ties going up. For 12 the loop stops at 3 and 16-12 = 4 exceeds
        // 12-9 = 3, giving 3; for 16 it also stops at 3, and the test returns 4.
        int sqrt = -1;
        do {
            sqrt++;
        } while (sqrt * sqrt > x || (sqrt + 1) * (sqrt + 1) < x);
        if ((sqrt + 1) * (sqrt + 1) - x > x - sqrt * sqrt) {
            return sqrt;
        }
        return sqrt + 1;
    }

    /**
     * (0,0) to (3,4) gives sqrtRound(25) = 5.
     */
    public static final int distance(int x1, int y1, int x2, int y2) {
        int dx = x1 - x2;
        if (dx < 0) {
            dx = -dx;
        }
        int dy = y1 - y2;
        if (dy < 0) {
            dy = -dy;
        }
        return sqrtRound(dx * dx + dy * dy);
    }

    /**
     * Fills the area, then draws four one-pixel outlines inset by 1 to 4 pixels for a bevelled
     * border.
     */
    public static final void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.setColor(0xB6AA9B);
        g.fillRect(x, y, w, h);
        g.setColor(0xFEF3D5);
        g.drawRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(0x7C625B);
        g.drawRect(x + 2, y + 2, w - 4, h - 4);
        g.setColor(0xC79268);
        g.drawRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(0xFEF3D5);
        g.drawRect(x + 4, y + 4, w - 8, h - 8);
    }

    /**
     * Bottom-left and bottom-right corners, both cells ending at y 320.
     */
    public static final void drawPageButtons(Graphics g) {
        drawImageClipped(g, yesNoIcon, 0, 308, 0, 0, 14, 12);
        drawImageClipped(g, yesNoIcon, 226, 308, 14, 0, 14, 12);
    }

    public static final void drawNextButton(Graphics g) {
        drawImageClipped(g, yesNoIcon, 226, 308, 14, 0, 14, 12);
    }

    /**
     * An interruption is printed and the method returns early.
     */
    public static final void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public static final void drawImageRegion(Graphics g, Image img, int width, int height, int transform, int x, int y, int anchor) {
        g.drawRegion(img, 0, 0, width, height, transform, x, y, anchor);
    }

    /**
     * Shows the srcW-by-srcH cell at (srcX, srcY) by clipping to the target rectangle and drawing
     * the whole image shifted back. The caller's clip is replaced, not intersected, and afterwards
     * a clip at origin 0,0 with the old width and height is set.
     */
    public static final void drawImageClipped(Graphics g, Image img, int x, int y, int srcX, int srcY, int srcW, int srcH) {
        if (img == null) {
            System.out.println(img);
        } else {
            int oldWidth = g.getClipWidth();
            int oldHeight = g.getClipHeight();
            g.setClip(x, y, srcW, srcH);
            g.drawImage(img, x - srcX, y - srcY, 0);
            g.setClip(0, 0, oldWidth, oldHeight);
        }
    }

    /**
     * Left-aligned from x, digits 7 pixels apart; values of zero or less draw nothing. For 305 the
     * cells come from source x 24, 0 and 40.
     */
    public static final void drawSmallNumber(Graphics g, int value, int x, int y) {
        if (value <= 0) {
            return;
        }
        if (value < 10) {
            drawImageClipped(g, bloodNumIcon, x, y, value << 3, 0, 7, 9);
        } else if (value < 100) {
            drawImageClipped(g, bloodNumIcon, x, y, (value / 10) << 3, 0, 7, 9);
            drawImageClipped(g, bloodNumIcon, x + 7, y, (value % 10) << 3, 0, 7, 9);
        } else if (value < 1000) {
            drawImageClipped(g, bloodNumIcon, x, y, (value / 100) << 3, 0, 7, 9);
            drawImageClipped(g, bloodNumIcon, x + 7, y, ((value / 10) % 10) << 3, 0, 7, 9);
            drawImageClipped(g, bloodNumIcon, x + 14, y, (value % 10) << 3, 0, 7, 9);
        } else {
            drawImageClipped(g, bloodNumIcon, x, y, (value / 1000) << 3, 0, 7, 9);
            drawImageClipped(g, bloodNumIcon, x + 7, y, ((value / 100) % 10) << 3, 0, 7, 9);
            drawImageClipped(g, bloodNumIcon, x + 14, y, ((value / 10) % 10) << 3, 0, 7, 9);
            drawImageClipped(g, bloodNumIcon, x + 21, y, (value % 10) << 3, 0, 7, 9);
        }
    }

    /**
     * Right-aligned so the last 8-by-12 digit ends at x, values above 99999 shown as 99999; for
     * 42, digit 4 comes from source x 32 at x-16 and 2 from x 16 at x-8.
     */
    public static final void drawNumber(Graphics g, Image img, int value, int x, int y) {
        if (value > 99999) {
            value = 99999;
        }
        if (value < 10) {
            drawImageClipped(g, img, x - 8, y, value << 3, 0, 8, 12);
        } else if (value < 100) {
            drawImageClipped(g, img, x - 16, y, (value / 10) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 8, y, (value % 10) << 3, 0, 8, 12);
        } else if (value < 1000) {
            drawImageClipped(g, img, x - 24, y, (value / 100) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 16, y, ((value / 10) % 10) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 8, y, (value % 10) << 3, 0, 8, 12);
        } else if (value < 10000) {
            drawImageClipped(g, img, x - 32, y, (value / 1000) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 24, y, ((value / 100) % 10) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 16, y, ((value / 10) % 10) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 8, y, (value % 10) << 3, 0, 8, 12);
        } else {
            drawImageClipped(g, img, x - 40, y, (value / 10000) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 32, y, ((value / 1000) % 10) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 24, y, ((value / 100) % 10) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 16, y, ((value / 10) % 10) << 3, 0, 8, 12);
            drawImageClipped(g, img, x - 8, y, (value % 10) << 3, 0, 8, 12);
        }
    }

    /**
     * Appends ".png"; on IOException it prints the path and returns null.
     */
    public static final Image loadImage(String path) {
        Image img = null;
        try {
            img = Image.createImage(new StringBuffer(String.valueOf(path)).append(".png").toString());
        } catch (IOException e) {
            System.out.println(new StringBuffer("load image error!").append(path).append(".png").toString());
        }
        return img;
    }

    /**
     * Codes 0 to 8, 14 to 19 and 27 to 71 map onto indices 0 to 15, several sharing one; any other
     * code, such as 9 or 20, gives -1.
     */
    public static final int iconIndex(int code) {
        switch (code) {
            case 0:
                return 2;
            case 1:
            case 2:
                return 1;
            case 4:
                return 0;
            case 5:
                return 6;
            case 6:
                return 5;
            case 8:
                return 3;
            case 3:
            case 7:
                return 4;
            case 32:
            case 33:
            case 34:
            case 17:
                return 7;
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 14:
                return 8;
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 15:
                return 11;
            case 47:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 18:
                return 10;
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
                return 9;
            case 53:
            case 54:
            case 55:
            case 56:
                return 12;
            case 57:
            case 58:
            case 59:
            case 60:
                return 15;
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 19:
                return 13;
            case 67:
            case 68:
            case 69:
            case 70:
            case 71:
            case 16:
                return 14;
            default:
                return -1;
        }
    }

    /**
     * Each ARGB pixel, alpha included, is checked against every fromColors entry in order, even
     * after a swap, so mapping A to B then B to C turns A into C. toColors needs at least as many
     * entries; the result keeps per-pixel alpha.
     */
    public static final Image recolorImage(Image src, int[] fromColors, int[] toColors) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] rgb = new int[width * height];
        src.getRGB(rgb, 0, width, 0, 0, width, height);
        int count = rgb.length;
        int colorCount = fromColors.length;
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < colorCount; j++) {
                if (rgb[i] == fromColors[j]) {
                    rgb[i] = toColors[j];
                }
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    public static final Image replaceColor(Image src, int fromColor, int toColor) {
        int width = src.getWidth();
        int height = src.getHeight();
        int[] rgb = new int[width * height];
        src.getRGB(rgb, 0, width, 0, 0, width, height);
        int count = rgb.length;
        for (int i = 0; i < count; i++) {
            if (rgb[i] == fromColor) {
                rgb[i] = toColor;
            }
        }
        return Image.createRGBImage(rgb, width, height, true);
    }

    /**
     * Creates a width-by-height image filled with ARGB 0 and draws src shifted left by srcX, so
     * the column at srcX becomes the new left edge and anything past the size is cut off.
     */
    public static final Image createOffsetImage(Image src, int width, int height, int srcX) {
        Image dest;
        Graphics g = (dest = DirectUtils.createImage(width, height, 0)).getGraphics();
        g.drawImage(src, -srcX, 0, 0);
        return dest;
    }
}
