package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Prop {
    private int x; // 道具 x 坐标
    private int y; // 道具 y 坐标
    private int width; // 道具宽度
    private int height; // 道具高度
    private int labelWidth; // 标签宽度
    private int labelHeight; // 标签高度
    private Box label; // 标签对象
    private Image image; // 道具图片
    private boolean flipped; // 是否翻转绘制
    private boolean hasLabel; // 是否有标签
    
    /**
     * 构造道具对象
     * @param img 道具图片
     * @param x0 x 坐标
     * @param y0 y 坐标
     * @param labelW 标签宽度
     * @param labelH 标签高度
     * @param flip 是否翻转
     * @param hasLab 是否有标签
     */
    public Prop(Image img, int x0, int y0, int labelW, int labelH, boolean flip, boolean hasLab) {
        x = x0;
        y = y0;
        this.labelWidth = labelW;
        labelHeight = labelH;
        flipped = flip;
        hasLabel = hasLab;
        image = img;
        width = image.getWidth();
        height = image.getHeight();
        // The label exists only when requested, and getLabel returns null otherwise.
        if (hasLabel) {
            label = new Box(labelWidth, labelH, -1);
        }
    }
    
    /**
     * 获取标签对象并根据道具位置更新标签坐标
     * @return 标签对象，无标签返回 null
     */
    public final Box getLabel() {
        if (label == null) return null;
        if (flipped) {
            // A flipped prop spans twice the image width (original plus mirror), so the label is
            // centred over 2*width. For width 20 and label width 10 that gives x + 15. Both
            // branches align the label to the prop's bottom.
            label.setX(x + ((width << 1) - labelWidth) / 2);
            label.setY(y + height - labelHeight);
        } else {
            label.setX(x + (width - labelWidth) / 2);
            label.setY(y + height - labelHeight);
        }
        return label;
    }
    
    /**
     * 绘制道具
     * @param g 图形上下文
     * @param tileMap 地图对象
     */
    public final void render(Graphics g, GameMap tileMap) {
        int mapX = tileMap.getCameraX();
        int mapY = tileMap.getCameraY();
        int visible;
        if (flipped) {
            // 翻转道具是否在屏幕可见
            if (x + (width << 1) < mapX) visible = 0;
            else if (y + height < mapY) visible = 0;
            else if (x > mapX + 240) visible = 0;
            else if (y > mapY + 320) visible = 0;
            else visible = 1;
        } else {
            // 正常道具可见判断
            if (x + width < mapX) visible = 0;
            else if (y + height < mapY) visible = 0;
            else if (x > mapX + 240) visible = 0;
            else if (y > mapY + 320) visible = 0;
            else visible = 1;
        }
        
        if (visible != 0) {
            int drawX = tileMap.getCameraX();
            int drawY = tileMap.getCameraY();
            if (flipped) {
                // 绘制原图及其右侧的镜像
                g.drawImage(image, x - drawX, y - drawY, 0);
                // The mirrored copy starts exactly one image width to the right of the original.
                GraphicsUtil.drawImageRegion(g, image, width, height, 2, x + width - drawX, y - drawY, 0);
            } else {
                g.drawImage(image, x - drawX, y - drawY, 0);
            }
        }
    }
    
    /**
     * 获取道具底部 y 坐标
     * @return 底部 y 坐标
     */
    public final int getBottom() {
        return y + height;
    }
}
