/*
 * Covers the system menu opened by the left soft key (canvas state 7): saving, returning to the
 * title and continuing must bring back map, position, money, materials, skill level, items,
 * quests, quest stages and the experience multiplier. system() selects an entry by pressing 8 item
 * times from the top and then 5, so entry indexes follow the menu order.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// 左软键的系统菜单：存档、帮助、回到标题，再继续游戏
public class SaveTest {
    static void system(int item) throws Exception {
        Game.key(Game.SOFT_LEFT);
        assertEquals(7, GameCanvas.state);
        for (int i = 0; i < item; i++) {
            Game.key(Canvas.KEY_NUM8);
        }
        Game.key(Canvas.KEY_NUM5);
    }

    @Test
    public void savedGameContinuesWhereItWasSaved() throws Exception {
        Game.freePlay(24, 7, 14);
        Hero hero = Game.hero();
        // Each field gets a distinctive value so the round trip through saving shows it was
        // written and read back.
        GameCanvas.questStage[1] = 5;
        GameCanvas.expMultiplier = 2;
        hero.money = 1234;
        hero.materials[2] = 77;
        hero.skills[9].setLevel(6);
        hero.currentQuest = new Quest(1, "讨伐黑风洞", "前往黑风洞，救出村民。消灭头领。");
        hero.quests.addElement(new Quest(2, "讨伐山贼", "消灭二十只山贼。"));
        hero.questKills = 7;
        int x = hero.getX(), y = hero.getY();
        int items = ((java.util.Vector) Game.get(hero, "items")).size();

        system(1); // 保存游戏
        // The right soft key leaves the menu so the next system call can reopen it from play.
        Game.key(Game.SOFT_RIGHT);
        system(4); // 返回标题
        assertEquals(1, GameCanvas.state);
        assertFalse(GameCanvas.hasSave);

        Game.play(1); // 继续游戏
        hero = Game.hero();
        assertEquals(24, Game.map().getMapId());
        assertEquals(x, hero.getX());
        assertEquals(y, hero.getY());
        assertEquals(1234, hero.money);
        assertEquals(77, hero.materials[2]);
        assertEquals(6, hero.skills[9].getLevel());
        assertEquals(items, ((java.util.Vector) Game.get(hero, "items")).size());
        assertEquals("讨伐黑风洞", hero.currentQuest.getTitle());
        assertEquals("前往黑风洞，救出村民。消灭头领。", hero.currentQuest.getDescription());
        assertEquals(1, hero.currentQuest.getType());
        assertEquals("讨伐山贼", ((Quest) hero.quests.elementAt(0)).getTitle());
        assertEquals(7, hero.questKills);
        // Loading sets questStage[0] to 268, a value this test never wrote.
        assertEquals(268, GameCanvas.questStage[0]);
        assertEquals(5, GameCanvas.questStage[1]);
        assertEquals(2, GameCanvas.expMultiplier);
        // A continued game starts outside story mode.
        assertFalse(GameCanvas.storyMode);
    }

    @Test
    public void helpReturnsToTheSystemMenuAndSavingIsRefusedInTheStory() throws Exception {
        Game.freePlay(15, 5, 3);
        // Help is canvas state 8; each right soft key goes back one level, help to system menu to
        // play.
        system(2); // 游戏帮助
        assertEquals(8, GameCanvas.state);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(7, GameCanvas.state);
        Game.key(Game.SOFT_RIGHT);
        assertEquals(2, GameCanvas.state);

        Game.play(0); // 剧情中左软键不打开菜单
        Game.key(Game.SOFT_LEFT);
        assertEquals(2, GameCanvas.state);
    }
}
