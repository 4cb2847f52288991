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

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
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
            final int phase = GameCanvas.blinkPhase;
            waitFor("a tick", new Check() {
                public boolean ok() {
                    return GameCanvas.blinkPhase != phase;
                }
            });
        }
    }

    static void key(int code) throws Exception {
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
        GameCanvas.isNewGame = false;
        GameCanvas.questStage[0] = 268;
        hero().setActive(true);
        map().loadMap(id);
        map().focusOn(hero(), tx, ty);
        resume();
    }

    static void waitLoaded() throws Exception {
        while (LoadingScreen.getInstance().isLoaded()) {
            if (!GameCanvas.isNewGame) {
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

    // 朝出口走（1北 2南 3西 4东，5门 7洞口），直到换了地图；被挡住时绕开
    static void walkExit(int code) throws Exception {
        int from = map().getMapId();
        byte[][] grid = (byte[][]) get(map(), "collisionGrid");
        int tx = 0, ty = 0, n = 0;
        for (int y = 0; y < grid.length; y++) {
            for (int x = 0; x < grid[y].length; x++) {
                if (grid[y][x] == code && n++ < 2) {
                    tx = x;
                    ty = y;
                }
            }
        }
        int hx0 = hero().getX(), hy0 = hero().getY(); // 先离开最近的地图边（进图处的出口）
        int top = hy0, bottom = map().pixelHeight() - hy0 - 24, left = hx0, right = map().pixelWidth() - hx0 - 16;
        int min = Math.min(Math.min(top, bottom), Math.min(left, right));
        for (int i = 0; i < 6; i++) {
            steer(min == top ? Canvas.KEY_NUM8 : min == bottom ? Canvas.KEY_NUM2 : min == left ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4);
        }
        int lastX = -1, lastY = -1, stuck = 0, detour = 0, forward = 0;
        boolean side = false;
        for (int i = 0; i < 2000 && map().getMapId() == from && GameCanvas.state == 2; i++) {
            Hero hero = hero();
            hero.hp = hero.maxHp;
            if (GameCanvas.inScript) { // 碰到了 NPC
                steer(0);
                key(Canvas.KEY_NUM5);
                continue;
            }
            int hx = hero.getX(), hy = hero.getY();
            stuck = hx == lastX && hy == lastY ? stuck + 1 : 0;
            lastX = hx;
            lastY = hy;
            boolean vertical = code != 3 && code != 4;
            int key;
            if (vertical) {
                int dx = (tx << 4) - hx;
                key = Math.abs(dx) > 3 ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4)
                        : (ty << 4) > hy ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2;
            } else {
                int dy = (ty << 4) - 8 - hy;
                key = Math.abs(dy) > 3 ? (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2)
                        : code == 4 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4;
            }
            if (stuck > 3 && detour == 0) {
                detour = 30;
                side = !side;
                forward = key;
            }
            if (detour > 0) { // 先横移绕开，再向前
                detour--;
                if (detour >= 15) {
                    boolean upDown = forward == Canvas.KEY_NUM2 || forward == Canvas.KEY_NUM8;
                    key = upDown ? (side ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (side ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
                } else {
                    key = forward;
                }
            }
            steer(key);
        }
        steer(0);
        System.out.println("DBG walk " + from + " code " + code + " -> " + map().getMapId() + " target " + tx + "," + ty + " hero " + hero().getX() + "," + hero().getY() + " state " + GameCanvas.state);
        waitLoaded();
    }

    // 走向最近的敌人并攻击，直到地图上没有敌人
    static void fight() throws Exception {
        java.util.Vector sprites = (java.util.Vector) get(map(), "sprites");
        for (int i = 0; i < 3000 && sprites.size() > 0 && GameCanvas.state == 2 && !GameCanvas.isNewGame; i++) {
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
            int dx = target.getX() - hero.getX(), dy = target.getY() + target.getHeight() - 24 - hero.getY();
            int key = Math.abs(dx) > Math.abs(dy) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4)
                    : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2);
            if (best < 30 || i % 4 == 3) {
                steer(0);
                display().keyPressed(Canvas.KEY_NUM5);
                display().keyReleased(Canvas.KEY_NUM5);
                ticks(3);
            } else {
                steer(key);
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
