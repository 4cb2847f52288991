/*
 * A stationary enemy that idles on a 7-frame loop and attacks when the player is in range at the
 * last idle frame. It uses one of three patterns, set by mode: a ring of eight shots, eight single
 * shots with one direction per update, or a six-shot fan toward the player's side. The caller runs
 * update once per frame, and update appends Projectile objects to the shared projectiles vector.
 * draw renders with camera offsets and blinks while dying. setState resets the frame and picks the
 * animation, and chooseDirection picks the side that the mode 2 fan aims at.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Spitter extends Sprite {
    private Image bulletImage; // 子弹图片
    private int mode; // 攻击模式
    private int shotIndex; // 当前射击索引

    /**
     * Spitter构造函数
     * @param resource 动画资源
     * @param mainImg 主图片
     * @param bulletImg 子弹图片
     * @param x 出生点x（格子单位）
     * @param y 出生点y（格子单位）
     * @param mode 攻击模式
     * @param level 等级
     */
    public Spitter(String resource, Image mainImg, Image bulletImg, int x, int y, int mode, int level) {
        super(resource, mainImg);
        bulletImage = bulletImg;
        // Cell coordinates become pixels by shifting left 4, so cell (5, 1) spawns at (80, 16).
        posX = x << 4;
        posY = y << 4;
        savedX = posX;
        savedY = posY;
        this.mode = mode;
        this.level = level;
        aggressive = true;
        typeId = 33;
        width = 16;
        height = 40;
        maxHp = GraphicsUtil.getLevelHp(level);
        hp = maxHp;
        attack = GraphicsUtil.getLevelAttack(level);
        // Sight range is 80 plus GraphicsUtil.randomInt(60, true), so it differs from one spitter
        // to the next.
        sightRange = GraphicsUtil.randomInt(60, true) + 80;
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
                // shotIndex is reset to 7 on every idle update, so mode 1 always starts from the
                // last direction offset.
                this.shotIndex = 7;
                // 动画帧切换
                if (GameCanvas.blinkPhase % 3 == 0) {
                    // Idle frames 0 to 6 advance when blinkPhase is a multiple of 3 and wrap after
                    // 6.
                    this.animState = ++this.animState > 6 ? 0 : this.animState;
                }
                // 有玩家接近且动画到达指定帧则进入攻击状态
                if (this.isTooFar(player) || this.animState != 6) break;
                this.setState((byte) 1);
                break;
            case 1: // 攻击
                switch (this.mode) {
                    case 0:
                        // 八方向齐射
                        if (GameCanvas.blinkPhase != 3) break;
                        this.animState = ++this.animState > 2 ? 0 : this.animState;
                        // Starting from frame 0, the ring fires as the frame reaches 1, and at
                        // frame 2 the spitter returns to idle, so each attack fires exactly one
                        // ring.
                        if (this.animState == 1) {
                            for (int i = 0; i < 8; i++) {
                                projectiles.addElement(
                                    new Projectile(bulletImage, posX + 5, posY + 14,
                                                   GameData.directionOffsets[i][0],
                                                   GameData.directionOffsets[i][1],
                                                   0, attack, 1, level, level));
                            }
                        }
                        if (this.animState != 2) break;
                        this.setState((byte) 0);
                        break;
                    case 1:
                        // 每次朝一个方向依次发射
                        this.animState = 1;
                        projectiles.addElement(
                            new Projectile(bulletImage, posX + 5, posY + 14,
                                           GameData.directionOffsets[this.shotIndex][0],
                                           GameData.directionOffsets[this.shotIndex][1],
                                           0, attack, 1, level, level));
                        --this.shotIndex;
                        // After index 0 fires, shotIndex is -1; the idle state resets it to 7
                        // before the next attack reads it.
                        if (this.shotIndex < 0) {
                            this.setState((byte) 0);
                        }
                        break;
                    case 2:
                        // 朝玩家方向散射
                        if (GameCanvas.blinkPhase != 3) break;
                        this.animState = ++this.animState > 2 ? 0 : this.animState;
                        if (this.animState == 1) {
                            int j;
                            // Six shots fan out with the spread component (j << 1) - 6, giving -6,
                            // -4, -2, 0, 2 and 4, while the other component is fixed at 4 or -4
                            // toward the chosen side.
                            for (j = 0; j < 6; j++) {
                                switch (this.chooseDirection(player)) {
                                    // Direction 0 sends shots with vertical step -4, 1 with +4, 2
                                    // with horizontal step -4 and 3 with +4.
                                    case 0:
                                        projectiles.addElement(
                                            new Projectile(bulletImage, posX + 5, posY + 14,
                                                           (j << 1) - 6, -4,
                                                           0, attack, 1, level, level));
                                        break;
                                    case 1:
                                        projectiles.addElement(
                                            new Projectile(bulletImage, posX + 5, posY + 14,
                                                           (j << 1) - 6, 4,
                                                           0, attack, 1, level, level));
                                        break;
                                    case 2:
                                        projectiles.addElement(
                                            new Projectile(bulletImage, posX + 5, posY + 14,
                                                           -4, (j << 1) - 6,
                                                           0, attack, 1, level, level));
                                        break;
                                    case 3:
                                        projectiles.addElement(
                                            new Projectile(bulletImage, posX + 5, posY + 14,
                                                           4, (j << 1) - 6,
                                                           0, attack, 1, level, level));
                                        break;
                                }
                            }
                        }
                        if (this.animState != 2) break;
                        this.setState((byte) 0);
                        break;
                }
                break;
            case 4: // 死亡
                // dyingAnim counts down once per update, and the spitter is hidden when it reaches
                // 0.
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
            // While dying the spitter is drawn only on even blinkPhase values, which makes it
            // blink.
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
        // Every state change restarts the frame at 0, and modes 0 and 2 rely on this to fire on
        // frame 1 and finish on frame 2.
        this.animState = 0;
        if (newStatus == 1) {
            // 进入攻击状态
            this.setAnimation(1);
        } else {
            // 进入站立状态
            this.setAnimation(0);
        }
    }

    /**
     * 选择攻击方向
     * @param player 玩家
     * @return 方向索引
     */
    public final byte chooseDirection(Hero player) {
        int pX = player.getX();
        int pY = player.getY();
        // Returns 3 when the player is to the right and at least as far sideways as vertically, 2
        // in the same case to the left, then 0 when the player is above; a spitter at (100,100)
        // with the player at (40,90) has dx 60 ≥ dy 10 with the player to the left, so it returns
        // 2.
        if (this.posX < pX && Math.abs(pX - this.posX) >= Math.abs(pY - this.posY)) {
            return 3;
        }
        if (this.posX > pX && Math.abs(pX - this.posX) >= Math.abs(pY - this.posY)) {
            return 2;
        }
        if (this.posY > pY && Math.abs(pY - this.posY) >= Math.abs(pX - this.posX)) {
            return 0;
        }
        // Also reached when the player stands exactly on the spitter's position.
        return 1;
    }
}
