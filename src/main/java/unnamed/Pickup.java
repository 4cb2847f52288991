/*
 * A static map object placed in 16 px tile units with its image centred over its area. paint culls
 * it against a 240x320 view and may add a label. drawHits shows short-lived hit marks above it,
 * one per timer slot.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Pickup {

	private Image image;
	private int type;
	private boolean mirrored;

	private int worldX;
	private int worldY;
	private int width;
	private int height;

	private Box hitBox;
	private byte[] hitTimers;

	public Pickup(Image newImage, int newX, int newY, int newWidth, int newHeight, int newType, boolean newMirrored) {
		image = newImage;
		worldX = newX << 4;
		worldY = newY << 4;
		width = newWidth;
		height = newHeight;
		type = newType;
		hitTimers = new byte[5];

		// center the image over the given area
		worldX -= image.getWidth() - newWidth >> 1;
		// Shift binds looser than minus, so the offset is half the size difference: a 48 px image
		// over a 32 px area moves 8 px left. The hit box uses this shifted origin with the area
		// size.
		worldY -= image.getHeight() - newHeight >> 1;

		mirrored = newMirrored;

		hitBox = new Box(worldX, worldY, newWidth, newHeight, newType);
	}

	public final Box getHitBox() {
		return hitBox;
	}

	public final void paint(Graphics g, GameMap map) {
		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();

		// Culling uses the area size, not the image size.
		if (worldX + width < cameraX || worldY + height < cameraY || worldX > cameraX + 240
				|| worldY > cameraY + 320) {
			return;
		}

		if (GameCanvas.storyMode && GameCanvas.questStage[0] == 88) {
			// At story stage 88, every paint rearms hit mark 1 for 20 draws.
			hitTimers[1] = 20;
		}

		if (mirrored) {
			GraphicsUtil.drawImageRegion(g, image, image.getWidth(),
					image.getHeight(), 2, worldX - cameraX, worldY - cameraY, 0);
		} else {
			g.drawImage(image, worldX - cameraX, worldY - cameraY, 0);
		}
		// Types 0, 1 and 16 get a label centred above the area. Its fill and outline colours swap
		// once blinkPhase reaches 3.
		if (type == 0 || type == 1 || type == 16) {
			int textX = (worldX - cameraX) + (width >> 1);
			int textY = worldY - cameraY;

			if (GameCanvas.blinkPhase < 3) {
				GraphicsUtil.drawOutlinedString(g, "\u7529\u5356", textX, textY, 0xc40707, 0xffdf2f, 33);
			} else {
				GraphicsUtil.drawOutlinedString(g, "\u7529\u5356", textX, textY, 0xffdf2f, 0xc40707, 33);
			}
		}
	}

	public final int getType() {
		return type;
	}

	public final void drawHits(GameMap map, Graphics g, Image image) {
		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();

		// Each positive timer draws cell k of a strip of 17x18 cells 20 px above the object, then
		// counts down once per call.
		for (int k = 0; k < 5; k++) {
			if (hitTimers[k] > 0) {
				hitTimers[k]--;
				GraphicsUtil.drawImageClipped( g, image, worldX - cameraX, (worldY - cameraY) - 20, k * 17, 0, 17, 18);
			}
		}
	}
}
