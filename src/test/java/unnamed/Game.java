/*
 * Drives the real game inside a headless MicroEmulator for tests. start launches it once and
 * dismisses the music prompt, and the key helpers press keys through the emulator display, then
 * wait on the game thread by watching blinkPhase change. Private game fields are read and written
 * by reflection through get and set. Higher-level helpers chain these steps: title returns to the
 * menu, play starts or continues a game, freePlay skips the prologue, and walkExit, fight and
 * touch steer the hero, walkExit with a breadth-first route over a 4-pixel grid.
 */
package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// 测试用：在 MicroEmulator 里无界面启动 midlet.AppMid，按键并读取游戏状态
final class Game {
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    private static GameCanvas canvas;

    /**
     * Synchronized and guarded by the cached canvas, so the emulator starts once per test run and
     * later calls return the same canvas.
     */
    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            // Runs midlet.AppMid on a 240x320 device, matching the canvas buffer size.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "midlet.AppMid"});
            waitFor("the game canvas", new Check() {
                public boolean ok() {
                    return display() != null && display().getCurrent() instanceof GameCanvas;
                }
            });
            canvas = (GameCanvas) display().getCurrent();
            waitFor("the music prompt or the menu", new Check() {
                public boolean ok() {
                    return GameCanvas.state == 5 || GameCanvas.state == 1;
                }
            });
            // A music prompt (state 5) is dismissed with the right soft key.
            if (GameCanvas.state == 5) {
                key(SOFT_RIGHT);
            }
        }
        return canvas;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    interface Check {
        boolean ok();
    }

    static void waitFor(String what, Check check) throws Exception {
        // Polls every 20 ms and fails after 60 seconds, reporting the current state.
        long end = System.currentTimeMillis() + 60000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.state + ")");
            }
            Thread.sleep(20);
        }
    }

    static void ticks(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each tick is one change of blinkPhase, which the game thread advances once per
            // frame, so n frames are waited for one at a time.
            final int phase = GameCanvas.blinkPhase;
            waitFor("a tick", new Check() {
                public boolean ok() {
                    return GameCanvas.blinkPhase != phase;
                }
            });
        }
    }

    static void key(int code) throws Exception {
        // Holds the key for two frames so the game thread sees it, then releases and waits one
        // more frame for the release to take effect.
        display().keyPressed(code);
        ticks(2);
        display().keyReleased(code);
        ticks(1);
    }

    static void hold(int code, int n) throws Exception {
        display().keyPressed(code);
        ticks(n);
        display().keyReleased(code);
        ticks(1);
    }

    // 回到标题画面，光标在“开始游戏”，再选第item项
    static void title(int item) throws Exception {
        start();
        if (GameCanvas.state != 1) {
            waitLoaded();
            // Not in free play: pause the game, drop the story and dialog flags, and resume into
            // play so the system menu can open.
            if (GameCanvas.state != 2 || GameCanvas.storyMode || GameCanvas.inScript) { // 剧情中没有系统菜单：先离开剧情
                pause();
                GameCanvas.storyMode = GameCanvas.inScript = false;
                pausedState = 2;
                resume();
            }
            // Opens the system menu, moves down four times to its last item and confirms it, which
            // calls toTitle.
            key(SOFT_LEFT);
            for (int i = 0; i < 4; i++) {
                key(Canvas.KEY_NUM8);
            }
            key(Canvas.KEY_NUM5);
        }
        waitFor("the menu", new Check() {
            public boolean ok() {
                return GameCanvas.state == 1;
            }
        });
        // Presses right until the menu's selected index is 0, at most 20 times, then 5 until mode
        // is 0, then right item times.
        for (int i = 0; i < 20 && GameCanvas.state == 1 && selected() != 0; i++) {
            key(Canvas.KEY_NUM6);
        }
        while (mode() != 0) {
            key(Canvas.KEY_NUM5);
        }
        for (int i = 0; i < item; i++) {
            key(Canvas.KEY_NUM6);
        }
    }

    static int mode() throws Exception {
        // Reads MenuScreen's byte fields by reflection.
        return ((Byte) get(get(canvas, "menu"), "mode")).intValue();
    }

    static int selected() throws Exception {
        return ((Byte) get(get(canvas, "menu"), "selected")).intValue();
    }

    // 从标题开始新游戏（选第0项）或继续（第1项），等到地图载入
    static void play(int item) throws Exception {
        title(item);
        key(Canvas.KEY_NUM5);
        waitFor("the game", new Check() {
            public boolean ok() {
                return GameCanvas.state == 2;
            }
        });
        waitLoaded();
    }

    private static int pausedState;

    // 让游戏线程停在一个空状态，测试线程这时可以安全地布置场景
    static void pause() throws Exception {
        // State 99 has no case in tick, so frames only clear and draw overlays; the two ticks make
        // sure any frame that read the old state has finished.
        pausedState = GameCanvas.state;
        GameCanvas.state = 99;
        ticks(2);
    }

    static void resume() throws Exception {
        GameCanvas.state = pausedState;
        waitLoaded();
    }

    // 新游戏，跳过序章，在地图 id 的 (tx, ty) 自由行动
    static void freePlay(int id, int tx, int ty) throws Exception {
        play(0);
        pause();
        GameCanvas.storyMode = false;
        // Stage 268 makes storyStep open chapter 1 on the next frame, as at the end of the
        // prologue.
        GameCanvas.questStage[0] = 268;
        hero().setActive(true);
        map().loadMap(id);
        map().focusOn(hero(), tx, ty);
        resume();
    }

    static void waitLoaded() throws Exception {
        // While the loading screen shows, taps key 1 each frame outside story mode; afterwards it
        // leaves a trader screen and clears messages so later checks start clean.
        while (LoadingScreen.getInstance().isShowing()) {
            if (!GameCanvas.storyMode) {
                display().keyPressed(Canvas.KEY_NUM1);
                display().keyReleased(Canvas.KEY_NUM1);
            }
            ticks(1);
        }
        if (GameCanvas.state == 16) { // 游商出现时离开
            key(SOFT_RIGHT);
        }
        GameCanvas.clearMessages();
    }

    private static int held; // 按住的方向键

    /**
     * Keeps at most one direction key down: a new key releases the old one first, 0 releases it,
     * and each call waits one frame.
     */
    private static void steer(int key) throws Exception {
        if (key != held) {
            if (held != 0) {
                display().keyReleased(held);
            }
            if (key != 0) {
                display().keyPressed(key);
            }
            held = key;
        }
        ticks(1);
    }

    // 主角站在 (x, y) 时脚下碰到道具、NPC，或身体压到别的出口
    private static boolean blocked(int x, int y, int code, byte[][] grid, java.util.Vector props, java.util.Vector npcs) {
        // The foot box is 16x16, starting 12 pixels below the hero's y.
        Box foot = new Box(x, y + 12, 16, 16, 0);
        for (int i = 0; i < props.size(); i++) {
            if (foot.intersects(((Prop) props.elementAt(i)).getLabel())) {
                return true;
            }
        }
        for (int i = 0; i < npcs.size(); i++) {
            if (foot.intersects(((Pickup) npcs.elementAt(i)).getHitBox())) {
                return true;
            }
        }
        return otherExit(x, y, code, grid);
    }

    private static boolean otherExit(int x, int y, int code, byte[][] grid) {
        // Tiles are 16 pixels; the rows cover y+8 to y+24 and the columns x to x+12, so x 20, y 30
        // checks rows 2 to 3 and columns 1 to 2. Any nonzero tile other than code counts.
        for (int ty = Math.max(y + 8, 0) >> 4; ty <= (y + 24) >> 4 && ty < grid.length; ty++) { // 主角检查出口的几个点
            for (int tx = Math.max(x, 0) >> 4; tx <= (x + 12) >> 4 && tx < grid[0].length; tx++) {
                if (grid[ty][tx] != 0 && grid[ty][tx] != code) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean meets(java.util.Vector boxes, int x, int y) {
        Box foot = new Box(x, y + 12, 16, 16, 0);
        for (int i = 0; i < boxes.size(); i++) {
            if (foot.intersects((Box) boxes.elementAt(i))) {
                return true;
            }
        }
        return false;
    }

    // 站在这里朝出口方向走就会换地图
    private static boolean goal(int x, int y, int code, byte[][] grid, int w, int h) {
        // Edge exits need the hero against that edge, with y 0 for north, h-32 for south, x 0 for
        // west and w-20 for east, plus the exit tile under the matching point; other codes need
        // only the tile under (x+8, y+8).
        switch (code) {
            case 1:
                return y == 0 && grid[0][(x + 8) >> 4] == 1;
            case 2:
                return y == h - 32 && grid[(y + 24) >> 4][(x + 8) >> 4] == 2;
            case 3:
                return x == 0 && grid[(y + 8) >> 4][0] == 3;
            case 4:
                return x == w - 20 && grid[(y + 8) >> 4][(x + 12) >> 4] == 4;
            default:
                return grid[(y + 8) >> 4][(x + 8) >> 4] == code;
        }
    }

    // 以4像素为一步找一条到出口的路，返回下一步要按的方向键
    private static int route(int code, byte[][] grid, boolean[] wall) throws Exception {
        int w = map().pixelWidth(), h = map().pixelHeight();
        // Grid points lie every 4 pixels across the hero's range: a 240x320 map gives 56 columns
        // (x 0 to 220) and 73 rows (y 0 to 288).
        int cols = (w - 20) / 4 + 1, rows = (h - 32) / 4 + 1;
        // Adding 2 rounds the hero's position to the nearest grid point.
        int start = ((hero().getY() + 2) / 4) * cols + (hero().getX() + 2) / 4;
        java.util.Vector movers = new java.util.Vector(); // 怪物和活动的 NPC 也会挡路
        String[] lists = {"sprites", "dynamicNpcs"};
        for (int l = 0; l < 2; l++) {
            java.util.Vector v = (java.util.Vector) get(map(), lists[l]);
            for (int i = 0; i < v.size(); i++) {
                Sprite sprite = (Sprite) v.elementAt(i);
                if (sprite.isVisible()) {
                    // Visible monsters and moving NPCs are padded by 2 pixels on each side and
                    // gathered again on every call.
                    movers.addElement(new Box(sprite.getX() - 2, sprite.getY() - 2, sprite.getWidth() + 4, sprite.getHeight() + 4, 0));
                }
            }
        }
        int[] from = new int[cols * rows];
        java.util.Arrays.fill(from, -1);
        int[] queue = new int[cols * rows];
        int head = 0, tail = 0;
        queue[tail++] = start;
        from[start] = start;
        int found = -1;
        // Breadth-first search; from holds each visited cell's parent, so the first goal reached
        // lies at the fewest grid steps.
        while (head < tail) {
            int n = queue[head++];
            int x = (n % cols) * 4, y = (n / cols) * 4;
            if (goal(x, y, code, grid, w, h)) {
                found = n;
                break;
            }
            // Up and down are range-checked in the loop; left and right use -1 at row edges so a
            // step never wraps to the next row.
            int[] next = {n - cols, n + cols, n % cols > 0 ? n - 1 : -1, n % cols < cols - 1 ? n + 1 : -1};
            for (int i = 0; i < 4; i++) {
                int m = next[i];
                if (m >= 0 && m < cols * rows && from[m] < 0 && !wall[m] && !meets(movers, (m % cols) * 4, (m / cols) * 4)) {
                    from[m] = n;
                    queue[tail++] = m;
                }
            }
        }
        if (found < 0) {
            // 0 means no route, which steer treats as releasing the held key.
            return 0;
        }
        if (found == start) {
            // Already at the goal: press toward the exit, using north for any code other than 2, 3
            // and 4.
            return code == 2 ? Canvas.KEY_NUM8 : code == 3 ? Canvas.KEY_NUM4 : code == 4 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM2;
        }
        int step = found;
        // Walks parents back to the cell whose parent is start, the first step to take.
        while (from[step] != start) {
            step = from[step];
        }
        return step == start - cols ? Canvas.KEY_NUM2 : step == start + cols ? Canvas.KEY_NUM8
                : step == start - 1 ? Canvas.KEY_NUM4 : Canvas.KEY_NUM6;
    }

    // 走到出口（1北 2南 3西 4东，5门 7洞口）进入下一张地图
    static void walkExit(int code) throws Exception {
        int from = map().getMapId();
        byte[][] grid = (byte[][]) get(map(), "collisionGrid");
        // wall uses the same grid shape as route, so their indices line up.
        int cols = (map().pixelWidth() - 20) / 4 + 1, rows = (map().pixelHeight() - 32) / 4 + 1;
        boolean[] wall = new boolean[cols * rows];
        java.util.Vector props = (java.util.Vector) get(map(), "mapObjects");
        java.util.Vector npcs = (java.util.Vector) get(map(), "staticNpcs");
        for (int n = 0; n < wall.length; n++) {
            wall[n] = blocked((n % cols) * 4, (n / cols) * 4, code, grid, props, npcs);
        }
        int hx = hero().getX(), hy = hero().getY(); // 先离开最近的地图边（进图处的出口）
        int top = hy, bottom = map().pixelHeight() - hy - 24, left = hx, right = map().pixelWidth() - hx - 16;
        int min = Math.min(Math.min(top, bottom), Math.min(left, right));
        for (int i = 0; i < 6; i++) {
            // Six frames away from the nearest edge: when the top is nearest, 8 is held to walk
            // down.
            steer(min == top ? Canvas.KEY_NUM8 : min == bottom ? Canvas.KEY_NUM2 : min == left ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        int lastX = -1, lastY = -1, stuck = 0;
        // Loops up to 3000 times until the map ID changes, refilling hp each pass so the hero
        // stays at full health on the way.
        for (int i = 0; i < 3000 && map().getMapId() == from; i++) {
            Hero hero = hero();
            hero.hp = hero.maxHp;
            if (GameCanvas.inScript || GameCanvas.state != 2) { // 碰到了 NPC：听完对话，离开商店或任务
                steer(0);
                key(GameCanvas.inScript ? Canvas.KEY_NUM5 : SOFT_RIGHT);
                continue;
            }
            // stuck counts frames without movement; more than 6 starts a sidestep.
            stuck = hero.getX() == lastX && hero.getY() == lastY ? stuck + 1 : 0;
            lastX = hero.getX();
            lastY = hero.getY();
            if (stuck > 6) { // 被怪物挡住：四面打一下，往旁边让一让，不踩进别的出口
                int[] side = {Canvas.KEY_NUM4, Canvas.KEY_NUM6, Canvas.KEY_NUM2, Canvas.KEY_NUM8};
                int[] dx = {-4, 4, 0, 0}, dy = {0, 0, -4, 4};
                boolean monsters = ((java.util.Vector) get(map(), "sprites")).size() > 0;
                for (int j = 0; j < 4; j++) {
                    // The starting side rotates every 7 passes through i / 7, so repeated blocks
                    // try different sides first.
                    int k = (i / 7 + j) % 4;
                    // A sidestep that would touch another exit is replaced by releasing the key.
                    steer(otherExit(hero.getX() + dx[k], hero.getY() + dy[k], code, grid) ? 0 : side[k]);
                    if (monsters) {
                        display().keyPressed(Canvas.KEY_NUM5);
                        display().keyReleased(Canvas.KEY_NUM5);
                    }
                }
                stuck = 0;
                continue;
            }
            steer(route(code, grid, wall));
        }
        steer(0);
        waitLoaded();
    }

    // 走向最近的敌人并攻击，直到地图上没有敌人
    static void fight() throws Exception {
        // Each pass targets the nearest monster by Manhattan distance, lines up to within 6 pixels
        // of its center, closes to within 4 pixels vertically, then faces it and presses 5. Stops
        // when none are left, play leaves state 2, the story starts, or after 3000 passes.
        java.util.Vector sprites = (java.util.Vector) get(map(), "sprites");
        for (int i = 0; i < 3000 && sprites.size() > 0 && GameCanvas.state == 2 && !GameCanvas.storyMode; i++) {
            Hero hero = hero();
            hero.hp = hero.maxHp;
            Sprite target = null;
            int best = Integer.MAX_VALUE;
            for (int j = 0; j < sprites.size(); j++) {
                Sprite s = (Sprite) sprites.elementAt(j);
                int d = Math.abs(s.getX() - hero.getX()) + Math.abs(s.getY() - hero.getY());
                if (d < best) {
                    best = d;
                    target = s;
                }
            }
            if (target == null) {
                break;
            }
            // The hero's center is taken as x + 8, and above and below assume a hero 24 pixels
            // tall.
            int dx = target.getX() + target.getWidth() / 2 - hero.getX() - 8;
            int above = hero.getY() - target.getY() - target.getHeight(); // 目标在上方时两者的距离
            int below = target.getY() - hero.getY() - 24;
            int key;
            if (Math.abs(dx) > 6) {
                key = dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
            } else if (above > 4) {
                key = Canvas.KEY_NUM2;
            } else if (below > 4) {
                key = Canvas.KEY_NUM8;
            } else { // 面向目标攻击
                steer(above > below ? Canvas.KEY_NUM2 : Canvas.KEY_NUM8);
                steer(0);
                display().keyPressed(Canvas.KEY_NUM5);
                display().keyReleased(Canvas.KEY_NUM5);
                ticks(3);
                continue;
            }
            steer(key);
        }
        steer(0);
    }

    // 走向某类活动的 NPC（白马、鸡狗等），直到碰到它
    static void touch(int typeId) throws Exception {
        // Loops up to 300 frames until a dialog opens or play leaves state 2, steering along the
        // larger gap and aiming hero y at the NPC's bottom minus 28.
        java.util.Vector npcs = (java.util.Vector) get(map(), "dynamicNpcs");
        for (int i = 0; i < 300 && GameCanvas.state == 2 && !GameCanvas.inScript; i++) {
            for (int j = 0; j < npcs.size(); j++) {
                Sprite npc = (Sprite) npcs.elementAt(j);
                if (npc.getTypeId() == typeId) {
                    int dx = npc.getX() - hero().getX(), dy = npc.getY() + npc.getHeight() - 28 - hero().getY();
                    steer(Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2));
                }
            }
        }
        steer(0);
    }

    static Hero hero() throws Exception {
        return (Hero) get(canvas, "hero");
    }

    static GameMap map() throws Exception {
        return (GameMap) get(canvas, "map");
    }

    static Object get(Object owner, String name) throws Exception {
        // Searches the class and then each superclass for the declared field, so inherited private
        // fields are reachable; once the chain ends, the NoSuchFieldException is rethrown.
        Class c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
                if (c == null) {
                    throw e;
                }
            }
        }
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Same lookup as get, assigning the value instead of reading it.
        Class c = owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(owner, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }
}
