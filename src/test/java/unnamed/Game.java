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
