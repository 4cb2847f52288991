/*
 * A MIDlet entry point that keeps itself as a static singleton, builds one GameCanvas and shows it
 * in its constructor; startApp and pauseApp do nothing.
 */
package midlet;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class AppMid extends MIDlet {
    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    //退出游戏
    public static void quit() {
        instance.destroyApp(true);
    }
    //单例模式
    private static AppMid instance = null;
    /**
     * Returns null until the constructor has run once.
     */
    public static final AppMid getInstance() {
        return instance;
    }

    public void startApp() {
    }

    //显示管理器
    private Display display = null;
    //游戏局工作类
    private GameCanvas gameScreen = null;

    public AppMid() {
        // Only the first instance registers itself and creates the canvas; a later one leaves
        // display and gameScreen null.
        if (instance == null) {
            System.out.println("midlet single");
            instance = this;
            gameScreen = new GameCanvas();
            
            display = Display.getDisplay(this);
            display.setCurrent(gameScreen);
        }
    }
}
