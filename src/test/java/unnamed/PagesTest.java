/*
 * Opens the attribute menu from free play with the right soft key (canvas state 3) and tests one
 * page each: spending a level-up point, upgrading a skill with souls, equipping and selling from
 * the bag, and abandoning a kill quest. open() reaches a page by pressing the left soft key page
 * times, so page numbers 0 to 3 follow the menu's page order.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// 右软键的属性菜单：左软键翻页
public class PagesTest {
    /**
     * Starts free play on map 15 at cell 5,3 and returns the hero once the wanted page is showing;
     * page 0 is the status page.
     */
    static Hero open(int page) throws Exception {
        Game.freePlay(15, 5, 3);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(3, GameCanvas.state);
        for (int i = 0; i < page; i++) {
            Game.key(Game.SOFT_LEFT);
        }
        return Game.hero();
    }

    @Test
    public void statusPageSpendsALevelUpPoint() throws Exception {
        Hero hero = open(0);
        hero.totalLevelUps = 1;
        Game.key(Canvas.KEY_NUM5); // 攻击加点
        assertEquals(1, hero.strength);
        assertEquals(90, hero.attack);
        // The point is used up, so the next press must leave strength at 1.
        assertEquals(0, hero.totalLevelUps);
        Game.key(Canvas.KEY_NUM5); // 没有点数了
        assertEquals(1, hero.strength);
        // The right soft key leaves the menu for play state 2.
        Game.key(Game.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);
    }

    @Test
    public void skillPageUpgradesWithSouls() throws Exception {
        Hero hero = open(1);
        hero.materials[0] = 999;
        // Reading cost and level first lets the check hold for any starting level, as long as 999
        // souls cover that cost.
        int cost = hero.skills[0].getCost();
        int level = hero.skills[0].getLevel();
        Game.key(Canvas.KEY_NUM5);
        assertEquals(level + 1, hero.skills[0].getLevel());
        assertEquals(999 - cost, hero.materials[0]);
    }

    @Test
    public void bagEquipsAndSells() throws Exception {
        Hero hero = open(2);
        int defense = hero.getDefense();
        Game.key(Canvas.KEY_NUM6);
        Game.key(Canvas.KEY_NUM6); // 第三格：布帽
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5); // 装备
        // Item 27 goes into equipment slot 0 and adds armorDefense[0] to the defense read before
        // equipping.
        assertEquals(27, hero.equipment[0].getItemId());
        assertEquals(defense + GameData.armorDefense[0], hero.getDefense());
        int money = hero.money;
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM8);
        Game.key(Canvas.KEY_NUM8); // 卖出
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5); // 是
        assertNull(hero.equipment[0]);
        // Selling pays a fifth of the list price in integer division; a price of 100 would pay 20.
        assertEquals(money + GameData.itemPrices[27] / 5, hero.money);
        assertEquals("卖掉装备后防御力复原", defense, hero.getDefense());
    }

    @Test
    public void questPageAbandonsAKillQuest() throws Exception {
        Hero hero = open(3);
        hero.quests.addElement(new Quest(2, "讨伐山贼", "消灭二十只山贼。"));
        hero.questKills = 3;
        hero.selectedQuest = 5; // 指向不存在的任务时画布会先改正
        Game.ticks(2);
        assertEquals(0, hero.selectedQuest);
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM8); // 放弃任务
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5); // 是
        assertEquals(0, hero.quests.size());
        // Abandoning the only quest empties the list and sets questKills to -1, the same value
        // ShopTest sees after handing a quest in.
        assertEquals(-1, hero.questKills);
    }
}
