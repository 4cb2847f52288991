/*
 * A splash screen that draws one logo centred in a 240×320 area and, after a fixed number of
 * painted frames, hands control to GameCanvas, choosing the next state by whether saved settings
 * could be read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScreen {
    private byte state;
    private Image logo = null;
    private int logoWidth;
    private int logoHeight;
    private MusicPlayer music = null;
    private byte frames;
    private byte holdFrames = 40;

    public LogoScreen() {
        logo = GraphicsUtil.loadImage("/logo/logo1");
        logoWidth = logo.getWidth();
        logoHeight = logo.getHeight();
        music = MusicPlayer.getInstance();
        state = 0;
    }

    public final void draw(Graphics g) {
        // frames counts paints, not updates, so the hold time depends on how often draw is called;
        // frames is a byte, so holdFrames must stay below 127.
        frames++;
        // A 200×100 logo lands at (20, 110).
        int startX = (240 - this.logoWidth) >> 1;
        int startY = (320 - this.logoHeight) >> 1;
        switch (state) {
            case 0:
                g.drawImage(this.logo, startX, startY, 0);
                break;
            case 1:
                break;
        }
    }

    public final void update() {
        switch (state) {
            case 0:
            case 1:
                if (this.frames > this.holdFrames) {
                    GameCanvas.keyHeld = false;
                    state = 2;
                    // The logo is dropped because state 2 draws nothing.
                    this.logo = null;
                    this.frames = 0;
                }
                break;
            case 2:
                if (music.readSettings()) {
                    GameCanvas.state = 1;
                    music.startPlayback();

                } else {
                    GameCanvas.state = 5;
                }
                GameCanvas.clearKeys();
                break;
            case 3:
                break;
            case 4:
                break;
        }
    }
}
