/*
 * A shot that moves or orbits once per tick, tests for hits, counts down its life and dies at
 * zero. Types below 5 are aimed at the player and tested against a fixed area around the player's
 * position. Types 5, 6 and 9 carry a Box and damage overlapping monsters and NPCs without being
 * used up, while types 7 and 8 get no Box and only move and expire. draw picks a sprite-sheet cell
 * from type, variant, life and blinkPhase.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Projectile {
    private int x;
    private int y;
    private int dx;
    private int dy;
    private boolean alive = true;
    private int variant;
    private int damage;
    private int life;
    private int type;
    private Image image;
    private Box hitBox;
    private int frame;
    private int power;

    /**
     * Only types 5 and 9 get a hit box here (24×18 and 40×40); every other type leaves hitBox
     * null.
     */
    public Projectile(Image image, int startX, int startY, int speedX, int speedY, int variant, int damage, int type, int life, int power) {
        this.image = image;
        this.x = startX;
        this.y = startY;
        this.dx = speedX;
        this.dy = speedY;
        this.variant = variant;
        this.damage = damage;
        this.life = life;
        this.type = type;
        this.power = power;
        switch (this.type) {
            case 9:
                this.hitBox = new Box(40, 40, -1);
                break;
            case 6:
                break;
            case 5:
                this.hitBox = new Box(24, 18, -1);
                break;
            case 7:
            case 8:
                break;
        }
    }

    /**
     * Same as the full constructor, but variant is forced to 0 and power stays 0.
     */
    public Projectile(Image image, int startX, int startY, int speedX, int speedY, int variant, int damage, int type, int life) {
        this.image = image;
        this.x = startX;
        this.y = startY;
        this.dx = speedX;
        this.dy = speedY;
        this.variant = 0;
        this.damage = damage;
        this.life = life;
        this.type = type;
        switch (this.type) {
            case 9:
                this.hitBox = new Box(40, 40, -1);
                break;
            case 6:
                break;
            case 5:
                this.hitBox = new Box(24, 18, -1);
                break;
            case 7:
            case 8:
                break;
        }
    }

    /**
     * Builds a type 7 shot that falls 12 pixels and drifts 1 left per tick, lasting 26 ticks, or
     * about 312 pixels of fall.
     */
    public Projectile(Image image, int startX, int startY, int variant) {
        this.image = image;
        this.x = startX;
        this.y = startY;
        this.life = 50;
        this.type = 7;
        this.dx = -1;
        this.dy = 12;
        this.life = 26;
    }

    /**
     * Builds an orbiting type 6 shot with a 20×20 box that starts at orbit position frame.
     */
    public Projectile(Image image, int life, int damage, int type, int frame) {
        this.image = image;
        this.type = 6;
        this.damage = damage;
        this.frame = frame;
        this.life = life;
        this.hitBox = new Box(20, 20, -1);
    }

    public final void update(Hero player, Vector monsterList, Vector npcList) {
        if (!this.alive) {
            return;
        }
        if (this.type != 6) {
            this.x += this.dx;
            this.y += this.dy;
        } else {
            // The orbit steps through 12 offsets in GameData.radialOffsets, one per tick, around
            // the point 8 right of and 12 below the player's position.
            this.frame = ++this.frame > 11 ? 0 : this.frame;
            this.x = player.getX() + 8 + GameData.radialOffsets[frame][0];
            this.y = player.getY() + 12 + GameData.radialOffsets[frame][1];
        }
        if (this.type < 5) {
            int playerX = player.getX();
            int playerY = player.getY();
            // The shot must be strictly right of the player's x by less than 20, and between 4
            // above and 28 below the player's y; on contact it is spent.
            if (playerX < this.x && this.x - playerX < 20 && playerY - 4 < this.y && this.y - playerY < 28) {
                this.alive = false;
                switch (this.type) {
                    case 4:
                        // Negation happens before the arithmetic shift, so damage 10 drains 3 MP
                        // for type 4 (-10 >> 2 = -3) and 2 MP for type 3 (-10 >> 3 = -2).
                        player.restoreMp(-this.damage >> 2);
                        break;
                    case 3:
                        player.restoreMp(-this.damage >> 3);
                        break;
                }
                player.takeDamage(this.damage, this.power);
            }
        } else {
            if (this.hitBox != null) {
                // The box follows the shot each tick; for the orbit it sits 12 up and left,
                // matching the draw offset.
                if (this.type != 6) {
                    this.hitBox.setX(this.x + 2);
                    this.hitBox.setY(this.y + 2);
                } else {
                    this.hitBox.setX(this.x - 12);
                    this.hitBox.setY(this.y - 12);
                }
            }
            if (this.hitBox != null) {
                Sprite target;
                int targetCount = monsterList.size();
                int hurt;
                // Story mode forces 1000 damage; otherwise a random extra from damage >> 2 is
                // added, so damage 20 uses randomInt(5, false).
                if (GameCanvas.storyMode) {
                    hurt = 1000;
                } else {
                    hurt = this.damage + GraphicsUtil.randomInt(this.damage >> 2, false);
                }
                if (targetCount > 0) {
                    for (int index = 0; index < targetCount; ++index) {
                        target = (Sprite) monsterList.elementAt(index);
                        // Inactive, non-overlapping and dying (state 4) monsters are skipped; the
                        // shot stays alive after a hit, so it can strike several targets, and the
                        // same one again on later ticks.
                        if (target.isActive() && this.hitBox.intersects(target.getBox()) && target.getState() != 4) {
                            // Outside story mode, a monster with type id 7 in state 0 takes no
                            // damage and only triggers a message.
                            if (GameCanvas.storyMode || target.getTypeId() != 7 || target.getState() != 0) {
                                // Monster hits land only on ticks where blinkPhase is even, each
                                // one putting the target into state 3 with attackAnim 8.
                                if (GameCanvas.blinkPhase % 2 == 0) {
                                    target.setState((byte) 3);
                                    target.attackAnim = 8;
                                    target.takeDamage(player, hurt);
                                }
                            } else {
                                GameCanvas.showMessage("\u5bf9\u65b9\u4e3a\u65e0\u654c\u72b6\u6001");
                            }
                        }
                    }
                }
                targetCount = npcList.size();
                if (targetCount > 0) {
                    for (int index = 0; index < targetCount; ++index) {
                        // NPCs are cast to Wanderer and get no immunity or blinkPhase gating, so
                        // an overlapping shot hits them on every tick.
                        target = (Wanderer) npcList.elementAt(index);
                        if (!this.hitBox.intersects(target.getBox()) || target.getState() == 4) continue;
                        target.setState((byte) 3);
                        target.attackAnim = 8;
                        target.takeDamage(player, hurt);
                    }
                }
            }
        }
        --this.life;
        if (this.life <= 0) {
            this.alive = false;
        }
    }

    public final void draw(Graphics g, GameMap map) {
        if (!this.alive) {
            return;
        }
        int imgWidth = this.image.getWidth();
        int imgHeight = this.image.getHeight();
        int drawX = this.x - map.getCameraX();
        int drawY = this.y - map.getCameraY();
        switch (this.type) {
            case 0:
                // For type 0, the facing variant selects the transform code passed to
                // drawImageRegion, and variant 0 is drawn untransformed.
                switch (this.variant) {
                    case 1:
                        GraphicsUtil.drawImageRegion(g, this.image, imgWidth, imgHeight, 3, drawX, drawY, 0);
                        break;
                    case 2:
                        GraphicsUtil.drawImageRegion(g, this.image, imgWidth, imgHeight, 6, drawX, drawY, 0);
                        break;
                    case 3:
                        GraphicsUtil.drawImageRegion(g, this.image, imgWidth, imgHeight, 5, drawX, drawY, 0);
                        break;
                    case 0:
                        g.drawImage(this.image, drawX, drawY, 0);
                        break;
                }
                break;
            case 1:
                g.drawImage(this.image, drawX, drawY, 0);
                break;
            case 2:
                // Types 2 to 4 use a sheet of three columns and two rows, with the column given by
                // blinkPhase >> 1: type 2 takes the top row, type 3 the bottom row, and type 4
                // alternates rows by blinkPhase parity, so at blinkPhase 5 type 4 reads column 2,
                // bottom row.
                GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, (GameCanvas.blinkPhase >> 1) * imgWidth / 3, 0, imgWidth / 3, imgHeight >> 1);
                break;
            case 3:
                GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, (GameCanvas.blinkPhase >> 1) * imgWidth / 3, imgHeight >> 1, imgWidth / 3, imgHeight >> 1);
                break;
            case 4:
                GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, (GameCanvas.blinkPhase >> 1) * imgWidth / 3, GameCanvas.blinkPhase % 2 * (imgHeight >> 1), imgWidth / 3, imgHeight >> 1);
                break;
            case 5:
                // Types 5 and 6 alternate between the two halves of the image by blinkPhase
                // parity.
                GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, GameCanvas.blinkPhase % 2 * (imgWidth >> 1), 0, imgWidth >> 1, imgHeight);
                break;
            case 6:
                GraphicsUtil.drawImageClipped(g, this.image, drawX - 12, drawY - 12, GameCanvas.blinkPhase % 2 * (imgWidth >> 1), 0, imgWidth >> 1, imgHeight);
                break;
            case 7:
                // Type 7 changes cell by remaining life: above 5 it alternates two narrow strips,
                // from 3 to 5 it shows the 20×13 cell at x 30, and at 2 or less it shows the area
                // from (35, 13) to the image's corner.
                if (this.life > 5) {
                    if (GameCanvas.blinkPhase % 2 != 0) {
                        GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, 0, 0, 15, imgHeight);
                    } else {
                        GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, 15, 0, 18, imgHeight);
                    }
                    break;
                }
                if (this.life > 2) {
                    GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, 30, 0, 20, 13);
                    break;
                }
                GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, 35, 13, imgWidth - 35, imgHeight - 13);
                break;
            case 8:
            case 9:
                GraphicsUtil.drawImageClipped(g, this.image, drawX, drawY, (GameCanvas.blinkPhase >> 1) * imgWidth / 3, 0, imgWidth / 3, imgHeight);
                break;
        }
    }

    public final boolean isAlive() {
        return this.alive;
    }

    public final int getType() {
        return this.type;
    }
}
