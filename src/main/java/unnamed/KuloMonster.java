/*
 * Outside story mode the boss alternates between waiting and summoning. In state 0 it cycles its
 * animation and, after more than ten updates with no type-6 sprite in the shared list, jumps to
 * the spawn point farthest from the hero and enters state 2; there its animation advances at
 * random and, past frame 4, it adds up to four Hero2 sprites at gate points and returns to state
 * 0. Entering state 4 turns on story mode and advances questStage[3]; the fight ends when
 * dyingAnim reaches zero.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class KuloMonster extends Sprite {

    private Image kuloImage;
    /**
     * Pixel positions the boss can jump to.
     */
    private int[][] spawnPoints = {{144, 48}, {240, 192}, {32, 192}};
    /**
     * Pixel positions for summoned sprites, divided by 16 before being passed to Hero2.
     */
    private int[][] gatePoints = {{48, 48}, {208, 48}, {96, 224}, {176, 224}, {144, 192}};
    /**
     * Counts updates in state 0 with no type-6 sprite left; draw hides the boss on odd values, so
     * it flickers before jumping.
     */
    private byte idleTimer;

    /**
     * Starts at 144,128 with getLevelHp(120), which is 7200, as both maximum and current hp.
     */
    public KuloMonster(String resource, Image img, int x, int y, int hp) {
        super(resource, img);
        posX = 144;
        posY = 128;
        typeId = 7;
        variant = 1;
        animState = 5;
        width = 16;
        height = 32;
        maxHp = GraphicsUtil.getLevelHp(120);
        this.hp = maxHp;
        setAnimation(0);
    }

    public final void update(GameMap map, Hero hero, Vector walls, Vector hitBoxes, Vector sprites, TileMap tileMap, Vector effects) {
        // In story mode only questStage[3] matters: 24 holds animation frame 1, 33 counts
        // dyingAnim down, other stages leave the boss still.
        if (GameCanvas.storyMode) {
            switch (GameCanvas.questStage[3]) {
                case 24:
                    animState = 1;
                    return;
                case 33:
                    dyingAnim--;
                    if (dyingAnim == 0) {
                        visible = false;
                        GameCanvas.setBossFight(false);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
        savePosition();
        switch (state) {
            case 0: {
                if (GameCanvas.blinkPhase % 2 == 0) {
                    animState++;
                    if (animState > 2) {
                        animState = 0;
                    }
                }
                int size = sprites.size();
                int count = 0;
                for (int i = 0; i < size; i++) {
                    if (((Sprite) sprites.elementAt(i)).getTypeId() == 6) {
                        count++;
                    }
                }
                if (count == 0) {
                    idleTimer++;
                    if (idleTimer > 10) {
                        int tx = hero.getX();
                        int ty = hero.getY();
                        int dx0 = GraphicsUtil.distance(spawnPoints[0][0], spawnPoints[0][1], tx, ty);
                        int dx1 = GraphicsUtil.distance(spawnPoints[1][0], spawnPoints[1][1], tx, ty);
                        int dx2 = GraphicsUtil.distance(spawnPoints[2][0], spawnPoints[2][1], tx, ty);
                        // Picks the largest distance, ties going to the later point: distances 50,
                        // 80 and 30 choose point 1.
                        int best = dx0 > dx1 ? (dx0 > dx2 ? 0 : 2) : (dx1 > dx2 ? 1 : 2);
                        setPosition(spawnPoints[best][0], spawnPoints[best][1]);
                        setState((byte) 2);
                        return;
                    }
                }
                break;
            }
            case 2: {
                idleTimer = 0;
                // setState cleared animState, so five successful 20 percent rolls on blinkPhase 0
                // are needed before summoning.
                if (GameCanvas.blinkPhase == 0 && GraphicsUtil.chance(20)) {
                    animState++;
                }
                if (animState > 4) {
                    // Loaded on the first summon and reused.
                    if (this.kuloImage == null) {
                        kuloImage = GraphicsUtil.loadImage("/spx/kulou");
                    }
                    int tx2 = hero.getX();
                    int ty2 = hero.getY();
                    int spawned = 0;
                    for (int i = 0; i < 5; i++) {
                        // A gate is skipped only when the hero is within 20 pixels across and 32
                        // vertically; at most four of the five are used.
                        if (Math.abs(gatePoints[i][0] - tx2) > 20 || Math.abs(gatePoints[i][1] - ty2) > 32) {
                            sprites.addElement(new Hero2("/spx/kulou.sprite", kuloImage, gatePoints[i][0] >> 4, gatePoints[i][1] >> 4, 16, 24, 6, true, 100));
                            spawned++;
                            if (spawned == 4) {
                                break;
                            }
                        }
                    }
                    setState((byte) 0);
                    return;
                }
                break;
            }
            case 4:
                dyingAnim--;
                if (dyingAnim == 0) {
                    visible = false;
                    GameCanvas.setBossFight(false);
                }
                break;
        }
    }

    public final void draw(Graphics g, GameMap map) {
        if (visible && isOnScreen(map)) {
            int cx = map.getCameraX();
            int cy = map.getCameraY();
            if (idleTimer % 2 == 0) {
                if (state != 4) {
                    drawFrames(g, posX - cx, posY - cy);
                } else if (GameCanvas.blinkPhase % 2 == 0) {
                    drawFrames(g, posX - cx, posY - cy);
                }
            }
        }
    }

    public final void setState(byte state) {
        // State 3 is ignored entirely; any other state restarts animState at 0, and state 4 then
        // sets it to 5.
        if (state == 3) {
            return;
        }
        this.state = state;
        animState = 0;
        switch (state) {
            case 0:
                setAnimation(1);
                return;
            case 2:
                setAnimation(2);
                return;
            case 4:
                setStunTimer(0);
                setHurtTimer(0);
                setAnimation(0);
                animState = 5;
                GameCanvas.storyMode = true;
                GameCanvas.questStage[3]++;
                return;
            default:
                return;
        }
    }
}
