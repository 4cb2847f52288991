/*
 * A stationary enemy that idles through a 16-frame loop, sometimes winds up an attack when the
 * player is close enough, and then releases a ring of eight projectiles at once. The caller runs
 * update once per frame, passing the shared projectile vector that Bat appends new Projectile
 * objects to, and runs draw each frame with the map for camera offsets. State changes go through
 * setState, which records the previous state and picks the animation, so update and setState must
 * agree on the state numbers 0, 1, 3 and 4.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Bat extends Sprite {
    private Image bulletImage; // 子弹图片
    private int anchorY; // y轴锚点
    private byte attackTimer; // 攻击计时器

    /**
     * Bat构造函数
     * @param resource 动画资源
     * @param mainImg 主图片
     * @param bulletImg 子弹图片
     * @param x 出生点x（格子单位）
     * @param y 出生点y（格子单位）
     * @param anchor y轴锚点
     * @param level 等级
     */
    public Bat(String resource, Image mainImg, Image bulletImg, int x, int y, int anchor, int level) {
        super(resource, mainImg);
        bulletImage = bulletImg;
        // Spawn cells become pixels by shifting left 4 (times 16), so cell (3, 2) spawns at pixel
        // (48, 32); savedX/savedY keep that spawn point.
        posX = x << 4;
        posY = y << 4;
        savedX = posX;
        savedY = posY;
        anchorY = anchor;
        this.level = level;
        aggressive = true;
        typeId = 35;
        width = 16;
        height = 32;
        maxHp = GraphicsUtil.getLevelHp(level);
        hp = maxHp;
        attack = GraphicsUtil.getLevelAttack(level);
        // Sight range is 50 plus a random amount from GraphicsUtil.randomInt(50, true), so each
        // bat gets its own detection distance.
        sightRange = 50 + GraphicsUtil.randomInt(50, true);
    }

    /**
     * 更新敌人状态和逻辑
     * @param tiledMap 地图
     * @param player 玩家
     * @param enemyList 敌人列表
     * @param itemList 道具列表
     * @param itemSpriteList 道具精灵列表
     * @param miniMap 小地图
     * @param projectiles 子弹列表
     */
    public final void update(GameMap tiledMap, Hero player, Vector enemyList, Vector itemList, Vector itemSpriteList,
                       TileMap miniMap, Vector projectiles) {
        switch (state) {
            case 0: // 站立
            case 3: // 恢复攻击
                // 动画帧切换
                if (GameCanvas.blinkPhase % 3 == 0) {
                    // The idle frame advances only when blinkPhase is a multiple of 3, and wraps
                    // from 15 back to 0.
                    this.animState = ++this.animState > 15 ? 0 : this.animState;
                }
                // 触发攻击
                if (!GraphicsUtil.chance(10) || this.isTooFar(player)) break;
                this.setState((byte) 1);
                // A leftover nonzero timer is kept; otherwise an 8-step wind-up is armed, so a
                // fresh attack fires on the eighth update in state 1.
                this.attackTimer = this.attackTimer == 0 ? 8 : this.attackTimer;
                break;
            case 1: // 攻击
                this.attackTimer--;
                // Toggles between frames 0 and 1 on every update during the wind-up.
                this.animState = this.animState == 0 ? 1 : 0; // 动画切换
                if (this.attackTimer != 0) break;
                // 发射八方向子弹
                for (int i = 0; i < 8; i++) {
                    // One projectile per entry of GameData.directionOffsets[0..7], each starting 2
                    // pixels right of the bat's origin, with anchorY + 2 passed through to
                    // Projectile.
                    projectiles.addElement(
                        new Projectile(bulletImage, posX + 2, posY,
                                       GameData.directionOffsets[i][0],
                                       GameData.directionOffsets[i][1],
                                       0, attack, anchorY + 2, level, level));
                }
                // attackTimer is 0 at this point, so the next attack re-arms the full 8-step
                // wind-up.
                this.setState((byte) 0);
                break;
            case 4: // 死亡
                // dyingAnim counts down once per update, and the bat is hidden when it reaches 0.
                this.dyingAnim--;
                if (this.dyingAnim != 0) break;
                this.visible = false;
                break;
        }
    }

    /**
     * 绘制敌人
     * @param g 图形上下文
     * @param tiledMap 地图
     */
    public final void draw(Graphics g, GameMap tiledMap) {
        if (this.visible && this.isOnScreen(tiledMap)) {
            int drawX = tiledMap.getCameraX();
            int drawY = tiledMap.getCameraY();
            // While dying (state 4) the bat is drawn only on even blinkPhase values, which makes
            // it blink.
            if (this.state != 4 || GameCanvas.blinkPhase % 2 == 0) {
                this.drawFrames(g, this.posX - drawX, this.posY - drawY);
            }
        }
    }

    /**
     * 设置状态
     * @param newStatus 新状态
     */
    public final void setState(byte newStatus) {
        this.prevState = this.state;
        this.state = newStatus;
        // Entering the dying state clears stun and hurt timers and leaves the current animation
        // and frame untouched.
        if (newStatus == 4) {
            this.setStunTimer(0);
            this.setHurtTimer(0);
            return;
        }
        if (newStatus == 1) {
            // 进入攻击状态
            this.setAnimation(1);
            this.animState = 0;
        } else {
            // 进入站立状态，动画帧随机
            this.setAnimation(0);
            // Picks a random idle start frame and rounds odd values down to even (7 becomes 6), so
            // idle bats start at different points of the loop.
            this.animState = 1 + GraphicsUtil.randomInt(15, true);
            if (this.animState % 2 != 0) {
                this.animState--;
            }
        }
    }
}
