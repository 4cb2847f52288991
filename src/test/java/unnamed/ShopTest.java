/*
 * Covers a merchant on map 1 and a kill-quest giver on map 23. walkUpTo() presses 2 until a script
 * starts, the wanted canvas state is reached or 60 presses pass; items() counts the hero's item
 * list by reflection. The merchant test checks a purchase, the paid prompt when money runs out and
 * a full bag; the quest test accepts, counts kills and hands in.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest {
    // 向上走，直到碰到 NPC
    static void walkUpTo(int state) throws Exception {
        // The 60-press cap ends the walk if no NPC is met, leaving the caller's assertion to
        // report it.
        for (int i = 0; i < 60 && !GameCanvas.inScript && GameCanvas.state != state; i++) {
            Game.key(Canvas.KEY_NUM2);
        }
    }

    static int items() throws Exception {
        return ((java.util.Vector) Game.get(Game.hero(), "items")).size();
    }

    @Test
    public void merchantTalksThenSells() throws Exception {
        Game.freePlay(1, 4, 6);
        Hero hero = Game.hero();
        walkUpTo(9);
        assertTrue("甩卖商人的对话", GameCanvas.inScript);
        Game.key(Canvas.KEY_NUM5);
        assertFalse(GameCanvas.inScript);
        assertEquals(9, GameCanvas.state);

        hero.money = 1000;
        int count = items();
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5); // 买十个金创药
        // The ten potions cost itemPrices[0] together and take a single entry in the item list.
        assertEquals(1000 - GameData.itemPrices[0], hero.money);
        assertEquals(count + 1, items());

        hero.money = 0;
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5); // 钱不够：付费提示
        assertEquals(6, GameCanvas.state);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(9, GameCanvas.state);
        // Refusing the prompt returns to the shop with nothing added.
        assertEquals(count + 1, items());

        hero.money = 1000;
        // Thirty entries fill the bag, so the next purchase must keep the money.
        while (items() < 30) {
            hero.addEquipment(new Equipment(1), 1);
        }
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5); // 道具栏已满
        assertEquals(1000, hero.money);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void killQuestIsOfferedCountedAndHandedIn() throws Exception {
        Game.freePlay(23, 19, 17);
        Hero hero = Game.hero();
        walkUpTo(11);
        assertEquals(11, GameCanvas.state);
        Game.key(Game.SOFT_LEFT); // 接受
        assertEquals(2, GameCanvas.state);
        assertEquals(1, hero.quests.size());
        assertEquals(0, hero.questKills);

        Game.pause();
        // Map 15 at 5,3 holds the four bandits counted toward the quest.
        Game.map().loadMap(15);
        Game.map().focusOn(hero, 5, 3);
        Game.resume();
        hero.attack = 9000;
        Game.fight(); // 四个山贼
        assertEquals(4, hero.questKills);

        Game.pause();
        // Twenty kills meet the quest's goal without more fighting.
        hero.questKills = 20;
        Game.map().loadMap(23);
        Game.map().focusOn(hero, 19, 17);
        Game.resume();
        int money = hero.money;
        walkUpTo(11);
        // Handing in pays 500, adds one finished quest, removes it from the list and resets
        // questKills to -1.
        assertEquals(money + 500, hero.money);
        assertEquals(1, hero.getQuestsDone());
        assertEquals(0, hero.quests.size());
        assertEquals(-1, hero.questKills);
    }
}
