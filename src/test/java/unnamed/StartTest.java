/*
 * Starts a new game and checks it enters story mode on map 0 with a hero.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {
    @Test
    public void newGameReachesTheFirstMap() throws Exception {
        Game.play(0);
        assertTrue(GameCanvas.storyMode);
        assertEquals(0, Game.map().getMapId());
        assertNotNull(Game.hero());
    }
}
