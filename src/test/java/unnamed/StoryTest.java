/*
 * Plays the story from the prologue to the end of chapter three by key presses. story() is the
 * driver: each pass ticks through loading screens, presses 5 in scripts, gives the key that
 * certain story stages wait for, and otherwise ticks, until a Check passes or 20000 passes run
 * out. route() chains exits, talkTo() steers toward a pixel position, and the tests jump the hero
 * between maps whose paths were already walked, asserting questStage values along the way.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import billing.SmsBilling;

public class StoryTest {
    // 按剧情要求的键推进，直到 stop 成立
    static void story(Game.Check stop) throws Exception {
        // 20000 passes bound a stuck story; the assertion then prints all four questStage entries
        // to show where it stopped.
        for (int i = 0; i < 20000 && !stop.ok(); i++) {
            if (LoadingScreen.getInstance().isShowing()) {
                Game.ticks(1);
            } else if (GameCanvas.inScript) {
                Game.key(Canvas.KEY_NUM5);
            } else if (GameCanvas.storyMode && GameCanvas.questStage[1] == 0 && GameCanvas.questStage[0] == 52) {
                Game.key(Canvas.KEY_NUM5);
            } else if (GameCanvas.storyMode && GameCanvas.questStage[0] == 55) {
                Game.key(Canvas.KEY_NUM9);
            } else if (GameCanvas.storyMode && (GameCanvas.questStage[0] == 60 || GameCanvas.questStage[0] == 61)) {
                Game.key(Canvas.KEY_NUM0);
            } else if (GameCanvas.storyMode && GameCanvas.questStage[0] == 63 && Game.hero().getState() == 0) {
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
                // Passes at or past value, so a story that jumps ahead of it still stops.
                return GameCanvas.questStage[chapter] >= value;
            }
        };
    }

    static Game.Check storyOff() {
        return new Game.Check() {
            public boolean ok() {
                // The story counts as over only when story mode and any script have both ended.
                return !GameCanvas.storyMode && !GameCanvas.inScript;
            }
        };
    }

    static void route(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Game.walkExit(codes[i]);
        }
    }

    // 走到 NPC 身边直到对话出现
    static void talkTo(int px, int py) throws Exception {
        for (int i = 0; i < 400 && !GameCanvas.inScript; i++) {
            Hero hero = Game.hero();
            // A horizontal gap over 4 pixels is closed first with 6 or 4, then 8 or 2 closes the
            // vertical one; for dx 20 and dy -30 it presses 6 until dx is within 4, then 2.
            int dx = px - hero.getX(), dy = py - hero.getY();
            Game.key(Math.abs(dx) > 4 ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : (dy > 0 ? Canvas.KEY_NUM8 : Canvas.KEY_NUM2));
        }
        // Up to 400 steps are allowed before the talk must have started.
        assertTrue(GameCanvas.inScript);
    }

    @Test
    public void prologueAndChapterOne() throws Exception {
        Game.play(0);
        story(storyOff());
        assertEquals(69, GameCanvas.questStage[0]);
        assertEquals(1, Game.map().getMapId());
        Game.hero().level = 7; // 练级由打怪完成，这里直接给等级以通过南天门的等级门槛
        Game.hero().attack = 9000;
        Game.hero().maxHp = 99999;
        Game.hero().skills[0].setLevel(50); // 总是闪避：受击的主角会被击退进身后的出口
        route(new int[] {1, 1, 1}); // 1 -> 5 -> 6 -> 7
        assertTrue(GameCanvas.bossFight);
        story(storyOff());
        assertEquals(81, GameCanvas.questStage[0]);
        Game.fight(); // 增长天王
        story(storyOff());
        assertEquals(84, GameCanvas.questStage[0]);
        Game.walkExit(1); // 7 -> 8
        story(storyOff());
        assertEquals(231, GameCanvas.questStage[0]);
        assertEquals("护送小宝", Game.hero().currentQuest.getTitle());
        Game.pause(); // 这几张图的路在第一章里走：直接到往五指村的出口前
        Game.map().loadMap(19);
        Game.map().focusOn(Game.hero(), 13, 1);
        Game.resume();
        Game.walkExit(1); // 19 -> 23
        story(storyOff());
        assertEquals(253, GameCanvas.questStage[0]);
        assertEquals(24, Game.map().getMapId());
        // Shifting by 4 multiplies by 16, giving the pixel target 128,160.
        talkTo(8 << 4, 10 << 4); // 村长
        story(storyOff());
        assertEquals(268, GameCanvas.questStage[0]);
        // Two ticks after stage 268 let chapter one begin at questStage[1] 1.
        Game.ticks(2);
        assertEquals(1, GameCanvas.questStage[1]);
        route(new int[] {2, 2, 2, 4, 4, 7, 1, 4, 1, 1, 4, 4, 1}); // 24 -> 23 -> 19 -> 17 -> 18 -> 22 -> 25 ... -> 32
        assertEquals(32, Game.map().getMapId());
        story(storyOff());
        assertEquals(22, GameCanvas.questStage[1]);
        Game.fight(); // 熊精
        assertEquals(23, GameCanvas.questStage[1]);
        // Defeating the bear raises chapter one to stage 23 and ends the boss fight.
        assertFalse(GameCanvas.bossFight);
        Game.pause(); // 回程的路去时已走过：直接回到五指村外
        Game.map().loadMap(23);
        Game.map().focusOn(Game.hero(), 20, 17);
        Game.resume();
        Game.walkExit(5); // 23 -> 24
        story(storyOff());
        assertEquals(26, GameCanvas.questStage[1]);
        assertEquals(1, GameCanvas.questStage[2]);
    }

    @Test
    public void chaptersTwoAndThreeAfterTheHorseIsPaid() throws Exception {
        Game.freePlay(23, 20, 17);
        Game.pause();
        GameCanvas.questStage[1] = 26; // 第一章已结束
        GameCanvas.questStage[2] = 1;
        Game.map().loadMap(23);
        Game.map().focusOn(Game.hero(), 20, 17);
        Game.resume();
        Hero hero = Game.hero();
        hero.level = 30;
        hero.attack = 9000;
        hero.maxHp = 99999;
        hero.skills[0].setLevel(50);
        // The paid flag is cleared in finally, so a failure during the touch cannot leave later
        // tests paid.
        SmsBilling.setPaid(true);
        try {
            Game.touch(15); // 白马
            Game.key(Game.SOFT_LEFT);
        } finally {
            SmsBilling.setPaid(false);
        }
        assertTrue(GameCanvas.storyMode);
        story(storyOff());
        assertEquals(14, GameCanvas.questStage[2]);
        route(new int[] {2, 2, 3, 3, 1}); // 23 -> 19 -> 17 -> 16 -> 15 -> 14
        assertEquals(14, Game.map().getMapId());
        // Two ticks after arriving on map 14 start the boss fight.
        Game.ticks(2);
        assertTrue(GameCanvas.bossFight);
        Game.fight(); // 白雾
        story(storyOff());
        assertEquals(28, GameCanvas.questStage[2]);
        assertEquals(1, GameCanvas.questStage[3]);
        assertEquals("花果山", Game.hero().currentQuest.getTitle());
        route(new int[] {1, 1, 1, 1, 4, 4, 1}); // 23 -> 33 ... -> 38 -> 41
        story(storyOff());
        assertEquals(10, GameCanvas.questStage[3]);
        route(new int[] {2, 2, 4, 7, 1, 4, 2, 2, 2, 4, 2, 2}); // 41 -> 38 -> 39 -> 40 -> 42 ... -> 49 -> 50
        assertEquals(50, Game.map().getMapId());
        story(storyOff());
        assertEquals(32, GameCanvas.questStage[3]);
        Game.fight(); // 骷髅精
        story(storyOff());
        assertEquals(41, GameCanvas.questStage[3]);
        // After the skeleton boss the story ends on map 41 with the boss fight over.
        assertEquals(41, Game.map().getMapId());
        assertFalse(GameCanvas.bossFight);
    }
}
