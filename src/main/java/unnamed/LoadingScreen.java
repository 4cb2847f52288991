/*
 * A singleton loading screen that shows a random tip and a progress bar for at least three
 * seconds. load picks one UTF string from the /script/load.s resource and starts the timer. The
 * caller then runs render each frame, which fills the bar over 3000 ms and clears showing once the
 * wait may end; the caller polls isShowing for that. When the screen ends from state 2 it may also
 * switch GameCanvas.state to 16 and choose a shop type at random.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class LoadingScreen {
    /**
     * text is static but is created in the private constructor, so it exists only after
     * getInstance has run once.
     */
    private static StringBuffer text; // 加载提示文本
    private int startTime; // 加载开始时间
    private boolean showing; // 是否处于加载界面中
    
    private static LoadingScreen instance = null; // 单例实例
    
    /**
     * 私有构造函数，初始化文本对象
     */
    private LoadingScreen() {
        showing = false;
        text = new StringBuffer();
    }
    
    /**
     * 获取单例实例
     * @return LoadingScreen 实例
     */
    public static LoadingScreen getInstance() {
        if (instance == null) {
            instance = new LoadingScreen();
        }
        return instance;
    }
    
    /**
     * 渲染加载界面
     * @param g 图形上下文
     * @param tileX 未使用参数
     */
    public final void render(Graphics g, int tileX) {
        // Elapsed milliseconds since load; capped at 3000 below, so the bar stops at full width.
        int time = (int) (System.currentTimeMillis() - startTime);
        if (time >= 3000) {
            time = 3000;
            // After three seconds the screen ends on any key, when not in state 2, or in story
            // mode.
            if (GameCanvas.anyKeyDown || GameCanvas.state != 2 || GameCanvas.storyMode) {
                showing = false;
                // Only when ending from state 2 outside story mode, a GraphicsUtil.chance(30) roll
                // may jump to state 16, and a chance(50) roll picks shop type 0 or 1.
                if (!GameCanvas.storyMode && GraphicsUtil.chance(30) && GameCanvas.state == 2) {
                    GameCanvas.state = 16;
                    if (GraphicsUtil.chance(50)) {
                        ShopMenu.setShopType(0);
                    } else {
                        ShopMenu.setShopType(1);
                    }
                }
            }
            if (GameCanvas.state == 16) {
                GameCanvas.showMessage(GameData.npcDialogues[ShopMenu.getShopType()]);
            }
            GraphicsUtil.drawImageClipped(g, GraphicsUtil.arrowImage, 229 - GameCanvas.blinkPhase, 309, 33, 0, 11, 11);
        }
        if ((GameCanvas.state == 16 || GameCanvas.state == 2) && !GameCanvas.storyMode) {
            GraphicsUtil.drawWrappedText(g, text.toString(), GameData.maxCharsPerLine, 10);
        }
        int loadingWidth = 100;
        int loadingHeight = 4;
        // Centres the 100-pixel bar on the 240-wide screen at x = 70, with y = 320 - 4 - 6 = 310.
        int x = (240 - loadingWidth) >> 1;
        int y = 320 - loadingHeight - 6;
        // 绘制进度条
        g.setColor(16768815);
        // Bar width scales with elapsed time, so at 1500 ms it is 100 * 1500 / 3000 = 50 pixels of
        // the 100-pixel frame.
        g.fillRoundRect(x, y, (loadingWidth * time) / 3000, loadingHeight, 4, 4);
        g.setColor(12846855);
        g.drawRoundRect(x, y, loadingWidth, loadingHeight, 4, 4);
    }
    
    /**
     * 是否正在显示加载界面
     * @return true 加载界面显示中，false 已结束
     */
    public final boolean isShowing() {
        return showing;
    }
    
    /**
     * 开始加载，并随机读取一条提示文本
     * @param force 未使用参数
     */
    public final void load(boolean force) {
        // Calls made while the screen is showing return at once, so the timer and tip are not
        // reset partway through.
        if (showing) {
            return;
        }
        showing = true;
        startTime = (int) System.currentTimeMillis();
        int index = GraphicsUtil.randomInt(38, true);
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/script/load.s"));
        try {
            // Skips index strings to reach the chosen one, because readUTF can only read entries
            // in sequence.
            for (int i = 0; i < index; i++) {
                in.readUTF();
            }
            // Clears the previous tip before appending the new one.
            text.delete(0, text.length());
            text.append(in.readUTF());
            in.close();
        } catch (IOException e) {
            System.out.println("load utf error!");
        }
    }
}
