/*
 * Keeps a 21-by-24 hit box at a fixed map position and draws one of two image cells: a 21-by-20
 * cell from source row 4 while alive, the 21-by-24 cell at source x 21 once dead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile2 {

    private boolean dead;
    private int lifeCounter;
    private int originX;
    private int originY;
    private Box hitBox;
    private int type;
    private Image image;

    public Projectile2(Image img, int sx, int sy, int mapId, int type) {
        this.image = img;
        originX = 336;
        originY = 320;
        lifeCounter = 8;
        this.type = type;
        hitBox = new Box(originX, originY, 21, 24, -1);
    }

    public final void draw(Graphics g, GameMap map) {
        int cameraX = map.getCameraX();
        int cameraY = map.getCameraY();
        // Drawn only when the box overlaps the 240-by-320 view at the camera.
        if (originX + 21 >= cameraX && originY + 24 >= cameraY 
            && originX <= cameraX + 240 && originY <= cameraY + 320) {
            if (dead) {
                GraphicsUtil.drawImageClipped(g, image, originX - cameraX, originY - cameraY, 21, 0, 21, 24);
            } else {
                GraphicsUtil.drawImageClipped(g, image, originX - cameraX, originY - cameraY, 0, 4, 21, 20);
            }
        }
    }

    public final Box getHitBox() {
        return hitBox;
    }

    public final boolean isDead() {
        return dead;
    }

    /**
     * Marks it dead and drops the life counter from 8 to -1.
     */
    public final void kill(boolean immediate) {
        dead = true;
        lifeCounter = -1;
    }

    public final int getLifeCounter() {
        return lifeCounter;
    }

    public final int getType() {
        return type;
    }
}
