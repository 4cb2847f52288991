package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for Nokia's UI extension (com.nokia.mid.ui), which no registry serves.
 * Only the member the game calls: createImage returns a mutable image of the given
 * size filled with the given colour. MIDP mutable images have no alpha channel, so the
 * alpha byte of argb is ignored and the image is opaque (Nokia's would be transparent).
 */
public class DirectUtils {
    public static Image createImage(int width, int height, int argb) {
        Image image = Image.createImage(width, height);
        Graphics g = image.getGraphics();
        g.setColor(argb & 0xFFFFFF);
        g.fillRect(0, 0, width, height);
        return image;
    }
}
