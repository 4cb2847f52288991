/*
 * Holds one inventory entry: an item id, a quantity and, for ids above 26, a bonus read once from
 * GameData.armorDefense. The draw methods render the entry, and getCategory maps id ranges to a
 * category number.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Equipment {

	// quantity, drawn on the badge
	private byte count;
	/**
	 * Ids above 26 index armorDefense at itemId - 27, so id 27 reads entry 0.
	 */
	private byte itemId;

	// helper flag
	private boolean selected;

	// true for ids below 12
	private boolean compact;
	private int bonus;

	public Equipment(int itemId) {
		this.itemId = (byte) itemId;

		if(this.itemId < 12) {
			compact = true;
		} else {
			compact = false;
		}

		count = (byte) 1;

		if(this.itemId > 26) {
			bonus = GameData.armorDefense[this.itemId - 27];
		}
	}

	public final void setSelected(boolean newSelected) {
		selected = newSelected;
	}

	public final boolean isSelected() {
		return selected;
	}

	/**
	 * A null image draws nothing. The count is overlaid only on compact items, 22 px right of and
	 * 4 px above the badge.
	 */
	public final void drawBadge(Graphics g, Image numbers, Image image, int x, int y, boolean withNumber) {

		if(image == null) {
			return;
		}

		g.drawImage(image, x, y, 0);
		if(withNumber && compact) {
			GraphicsUtil.drawNumber(g, numbers, count, x + 22, y - 4);
		}
	}

	public final void drawStat(Graphics g) {
		if(itemId > 26) {
			String s = "\u9632\u5fa1\u529b+" + bonus;
			GraphicsUtil.drawWrappedText(g, s, GameData.maxCharsPerLine, 179);
		}
	}

	public final byte getCount() {
		return count;
	}

	/**
	 * The cast keeps only the low byte, so 200 is stored as -56.
	 */
	public final void setCount(int count) {
		this.count = (byte) count;
	}

	/**
	 * Ids 3 to 5 give 3 and other ids below 10 give 4. For example, id 30 gives 0, id 50 gives 1,
	 * and id 26 gives -1.
	 */
	public final int getCategory() {

		if(itemId < 10) {
			return (itemId > 2) && (itemId < 6) ? 3 : 4;
		}

		if(itemId < 26) {
			switch(itemId) {
			case 14:
			case 17:
				return 0;

			case 15:
			case 18:
				return 1;

			case 16:
			case 19:
				return 2;

			default:
				return -1;
			}

		} else if(itemId > 26 && itemId < 42) {
			return 0;

		} else if(itemId > 41 && itemId < 57) {
			return 1;

		} else if(itemId > 56 && itemId < 72) {
			return 2;

		} else {
			return -1;
		}
	}

	public final byte getItemId() {
		return itemId;
	}
}
