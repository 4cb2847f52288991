package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Equipment {

	// number drawn on the badge
	private byte slot;
	// item id
	private byte level;

	// helper flag
	private boolean selected;

	// true for ids below 12
	private boolean compact;
	private int bonus;

	public Equipment(int level) {
		this.level = (byte) level;

		if(this.level < 12) {
			compact = true;
		} else {
			compact = false;
		}

		slot = (byte) 1;

		if(this.level > 26) {
			bonus = GameData.statGains[this.level - 27];
		}
	}

	public final void setSelected(boolean newSelected) {
		selected = newSelected;
	}

	public final boolean isSelected() {
		return selected;
	}

	public final void drawBadge(Graphics g, Image numbers, Image image, int x, int y, boolean withNumber) {

		if(image == null) {
			return;
		}

		g.drawImage(image, x, y, 0);
		if(withNumber && compact) {
			GraphicsUtil.drawNumber(g, numbers, slot, x + 22, y - 4);
		}
	}

	public final void drawStat(Graphics g) {
		if(level > 26) {
			String s = "\u9632\u5fa1\u529b+" + bonus;
			GraphicsUtil.drawWrappedText(g, s, GameData.maxCharsPerLine, 179);
		}
	}

	public final byte getSlot() {
		return slot;
	}

	public final void setSlot(int slot) {
		this.slot = (byte) slot;
	}

	public final int getCategory() {

		if(level < 10) {
			return (level > 2) && (level < 6) ? 3 : 4;
		}

		if(level < 26) {
			switch(level) {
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

		} else if(level > 26 && level < 42) {
			return 0;

		} else if(level > 41 && level < 57) {
			return 1;

		} else if(level > 56 && level < 72) {
			return 2;

		} else {
			return -1;
		}
	}

	public final byte getLevel() {
		return level;
	}
}
