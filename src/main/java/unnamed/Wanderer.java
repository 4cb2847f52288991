/*
 * An NPC that walks toward the player when in range, otherwise wanders, and applies a contact
 * effect chosen by weaponType while close to the player. update runs a small state machine on
 * state (walking, clamped after a hit in state 3, dying in state 4), then the contact check and an
 * off-screen revert. draw shows it relative to the camera, flickering while it dies.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Wanderer extends Sprite {
    private int moveSpeed;
    private int weaponType;
    private int damage;

    public Wanderer(String resource, Image image, int gridX, int gridY, int maxMoveX, int maxMoveY, int power, int weaponType, int level) {
        super(resource, image);
        // Grid coordinates are 16-pixel tiles, so grid (3, 5) starts at (48, 80).
        this.posX = gridX << 4;
        this.posY = gridY << 4;
        this.width = 16;
        this.height = 28;
        this.damage = power;
        this.weaponType = weaponType;
        this.level = level;
        this.aggressive = true;
        this.hp = this.maxHp = GraphicsUtil.getLevelHp(this.level);
        this.sightRange = GraphicsUtil.randomInt(20, true) + 30;
        this.aggressive = true;
        // moveSpeed is 1 plus a random roll, and it is the pixel step per tick in every direction.
        this.moveSpeed = GraphicsUtil.randomInt(2, true) + 1;
    }

    public final void update(GameMap map, Hero player) {
        if (this.getStunTimer() > 0 && this.state != 4) {
            return;
        }
        this.savePosition();
        switch (this.state) {
            case 0:
            case 1:
                // Within range the NPC re-aims at the player every tick; otherwise turnTimer
                // counts down and, at zero, picks a random facing and a new random countdown.
                if (!this.isTooFar(player)) {
                    this.variant = this.chooseDirection(player);
                } else if (this.turnTimer >= 0) {
                    this.turnTimer--;
                    if (this.turnTimer <= 0) {
                        this.variant = GraphicsUtil.randomInt(4, true);
                        this.turnTimer = GraphicsUtil.randomInt(20, true);
                    }
                }
                if (GameCanvas.blinkPhase % 3 == 0) {
                    // Walking frames cycle 0, 1, 2 on every third blinkPhase; facings 0 to 3 move
                    // up, down, left and right.
                    this.animState = ++this.animState > 2 ? 0 : this.animState;
                }
                switch (this.variant) {
                    case 0:
                        this.posY -= this.moveSpeed;
                        break;
                    case 1:
                        this.posY += this.moveSpeed;
                        break;
                    case 2:
                        this.posX -= this.moveSpeed;
                        break;
                    case 3:
                        this.posX += this.moveSpeed;
                        break;
                }
                break;
            case 3: {
                // 按玩家朝向把位置限制在地图范围内
                int mapWidth = map.pixelWidth();
                int mapHeight = map.pixelHeight();
                // The side that is clamped follows the player's facing: a player facing right
                // keeps this NPC at most mapWidth - 32, so on a 320-pixel map x stops at 288.
                switch (player.getVariant()) {
                    case 0:
                        this.posY = this.posY < 0 ? 0 : this.posY;
                        break;
                    case 1:
                        if (this.posY > mapHeight - 40) {
                            this.posY = mapHeight - 40;
                        }
                        break;
                    case 2:
                        this.posX = this.posX < 0 ? 0 : this.posX;
                        break;
                    case 3:
                        if (this.posX > mapWidth - 32) {
                            this.posX = mapWidth - 32;
                        }
                        break;
                }
                this.setState((byte) 0);
                break;
            }
            case 4:
                this.dyingAnim--;
                if (this.dyingAnim == 0) {
                    this.visible = false;
                }
                break;
        }
        // The contact check runs in every state: type 0 slows the player to speed 2 with a 15-tick
        // stun, type 1 deals 2 damage when blinkPhase is 0, and type 2 drains 2 MP every third
        // blinkPhase.
        if (GraphicsUtil.distance(player.getX(), player.getY(), this.posX, this.posY) < 8) {
            switch (this.weaponType) {
                case 0:
                    player.moveSpeed = 2;
                    player.setStunTimer(15);
                    break;
                case 1:
                    if (GameCanvas.blinkPhase == 0) {
                        player.takeDamage(2, this.level);
                    }
                    break;
                case 2:
                    if (GameCanvas.blinkPhase % 3 == 0) {
                        player.restoreMp(-2);
                    }
                    break;
            }
        }
        this.revertIfOffscreen(map);
    }

    public final void draw(Graphics g, GameMap map) {
        if (!this.visible || !this.isOnScreen(map)) {
            return;
        }
        int drawX = this.posX - map.getCameraX();
        int drawY = this.posY - map.getCameraY();
        // While dying, the NPC is drawn only on even blinkPhase ticks, but the health bar and
        // attack effect are drawn every time.
        if (this.state != 4 || GameCanvas.blinkPhase % 2 == 0) {
            this.drawFrames(g, drawX, drawY);
        }
        this.drawHealthBar(g, map);
        this.drawAttackEffect(g, map, this.lastDamage);
    }
}
