/*
 * An enemy that walks in four directions and, when aggressive and near the player, sometimes turns
 * toward the player and adds a bullet to the shared projectile list. update is a per-tick state
 * machine on state (0 walking, 1 shooting, 3 knocked back, 4 dying) followed by collision checks;
 * setState keeps animState inside the frame block each state's animation expects, and
 * chooseDirection picks the facing used for shooting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Gunner extends Hero2 {
    private Image bulletImage;

    public Gunner(String resource, Image image, Image bulletImage, int startX, int startY, int imageWidth, int width, int height, boolean flag, int level) {
        super(resource, image, startX, startY, 16, 24, 1, true, level);
        this.bulletImage = bulletImage;
        // sightRange is a random offset added to 50, so gunners can differ from one another.
        this.sightRange = GraphicsUtil.randomInt(20, true) + 50;
    }

    public final void update(GameMap map, Hero player, Vector npcs, Vector monsters, Vector enemies, TileMap mapTiles, Vector projectiles) {
        // A stunned gunner skips the whole tick, but a dying one (state 4) keeps counting down
        // regardless of stun.
        if (this.getStunTimer() > 0 && this.state != 4) {
            return;
        }
        this.savePosition();
        switch (this.state) {
            case 0:
                if (this.aggressive && !this.isTooFar(player)) {
                    // On a successful roll the gunner faces the player and starts shooting,
                    // returning at once, so this tick skips both the walk step and the collision
                    // checks below.
                    boolean shouldAttack = GraphicsUtil.chance(5);
                    if (shouldAttack) {
                        this.variant = chooseDirection(player);
                        this.setState((byte) 1);
                        return;
                    }
                }
                // variant is the facing (0 up, 1 down, 2 left, 3 right), and each facing has its
                // own four-frame block of animState (0-3, 4-7, 8-11, 12-15); the guard first snaps
                // animState into that block after a turn. Example: facing left at 11, the
                // increment gives 12, which wraps to 8.
                switch (this.variant) {
                    case 0:
                        this.posY -= this.speed;
                        if (this.animState > 3) {
                            this.animState = 0;
                        }
                        this.animState = ++this.animState > 3 ? 0 : this.animState;
                        break;
                    case 1:
                        this.posY += this.speed;
                        if (this.animState < 4 || this.animState > 7) {
                            this.animState = 4;
                        }
                        this.animState = ++this.animState > 7 ? 4 : this.animState;
                        break;
                    case 2:
                        this.posX -= this.speed;
                        if (this.animState < 8 || this.animState > 11) {
                            this.animState = 8;
                        }
                        this.animState = ++this.animState > 11 ? 8 : this.animState;
                        break;
                    case 3:
                        this.posX += this.speed;
                        if (this.animState < 12 || this.animState > 15) {
                            this.animState = 12;
                        }
                        this.animState = ++this.animState > 15 ? 12 : this.animState;
                        break;
                }
                // turnTimer counts down and, at zero or below, picks a random facing and a new
                // random countdown; a negative timer is left alone.
                if (this.turnTimer >= 0) {
                    this.turnTimer--;
                    if (this.turnTimer <= 0) {
                        this.variant = GraphicsUtil.randomInt(4, true);
                        this.turnTimer = GraphicsUtil.randomInt(10, true);
                    }
                }
                break;
            case 1:
                // Shooting frames start at variant * 3 and advance only every third blinkPhase;
                // the bullet spawns on the tick the last of the three frames is reached, and one
                // step past it returns to walking. Facing down: 3, 4, then 5 fires, then 6 leaves
                // state 1.
                if (GameCanvas.blinkPhase % 3 == 0) {
                    ++this.animState;
                }
                switch (this.variant) {
                    case 0:
                        if (this.animState == 2 && GameCanvas.blinkPhase % 3 == 0) {
                            // Bullets move 4 pixels per tick along the facing with a random
                            // sideways part, carry this gunner's attack and level, and use type 0
                            // with a life of 30 ticks.
                            projectiles.addElement(new Projectile(this.bulletImage, this.posX + 4, this.posY, GraphicsUtil.randomInt(3, false), -4, this.variant, this.attack, 0, 30, this.level));
                        }
                        if (this.animState <= 2) break;
                        this.setState((byte) 0);
                        break;
                    case 1:
                        if (this.animState == 5 && GameCanvas.blinkPhase % 3 == 0) {
                            projectiles.addElement(new Projectile(this.bulletImage, this.posX, this.posY + 8, GraphicsUtil.randomInt(3, false), 4, this.variant, this.attack, 0, 30, this.level));
                        }
                        if (this.animState <= 5) break;
                        this.setState((byte) 0);
                        break;
                    case 2:
                        if (this.animState == 8 && GameCanvas.blinkPhase % 3 == 0) {
                            projectiles.addElement(new Projectile(this.bulletImage, this.posX - 4, this.posY + 8, -4, GraphicsUtil.randomInt(3, false), this.variant, this.attack, 0, 30, this.level));
                        }
                        if (this.animState <= 8) break;
                        this.setState((byte) 0);
                        break;
                    case 3:
                        if (this.animState == 11 && GameCanvas.blinkPhase % 3 == 0) {
                            projectiles.addElement(new Projectile(this.bulletImage, this.posX, this.posY + 8, 4, GraphicsUtil.randomInt(3, false), this.variant, this.attack, 0, 30, this.level));
                        }
                        if (this.animState <= 11) break;
                        this.setState((byte) 0);
                        break;
                }
                break;
            case 3:
                // 被击退
                this.knockBack(map, player, 4);
                // Knock-back takes a single tick, after which setState gives the gunner a new
                // random facing.
                this.setState((byte) 0);
                break;
            case 4:
                // 死亡
                this.dyingAnim--;
                // 到阈值, 设为不可见
                if (this.dyingAnim == 0) {
                    this.visible = false;
                }
                break;
        }
        // 检测是否与身体碰撞
        this.collidesWithBodies(npcs);
        // 判断是否可攻击
        this.tryAttack(player);
        // 检测是否与墙壁碰撞
        this.blockedByTerrain(mapTiles);
        // 检测是否与怪碰撞
        this.collidesWithSolids(monsters);
        // 检测是否与敌对玩家碰撞
        this.resolveOverlap(enemies);
        // 越界还原
        this.revertIfOffscreen(map);
    }

    public final void setState(byte state) {
        this.prevState = this.state;
        this.state = state;
        if (state == 4) {
            this.setStunTimer(0);
            this.setHurtTimer(0);
            return;
        }
        if (this.state == 1) {
            this.setAnimation(1);
            this.animState = this.variant * 3;
            return;
        }
        // Knock-back makes the gunner aggressive and may change its facing, then falls through to
        // the walking setup that every other state shares.
        if (this.state == 3) {
            this.aggressive = true;
            if (GraphicsUtil.chance(40)) {
                this.setFacing(GraphicsUtil.randomInt(2, true));
            }
        }
        this.setAnimation(0);
        this.variant = GraphicsUtil.randomInt(4, true);
        // Walking frames are four per facing, so variant 3 starts at 12, whereas shooting frames
        // are three per facing.
        this.animState = this.variant << 2;
    }

    // 朝玩家所在方向：水平距离不小于垂直距离时左右移动，否则上下移动
    public final byte chooseDirection(Hero player) {
        // Horizontal wins ties: with the gunner at (10, 10) and the player at (40, 20), 30 >= 10
        // gives 3 (right); with equal x and the gunner level with or above the player, the result
        // is 1.
        int playerX = player.getX();
        int playerY = player.getY();
        if (this.posX < playerX && Math.abs(playerX - this.posX) >= Math.abs(playerY - this.posY)) {
            return 3;
        } else {
            if (this.posX > playerX && Math.abs(playerX - this.posX) >= Math.abs(playerY - this.posY)) {
                return 2;
            }
            if (this.posY > playerY && Math.abs(playerY - this.posY) >= Math.abs(playerX - this.posX)) {
                return 0;
            }
            return 1;
        }
    }
}
