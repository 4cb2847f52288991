/*
 * Drives the title menu by key presses and checks the mode each entry opens, with the right soft
 * key returning to mode 0. The music entry is toggled twice, so the shared music setting ends
 * where it started.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

// 标题菜单：音乐、帮助、更多游戏、关于、退出
public class MenuTest {
    @Test
    public void menuItemsOpenAndReturn() throws Exception {
        Game.title(2); // 音乐
        MusicPlayer music = MusicPlayer.getInstance();
        boolean on = music.isMusicOn();
        Game.key(Canvas.KEY_NUM5);
        assertEquals(1, Game.mode());
        Game.key(Game.SOFT_LEFT);
        assertEquals(!on, music.isMusicOn());
        assertTrue(music.readSettings()); // 设置已存入 RMS，下次启动仍然有效
        assertEquals(!on, music.isMusicOn());
        // The second toggle restores the starting value, so later tests see the music setting
        // unchanged.
        Game.key(Game.SOFT_LEFT);
        assertEquals(on, music.isMusicOn());
        Game.key(Game.SOFT_RIGHT);
        assertEquals(0, Game.mode());

        int[] modes = {2, 3, 4, 5}; // 帮助、更多游戏、关于、退出
        // Each pass moves one entry with 6 and opens it with 5, expecting modes 2 to 5 in turn, so
        // the entries after music must keep that order.
        for (int i = 0; i < modes.length; i++) {
            Game.key(Canvas.KEY_NUM6);
            Game.key(Canvas.KEY_NUM5);
            assertEquals(modes[i], Game.mode());
            Game.key(Game.SOFT_RIGHT);
            assertEquals(0, Game.mode());
        }
        // After all the round trips the canvas is still in title state 1.
        assertEquals(1, GameCanvas.state);
    }
}
