/*
 * Plays one free-play session on map 15 that walks, presses a skill key during cooldown, checks
 * that a kill during damage over time gives experience once, casts skill 9, cycles the skill mode,
 * clears the bandits and leaves by exit 1 to map 14. Two smaller tests check that the distance
 * between identical points is 0 and that maps 0 to 50 all load.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PlayTest {
    @Test
    public void heroWalksAttacksUsesSkillsAndLeavesTheMap() throws Exception {
        Game.freePlay(15, 5, 3);
        Hero hero = Game.hero();
        int y = hero.getY();
        Game.hold(Canvas.KEY_NUM8, 4);
        assertTrue("walked down", hero.getY() > y);

        hero.skills[8].setLevel(1);
        // A fireTimer of 100 keeps skill 8 cooling down through every frame of the loop below, so
        // no mp may be spent.
        Game.set(hero, "fireTimer", new Integer(100));
        int mp = hero.mp;
        for (int i = 0; i < 3; i++) { // 技能8冷却中按7，哪一帧都不施放
            Game.key(Canvas.KEY_NUM7);
            Game.ticks(1);
        }
        assertEquals(mp, hero.mp);

        java.util.Vector sprites = (java.util.Vector) Game.get(Game.map(), "sprites");
        // Pausing stops ticks, so the damage and the experience snapshot happen before the resumed
        // ticks could award experience a second time.
        Game.pause();
        Sprite bandit = (Sprite) sprites.elementAt(0);
        bandit.setHurtTimer(40); // 持续伤害中被一击打倒，经验只得一次
        bandit.takeDamage(hero, 100000);
        int exp = hero.expGained, level = hero.level;
        Game.resume();
        Game.ticks(3);
        assertEquals(exp, hero.expGained);
        assertEquals(level, hero.level);

        mp = hero.mp;
        Game.key(Canvas.KEY_NUM9); // 飞龙
        assertTrue(hero.mp < mp);
        assertTrue(hero.getEffectTimer(9) > 0);

        int mode = hero.skillMode;
        Game.key(Canvas.KEY_NUM0);
        // Key 0 steps skillMode through three values, so mode 2 wraps to 0.
        assertEquals((mode + 1) % 3, hero.skillMode);

        hero.attack = 9000;
        Game.fight(); // 普通攻击打倒地图上的山贼
        // The sprites vector read earlier is the map's live list, so the defeated bandits vanish
        // from that same reference.
        assertEquals(0, sprites.size());
        assertTrue(hero.expGained > 0 || hero.level > 1);

        Game.walkExit(1);
        assertEquals(14, Game.map().getMapId());
    }

    @Test
    public void distanceToTheSamePointIsZero() throws Exception { // 怪物站在主角的位置上
        Game.start();
        assertEquals(0, GraphicsUtil.distance(40, 60, 40, 60));
    }

    @Test
    public void everyMapLoads() throws Exception {
        Game.freePlay(0, 7, 10);
        Game.pause();
        for (int id = 0; id <= 50; id++) {
            Game.map().loadMap(id);
            assertEquals(id, Game.map().getMapId());
            // Every map must be at least 240 pixels wide and 320 tall.
            assertTrue(Game.map().pixelWidth() >= 240 && Game.map().pixelHeight() >= 320);
        }
        // After map 50 the hero is refocused at 7,10, and two ticks must leave the canvas in play
        // state 2.
        Game.map().focusOn(Game.hero(), 7, 10);
        Game.resume();
        Game.ticks(2);
        assertEquals(2, GameCanvas.state);
    }
}
