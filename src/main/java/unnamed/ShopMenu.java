/*
 * A two-mode shop screen: with shopType 0 it sells four stat boosts for money, otherwise six
 * pieces of equipment paid for from player.materials. shopType is static and shared by every
 * instance through setShopType, while cursor and confirming belong to the instance. handleInput
 * reads the GameCanvas key flags and clears them on each call, moving the cursor, opening the
 * confirm box, buying or leaving. paint draws the list, the selected description and the confirm
 * box from the same cursor and shopType, and itemAt maps a row to an item number for both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopMenu {
    private int cursor;
    private boolean confirming;
    private static int shopType;
    private Image background;
    private String[] titles = new String[]{"\u5bff\u4ed9", "\u798f\u795e"};
    /**
     * Prices are indexed by item number, which for shopType 0 equals the cursor row, so row 2
     * costs 35000.
     */
    private int[] prices = new int[]{32000, 30000, 35000, 45000};

    public ShopMenu(Image bgImage) {
        this.background = bgImage;
    }

    public static final void setShopType(int type) {
        shopType = type;
    }

    public static final int getShopType() {
        return shopType;
    }

    public final void handleInput(Hero player) {
        if (this.confirming) {
            // Fire or the left soft key buys the item, and the confirm box closes afterwards
            // whatever the outcome; the right soft key closes it without buying.
            if (GameCanvas.softLeft || GameCanvas.firePressed) {
                if (shopType == 0) {
                    // Money is charged by passing a negative amount to addMoney; when it returns
                    // false, no stat changes and scene 2 is entered instead.
                    if (player.addMoney(-this.prices[ShopMenu.itemAt(this.cursor)])) {
                        GameCanvas.showMessage("物品已使用，属性得到提升，请及时进行保存！");
                        // Rows 0 to 2 each raise one base stat by 18 and row 3 raises four stats
                        // by 20; updateStats is called after every successful purchase.
                        switch (this.cursor) {
                            case 0: {
                                player.strength += 18;
                                break;
                            }
                            case 1: {
                                player.luck += 18;
                                break;
                            }
                            case 2: {
                                player.spirit += 18;
                                break;
                            }
                            case 3: {
                                player.strength += 20;
                                player.luck += 20;
                                player.vitality += 20;
                                player.spirit += 20;
                                break;
                            }
                        }
                        player.updateStats();
                    } else {
                        GameCanvas.enterScene(2);
                    }
                } else {
                    // A full bag blocks every equipment purchase before any material is checked or
                    // spent.
                    if (player.isBagFull()) {
                        GameCanvas.showMessage("道具栏已满");
                    } else {
                        // Each row needs 750 to 999 of one or two materials and adds Equipment 14
                        // + cursor (14 to 19); a shortfall shows scene 19 for materials[0], scene
                        // 20 for materials[1] and scene 21 for materials[2].
                        switch (this.cursor) {
                            case 0: {
                                if (player.materials[2] >= 750) {
                                    player.materials[2] -= 750;
                                    player.addEquipment(new Equipment(14 + this.cursor), 1);
                                    GameCanvas.showMessage("购买成功");
                                    break;
                                }
                                GameCanvas.enterScene(21);
                                break;
                            }
                            case 1: {
                                // With both materials short, this row reports materials[0] (scene
                                // 19), because materials[0] is tested first.
                                if (player.materials[2] >= 800 && player.materials[0] >= 800) {
                                    player.materials[2] -= 800;
                                    player.materials[0] -= 800;
                                    player.addEquipment(new Equipment(14 + this.cursor), 1);
                                    GameCanvas.showMessage("购买成功");
                                    break;
                                }
                                if (player.materials[0] >= 800) {
                                    GameCanvas.enterScene(21);
                                    break;
                                }
                                GameCanvas.enterScene(19);
                                break;
                            }
                            case 2: {
                                if (player.materials[2] >= 999) {
                                    player.materials[2] -= 999;
                                    player.addEquipment(new Equipment(14 + this.cursor), 1);
                                    GameCanvas.showMessage("购买成功");
                                    break;
                                }
                                GameCanvas.enterScene(21);
                                break;
                            }
                            case 3: {
                                if (player.materials[0] >= 800) {
                                    player.materials[0] -= 800;
                                    player.addEquipment(new Equipment(14 + this.cursor), 1);
                                    GameCanvas.showMessage("购买成功");
                                    break;
                                }
                                GameCanvas.enterScene(19);
                                break;
                            }
                            case 4: {
                                if (player.materials[2] >= 800 && player.materials[1] >= 800) {
                                    player.materials[2] -= 800;
                                    player.materials[1] -= 800;
                                    player.addEquipment(new Equipment(14 + this.cursor), 1);
                                    GameCanvas.showMessage("购买成功");
                                    break;
                                }
                                // With both materials short, this row reports materials[1] (scene
                                // 20).
                                if (player.materials[1] < 800) {
                                    GameCanvas.enterScene(20);
                                    break;
                                }
                                GameCanvas.enterScene(21);
                                break;
                            }
                            case 5: {
                                if (player.materials[0] >= 999) {
                                    player.materials[0] -= 999;
                                    player.addEquipment(new Equipment(14 + this.cursor), 1);
                                    GameCanvas.showMessage("购买成功");
                                    break;
                                }
                                GameCanvas.enterScene(19);
                                break;
                            }
                        }
                    }
                }
                this.confirming = false;
            } else if (GameCanvas.softRight) {
                this.confirming = false;
            }
        } else if (GameCanvas.firePressed || GameCanvas.softLeft) {
            this.confirming = true;
        } else if (GameCanvas.softRight) {
            // Resetting cursor to 0 keeps it within 0 to 3 if shopType changes to 0 before the
            // next visit, since shopType 1 allows rows up to 5.
            this.cursor = 0;
            this.confirming = false;
            GameCanvas.clearMessages();
            GameCanvas.state = 2;
        } else if (GameCanvas.upPressed) {
            // The description scroll is reset on every cursor move.
            GraphicsUtil.resetScroll();
            this.cursor = --this.cursor < 0 ? 0 : this.cursor;
        } else if (GameCanvas.downPressed) {
            GraphicsUtil.resetScroll();
            if (shopType == 0) {
                this.cursor = ++this.cursor > 3 ? 3 : this.cursor;
            } else {
                this.cursor = ++this.cursor > 5 ? 5 : this.cursor;
            }
        }
        // Keys are cleared on every call, so each key flag is consumed by one call.
        GameCanvas.clearKeys();
    }

    public final void paint(Graphics g,  Image[] avatar) {
        int end;
        int start;
        g.drawImage(this.background, 0, 0, 0);
        g.setColor(-1);
        if (shopType != 0) {
            // For shopType 1, a 3×26 marker moves 8 pixels per row, from y 96 at row 0 to y 136 at
            // row 5.
            g.fillRect(194, 40 + (this.cursor << 3) + 56, 3, 26);
            GraphicsUtil.drawWrappedText(g, this.titles[1], 2, 1);
        } else {
            GraphicsUtil.drawWrappedText(g, this.titles[0], 2, 1);
        }
        // Four rows are shown and the window scrolls once cursor passes 3, so cursor 5 shows rows
        // 2 to 5, which for shopType 1 are items 6 to 9.
        start = this.cursor > 3 ? this.cursor - 3 : 0;
        end = start + 4;
        for (int i = start; i < end; ++i) {
            int itemId = ShopMenu.itemAt(i);
            int avatarID = 0;
            // Item numbers map to avatar indices through a fixed table, with item 9 and above
            // falling to 13.
            switch (itemId) {
                case 0: {
                    avatarID = 0;
                    break;
                }
                case 1: {
                    avatarID = 5;
                    break;
                }
                case 2: {
                    avatarID = 4;
                    break;
                }
                case 3: {
                    avatarID = 3;
                    break;
                }
                case 4: {
                    avatarID = 8;
                    break;
                }
                case 5: {
                    avatarID = 11;
                    break;
                }
                case 6: {
                    avatarID = 14;
                    break;
                }
                case 7: {
                    avatarID = 7;
                    break;
                }
                case 8: {
                    avatarID = 10;
                    break;
                }
                default: {
                    avatarID = 13;
                }
            }
            g.drawImage(avatar[avatarID], 48, 30 + (i - start) * 23 + 56, 0);
            // Names and descriptions both come from GameData.itemTable at item number + 10, which
            // is why shopType 1 reads cursor + 14 below.
            GraphicsUtil.drawOutlinedString(g, GameData.itemTable[itemId + 10][0], 77, 29 + (i - start) * 23 + 56, 0xFFDF2F, 0xC40707, 0);
        }
        if (shopType == 0) {
            GraphicsUtil.drawScrollableText(g, GameData.itemTable[this.cursor + 10][1], 10, 176, 4, true);
        } else {
            GraphicsUtil.drawScrollableText(g, GameData.itemTable[this.cursor + 14][1], 10, 176, 4, true);
        }
        // The two nested frames swap their light and dark colours as blinkPhase crosses 3, so the
        // cursor frame blinks.
        if (GameCanvas.blinkPhase < 3) {
            g.setColor(0xFEF3D5);
        } else {
            g.setColor(0x3E6A65);
        }
        g.drawRect(48, 29 + (this.cursor - start) * 23 + 56, 17, 15);
        if (GameCanvas.blinkPhase < 3) {
            g.setColor(0x3E6A65);
        } else {
            g.setColor(0xFEF3D5);
        }
        g.drawRect(47, 28 + (this.cursor - start) * 23 + 56, 19, 17);
        GraphicsUtil.drawPageButtons(g);
        if (this.confirming) {
            GraphicsUtil.drawTextBox(g, "确认买入", 160);
        }
    }

    private static int itemAt(int index) {
        // Shop 0 rows map to items 0 to 3, and shop 1 rows to items 4 to 9.
        return shopType == 0 ? index : index + 4;
    }
}
