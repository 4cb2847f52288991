/*
 * A four-tab shop screen. update reads the one-frame key flags from GameCanvas, moves the tab and
 * cursor, and buys the selected item on confirm. render draws the tabs, a four-row scrolling list,
 * the selected item's details and the confirm box. Both methods turn tab and list position into a
 * global item ID with the same offsets (0, 27, 42, 57), and that ID indexes GameData.itemPrices
 * and itemTable, and armorDefense for IDs above 26. purchasing splits input into browsing and a
 * confirmation step.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu2 {
    private Image background; // 背景图片
    private String[] categoryNames; // 商店分类名称数组
    private int cursor; // 当前选中索引
    private boolean purchasing; // 是否在购买选择
    private int tab; // 当前选中的标签（0=食品，1=头饰，2=服装，3=鞋子）
    
    public ShopMenu2(Image backgroundImage) {
        categoryNames = new String[]{"食品", "头饰", "服装", "鞋子"};
        background = backgroundImage;
    }
    
    /**
     * 更新商店菜单状态和输入处理
     * @param player 玩家对象
     */
    public final void update(Hero player) {
        // In confirmation mode only the confirm keys or softRight are handled; arrow keys do
        // nothing until it closes.
        if (this.purchasing) {
            // 购买确认状态
            if (GameCanvas.softLeft || GameCanvas.firePressed) {
                int itemId = this.selectedItemId(); // 获取当前选中物品ID
                int price = GameData.itemPrices[itemId]; // 获取物品价格
                // The bag check comes before payment, so no money is taken when the item has no
                // room.
                if (!player.isBagFull()) { // 背包未满
                    // 尝试扣钱并添加物品
                    if (player.addMoney(-price)) {
                        GameCanvas.showMessage("购买成功");
                        // Food (tab 0) is added as a stack of 10, matching the "10个" label drawn
                        // in render; other tabs add one piece.
                        player.addEquipment(new Equipment(itemId), this.tab == 0 ? 10 : 1);
                    } else {
                        GameCanvas.enterScene(1); // 金钱不足
                    }
                } else {
                    GameCanvas.showMessage("道具栏已满");
                }
                // The confirmation closes after any confirm attempt, whether the purchase went
                // through or not.
                this.purchasing = false; // 结束购买
            } else if (GameCanvas.softRight) {
                this.purchasing = false; // 取消购买
            }
        } else if (GameCanvas.leftPressed) {
            GraphicsUtil.resetScroll();
            --this.tab; // 标签左移
            // Tabs wrap, so left from 0 goes to 3; the cursor resets so it cannot point past a
            // shorter list.
            this.tab = this.tab < 0 ? 3 : this.tab; // 循环到最后
            this.cursor = 0; // 重置光标
        } else if (GameCanvas.rightPressed) {
            GraphicsUtil.resetScroll();
            ++this.tab; // 标签右移
            this.tab = this.tab > 3 ? 0 : this.tab; // 循环到开头
            this.cursor = 0; // 重置光标
        } else if (GameCanvas.upPressed) {
            GraphicsUtil.resetScroll();
            --this.cursor; // 光标上移
            this.cursor = this.cursor < 0 ? 0 : this.cursor; // 限制下界
        } else if (GameCanvas.downPressed) {
            GraphicsUtil.resetScroll();
            // On the food tab the cursor stops at 8 (9 items); other tabs stop at 14 (15 items),
            // so tab 1 reaches ID 27 + 14 = 41, just below tab 2's first ID, 42.
            switch (this.tab) { // 根据当前标签限制光标上界
                case 0:
                    ++this.cursor;
                    this.cursor = this.cursor > 8 ? 8 : this.cursor;
                    break;
                default:
                    ++this.cursor;
                    this.cursor = this.cursor > 14 ? 14 : this.cursor;
                    break;
            }
        } else if (GameCanvas.firePressed || GameCanvas.softLeft) {
            // Opens the confirmation for the item under the cursor; the purchase itself happens on
            // a later update.
            this.purchasing = true; // 进入购买状态
        } else if (GameCanvas.softRight) {
            this.cursor = 0;
            this.tab = 0;
            this.purchasing = false;
            // Leaving resets tab, cursor and purchasing, so the next visit opens on the first food
            // item.
            GameCanvas.state = 2; // 退出商店
        }
        // Key flags are cleared on every update, so one press moves only one step.
        GameCanvas.clearKeys();
    }
    
    /**
     * 渲染商店菜单界面
     * @param g 图形上下文
     * @param itemImages 物品图片数组
     */
    public final void render(Graphics g, Image[] itemImages) {
        g.drawImage(this.background, 0, 0, 0); // 绘制背景
        g.setColor(-1);
        
        // 绘制滚动位置指示条
        if (this.tab == 0) {
            // The scroll indicator moves 4 pixels per cursor step on the food tab and 3 on the
            // others; food cursor 8 puts it at y = 39 + 32 + 56 = 127.
            g.fillRect(194, 39 + (this.cursor << 2) + 56, 3, 36);
        } else {
            g.fillRect(194, 39 + this.cursor * 3 + 56, 3, 26);
        }
        
        // 绘制标签分类名称
        int spacing = (156 - 2 * GameData.cjkCharWidth) / 3;
        for (int i = 0; i < 4; i++) {
            int x = 10 + i * spacing + 32;
            GraphicsUtil.drawOutlinedString(g, this.categoryNames[i], x, 59, 12846855, 16768815, 0);
        }
        
        // 绘制当前标签高亮
        if (GameCanvas.blinkPhase < 3) {
            g.setColor(16768815);
        } else {
            g.setColor(12846855);
        }
        // The two nested frames around the current tab swap colours when blinkPhase crosses 3, so
        // the highlight flashes.
        g.drawRect(10 + this.tab * spacing + 32, 58, GameData.cjkCharWidth << 1, GameData.fontHeight);
        if (GameCanvas.blinkPhase < 3) {
            g.setColor(12846855);
        } else {
            g.setColor(16768815);
        }
        g.drawRect(9 + this.tab * spacing + 32, 57, (GameData.cjkCharWidth << 1) + 2, GameData.fontHeight + 2);
        
        // 绘制物品列表
        int start;
        // The list shows 4 rows; once the cursor passes 3 the window scrolls to keep it on the
        // bottom row, so cursor 6 shows rows 3 to 6.
        int end = (start = this.cursor > 3 ? this.cursor - 3 : 0) + 4; // 显示4个物品
        for (int i = start; i < end; i++) {
            int id = this.itemIdAt(i); // 获取物品ID
            g.drawImage(itemImages[GraphicsUtil.iconIndex(id)], 48, 30 + (i - start) * 23 + 56, 0); // 物品图标
            // IDs below 27 are food and get the "10个" suffix; each row is 23 pixels below the
            // last.
            if (id < 27) { // 食品，每份10个
                GraphicsUtil.drawOutlinedString(g,
                        new StringBuffer(String.valueOf(GameData.itemTable[id][0])).append("10个").toString(), 74,
                        29 + (i - start) * 23 + 56, 16768815, 12846855, 0);
            } else { // 装备
                GraphicsUtil.drawOutlinedString(g, GameData.itemTable[id][0], 77, 29 + (i - start) * 23 + 56, 16768815,
                        12846855, 0);
            }
            GraphicsUtil.drawOutlinedString(g, new StringBuffer().append(GameData.itemPrices[id]).toString(), 153,
                    29 + (i - start) * 23 + 56, 16768815, 12846855, 0);
        }
        
        // 显示当前物品防御力
        int sel;
        // Defence is shown only for IDs of 27 and up, with ID 27 reading armorDefense[0].
        if ((sel = this.selectedItemId()) > 26) {
            GraphicsUtil.drawScrollableText(g,
                    new StringBuffer("防御力").append(GameData.armorDefense[sel - 27]).toString(), 6, 179, 1, true);
        }
        // 显示当前物品描述
        GraphicsUtil.drawScrollableText(g, GameData.itemTable[this.itemIdAt(this.cursor)][1], 10, 204, 3, true);
        
        // 绘制物品图标选中框
        if (GameCanvas.blinkPhase < 3) {
            g.setColor(16708565);
        } else {
            g.setColor(4090469);
        }
        // The selection frame sits on the cursor's row inside the visible window, where cursor -
        // start is between 0 and 3.
        g.drawRect(48, 29 + (this.cursor - start) * 23 + 56, 17, 15);
        if (GameCanvas.blinkPhase < 3) {
            g.setColor(4090469);
        } else {
            g.setColor(16708565);
        }
        g.drawRect(47, 28 + (this.cursor - start) * 23 + 56, 19, 17);
        
        GraphicsUtil.drawPageButtons(g);
        if (this.purchasing) {
            GraphicsUtil.drawTextBox(g, "确认买入", 160); // 绘制购买确认提示
        }
    }
    
    /**
     * 根据当前标签和光标位置获取物品ID
     * @return 物品ID
     */
    private final int selectedItemId() {
        // Offsets 0, 27, 42 and 57 turn the cursor on each tab into a global ID; a tab outside 0
        // to 3 yields -1.
        switch (this.tab) {
            case 0:
                return this.cursor;
            case 1:
                return this.cursor + 27;
            case 2:
                return this.cursor + 42;
            case 3:
                return this.cursor + 57;
        }
        return -1;
    }
    
    /**
     * 根据列表索引获取物品ID
     * @param index 列表索引
     * @return 物品ID
     */
    private final int itemIdAt(int index) {
        // The same mapping as selectedItemId, but for any list row, so render can fill the visible
        // window.
        switch (this.tab) {
            case 0:
                return index;
            case 1:
                return index + 27;
            case 2:
                return index + 42;
            case 3:
                return index + 57;
        }
        return -1;
    }
}
