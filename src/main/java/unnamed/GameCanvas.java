/*
 * Runs the game on one background thread that, about every 80 ms, draws the screen picked by the
 * static state code into a 240x320 off-screen image and then copies that image to the display. Key
 * events from the UI thread only set static flags, and each screen reads them on the next tick;
 * most screens clear them with clearKeys once handled. Story progress is kept in questStage.
 * storyStep shows the line for the current stage, storyAction makes one-time scene changes, and
 * closeStory advances the stage when a line is dismissed. Paid prompts are queued by enterScene
 * and resolved in sceneTick.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import billing.SmsBilling;

// 游戏主画布：游戏线程、按键、各画面状态
public final class GameCanvas extends Canvas implements Runnable {
    // 画面状态：0标志 1主菜单 2游戏 3属性菜单 5音乐提示 6付费提示 7系统菜单 8帮助 9杂货店 11讨伐任务 16游商
    public static int state;
    // 0~5 循环的帧计数
    public static int blinkPhase;
    // 四段剧情进度：0序章 1黑风洞 2白雾 3花果山
    public static int[] questStage = new int[4];
    public static boolean storyMode; // 剧情进行中
    public static boolean hasSave; // 选择了继续游戏
    public static boolean inScript; // 对话显示中
    public static boolean bossFight; // 首领战中
    public static boolean statusBarOnTop; // 状态栏在上方（主角靠近顶部时移到下方）
    public static boolean quickBarShown; // 显示下方快捷栏（主角靠近底部时隐藏）
    /**
     * Saved and loaded together with the four quest stages, and reset to 1 for a new game.
     */
    public static int expMultiplier = 1; // 经验倍数

    // 按键
    public static boolean upPressed, downPressed, leftPressed, rightPressed;
    /**
     * firePressed is a one-shot event that stays set after release until a screen clears it, while
     * fireHeld follows the key and is cleared in keyReleased.
     */
    public static boolean firePressed, fireHeld, softLeft, softRight;
    public static boolean key0, key1, key3, key7, key9, starPressed, hashPressed;
    /**
     * keyHeld drops on any release; anyKeyDown is cleared only by clearKeys.
     */
    public static boolean keyHeld, anyKeyDown;

    public Image hintImg; // 任务提示图标（两格14x12）

    private static String message; // 当前提示
    /**
     * Frames left to show message; set to 30 by showMessage and counted down in tick.
     */
    private static int messageTimer;
    private static String title; // 浮动标题
    /**
     * Frames left to show title, also used as its vertical offset while drawn.
     */
    private static int titleTimer;
    private static int sceneId; // 付费提示编号
    private static int sceneReturn; // 提示结束后返回的状态
    /**
     * A track number waiting to be loaded on the game thread; -1 means none.
     */
    private static int pendingTrack = -1; // 等待切换的音乐

    /**
     * Every screen draws here and paint only copies it, so the display always shows the last
     * finished frame.
     */
    private Image buffer; // 离屏缓冲
    private Graphics bg;
    private Font font = Font.getDefaultFont();
    private LogoScreen logo;
    private MenuScreen menu;
    private MusicPlayer music;
    private Hero hero;
    private GameMap map;
    private ShopMenu shop;
    private ShopMenu2 shop2;
    private Image[] overlays;
    private Image[] itemIcons;
    private Image numImg, pointerImg, frameImg, markImg, talkImg;
    private int page; // 属性菜单页：0属性 1技能 2道具 3任务
    /**
     * Shared by the system menu (0 to 4) and the point rows of the status page (0 to 3); both
     * entry paths reset it to 0.
     */
    private int cursor; // 系统菜单与加点光标
    private String dialog; // 对话内容
    private int dialogPage;
    private int dialogEnd; // 对话结束动作：0无 1杂货店 2黑风洞 3剧情推进
    /**
     * Filled lazily by storyStep with up to 300 lines per chapter and kept for the life of the
     * canvas.
     */
    private String[][] chapters = new String[4][]; // 四段剧情台词
    /**
     * Captured when a line opens so that closeStory can tell whether the stage moved while the
     * line was shown.
     */
    private int dialogChapter, dialogStage; // 台词所属的剧情段与阶段
    /**
     * storyStage starts at -1, so the first storyStep after a start always counts as a new stage
     * and runs its action.
     */
    private int storyChapter, storyStage = -1; // 已做过动作的阶段

    /**
     * Creates the buffer before the thread starts, since the first tick draws into it; state 0
     * shows the logo first.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        buffer = Image.createImage(240, 320);
        bg = buffer.getGraphics();
        logo = new LogoScreen();
        music = MusicPlayer.getInstance();
        menu = new MenuScreen(this);
        state = 0;
        new Thread(this).start();
    }

    /**
     * Each loop ticks once and then sleeps for the rest of an 80 ms frame, never less than 10 ms:
     * a 30 ms tick sleeps 50, a 75 ms tick sleeps 10. Exceptions from a tick are printed and the
     * loop goes on; only an interrupt ends the thread.
     */
    public final void run() {
        while (true) {
            long start = System.currentTimeMillis();
            try {
                tick();
            } catch (Exception e) {
                e.printStackTrace();
            }
            long wait = 80 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 10 ? wait : 10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected final void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, 0);
    }

    // 一帧：一次更新和一次绘制
    private void tick() {
        Graphics g = bg;
        // Font and clip are reset every frame, then the buffer is cleared to black before the
        // current screen draws.
        g.setFont(font);
        g.setClip(0, 0, 240, 320);
        clear(g);
        switch (state) {
            case 0:
                logo.draw(g);
                logo.update();
                break;
            case 5:
                MusicPlayer.drawMusicPrompt(g);
                music.handleToggle();
                break;
            case 1:
            // The main menu and the help screen (state 8) share the same MenuScreen.
            case 8:
                menu.paint(g);
                g.setClip(0, 0, 240, 320);
                menu.update();
                break;
            case 2:
                playTick(g);
                break;
            case 3:
                attributeTick(g);
                break;
            case 6:
                sceneTick(g);
                break;
            case 7:
                systemTick(g);
                break;
            case 9:
                shop2.render(g, itemIcons);
                shop2.update(hero);
                break;
            case 11:
                questOfferTick(g);
                break;
            case 16:
                shop.paint(g, itemIcons);
                shop.handleInput(hero);
                break;
        }
        // Overlays draw after the screen, so a title or message sits on top of any state.
        g.setClip(0, 0, 240, 320);
        if (titleTimer > 0) {
            titleTimer--;
            // titleTimer is decremented before drawing, so a title shown for 12 frames rises from
            // y 121 to y 110.
            GraphicsUtil.drawOutlinedString(g, title, 120, 110 + titleTimer, 0xFFDF2F, 0xC40707, Graphics.TOP | Graphics.HCENTER);
        }
        if (messageTimer > 0) {
            messageTimer--;
            GraphicsUtil.drawTextBox(g, message, 140);
        }
        // Cycles 0 to 5 once per frame; bobbing offsets and the test helpers both rely on it
        // changing every tick.
        blinkPhase = blinkPhase >= 5 ? 0 : blinkPhase + 1;
        // Track switches requested through setBossFight happen here, on the game thread, after the
        // frame is drawn.
        if (pendingTrack >= 0) {
            music.loadTrack(pendingTrack);
            music.startPlayback();
            pendingTrack = -1;
        }
        repaint();
        // serviceRepaints blocks until paint has run, so the next tick does not draw over a frame
        // that is still being shown.
        serviceRepaints();
    }

    private static void clear(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    // 游戏画面
    private void playTick(Graphics g) {
        // While the loading screen is up, only it is drawn; no input, story step or map update
        // runs.
        LoadingScreen loading = LoadingScreen.getInstance();
        if (loading.isShowing()) {
            loading.render(g, 0);
            return;
        }
        // Menus and skill switching are offered only when the player has control: outside the
        // story and with no line open.
        if (!storyMode && !inScript) {
            if (softLeft) {
                clearKeys();
                cursor = 0;
                state = 7;
                return;
            }
            if (softRight) {
                clearKeys();
                page = 0;
                cursor = 0;
                hero.resetMenu();
                state = 3;
                return;
            }
            if (key0) { // 切换蓄力技能
                key0 = false;
                // Cycles skillMode 0, 1, 2, 0 and floats the name of the matching charge skill.
                hero.skillMode = hero.skillMode >= 2 ? 0 : hero.skillMode + 1;
                showTitle(GameData.skillNames[chargeSkill(hero.skillMode)]);
            }
        }
        if (inScript) { // 对话中不能行动
            // Clearing the directions every frame stops a held key from moving the hero behind the
            // dialog.
            upPressed = downPressed = leftPressed = rightPressed = false;
        }
        // storyStep runs before the map update, so a scene action such as a camera move takes
        // effect in this same frame.
        storyStep();
        map.updateCamera();
        clear(g);
        map.render(g, overlays);
        // A storyAction may have started a map load during this tick; the HUD and dialog are then
        // skipped until loading ends.
        if (loading.isShowing()) {
            return;
        }
        drawHud(g);
        if (inScript) {
            drawDialog(g);
        }
    }

    /**
     * Maps skillMode to an index in GameData.skillNames: 0 gives 4, 1 gives 5, and any other value
     * gives 11.
     */
    private static int chargeSkill(int mode) {
        return mode == 0 ? 4 : mode == 1 ? 5 : 11;
    }

    // 状态栏：上方生命真气，下方快捷栏与技能
    private void drawHud(Graphics g) {
        // The 20-pixel status strip sits at y 0 or y 248, following statusBarOnTop as set by
        // updateHudLayout.
        int y = statusBarOnTop ? 0 : 248;
        g.setColor(0);
        g.fillRect(0, y, 240, 20);
        GraphicsUtil.drawOutlinedString(g, "Lv" + hero.level, 2, y + 3, 0xFFDF2F, 0xC40707, 0);
        drawBar(g, 50, y + 3, hero.hp, hero.maxHp, 0xE02020);
        drawBar(g, 50, y + 11, hero.mp, hero.maxMp, 0x2040E0);
        drawBar(g, 140, y + 7, hero.expGained, hero.nextLevelExp, 0xE0C020);
        if (!quickBarShown) {
            return;
        }
        GraphicsUtil.drawFrame(g, 0, 268, 240, 52);
        // The two slots show equipment entries 4 and 3 under keys 1 and 3.
        drawSlot(g, hero.equipment[4], "1", 6);
        drawSlot(g, hero.equipment[3], "3", 40);
        // Four effect gauges for keys 7, 9, * and #, read from the hero's effect timers 8, 9, 7
        // and 6.
        int[] skill = {8, 9, 7, 6};
        String[] keys = {"7", "9", "*", "#"};
        for (int i = 0; i < 4; i++) {
            int x = 80 + i * 24;
            g.setColor(0x404040);
            g.fillRect(x, 280, 20, 20);
            int timer = hero.getEffectTimer(skill[i]);
            g.setColor(0x2040E0);
            // The blue fill shrinks from the top as the timer grows: timer 0 fills all 20 pixels,
            // timer 6 starts 8 pixels down and leaves 12, timer 15 leaves none.
            g.fillRect(x, 280 + timer * 20 / 15, 20, 20 - timer * 20 / 15);
            g.setColor(0xFFFFFF);
            g.drawString(keys[i], x + 6, 283, 0);
        }
        GraphicsUtil.drawOutlinedString(g, GameData.skillNames[chargeSkill(hero.skillMode)], 180, 274, 0xFFDF2F, 0xC40707, 0);
        GraphicsUtil.drawOutlinedString(g, "纹银" + hero.money, 180, 296, 0xFFDF2F, 0xC40707, 0);
    }

    private void drawSlot(Graphics g, Equipment item, String key, int x) {
        g.setColor(0xFFFFFF);
        g.drawString(key, x, 272, 0);
        if (item != null) {
            item.drawBadge(g, numImg, itemIcons[GraphicsUtil.iconIndex(item.getItemId())], x + 6, 286, true);
        }
    }

    /**
     * Fills an 80-pixel bar in proportion to value/max: hp 30 of 120 fills 20 pixels. When max is
     * 0 the bar is drawn empty instead of dividing by zero.
     */
    private static void drawBar(Graphics g, int x, int y, int value, int max, int color) {
        g.setColor(0x404040);
        g.fillRect(x, y, 80, 5);
        g.setColor(color);
        g.fillRect(x, y, max > 0 ? 80 * value / max : 0, 5);
    }

    // 属性菜单：左软键翻页，右软键返回
    private void attributeTick(Graphics g) {
        if (softRight) {
            clearKeys();
            hero.resetMenu();
            state = 2;
            return;
        }
        if (softLeft) {
            clearKeys();
            hero.resetMenu();
            GraphicsUtil.resetScroll();
            // Pages cycle 0 to 3 and wrap, and each change resets the scroll and the hero's menu
            // selection.
            page = page >= 3 ? 0 : page + 1;
        }
        String[] names = {"属性", "技能", "道具", "任务"};
        GraphicsUtil.drawWrappedText(g, names[page], 2, 4);
        // The pointer bob offset runs 2, 2, 3, 3, 4, 4 over the six blink phases.
        byte offset = (byte) (2 + (blinkPhase >> 1));
        switch (page) {
            case 0:
                statusPage(g);
                break;
            case 1:
                skillPage(g);
                hero.upgradeSkill();
                break;
            case 2:
                hero.drawInventory(g, markImg, numImg, itemIcons, pointerImg, frameImg, offset);
                hero.updateBag();
                break;
            case 3:
                // Keeps the quest selection in range. Past the end of the list it becomes -1 when
                // a current quest exists and 0 otherwise, and a negative index with no current
                // quest becomes 0, so -1 is kept only while currentQuest is set.
                if (hero.selectedQuest >= hero.quests.size() || hero.selectedQuest < 0 && hero.currentQuest == null) {
                    hero.selectedQuest = hero.currentQuest != null ? -1 : 0;
                }
                hero.drawQuests(g, hintImg, pointerImg, frameImg, offset);
                hero.updateMenu();
                break;
        }
        GraphicsUtil.drawPageButtons(g);
    }

    // 属性页：上下选择加点属性，5键加一点
    private void statusPage(Graphics g) {
        // Twelve lines; the last four are the attributes that take points, in the same order as
        // cursor values 0 to 3.
        String[] lines = {hero.name + "  等级" + hero.level, "经验" + hero.expGained + "/" + hero.nextLevelExp,
                "生命" + hero.hp + "/" + hero.maxHp, "真气" + hero.mp + "/" + hero.maxMp,
                "攻击" + hero.attack + "  防御" + hero.getDefense(), "纹银" + hero.money,
                "佛魂" + hero.materials[0] + " 仙魂" + hero.materials[1] + " 妖魂" + hero.materials[2],
                "可加点数" + hero.totalLevelUps, "攻击加点" + hero.strength, "体质加点" + hero.vitality,
                "幸运加点" + hero.luck, "灵力加点" + hero.spirit};
        int h = GameData.fontHeight + 4;
        for (int i = 0; i < lines.length; i++) {
            GraphicsUtil.drawOutlinedString(g, lines[i], 30, 26 + i * h, 0xFFDF2F, 0xC40707, 0);
        }
        g.drawImage(pointerImg, 18, 29 + (8 + cursor) * h, 0);
        if (upPressed) {
            cursor = cursor == 0 ? 3 : cursor - 1;
        } else if (downPressed) {
            cursor = cursor == 3 ? 0 : cursor + 1;
        } else if (firePressed && hero.totalLevelUps > 0) {
            hero.totalLevelUps--;
            switch (cursor) {
                case 0:
                    hero.strength++;
                    break;
                case 1:
                    hero.vitality++;
                    break;
                case 2:
                    hero.luck++;
                    break;
                case 3:
                    hero.spirit++;
                    break;
            }
            hero.updateStats();
        }
        // Keys are cleared every frame, so each press moves the cursor or spends a point at most
        // once.
        clearKeys();
    }

    // 技能页：三排各四个技能，每排消耗一种魂魄
    private void skillPage(Graphics g) {
        // Lays out 12 skills in a grid 4 wide: index i goes to column i & 3 and row i >> 2, so
        // skill 6 lands at x 124, y 80.
        for (int i = 0; i < 12; i++) {
            int x = 8 + (i & 3) * 58;
            int y = 40 + (i >> 2) * 40;
            if (i == hero.selectedSkill) {
                GraphicsUtil.drawFrame(g, x - 4, y - 6, 56, GameData.fontHeight + 12);
            }
            GraphicsUtil.drawOutlinedString(g, hero.skills[i].getName() + hero.skills[i].getLevel(), x, y, 0xFFDF2F, 0xC40707, 0);
        }
        ItemData skill = hero.skills[hero.selectedSkill];
        String[] souls = {"佛魂", "仙魂", "妖魂"};
        // The row picks both the soul name and the hero.materials entry shown as the cost
        // currency.
        int row = hero.selectedSkill >> 2;
        GraphicsUtil.drawWrappedText(g, skill.getName() + " 等级" + skill.getLevel() + "/" + skill.getMaxLevel(), GameData.maxCharsPerLine, 170);
        GraphicsUtil.drawWrappedText(g, "修炼需" + souls[row] + skill.getCost() + " 现有" + hero.materials[row], GameData.maxCharsPerLine, 200);
    }

    // 系统菜单
    private void systemTick(Graphics g) {
        // The music label is rebuilt every frame, so it reflects a toggle at once.
        String[] items = {"继续游戏", "保存游戏", "游戏帮助", music.isMusicOn() ? "音乐：开" : "音乐：关", "返回标题"};
        for (int i = 0; i < items.length; i++) {
            if (i == cursor) {
                GraphicsUtil.drawFrame(g, 60, 76 + i * 36, 120, GameData.fontHeight + 10);
            }
            GraphicsUtil.drawWrappedText(g, items[i], 5, 81 + i * 36);
        }
        GraphicsUtil.drawPageButtons(g);
        if (upPressed) {
            cursor = cursor == 0 ? 4 : cursor - 1;
        } else if (downPressed) {
            cursor = cursor == 4 ? 0 : cursor + 1;
        } else if (softRight) {
            state = 2;
        } else if (firePressed || softLeft) {
            switch (cursor) {
                case 0:
                    state = 2;
                    break;
                case 1:
                    save();
                    break;
                case 2:
                    GraphicsUtil.resetScroll();
                    menu.setMode(6);
                    state = 8;
                    break;
                case 3:
                    // The stored setting is flipped first, then playback follows the new value as
                    // read back from the player.
                    music.saveSettings(!music.isMusicOn());
                    if (music.isMusicOn()) {
                        music.startPlayback();
                    } else {
                        music.stopPlayback();
                    }
                    break;
                case 4:
                    toTitle();
                    break;
            }
        }
        clearKeys();
    }

    // 存档：记录1剧情进度，记录2地图，记录3角色
    private void save() {
        if (storyMode || bossFight) {
            showMessage("剧情中无法保存");
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("bx", true);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream writer = new DataOutputStream(out);
            // Record 1 holds 20 bytes: the four chapter stages and then the multiplier, read back
            // in the same order by load.
            for (int i = 0; i < 4; i++) {
                writer.writeInt(questStage[i]);
            }
            writer.writeInt(expMultiplier);
            byte[] data = out.toByteArray();
            // An empty store gets the record added, which in a new store gets record ID 1;
            // otherwise record 1 is overwritten.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("save rms error");
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ignored) { }
            showMessage("保存失败");
            // A failure returns before the map and hero saves run.
            return;
        }
        map.saveState();
        hero.saveGame();
    }

    // 读取记录1，没有存档时返回false
    private boolean load() {
        // Fewer than three records counts as no save, even when record 1 exists. On a read error,
        // questStage may be partly overwritten, but startGame then resets it because false is
        // returned.
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("bx", true);
            if (rs.getNumRecords() < 3) {
                rs.closeRecordStore();
                return false;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            for (int i = 0; i < 4; i++) {
                questStage[i] = in.readInt();
            }
            expMultiplier = in.readInt();
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            System.out.println("load rms error");
            try { if (rs != null) rs.closeRecordStore(); } catch (Exception ignored) { }
            return false;
        }
    }

    // 返回标题画面
    private void toTitle() {
        // Drops the hero and map so the next startGame builds fresh ones, and restores title track
        // 0.
        hasSave = false;
        storyMode = false;
        bossFight = false;
        inScript = false;
        hero = null;
        map = null;
        menu.loadImages();
        music.loadTrack(0);
        music.startPlayback();
        clearKeys();
        state = 1;
    }

    // 开始新游戏或继续游戏（主菜单调用）
    public void startGame() {
        // A failed load falls back to a new game, which resets the stages and the multiplier.
        if (hasSave && !load()) {
            hasSave = false;
        }
        if (!hasSave) {
            for (int i = 0; i < 4; i++) {
                questStage[i] = 0;
            }
            expMultiplier = 1;
        }
        // Only a new game starts in story mode, so a loaded game hands control to the player at
        // once.
        storyMode = !hasSave;
        bossFight = false;
        inScript = false;
        statusBarOnTop = quickBarShown = true;
        // Reset on every start, so a game loaded at the same stage as before still reruns that
        // stage's action.
        storyStage = -1;
        // Shared images and both shop screens are created only on the first start and reused after
        // each return to the title.
        if (hintImg == null) {
            hintImg = GraphicsUtil.loadImage("/ui/hint");
            talkImg = GraphicsUtil.loadImage("/ui/talk");
            numImg = GraphicsUtil.loadImage("/ui/num");
            pointerImg = GraphicsUtil.loadImage("/ui/pointer");
            frameImg = GraphicsUtil.loadImage("/ui/frame");
            markImg = GraphicsUtil.loadImage("/ui/mark");
            overlays = new Image[6];
            for (int i = 0; i < 6; i++) {
                overlays[i] = GraphicsUtil.loadImage("/ui/f" + i);
            }
            itemIcons = new Image[16];
            for (int i = 0; i < 16; i++) {
                itemIcons[i] = GraphicsUtil.loadImage("/item/" + i);
            }
            Image shopImg = GraphicsUtil.loadImage("/ui/shop");
            shop = new ShopMenu(shopImg);
            shop2 = new ShopMenu2(shopImg);
        }
        // The hero and map are rebuilt on each start; the map takes the hero, and updateHudLayout
        // needs both.
        hero = new Hero("/hero/hero.sprite", GraphicsUtil.loadImage("/hero/hero"), this);
        map = new GameMap(hero, this);
        updateHudLayout();
        music.loadTrack(1);
        music.startPlayback();
        state = 2;
    }

    // 地图加载前先画出加载画面
    public void refreshScreen() {
        // Draws and flushes right away on the calling thread, so the loading image is on screen
        // before the caller continues.
        Graphics g = bg;
        g.setClip(0, 0, 240, 320);
        clear(g);
        LoadingScreen.getInstance().render(g, 0);
        repaint();
        serviceRepaints();
    }

    // 按主角位置重新决定状态栏位置（剧情中保持脚本设定）
    public void updateHudLayout() {
        // In story mode the bar positions stay as last set; with no map yet, nothing changes.
        if (map == null || storyMode) {
            return;
        }
        // On a map 320 pixels tall, the status bar moves to the bottom when hero y is 20 or less,
        // and the quick bar hides once y reaches 244.
        statusBarOnTop = hero.getY() > 20;
        quickBarShown = hero.getY() < map.pixelHeight() - 76;
    }

    public void drawTalkIcon(Graphics g, int x, int y) {
        // Raises the icon by 0, 1 or 2 pixels following blinkPhase.
        g.drawImage(talkImg, x, y - blinkPhase % 3, 0);
    }

    public static void showMessage(String text) {
        message = text;
        // 30 ticks, about 2.4 seconds at the 80 ms frame.
        messageTimer = 30;
    }

    public static void showTitle(String text) {
        title = text;
        // 12 ticks, which is also the title's starting upward offset.
        titleTimer = 12;
    }

    public static void clearMessages() {
        messageTimer = 0;
        titleTimer = 0;
    }

    public static void clearKeys() {
        // Resets every input flag, including the held ones, so a key still down is ignored until
        // it is pressed again.
        upPressed = downPressed = leftPressed = rightPressed = false;
        firePressed = fireHeld = softLeft = softRight = false;
        key0 = key1 = key3 = key7 = key9 = starPressed = hashPressed = false;
        keyHeld = anyKeyDown = false;
    }

    // 首领战开关，切换音乐
    public static void setBossFight(boolean on) {
        bossFight = on;
        // Only records the track; tick loads it at the end of the frame, so callers inside a tick
        // never switch music mid-frame.
        pendingTrack = on ? 2 : 1;
    }

    // 付费提示：只改变状态，由游戏线程处理
    public static void enterScene(int id) {
        // Ignored while a prompt is already open, so sceneReturn is never overwritten with 6.
        // Scene 14 appears only when chapter 2 stands at stage 1, the value closeStory sets at
        // stage 1026.
        if (state == 6 || id == 14 && questStage[2] != 1) { // 白马只在第二章开始前提供
            return;
        }
        sceneId = id;
        sceneReturn = state;
        state = 6;
        clearKeys();
    }

    /**
     * Waits each frame for a soft key: the left one requests payment and shows the result, the
     * right one declines.
     */
    private void sceneTick(Graphics g) {
        String text;
        switch (sceneId) {
            case 1:
            case 2:
                text = "金钱不足！花费2元购买纹银五万两？";
                break;
            case 10:
                text = "花费2元学会此技能？";
                break;
            case 13:
            case 18:
                text = "你已阵亡！花费2元原地复活？";
                break;
            case 14:
                text = "花费2元开启后续剧情？";
                break;
            case 15:
            case 19:
                text = "佛魂不足！花费2元购买佛魂五百？";
                break;
            case 16:
            case 20:
                text = "仙魂不足！花费2元购买仙魂五百？";
                break;
            default:
                text = "妖魂不足！花费2元购买妖魂五百？";
                break;
        }
        GraphicsUtil.drawFrame(g, 0, 110, 240, 100);
        GraphicsUtil.drawWrappedText(g, text, 10, 130);
        GraphicsUtil.drawPageButtons(g);
        boolean paid = false;
        if (softLeft) {
            paid = SmsBilling.requestPayment(sceneId);
            showMessage(paid ? "购买成功" : "付费未成功");
        } else if (!softRight) {
            return;
        }
        clearKeys();
        // Returns to the state saved by enterScene, except for the two death prompts handled next.
        state = sceneReturn;
        // Death prompts 13 and 18 have no free way back: declining or a failed payment goes to the
        // title, and a paid one resumes play after hero.resetStats.
        if (sceneId == 13 || sceneId == 18) {
            if (!paid) {
                toTitle();
                return;
            }
            state = 2;
        }
        if (!paid) {
            return;
        }
        switch (sceneId) {
            case 1:
            case 2:
                hero.addMoney(50000);
                break;
            case 10:
                hero.skills[hero.selectedSkill].setLevel(1);
                break;
            case 13:
            case 18:
                hero.resetStats();
                break;
            case 14: // 第二章开始
                // Moves chapter 2 past stage 1 and enters story mode, so storyStep shows the
                // following lines.
                questStage[2]++;
                storyMode = true;
                break;
            default:
                // Soul purchases map ids to material slots by (id - 15) % 4: 15 and 19 give slot
                // 0, 16 and 20 slot 1, 17 and 21 slot 2, the same order as the soul names on the
                // status page.
                hero.addMaterial((sceneId - 15) % 4, 500);
                break;
        }
    }

    // 土地公的讨伐任务
    private void questOfferTick(Graphics g) {
        String[] names = {"山贼", "食人花", "虾兵", "火蝠", "熊精"};
        // The target is chosen by getQuestsDone, so that value must stay between 0 and 4.
        String name = names[hero.getQuestsDone()];
        GraphicsUtil.drawFrame(g, 0, 100, 240, 120);
        GraphicsUtil.drawWrappedText(g, "土地：妖怪作乱，消灭二十只" + name + "可得奖赏，接受吗？", 10, 115);
        GraphicsUtil.drawPageButtons(g);
        if (softLeft) {
            // Accepting adds a type-2 quest and zeroes the kill count before acceptQuest(2);
            // declining just returns to play.
            hero.quests.addElement(new Quest(2, "讨伐" + name, "消灭二十只" + name + "，回报土地。"));
            hero.questKills = 0;
            hero.acceptQuest(2);
            state = 2;
        } else if (softRight) {
            state = 2;
        }
        clearKeys();
    }

    // 读取脚本文件的第index条
    private String readEntry(String file, int index) {
        // Entries are consecutive writeUTF strings. Each call reopens the resource and skips the
        // first index entries. Reading past the end or a missing file throws and returns null,
        // which storyStep uses to know that a chapter's lines have ended.
        DataInputStream in = null;
        try {
            InputStream stream = getClass().getResourceAsStream("/script/" + file);
            in = new DataInputStream(stream);
            for (int i = 0; i < index; i++) {
                in.readUTF();
            }
            String text = in.readUTF();
            in.close();
            return text;
        } catch (Exception e) {
            System.out.println("load script error!");
            try { if (in != null) in.close(); } catch (Exception ignored) { }
            return null;
        }
    }

    // 显示对话（主角碰到NPC或路牌时调用）
    public void loadScript(String file, int index) {
        if (inScript) {
            return;
        }
        String text = readEntry(file, index);
        // Missing or empty entries open nothing.
        if (text == null || text.length() == 0) {
            return;
        }
        // Picks the dismiss action: any entry of -2.s opens the general store (1), entry 7 of -1.s
        // may resume the story (2), and all others do nothing.
        showDialog(text, "-2.s".equals(file) ? 1 : "-1.s".equals(file) && index == 7 ? 2 : 0);
    }

    /**
     * Starts at the first page, clears input so the opening press does not also turn a page, and
     * records chapter and stage for closeStory.
     */
    private void showDialog(String text, int end) {
        dialogChapter = chapter();
        dialogStage = questStage[dialogChapter];
        dialog = text;
        dialogPage = 0;
        dialogEnd = end;
        inScript = true;
        clearKeys();
    }

    // 对话框：每页三行，5键翻页
    private void drawDialog(Graphics g) {
        // A page holds three lines of maxCharsPerLine characters: with 12 per line, an
        // 80-character text shows 0 to 36, 36 to 72 and then 72 to 80.
        int perPage = GameData.maxCharsPerLine * 3;
        int start = dialogPage * perPage;
        int end = Math.min(dialog.length(), start + perPage);
        GraphicsUtil.drawFrame(g, 0, 228, 240, GameData.fontHeight * 3 + 18);
        GraphicsUtil.drawWrappedText(g, dialog.substring(start, end), GameData.maxCharsPerLine, 236);
        // Draws the 11x11 cell at x 11 of the arrow strip, raised by blinkPhase pixels.
        GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, 224, 306 - blinkPhase, 11, 0, 11, 11);
        if (!firePressed) {
            return;
        }
        clearKeys();
        // Pressing 5 turns the page while text remains; only on the last page does it close the
        // box and run dialogEnd.
        if (end < dialog.length()) {
            dialogPage++;
            return;
        }
        inScript = false;
        switch (dialogEnd) {
            case 1:
                state = 9;
                break;
            case 2: // 村长说明黑风洞，剧情继续
                // Advances only when the prologue waits at stage 253 and chapter 1 has not opened,
                // moving to 254 and back into story mode; otherwise the line just closes.
                if (questStage[1] == 0 && questStage[0] == 253) {
                    questStage[0]++;
                    storyMode = true;
                }
                break;
            case 3:
                closeStory();
                break;
        }
    }

    // 当前进行中的剧情段
    private static int chapter() {
        // A later chapter wins whenever its stage is nonzero: stages {268, 5, 0, 0} give chapter
        // 1.
        return questStage[3] > 0 ? 3 : questStage[2] > 0 ? 2 : questStage[1] > 0 ? 1 : 0;
    }

    // 剧情推进：没有其他代码处理的阶段显示一句台词，并做只有画布能做的动作
    private void storyStep() {
        // These two checks run on every play frame, even outside story mode.
        if (questStage[0] == 268 && questStage[1] == 0) { // 序章结束，黑风洞开启
            questStage[1] = 1;
        }
        if (questStage[2] == 14 && map.getMapId() == 14 && !bossFight) { // 白雾之战
            setBossFight(true);
        }
        if (!storyMode || inScript) {
            return;
        }
        int c = chapter();
        int stage = questStage[c];
        // The action runs once per change of chapter or stage, not on every frame.
        if (c != storyChapter || stage != storyStage) {
            storyChapter = c;
            storyStage = stage;
            storyAction(c, stage);
            // If the action started a map load, the line waits for a later frame, after loading
            // ends; the stage no longer counts as new by then.
            if (LoadingScreen.getInstance().isShowing()) {
                return;
            }
        }
        // Reads until the first missing entry, up to 300; slots left null mean the stage has no
        // line.
        if (chapters[c] == null) {
            chapters[c] = new String[300];
            for (int i = 0; i < 300 && (chapters[c][i] = readEntry(c + ".s", i)) != null; i++) {
            }
        }
        // A stage with no line, or one past 300, shows nothing. End action 3 makes closing the
        // line call closeStory.
        if (stage < 300 && chapters[c][stage] != null && chapters[c][stage].length() > 0) {
            showDialog(chapters[c][stage], 3);
        }
    }

    // 进入某一剧情阶段时的动作
    private void storyAction(int c, int stage) {
        // Only chapters 0 and 3 have actions; every other stage does nothing here.
        switch (c) {
            case 0:
                switch (stage) {
                    case 26: // 八卦炉震动
                        map.shake(0);
                        break;
                    case 27: // 悟空跳出炉子
                        hero.setPosition(120, 184);
                        hero.setActive(true);
                        break;
                    case 44: // 离开兜率宫
                        map.loadMap(1);
                        map.setCameraPos(136, 272);
                        break;
                    case 46:
                        map.setCameraTarget(8, 17, 8, 5);
                        break;
                    case 49:
                        map.setCameraTarget(8, 5, 8, 17);
                        break;
                    case 50:
                    case 57:
                        // Stage 50 first places and activates the hero; both 50 and 57 then set
                        // the up flag as if the player pressed up.
                        if (stage == 50) {
                            hero.setPosition(128, 300);
                            hero.setActive(true);
                        }
                        upPressed = true;
                        break;
                    case 103:
                        map.setCameraTarget(7, 14, 7, 6);
                        break;
                    case 174: // 被压五指山下
                        map.loadMap(14);
                        map.setCameraPos(160, 32);
                        break;
                    case 203: // 五指山崩开
                        hero.setPosition(152, 40);
                        hero.setActive(true);
                        break;
                }
                break;
            case 3:
                if (stage == 34) { // 回到花果山
                    setBossFight(false);
                    map.loadMap(41);
                    map.focusOn(hero, 9, 20);
                }
                break;
        }
    }

    // 台词关闭时：剧情进一步，或把操作交给玩家
    private void closeStory() {
        // Does nothing if the stage moved since the line opened, so an advance made elsewhere is
        // not doubled.
        int c = dialogChapter;
        if (questStage[c] != dialogStage) {
            return;
        }
        // Keys combine chapter and stage: chapter 3, stage 10 gives 3010.
        switch (c * 1000 + dialogStage) {
            case 68: // 前往南天门
                questStage[0]++;
                storyMode = false;
                showMessage("击败天兵，满三级后前往南天门");
                break;
            case 81: // 与增长天王交战
            case 253: // 去和村长说话
            case 3010: // 前往水帘洞
            case 3032: // 与骷髅精交战
                storyMode = false;
                break;
            case 1021: // 与熊精交战
            case 2013: // 前往五指山与白雾交战
            case 3040: // 全剧终
                questStage[c]++;
                storyMode = false;
                break;
            case 1026: // 黑风洞结束，白马出现在五指村
                // Sets chapter 2 to 1, the only stage at which enterScene accepts scene 14.
                questStage[2] = 1;
                storyMode = false;
                break;
            // Any other line advances one stage, so the next storyStep shows the following line.
            default:
                questStage[c]++;
                break;
        }
    }

    /**
     * Number keys and codes -6 and -7 are matched first, and 2, 4, 6, 8 and 5 double as directions
     * and fire. Any other code goes through getGameAction, so a separate navigation pad sets the
     * same flags.
     */
    protected final void keyPressed(int keyCode) {
        keyHeld = true;
        anyKeyDown = true;
        switch (keyCode) {
            case KEY_NUM0:
                key0 = true;
                return;
            case KEY_NUM1:
                key1 = true;
                return;
            case KEY_NUM2:
                upPressed = true;
                return;
            case KEY_NUM3:
                key3 = true;
                return;
            case KEY_NUM4:
                leftPressed = true;
                return;
            case KEY_NUM5:
                firePressed = fireHeld = true;
                return;
            case KEY_NUM6:
                rightPressed = true;
                return;
            case KEY_NUM7:
                key7 = true;
                return;
            case KEY_NUM8:
                downPressed = true;
                return;
            case KEY_NUM9:
                key9 = true;
                return;
            case KEY_STAR:
                starPressed = true;
                return;
            case KEY_POUND:
                hashPressed = true;
                return;
            case -6:
                softLeft = true;
                return;
            case -7:
                softRight = true;
                return;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                upPressed = true;
                break;
            case DOWN:
                downPressed = true;
                break;
            case LEFT:
                leftPressed = true;
                break;
            case RIGHT:
                rightPressed = true;
                break;
            case FIRE:
                firePressed = fireHeld = true;
                break;
        }
    }

    /**
     * Only the four directions and fireHeld are cleared; firePressed, the soft keys and the other
     * number keys stay set until a screen calls clearKeys. Codes below -5 skip getGameAction and
     * clear nothing.
     */
    protected final void keyReleased(int keyCode) {
        keyHeld = false;
        int action = keyCode == KEY_NUM2 ? UP : keyCode == KEY_NUM8 ? DOWN : keyCode == KEY_NUM4 ? LEFT
                : keyCode == KEY_NUM6 ? RIGHT : keyCode == KEY_NUM5 ? FIRE : keyCode < -5 ? 0 : getGameAction(keyCode);
        switch (action) {
            case UP:
                upPressed = false;
                break;
            case DOWN:
                downPressed = false;
                break;
            case LEFT:
                leftPressed = false;
                break;
            case RIGHT:
                rightPressed = false;
                break;
            case FIRE:
                fireHeld = false;
                break;
        }
    }
}
