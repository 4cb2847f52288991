package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemData {
    private String name; // 名称
    private byte level = 1; // 等级
    /**
     * Static, so this base cost is shared by every item.
     */
    private static int baseCost = 2; // 基础花费
    private byte maxLevel; // 等级上限
    
    /**
     * 构造方法，根据索引初始化名称和等级上限
     * @param index 数据表索引
     */
    public ItemData(byte index) {
        name = GameData.skillNames[index];
        maxLevel = GameData.skillMaxLevels[index];
    }
    
    /**
     * 计算花费，上限为999
     * @return 花费
     */
    public final int getCost() {
        // Each threshold term adds a step once the level reaches it. Level 1 costs 2 + 8 = 10.
        // Level 5 costs 2 + 40 + 12 + 35 = 89.
        int cost = baseCost + (level << 3) + (level / 3) * 12 + (level / 5) * 35
                + (level / 9) * 90 + (level / 15) * 200 + (level / 21) * 200;
        return cost <= 999 ? cost : 999;
    }
    
    /**
     * 绘制图像
     * @param img 图像
     * @param g 图形上下文
     * @param x x坐标
     * @param y y坐标
     */
    public static void drawImage(Image img, Graphics g, int x, int y) {
        g.drawImage(img, x, y, 0);
    }
    
    /**
     * 获取等级
     * @return 等级
     */
    public final byte getLevel() {
        return level;
    }
    
    /**
     * 设置等级
     * @param lv 等级
     */
    public final void setLevel(int lv) {
        // Narrowed to a byte, so values outside -128..127 wrap.
        this.level = (byte) lv;
    }
    
    /**
     * 获取名称
     * @return 名称
     */
    public final String getName() {
        return name;
    }
    
    /**
     * 获取等级上限
     * @return 等级上限
     */
    public final byte getMaxLevel() {
        return maxLevel;
    }
    
    /**
     * 计算升级花费
     * @return 升级花费
     */
    public final int getUpgradeCost() {
        // Level 1 costs 25 + 2*1*5 = 35, because a zero half-level counts as 1. Level 5 costs 25 +
        // 2*2*5 + 70 = 135.
        return 25 + (level % 4 + 1) * (level / 2 == 0 ? 1 : level / 2) * 5 + level / 5 * 70;
    }
}
