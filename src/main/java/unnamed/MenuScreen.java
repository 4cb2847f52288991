/*
 * Runs the title and menu screens as a small state machine: mode selects the screen, and during
 * the opening mode phase selects the animation step. The game loop is expected to call update to
 * read and clear GameCanvas key flags and move state on, and paint to draw the current state using
 * the same mode, phase and scroll fields. Layout assumes a 240 by 320 screen and centers items as
 * (240 - width) >> 1. Starting or loading a game releases the menu images and hands control to
 * GameCanvas.startGame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import midlet.AppMid;

// 菜单画面
public final class MenuScreen {
    // 菜单状态
    private byte mode;

    // 游戏引用
    private GameCanvas game;
    // 菜单选项
    private byte selected;

    // 滚动/阶段
    private byte phase;

    /**
     * Animation offset in pixels, reset between intro phases; its final value also places the
     * clouds and flag on the main menu.
     */
    private int scroll;

    /**
     * Shared music player used by the music option and on exit.
     */
    private MusicPlayer music = null;

    // 资源
    private Image background;
    private Image flag;
    private Image cloud; // 云朵
    private Image cloudAlt; // 云朵
    private Image letterImage; // 标题文字
    private Image menuLetter; // 菜单文字
    private Image arrow;

    /**
     * Highlighted entry on the links page, 0 or 1.
     */
    private byte subIndex = 0;

    // 构造函数
    public MenuScreen(GameCanvas gameRef) {
        this.game = gameRef;
        this.music = MusicPlayer.getInstance();
        loadImages();
        // Mode -1 is the opening animation; 0 is the main menu, and 1 to 6 are the music, help,
        // links, about, exit and rule-help pages.
        this.mode = -1;
        this.phase = 0;
    }

    // 绘制菜单
    public final void paint(Graphics g) {
        // Screen-specific drawing; every branch reads fields that update has already moved on.
        switch (this.mode) {
            case -1: // 开场动画
                switch (this.phase) {
                    case 0:
                        // Phase 0 anchors the background's right edge at 240 + scroll, so it
                        // slides right by up to 47 pixels.
                        g.drawImage(this.background, 240 + this.scroll, 0, Graphics.RIGHT | Graphics.TOP);
                        break;
                    case 1:
                        // Phase 1 scrolls the background up by scroll, reaching the y = -100
                        // position that the later phases keep.
                        g.drawImage(this.background, 0, -this.scroll, 0);
                        break;
                    case 2:
                        g.drawImage(this.background, 0, -100, 0);
                        // Phase 2 drops the title from y = -80 toward 80 as scroll grows.
                        g.drawImage(this.letterImage, (240 - this.letterImage.getWidth()) >> 1, this.scroll, 0);
                        break;
                    case 3:
                        g.drawImage(this.background, 0, -100, 0);
                        g.drawImage(this.letterImage, (240 - this.letterImage.getWidth()) >> 1, 80, 0);
                        // The cloud, a mirrored copy of its left region and the flag move in from
                        // the sides as scroll grows, and bob by blinkPhase % 3 pixels.
                        g.drawImage(this.cloud, -60 + this.scroll, 130 + (GameCanvas.blinkPhase % 3), 0);
                        g.drawRegion(this.cloud, 0, 0, 57, 29, 2, 305 - this.scroll, 90 + (GameCanvas.blinkPhase % 3),
                                Graphics.RIGHT | Graphics.TOP);
                        g.drawImage(this.flag, 300 - this.scroll, 65 + (GameCanvas.blinkPhase % 3), Graphics.RIGHT | Graphics.TOP);
                        break;
                    case 4:
                        g.drawImage(this.background, 0, -100, 0);
                        g.drawImage(this.letterImage, (240 - this.letterImage.getWidth()) >> 1, 80, 0);
                        g.drawImage(this.cloud, -60 + this.scroll, 130 + (GameCanvas.blinkPhase % 3), 0);
                        g.drawRegion(this.cloud, 0, 0, 57, 29, 2, 305 - this.scroll, 90 + (GameCanvas.blinkPhase % 3),
                                Graphics.RIGHT | Graphics.TOP);
                        g.drawImage(this.flag, 300 - this.scroll, 65 + (GameCanvas.blinkPhase % 3), Graphics.RIGHT | Graphics.TOP);
                        // The prompt is drawn only while blinkPhase is below 4, which makes it
                        // blink.
                        if (GameCanvas.blinkPhase < 4)
                            GraphicsUtil.drawOutlinedString(g, "任意键继续", (240 - GameData.cjkCharWidth * 5) >> 1, 295, 0xFFDF2F,
                                    0xC40707, 0);
                        break;
                }
                break;
            case 0: // 开始
                // 绘制背景
                g.drawImage(this.background, 0, -100, 0);
                g.drawImage(this.letterImage, (240 - this.letterImage.getWidth()) >> 1, 80, 0);
                g.drawImage(this.cloud, -60 + this.scroll, 130 + (GameCanvas.blinkPhase % 3), 0);
                g.drawRegion(this.cloud, 0, 0, 57, 29, 2, 305 - this.scroll, 90 + (GameCanvas.blinkPhase % 3), Graphics.RIGHT | Graphics.TOP);
                g.drawImage(this.flag, 300 - this.scroll, 65 + (GameCanvas.blinkPhase % 3), Graphics.RIGHT | Graphics.TOP);

                // 坐标定义
                final int width = this.menuLetter.getWidth();
                // The menu text image holds seven option rows stacked vertically, so one row is a
                // seventh of its height.
                final int height = this.menuLetter.getHeight() / 7;
                // The option row sits 5 pixels above the bottom edge, centered horizontally.
                final int leftX = (240 - width) >> 1;
                final int bottomY = 320 - 5 - height;

                // 绘制云朵
                g.drawImage(this.cloudAlt, (240 - this.cloudAlt.getWidth()) >> 1, bottomY - 6,
                        0);

                // 绘制箭头
                g.drawImage(this.arrow, leftX - 4 - GameCanvas.blinkPhase, bottomY + 2, Graphics.RIGHT | Graphics.TOP);
                // The right arrow is a mirrored copy of the left one; both move outward by
                // blinkPhase to pulse.
                g.drawRegion(this.arrow, 0, 0, this.arrow.getWidth(), this.arrow.getHeight(), 2,
                        width + leftX + 4 + GameCanvas.blinkPhase, bottomY + 2, 0);

                // 绘制选项
                g.setClip(leftX, bottomY, width, height);
                // The clip shows one row, and the image is shifted up by that many rows, so with
                // rows 20 high and option 3 it is drawn 60 pixels higher.
                g.drawImage(this.menuLetter, leftX, bottomY - height * this.selected, 0);
                break;
            case 1: // 音乐
                // The label reflects the player's current music setting, with a different outline
                // color for off.
                if (this.music.isMusicOn())
                    GraphicsUtil.drawOutlinedString(g, "音乐：开", (240 - (GameData.cjkCharWidth << 2)) >> 1, 80, 0xFFDF2F, 0xC40707,
                            0);
                else
                    GraphicsUtil.drawOutlinedString(g, "音乐：关", (240 - (GameData.cjkCharWidth << 2)) >> 1, 80, 0xFFDF2F,
                            0x0D8D00, 0);
                GraphicsUtil.drawOutlinedString(g, "更改", 0, 320, 0xFFDF2F, 0x10A7, Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtil.drawNextButton(g);
                break;
            case 2: // 帮助
            case 6:
                // 绘制介绍与操作说明
                GraphicsUtil.drawScrollableText(g, "介绍：故事讲述的是孙悟空因闹天宫而被如来佛打入人间，压在五指山中……　　操作：数字键2、4、6、8：对应上下左右移动；数字键5：普通攻击、确定；按住变成蓄力攻击；数字键1、3：对应快捷栏中道具；7、9、*、#键：使用爆发技能；数字键0：切换蓄力技能；左软键：弹出系统菜单；右软键：弹出属性菜单。",
                        GameData.maxCharsPerLine, 0, 320 / GameData.fontHeight - 1, true);
                GraphicsUtil.drawNextButton(g);
                break;
            case 3: // 更多游戏
                // Frame width fits seven wide characters, the longer of the two entries.
                final int selectedWidth = GameData.cjkCharWidth * 7;
                switch (this.subIndex) {
                    case 0:
                        GraphicsUtil.drawFrame(g, (240 - selectedWidth) >> 1, 60, selectedWidth, GameData.fontHeight + 10);
                        break;
                    case 1:
                        GraphicsUtil.drawFrame(g, (240 - selectedWidth) >> 1, 90, selectedWidth, GameData.fontHeight + 10);
                        break;
                }
                GraphicsUtil.drawOutlinedString(g, "《英魂战士》", (240 - GameData.cjkCharWidth * 6) >> 1, 65, 0xFFDF2F, 0xC40707,
                        0);
                GraphicsUtil.drawOutlinedString(g, "《新夺宝奇兵》", (240 - GameData.cjkCharWidth * 7) >> 1, 95, 0xFFDF2F, 0xC40707,
                        0);
                GraphicsUtil.drawOutlinedString(g, "链接", 0, 320, 0xFFDF2F, 0x10A7, Graphics.BOTTOM | Graphics.LEFT);
                GraphicsUtil.drawNextButton(g);
                break;
            case 4: // 关于
                GraphicsUtil.drawNextButton(g);

                GraphicsUtil.drawOutlinedString(g, "关于", (240 - (GameData.cjkCharWidth << 1)) >> 1, 40, 0xFFDF2F, 0xC40707,
                        0);
                GraphicsUtil.drawOutlinedString(g, "青松游戏荣誉出品", (240 - (GameData.cjkCharWidth << 3)) >> 1, 40 + GameData.fontHeight,
                        0xFFDF2F, 0xC40707, 0);
                GraphicsUtil.drawOutlinedString(g, "客服电话：", (240 - GameData.cjkCharWidth * 5) >> 1, 40 + (GameData.fontHeight << 1),
                        0xFFDF2F, 0xC40707, 0);
                GraphicsUtil.drawOutlinedString(g, "010-55501234", (240 - GameData.cjkCharWidth * 7) >> 1,
                        40 + GameData.fontHeight * 3, 0xFFDF2F, 0xC40707, 0);
                break;
            case 5: // 退出
                // The exit page uses paging buttons, matching the two soft keys update reads in
                // mode 5.
                GraphicsUtil.drawWrappedText(g, "确认退出？", 5, 160);
                GraphicsUtil.drawPageButtons(g);
                break;
        }
    }

    // 更新菜单逻辑
    public final void update() {
        // Reads GameCanvas key flags and clears each one it acts on, so one press moves the menu
        // only once.
        switch (this.mode) {
            case -1:
                switch (this.phase) {
                    case 0:
                        // Phase 0 moves 3 pixels per frame until 47, so it lasts 16 frames before
                        // resetting scroll for phase 1.
                        this.scroll += 3;
                        if (this.scroll >= 47) {
                            this.scroll = 0;
                            this.phase = 1;
                        }
                        break;
                    case 1:
                        this.scroll += 4;
                        // Phase 1 ends after 25 frames at 100; scroll is set to -80 so the title
                        // starts above the screen in phase 2.
                        if (this.scroll >= 100) {
                            this.scroll = -80;
                            this.phase = 2;
                        }
                        break;
                    case 2:
                        // Phase 2 ends after 32 frames, with scroll pinned at 80, the title's
                        // resting y.
                        this.scroll += 5;
                        if (this.scroll >= 80) {
                            this.scroll = 80;
                            this.phase = 3;
                        }
                        break;
                    case 3:
                        // Scroll enters phase 3 at 80, so the first step to 84 already meets 75
                        // and phase 4 starts next frame; scroll then stays 84.
                        this.scroll += 4;
                        if (this.scroll >= 75) {
                            this.phase = 4;
                        }
                        break;
                    case 4:
                        // Any held key leaves the intro, and the keys are cleared so the same
                        // press does not also pick a menu option.
                        if (GameCanvas.keyHeld) { // 任意键
                            this.mode = 0;
                            GameCanvas.clearKeys();
                        }
                        break;
                }
                break;
            case 0:
                if (GameCanvas.leftPressed) {
                    GameCanvas.leftPressed = false;
                    // Left and right wrap over the seven options, 0 to 6, so left from 0 gives 6.
                    this.selected = --this.selected < 0 ? 6 : this.selected;
                } else if (GameCanvas.rightPressed) {
                    GameCanvas.rightPressed = false;
                    this.selected = ++this.selected > 6 ? 0 : this.selected;
                } else if (GameCanvas.softLeft || GameCanvas.firePressed) {
                    // Option 1 sets hasSave and then falls through to the same start path as
                    // option 0.
                    switch (this.selected) {
                        case 1:
                            GameCanvas.hasSave = true;
                        case 0:
                            // Menu images are dropped before the game starts to free memory;
                            // loadImages reloads them later, since it checks background for null.
                            this.background = null;
                            this.flag = null;
                            this.menuLetter = null;
                            this.letterImage = null;
                            this.cloud = null;
                            this.cloudAlt = null;
                            this.arrow = null;
                            System.gc();
                            this.game.startGame();
                            break;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            GraphicsUtil.resetScroll();
                            // Options 2 to 6 map to modes 1 to 5, so option 4 opens the links page
                            // (mode 3); the shared scroll is reset so the help text starts at its
                            // top.
                            this.mode = (byte) (this.selected - 1);
                            break;
                    }
                    // All keys are cleared after a choice so the press does not carry into the new
                    // screen.
                    GameCanvas.clearKeys();
                }
                break;
            case 1: // 音乐
                if (GameCanvas.softLeft) {
                    GameCanvas.softLeft = false;
                    // The saved setting is flipped first, then playback starts or stops to match
                    // what isMusicOn now reports.
                    this.music.saveSettings(!this.music.isMusicOn());
                    if (this.music.isMusicOn())
                        this.music.startPlayback();
                    else
                        this.music.stopPlayback();
                } else if (GameCanvas.softRight) {
                    GameCanvas.softRight = false;
                    this.mode = 0;
                }
                break;
            case 2:
                if (GameCanvas.softRight) {
                    GameCanvas.softRight = false;
                    this.mode = 0;
                }
                break;
            case 3: // 链接
                if (GameCanvas.upPressed) {
                    GameCanvas.upPressed = false;
                    // Up and down wrap over the two entries.
                    this.subIndex = --this.subIndex < 0 ? 1 : this.subIndex;
                } else if (GameCanvas.downPressed) {
                    GameCanvas.downPressed = false;
                    this.subIndex = ++this.subIndex > 1 ? 0 : this.subIndex;
                }
                if (GameCanvas.softLeft) { // 链接
                    GameCanvas.softLeft = false;
                    // 打开游戏链接
                    switch (this.subIndex) {
                        case 0:
                            // Asks the device to open the chosen entry's page; a failure is
                            // printed and the menu stays put.
                            try {
                                ((MIDlet) AppMid.getInstance())
                                        .platformRequest("http://wap.games.example/cshow.php?id=16344&gz=GZ_CODE");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 1:
                            try {
                                ((MIDlet) AppMid.getInstance())
                                        .platformRequest("http://wap.games.example/cshow.php?id=17229&gz=GZ_CODE");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                    }
                } else if (GameCanvas.softRight) {
                    GameCanvas.softRight = false;
                    this.mode = 0;
                }
                break;
            case 4:
                if (GameCanvas.softRight) {
                    GameCanvas.softRight = false;
                    this.mode = 0;
                }
                break;
            case 5: // 退出
                if (GameCanvas.softLeft) {
                    // Music is stopped before the application quits.
                    this.music.stopPlayback();
                    AppMid.quit();
                } else if (GameCanvas.softRight) {
                    GameCanvas.softRight = false;
                    this.mode = 0;
                }
                break;
            case 6: // 规则
                if (GameCanvas.softRight) {
                    // Mode 6 returns to the main menu but also sets GameCanvas.state to 7, so the
                    // canvas leaves the menu.
                    this.mode = 0;
                    GameCanvas.softRight = false;
                    GameCanvas.state = 7;
                }
                break;
        }
    }

    // 加载图像资源
    public final void loadImages() {
        // Images load only when background is null, so repeat calls do nothing until startGame has
        // released them.
        if (this.background == null) {
            this.background = GraphicsUtil.loadImage("/menu/main");
            this.arrow = GraphicsUtil.loadImage("/menu/arrow");
            this.cloudAlt = GraphicsUtil.loadImage("/menu/cloud0"); // 用于菜单选项背后
            this.flag = GraphicsUtil.loadImage("/menu/flag");
            this.menuLetter = GraphicsUtil.loadImage("/menu/menu_letter");
            this.cloud = GraphicsUtil.loadImage("/menu/cloud");
            this.letterImage = GraphicsUtil.loadImage("/menu/letter");
        }
    }

    // 切换到模式 6
    public final void setMode(int newMode) {
        // Enters mode 6, the help page whose right soft key hands GameCanvas state 7.
        this.mode = 6;
    }
}
