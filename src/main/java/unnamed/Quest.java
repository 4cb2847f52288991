/*
 * Holds one quest's type, title and description, set once in the constructor, and draws the title
 * and a three-line scrollable description at fixed spots on the quest page.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 任务：类型、标题和说明
public final class Quest {
    private int type; // 任务类型
    private String title; // 标题
    private String description; // 说明

    public Quest(int type, String title, String description) {
        this.type = type;
        this.title = title;
        this.description = description;
    }

    public final int getType() {
        return type;
    }

    public final String getTitle() {
        return title;
    }

    public final String getDescription() {
        return description;
    }

    // 在任务界面的图标与杀怪计数之间绘制标题和说明
    public final void draw(Graphics g) {
        GraphicsUtil.drawWrappedText(g, title, GameData.maxCharsPerLine, 153);
        GraphicsUtil.drawScrollableText(g, description, 10, 179, 3, true);
    }
}
