package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StoryTest {
    // 按剧情要求的键推进，直到 stop 成立
    static void story(Game.Check stop) throws Exception {
        for (int i = 0; i < 20000 && !stop.ok(); i++) {
            if (i % 50 == 0) System.out.println("DBG " + GameCanvas.questStage[0] + " inScript=" + GameCanvas.inScript + " new=" + GameCanvas.isNewGame + " state=" + GameCanvas.state + " map=" + Game.map().getMapId() + " hero=" + Game.hero().getX() + "," + Game.hero().getY() + " active=" + Game.hero().isActive() + " st=" + Game.hero().getState() + " mode=" + Game.hero().skillMode + " ct=" + Game.get(Game.hero(), "chargeTime") + " lv11=" + Game.hero().skills[11].getLevel() + " mp=" + Game.hero().mp);
            if (LoadingScreen.getInstance().isLoaded()) {
                Game.ticks(1);
            } else if (GameCanvas.inScript) {
                Game.key(Canvas.KEY_NUM5);
            } else if (GameCanvas.isNewGame && GameCanvas.questStage[1] == 0 && GameCanvas.questStage[0] == 52) {
                Game.key(Canvas.KEY_NUM5);
            } else if (GameCanvas.isNewGame && GameCanvas.questStage[0] == 55) {
                Game.key(Canvas.KEY_NUM9);
            } else if (GameCanvas.isNewGame && (GameCanvas.questStage[0] == 60 || GameCanvas.questStage[0] == 61)) {
                Game.key(Canvas.KEY_NUM0);
            } else if (GameCanvas.isNewGame && GameCanvas.questStage[0] == 63 && Game.hero().getState() == 0) {
                Game.hold(Canvas.KEY_NUM5, 30);
            } else {
                Game.ticks(1);
            }
        }
        assertTrue("story stuck at " + GameCanvas.questStage[0] + "/" + GameCanvas.questStage[1] + "/"
                + GameCanvas.questStage[2] + "/" + GameCanvas.questStage[3], stop.ok());
    }

    static Game.Check stage(final int chapter, final int value) {
        return new Game.Check() {
            public boolean ok() {
                return GameCanvas.questStage[chapter] >= value;
            }
        };
    }

    @Test
    public void prologue() throws Exception {
        Game.play(0);
        story(new Game.Check() {
            public boolean ok() {
                return !GameCanvas.isNewGame;
            }
        });
        assertEquals(69, GameCanvas.questStage[0]);
        assertEquals(1, Game.map().getMapId());
    }
}
