/*
 * A decorative three-frame sprite that drifts by a random velocity, animates forward or backward
 * at a random rate, and re-randomises itself once it falls below y 320 instead of being removed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
    private int x;
    private int y;
    private int dx;
    private int dy;
    private int direction;
    private int period;
    private int frame;

    public AnimatedSprite() {
        this.reset();
    }

    private void reset() {
        this.x = GraphicsUtil.randomInt(240, true);
        this.y = GraphicsUtil.randomInt(100, true) - 100;
        this.dx = GraphicsUtil.randomInt(4, false);
        this.dy = GraphicsUtil.randomInt(4, true) + 1;
        this.direction = GraphicsUtil.randomInt(2, true);
        this.period = GraphicsUtil.randomInt(3, true) + 1;
    }

    public final void update() {
        this.x += this.dx;
        this.y += this.dy;
        switch (this.direction) {
            case 0:
                // The frame advances only on ticks where blinkPhase is a multiple of period, so a
                // larger period animates more slowly; direction 0 counts 0, 1, 2, 0 and direction
                // 1 counts 2, 1, 0, 2.
                if (GameCanvas.blinkPhase % this.period == 0) {
                    this.frame = ++this.frame > 2 ? 0 : this.frame;
                }
                break;
            case 1:
                if (GameCanvas.blinkPhase % this.period == 0) {
                    this.frame = --this.frame < 0 ? 2 : this.frame;
                }
                break;
        }
        if (this.y > 320) {
            this.reset();
        }
    }

    public final void draw(Graphics g, Image image) {
        // The image is a strip of three equal frames: a 36-pixel strip gives 12-pixel frames, and
        // frame 2 is cut from x 24.
        int frameWidth = image.getWidth() / 3;
        int frameHeight = image.getHeight();
        GraphicsUtil.drawImageClipped(g, image, this.x, this.y, frameWidth * this.frame, 0, frameWidth, frameHeight);
    }
}
