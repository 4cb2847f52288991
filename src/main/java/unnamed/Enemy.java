/*
 * Moves one scripted or wandering map character each frame and draws it relative to the map
 * camera. When GameCanvas.storyMode is set, update runs only the script for this character's
 * typeId: it reads the shared GameCanvas.questStage counters, moves or poses the character, and
 * often advances those counters or sets GameCanvas key flags so the story moves on. Outside story
 * mode the character steps in its current direction, picks a new random direction when its
 * countdown runs out, and then runs collision checks that can undo the step. animState is a frame
 * index in four blocks of four: 0–3 up, 4–7 down, 8–11 left and 12–15 right, matching variant
 * values 0–3.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 移动的敌方类
public final class Enemy extends Sprite {
    // 移动速度
    private int speed;
    /**
     * Set by some story stages to make the per-frame walk at the end of the typeId 1, 2, 10 and 11
     * scripts run; those scripts return before the free-roaming code while it is true.
     */
    private boolean moving;

    // 构造函数
    public Enemy(String imageFile, Image image, int col, int row, int width, int height, int type) {
        super(imageFile, image);
        // Map position is in pixels, with tiles 16 pixels wide, so col 5 gives posX 80; the saved
        // copies make restorePosition fall back to the spawn point even before the first
        // savePosition.
        this.posX = col << 4; // col * 16
        this.savedX = this.posX;
        this.posY = row << 4; // row * 16
        this.savedY = this.posY;
        this.width = width;
        this.height = height;

        // 随机设置敌方速度
        this.speed = GraphicsUtil.randomInt(1, true) + 1;
        // typeId picks the story script that update runs for this character.
        this.typeId = type;
        // 设置初始方向（随机）
        this.variant = GraphicsUtil.randomInt(4, true);
        // 设置换向倒计时（随机）
        this.turnTimer = GraphicsUtil.randomInt(20, true);
        // Picks the starting frame for scripted types; for example 5 is the second down frame, so
        // the character stands facing down, and type 7 and type 10 also fix the starting
        // direction.
        switch (type) {
            case 15:
                this.animState = 1;
                break;
            case 1:
                // Type 1 faces up (frame 1) only when the first quest counter is exactly 84, and
                // faces down otherwise.
                if (GameCanvas.questStage[0] != 84)
                    this.animState = 5;
                else
                    this.animState = 1;
                break;
            case 2:
            case 6:
            case 11:
                this.animState = 5;
                break;
            case 7:
                this.variant = 0;
                break;
            case 10:
                switch (GameCanvas.questStage[0]) {
                    case 238:
                        this.variant = 0;
                        this.animState = 1;
                        break;
                    default:
                        this.variant = 1;
                        this.animState = 5;
                        break;
                }
                break;
        }
    }

    // 更新
    public final void update(GameMap gameMap, Hero hero, Vector solids, TileMap tileMap) {
        // Hidden characters neither move nor run their scripts, so a character hidden by a script
        // stays frozen.
        if (!this.visible)
            return;
        // 剧情脚本控制
        if (GameCanvas.storyMode) {
            // Each branch is keyed to story counters: questStage[0] for the main line, and
            // questStage[1] and [2] for side sequences.
            switch (this.typeId) {
                case 1:
                    switch (GameCanvas.questStage[0]) {
                        case 149:
                        case 150:
                        case 151:
                        case 152:
                            // On even blinkPhase frames posY flips between 80 and 74, a six-pixel
                            // bob; any other posY is snapped to 80 first.
                            if (GameCanvas.blinkPhase % 2 == 0) {
                                this.posY = this.posY == 80 ? 74 : 80;
                            }
                            break;

                        case 27:
                            // Starts cooldown 0 at stage 27; the counter is not advanced here.
                            triggerCooldown(0);
                            break;

                        case 74:
                        case 73:
                        case 48:
                        case 41:
                            // Stages 41, 48, 73 and 74 make this character walk upward through the
                            // moving branch below.
                            this.moving = true; // 开始移动
                            this.variant = 0; // 向上移动
                            break;
                        case 92:
                            this.animState = 5; // 朝下
                            // Stage 92 runs for one frame only: the character turns to face down
                            // and the counter moves to 93.
                            GameCanvas.questStage[0]++;
                            break;
                        case 153:
                            this.posY = 80;
                            break;
                    }

                    // While moving, the walk replaces the rest of update; moving up 8 pixels per
                    // frame, it hides itself once above y = -32, for example 40 pixels down from
                    // the top takes 9 frames.
                    if (this.moving) {
                        switch (this.variant) {
                            case 0:
                                this.animState = ++this.animState > 3 ? 0 : this.animState;
                                this.posY -= 8;
                                if (this.posY < -32) {
                                    this.moving = false;
                                    this.visible = false;
                                }
                                break;
                        }
                        return;
                    }
                    break;
                case 2:
                    switch (GameCanvas.questStage[0]) {
                        case 27:
                            triggerCooldown(0);
                            break;

                        case 43:
                            this.moving = true; // 开始移动
                            this.variant = 0; // 向上移动
                            break;
                    }

                    // Side counter questStage[1] at 9 walks this character up 4 pixels per frame
                    // and bumps the counter to 10 once it passes y = -20.
                    switch (GameCanvas.questStage[1]) {
                        case 9:
                            this.animState = ++this.animState > 3 ? 0 : this.animState;
                            this.posY -= 4;
                            if (this.posY < -20) {
                                this.visible = false;
                                GameCanvas.questStage[1]++;
                            }
                            break;
                    }

                    if (this.moving) {
                        switch (this.variant) {
                            case 0:
                                this.animState = ++this.animState > 3 ? 0 : this.animState;
                                this.posY -= 4;
                                break;
                        }
                        return;
                    }
                    break;
                case 6:
                    switch (GameCanvas.questStage[0]) {
                        case 88: {
                            // Stage 87 starts cooldown 1 and moves to 88; stage 88 then waits each
                            // frame until getCooldown(1) reports 0 before moving on, which gives a
                            // timed pause.
                            if (getCooldown(1) == 0)
                                GameCanvas.questStage[0]++;
                            break;
                        }
                        case 87: {
                            GameCanvas.questStage[0]++;
                            triggerCooldown(1);
                            break;
                        }
                        case 101: {
                            // Stage 101 walks right 4 pixels per frame with the right-facing
                            // frames 12–15 until x passes 320, then hides.
                            if (this.animState < 12)
                                this.animState = 12;
                            this.posX += 4;
                            this.animState = ++this.animState > 15 ? 12 : this.animState;
                            if (this.posX > 320)
                                this.visible = false;
                            break;
                        }
                    }
                    break;
                case 11:
                    switch (GameCanvas.questStage[0]) {
                        // Stage 229 lasts one frame: it starts a leftward walk at this character's
                        // speed and moves the counter to 230.
                        case 229:
                            this.moving = true;
                            this.variant = 2;
                            GameCanvas.questStage[0]++;
                            this.animState = 9;
                            break;
                        case 230: // 走到孙悟空处
                            // At 230 the walker waits until it reaches or passes the hero's x; it
                            // then disappears, gives the hero quest 0, shows a hint and ends story
                            // mode, handing control back to the player.
                            if (this.posX <= hero.getX()) {
                                this.moving = false;
                                this.visible = false;
                                GameCanvas.questStage[0]++;
                                hero.acceptQuest(0);
                                GameCanvas.showMessage("点击右软件可察看任务说明");
                                GameCanvas.storyMode = false;
                            }
                            break;
                        case 234: {
                            this.posY -= 5;
                            this.posX += 2;
                            // Stage 234 moves up 5 and right 2 each frame; frames outside 0–3 are
                            // reset to 0 before advancing, so the up-walk cycle is used. When y
                            // drops below 192 the character hides and the camera jumps to (256,
                            // 320).
                            this.animState = this.animState > 3 ? 0 : this.animState; // 防止动画越界
                            this.animState = ++this.animState > 3 ? 0 : this.animState;
                            if (this.posY < 192) {
                                this.visible = false;
                                GameCanvas.questStage[0]++;
                                gameMap.setCameraPos(256, 320);
                            }
                            break;
                        }
                    }

                    // Leftward walk for type 11 at its own speed, cycling frames 8–11.
                    if (this.moving) {
                        switch (this.variant) {
                            case 2:
                                this.posX -= this.speed;
                                this.animState = ++this.animState > 11 ? 8 : this.animState;
                                break;
                        }
                        return;
                    }
                    break;
                case 10:
                    // Any nonzero questStage[2] takes priority for type 10, so the main-line
                    // stages below are skipped while that side sequence runs.
                    if (GameCanvas.questStage[2] > 0) {
                        switch (GameCanvas.questStage[2]) {
                            case 27: { // 向左离开
                                this.posX -= this.speed;
                                if (this.animState < 8 || this.animState > 11)
                                    this.animState = 8;
                                this.animState = ++this.animState > 11 ? 8 : this.animState;
                                // At side stage 27 the character walks left at its speed and hides
                                // once x is below 336.
                                if (this.posX < 336)
                                    this.visible = false;
                                break;
                            }
                        }
                    } else {
                        switch (GameCanvas.questStage[0]) {
                            case 180:
                            case 181: { // 停顿，转方向
                                // During the pause stages a new random direction is picked only on
                                // frames where blinkPhase is 0, and the character stands facing
                                // it: frame variant*4+1, so direction 2 (left) gives frame 9.
                                if (GameCanvas.blinkPhase == 0)
                                    this.variant = GraphicsUtil.randomInt(4, true);
                                this.animState = (this.variant << 2) + 1; // 朝当前方向站
                                break;
                            }
                            case 182: {
                                // Stage 182 lasts one frame: it faces right, starts cooldown 3 and
                                // moves to 183, which then waits for that cooldown to reach 0.
                                this.animState = 13; // 朝右站
                                GameCanvas.questStage[0]++;
                                triggerCooldown(3);
                                break;
                            }
                            case 191: {
                                // Stage 191 pins x to 96 each frame while it lasts.
                                this.posX = 96;
                                break;
                            }
                            case 199:
                            case 201: {
                                // Stages 199 to 202 each move y by 6 and advance at once, so four
                                // frames give up, down, up, down and the character ends where it
                                // started.
                                this.posY -= 6; // 上抖
                                GameCanvas.questStage[0]++;
                                break;
                            }
                            case 200:
                            case 202: {
                                this.posY += 6; // 下抖
                                GameCanvas.questStage[0]++;
                                break;
                            }
                            case 183: {
                                if (getCooldown(3) == 0)
                                    GameCanvas.questStage[0]++;
                                break;
                            }
                            case 217: { // 开始向下走
                                // Stage 217 starts the downward walk; the moving branch below then
                                // changes the map when the character leaves the bottom edge.
                                GameCanvas.questStage[0]++;
                                this.moving = true;
                                this.variant = 1;
                                this.animState = 5;
                                break;
                            }
                            case 177:
                            case 185:
                            case 197: {
                                // Stages 177, 185 and 197 start a rightward walk; the right-walk
                                // branch below stops it at a stage-specific x.
                                GameCanvas.questStage[0]++;
                                this.moving = true; // 开始移动
                                this.variant = 3; // 向右
                                this.animState = 13;
                                break;
                            }
                            case 237: {
                                this.posX += 4; // 向右走
                                if (this.animState < 12 || this.animState > 15)
                                    this.animState = 12;
                                this.animState = ++this.animState > 15 ? 12 : this.animState;
                                // Stage 237 walks right 4 pixels per frame until reaching the
                                // hero's x, then deactivates, hides, advances and returns at once
                                // so the moving branch does not run.
                                if (this.posX >= hero.getX()) {
                                    setActive(false);
                                    this.visible = false;
                                    GameCanvas.questStage[0]++;
                                    return;
                                }
                                break;
                            }
                            case 228: {
                                this.moving = true; // 开始移动
                                this.variant = 2; // 向左
                                GameCanvas.questStage[0]++;
                                this.animState = 9;
                                break;
                            }
                            case 221:
                            case 222: {
                                this.moving = true;
                                // Stages 221 and 222 steer the character by setting GameCanvas key
                                // flags: it walks down while above y = 160, then right while x is
                                // below 176, with rightPressed cleared once x passes 160.
                                if (this.posY < 160) { // 向下
                                    this.variant = 1;
                                    GameCanvas.downPressed = true;
                                } else {
                                    if (this.posX < 176) {
                                        if (this.animState < 12)
                                            this.animState = 12;
                                        GameCanvas.downPressed = false;
                                        GameCanvas.rightPressed = true;
                                        if (this.posX > 160)
                                            GameCanvas.rightPressed = false;
                                        this.variant = 3; // 向右
                                    } else {
                                        // At x 176 or more the walk ends, downPressed is cleared
                                        // and the counter advances.
                                        GameCanvas.downPressed = false;
                                        GameCanvas.questStage[0]++;
                                        this.moving = false;
                                        return;
                                    }
                                }
                                break;
                            }
                            case 204: { // 朝左站
                                this.animState = 9;
                                break;
                            }
                            case 215: { // 朝下站
                                this.animState = 5;
                                break;
                            }
                            case 230:
                            case 229: {
                                if (this.posX <= hero.getX()) {
                                    this.visible = false;
                                    this.moving = false;
                                }
                                break;
                            }
                        }
                    }

                    // Free walk for type 10; each branch below may also end the walk or change the
                    // story.
                    if (this.moving) {
                        switch (this.variant) {
                            case 1: // 向下走
                                this.posY += 4; // 向下移动4像素
                                this.animState = ++this.animState > 7 ? 4 : this.animState;
                                // Once the character passes the bottom of the map, the counter
                                // advances, map 15 loads, and the hero and camera are placed at
                                // fixed points; the early return stops anything else running on
                                // the old map this frame.
                                if (this.posY > gameMap.pixelHeight()) {
                                    GameCanvas.questStage[0]++;
                                    gameMap.loadMap(15);
                                    hero.setPosition(80, 32);
                                    gameMap.setCameraPos(32, 32);
                                    GameCanvas.downPressed = false;
                                    return;
                                }
                                break;
                            case 2:
                                this.posX -= this.speed;
                                this.animState = ++this.animState > 11 ? 8 : this.animState;
                                break;
                            case 3: // 向右走
                                this.posX += 4; // 向右移动4像素
                                this.animState = ++this.animState > 15 ? 12 : this.animState;
                                // The stopping x depends on the stage: 178 stops past 96 and
                                // starts cooldown 1, while 186 and 198 stop past 128 and turn to
                                // face down.
                                switch (GameCanvas.questStage[0]) {
                                    case 178:
                                        if (this.posX > 96) {
                                            this.moving = false;
                                            triggerCooldown(1);
                                            GameCanvas.questStage[0]++;
                                        }
                                        break;
                                    case 186:
                                    case 198:
                                        if (this.posX > 128) {
                                            this.moving = false;
                                            GameCanvas.questStage[0]++;
                                            this.animState = 5;
                                        }
                                        break;
                                }
                                break;
                        }
                        return;
                    }
                    break;
                case 15:
                    // Side stage 27 for type 15 walks left until x is below 336, then finishes the
                    // sequence: it bumps questStage[2], ends story mode, shows the new goal, gives
                    // the hero quest 3 and sets questStage[3] to 1.
                    switch (GameCanvas.questStage[2]) {
                        case 27: { // 向左离开
                            this.posX -= this.speed;
                            if (this.animState < 8 || this.animState > 11)
                                this.animState = 8;
                            this.animState = ++this.animState > 11 ? 8 : this.animState;
                            if (this.posX < 336) {
                                this.visible = false;
                                GameCanvas.questStage[2]++;
                                GameCanvas.storyMode = false;
                                GameCanvas.showMessage("任务：前往花果山！");
                                hero.currentQuest = null;
                                hero.currentQuest = new Quest(3, "花果山", "前往花果山看个究竟！");
                                GameCanvas.questStage[3] = 1;
                            }
                            break;
                        }
                    }
                    break;
            }
            // In story mode the free-roaming movement and collision checks never run.
            return;
        }

        // 处理敌方移动
        savePosition();

        // The position is saved first so the collision checks can undo this frame's step; each
        // direction first moves the frame into its own block of four, then advances it with
        // wraparound, so 15 in the right block becomes 12.
        switch (this.variant) {
            case 0: // 向上走
                this.posY -= this.speed; // 向上移动
                this.animState = this.animState > 3 ? 0 : this.animState; // 防止动画越界
                this.animState = ++this.animState > 3 ? 0 : this.animState;
                break;
            case 1: // 向下走
                this.posY += this.speed; // 向下移动
                this.animState = (this.animState < 4 || this.animState > 7) ? 4 : this.animState;
                this.animState = ++this.animState > 7 ? 4 : this.animState;
                break;
            case 2: // 向左走
                this.posX -= this.speed; // 向左移动
                this.animState = (this.animState < 8 || this.animState > 11) ? 8 : this.animState;
                this.animState = ++this.animState > 11 ? 8 : this.animState;
                break;
            case 3: // 向右走
                this.posX += this.speed; // 向右移动
                this.animState = (this.animState < 12 || this.animState > 15) ? 12 : this.animState;
                this.animState = ++this.animState > 15 ? 12 : this.animState;
                break;
        }

        // 随机改变方向
        if (this.turnTimer >= 0) { // 允许等于 0
            // The countdown drops once per frame; reaching 0 or below rolls a new direction and a
            // new countdown, so a countdown of 3 changes direction on the third frame.
            this.turnTimer--;
            if (this.turnTimer <= 0) {
                this.variant = GraphicsUtil.randomInt(4, true);
                this.turnTimer = GraphicsUtil.randomInt(20, true);
            }
        }

        // Checks run after the move and the turn, so any of them can restore the position saved at
        // the start of this frame.
        tryAttack(hero);
        blockedByTerrain(tileMap);
        collidesWithSolids(solids);
        revertIfOffscreen(gameMap);
    }

    // 碰到孙悟空时退回原位并换方向
    final void tryAttack(Hero hero) {
        // Touching the hero undoes this frame's step and picks a random new direction, so the
        // character turns away without overlapping the hero.
        if (getBox().intersects(hero.getBox())) {
            restorePosition();
            this.variant = GraphicsUtil.randomInt(4, true); // 随机方向
        }
    }

    // 绘制敌方
    public final void draw(Graphics g, GameMap gameMap) {
        // Hidden or off-screen characters are skipped before any drawing.
        if (!this.visible || !isOnScreen(gameMap))
            return;
        // 计算敌对对象相对摄像机偏移
        final int cameraX = gameMap.getCameraX();
        final int cameraY = gameMap.getCameraY();

        // Map pixel coordinates become screen coordinates by subtracting the camera origin; at
        // posX 200 with camera x 160 the frames are drawn at x 40.
        drawFrames(g, this.posX - cameraX, this.posY - cameraY);
    }
}
