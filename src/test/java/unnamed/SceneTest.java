/*
 * Checks the paid prompt (canvas state 6) in four places: shop money, souls and a first skill
 * level on the skill page, revival after death, and the horse that opens chapter two. buy() sets
 * the billing paid flag and presses the left soft key; the @After hook clears the flag so a paid
 * result cannot carry into the next test.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

import billing.SmsBilling;

// 付费提示：未付费或拒绝时什么也不给，付费后给奖励
public class SceneTest {
    @After
    public void unpaid() {
        SmsBilling.setPaid(false);
    }

    // 在提示上按左软键购买
    static void buy(boolean paid) throws Exception {
        // Callers must already have the prompt open; this check catches a flow that skipped it.
        assertEquals(6, GameCanvas.state);
        SmsBilling.setPaid(paid);
        Game.key(Game.SOFT_LEFT);
    }

    @Test
    public void moneyInTheGeneralStore() throws Exception {
        Game.freePlay(1, 4, 6);
        Hero hero = Game.hero();
        // Walking up from 4,6 on map 1 reaches the merchant, as in ShopTest.
        ShopTest.walkUpTo(9);
        Game.key(Canvas.KEY_NUM5);
        // With money at 0 the purchase cannot be paid and opens the prompt.
        hero.money = 0;
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5);
        buy(false);
        assertEquals(9, GameCanvas.state);
        assertEquals(0, hero.money);
        Game.key(Canvas.KEY_NUM5);
        Game.key(Canvas.KEY_NUM5);
        buy(true);
        assertEquals(9, GameCanvas.state);
        // A paid answer grants 50000 money and stays in the shop.
        assertEquals(50000, hero.money);
    }

    @Test
    public void soulsAndAFirstSkillLevelOnTheSkillPage() throws Exception {
        Hero hero = PagesTest.open(1);
        hero.materials[0] = 0;
        Game.key(Canvas.KEY_NUM5); // 佛魂不够
        buy(false);
        assertEquals(3, GameCanvas.state);
        assertEquals(0, hero.materials[0]);
        Game.key(Canvas.KEY_NUM5);
        buy(true);
        // A paid answer grants 500 souls.
        assertEquals(500, hero.materials[0]);

        // With skill 4 at level 0 the prompt appears although materials[1] is 999, and a paid
        // answer gives level 1 without spending those materials.
        hero.skills[4].setLevel(0);
        hero.materials[1] = 999;
        Game.key(Canvas.KEY_NUM8); // 冰封
        Game.key(Canvas.KEY_NUM5);
        Game.key(Game.SOFT_RIGHT); // 拒绝
        assertEquals(0, hero.skills[4].getLevel());
        Game.key(Canvas.KEY_NUM5);
        buy(true);
        assertEquals(1, hero.skills[4].getLevel());
        assertEquals(999, hero.materials[1]);
    }

    @Test
    public void reviveOrGameOver() throws Exception {
        Game.freePlay(15, 5, 3);
        Hero hero = Game.hero();
        // Skill 0 at level 0 lets the blow land; StoryTest raises it to 50 for the opposite
        // effect.
        hero.skills[0].setLevel(0);
        Game.pause();
        hero.takeDamage(99999, 99); // 进入阵亡提示
        assertEquals(0, hero.hp);
        // Paying revives at full hp in play state 2; refusing ends at the title.
        buy(true);
        assertEquals(2, GameCanvas.state);
        assertEquals(hero.maxHp, hero.hp);

        Game.pause();
        hero.takeDamage(99999, 99); // 进入阵亡提示
        buy(false);
        assertEquals("阵亡后回到标题", 1, GameCanvas.state);
    }

    @Test
    public void theHorseOpensChapterTwo() throws Exception {
        Game.freePlay(23, 20, 17);
        // These stages are set before the reload because the reload is what makes the horse
        // appear.
        GameCanvas.questStage[1] = 26;
        GameCanvas.questStage[2] = 1;
        Game.pause();
        Game.map().loadMap(23); // 白马出现
        Game.map().focusOn(Game.hero(), 20, 17);
        Game.resume();
        Game.touch(15); // 白马
        buy(false);
        // Refusing leaves chapter two at stage 1, so the horse can be touched again.
        assertEquals(1, GameCanvas.questStage[2]);
        assertFalse(GameCanvas.storyMode);
        Game.touch(15);
        buy(true);
        assertEquals(2, GameCanvas.questStage[2]);
        assertTrue(GameCanvas.storyMode);
    }
}
