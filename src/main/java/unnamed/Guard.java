/*
 * A chasing enemy built on Hero2 that overrides update, draw and knockBack. While story mode is
 * on, update runs only the scripted stage 82/83 exit. Otherwise it runs a state machine (0 chase,
 * 1 attack, 3 knocked back, 4 defeated) and then the collision passes. Unlike Hero2, attack frames
 * advance only on every sixth blinkPhase, and a hit lands only if a 32x32 box in front of the
 * guard overlaps the hero's body box.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Guard extends Hero2 {

	private Box attackBox;

	// guard constructor
	public Guard(String resource, Image image, int x, int y, int width, int height, int newTypeId, boolean newAggressive, int newLevel) {
		// Position, size, type 1, aggressiveness and level 10 come from these fixed values, and
		// the lines below override speed, sight range and facing.
		super(resource, image, 5, 7, 24, 44, 1, true, 10);

		aggressive = true;
		hp = maxHp = GraphicsUtil.getLevelHp(level);
		attack = GraphicsUtil.getLevelAttack(level);
		variant = 1;
		animState = 5;
		sightRange = 300;
		speed = 2;

		attackBox = new Box(112, 80, 0);
	}

	public final void update(GameMap map, Hero hero, Vector dynamicBlockers, Vector staticBlockers, 
			Vector friends, TileMap tileMap, Vector terrainMarkers) {

		// ignore if stunned
		if(getStunTimer() > 0 && state != 4) {
			return;
		}

		if (GameCanvas.storyMode) {

			// Forcing state 0 means the guard resumes chasing once the scripted walk ends.
			state = 0;

			// cutscene movement
			switch (GameCanvas.questStage[0]) {
			case 82:
			case 83:
				// Moves 8 px per tick vertically away from the hero: up when above, down
				// otherwise. Leaving the map bottom or passing 50 px above the top hides it, sets
				// stage 84 and ends story mode.
				if (posY < hero.getY()) {
					posY -= 8;
					animState = animState > 3 ? 0 : animState;
					animState = ++animState > 3 ? 0 : animState;

				} else {
					posY += 8;
					animState = animState < 4 ? 4 : animState;
					animState = animState > 7 ? 4 : animState;
					animState = ++animState > 7 ? 4 : animState;
				}

				if (posY > map.pixelHeight() || posY < -50) {
					visible = false;
					GameCanvas.questStage[0] = 84;
					GameCanvas.storyMode = false;
				}
				break;
			}
			return;
		}

		// Saving before moving lets tryAttack's restorePosition undo this tick's step.
		savePosition();

		switch (state) {
		case 0:
			// chase the hero when in range

			if (aggressive && !isTooFar(hero)) {
				variant = chooseDirection(hero);
			}

			switch (variant) {
			case 0:
				posY -= speed;
				animState = animState > 3 ? 0 : animState;
				animState = ++animState > 3 ? 0 : animState;
				break;

			case 1:
				posY += speed;
				animState = animState < 4 ? 4 : animState;
				animState = animState > 7 ? 4 : animState;
				animState = ++animState > 7 ? 4 : animState;
				break;

			case 2:
				posX -= speed;
				animState = animState < 8 ? 8 : animState;
				animState = animState > 11 ? 8 : animState;
				animState = ++animState > 11 ? 8 : animState;
				break;

			case 3:
				posX += speed;
				animState = animState < 12 ? 12 : animState;
				animState = animState > 15 ? 12 : animState;
				animState = ++animState > 15 ? 12 : animState;
				break;
			}

			// occasionally attack when close to the hero
			if (GraphicsUtil.chance(3) 
					&& GraphicsUtil.distance(posX, posY, hero.getX(), hero.getY()) < 64) { 
				// setState(1) puts animState at variant * 3, so the hit frame checked in state 1
				// comes two advances later.
				setState((byte) 1);
			}
			break;

		case 1:
			//attack

			if(GameCanvas.blinkPhase % 6 == 0) {
				// For variant 2 the frames run 6, 7, 8, and the hit check happens at 8. Afterwards
				// the guard returns to chasing whether or not the box reached the hero.
				animState++;
			}

			switch (variant) {
			case 0: // 0 1 2
				if (animState == 2) {
					if(canAttack(hero)) {
						hero.takeDamage(attack, level);
					}
					setState((byte) 0);
				}
				break;

			case 1: // 3 4 5
				if (animState == 5) {
					if(canAttack(hero)) {
						hero.takeDamage(attack, level);
					}
					setState((byte) 0);
				}
				break;

			case 2: // 6 7 8
				if (animState == 8) {
					if(canAttack(hero)) {
						hero.takeDamage(attack, level);
					}
					setState((byte) 0);
				}
				break;

			case 3: // 9 10 11
				if (animState == 11) {
					if(canAttack(hero)) {
						hero.takeDamage(attack, level);
					}
					setState((byte) 0);
				}
				break;
			}
			break;

		case 3:
			//knocked back, will continue to attack
			knockBack(map, hero, GraphicsUtil.chance(50) ? 8 : 2);
			// knockBack already set state from prevState. setState then records that value as
			// prevState and switches to attack.
			setState((byte) 1);
			break;

		case 4:
			//dead
			GameCanvas.storyMode = true;
			GameCanvas.questStage[0]++;
			animState = (variant << 2) + 1;
			GameCanvas.setBossFight(false);
			return;
		}

		tryAttack(hero);
		blockedByTerrain(tileMap);
		revertIfOffscreen(map);
	}

	public final void draw(Graphics g, GameMap map) {

		if(!visible || !isOnScreen(map)) {
			return;
		}

		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();

		int screenX = posX - cameraX;
		int screenY = posY - cameraY;

		// While defeated, the sprite is drawn only on even blinkPhase values, so it blinks.
		if(state != 4 || GameCanvas.blinkPhase % 2 == 0) {
			drawFrames(g, screenX, screenY);
		}

		// horizFacing and vertFacing count down once per draw and offset the text, so it rises 1
		// px per frame. hurtTexts[0] is shown when both are set.
		if (horizFacing > 0) {
			horizFacing--;
			GraphicsUtil.drawOutlinedString(g, GameData.hurtTexts[0], screenX,
					screenY + horizFacing - 10, 0xc40707, 0xffdf2f, 36);

		} else if (vertFacing > 0) {
            vertFacing--;
            GraphicsUtil.drawOutlinedString(g, GameData.hurtTexts[1], screenX,
                    screenY + vertFacing - 10, 0xc40707, 0xffdf2f, 36);
        }
	}

	/**
	 * Pushes the guard amount px along the hero's facing. Position is clamped to 0 at the top and
	 * left, and to the map height minus 40 or width minus 32. The state then becomes attack or
	 * idle depending on prevState.
	 */
	public final void knockBack(GameMap map, Hero hero, int amount) {

		int facing = hero.getVariant();
		int mapPixelWidth = map.pixelWidth();
		int mapPixelHeight = map.pixelHeight();

		switch (facing) {
		case 0:
			posY = posY - amount < 0 ? 0 : posY - amount;
			break;

		case 1:
			posY += amount;
			posY = posY > mapPixelHeight - 40 ? mapPixelHeight - 40 : posY;
			break;

		case 2:
			posX = posX - amount < 0 ? 0 : posX - amount;
			break;

		case 3:
			posX += amount;
			posX = posX > mapPixelWidth - 32 ? mapPixelWidth - 32 : posX;
			break;
		}
		if (prevState == 1) {
			// attack state, return to attacking
			state = 1;

		} else {
			// idle state, return to idle
			state = 0;
		}
	}

	private boolean canAttack(Hero hero) {

		//ignore while dying
		if(state == 4) {
			return false;
		}

		// place the attack box in front of the guard
		switch (variant) {
		case 0:
			attackBox.setWidth(32);
			attackBox.setHeight(32);
			attackBox.setX(posX - 8);
			attackBox.setY(posY - 16);
			break;

		case 1:
			attackBox.setWidth(32);
			attackBox.setHeight(32);
			attackBox.setX(posX - 8);
			attackBox.setY(posY + 32);
			break;

		case 2:
			attackBox.setWidth(32);
			attackBox.setHeight(32);
			attackBox.setX(posX - 40);
			attackBox.setY(posY);
			break;

		case 3:
			attackBox.setWidth(32);
			attackBox.setHeight(32);
			attackBox.setX(posX + 32);
			attackBox.setY(posY);
			break;
		}

		if (attackBox.intersects(hero.getBodyBox())) {
			return true;
		}
		return false;
	}

	final void tryAttack(Hero hero) {
		//ignore while dying
		if(state == 4) {
			return;
		}

		// When the bodies overlap, the guard steps back to its saved position and may start an
		// attack on a GraphicsUtil.chance(10) roll.
		if (getBox().intersects(hero.getBox())) {
			restorePosition();
			if ((aggressive && GraphicsUtil.chance(10))) {
				setState((byte) 1);
			}
		}
	}
}
