/*
 * A base walking enemy sprite with a state machine: 0 walks, 1 attacks, 3 is knocked back and 4
 * counts down a death. update either moves the sprite by quest stage in story mode or runs the
 * state machine, followed by collision passes and an offscreen revert. variant is the direction (0
 * up, 1 down, 2 left, 3 right). Walking uses four frames per direction starting at variant << 2,
 * and attacking uses three starting at variant * 3. setState records prevState, which knockBack
 * reads to choose the state to return to.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Hero2 extends Sprite {

	// movement step per update
	int speed;

	// delay before choosing a new direction after a collision
	private int waitTimer;

	public Hero2(String resource, Image image, int x, int y, int width, int height,
			int newTypeId, boolean newAggressive, int newLevel) {
		super(resource, image);

		// Constructor coordinates are in 16 px tiles, so x = 5 becomes 80.
		posX = x << 4;
		posY = y << 4;
		this.width = width;
		this.height = height;
		aggressive = newAggressive;
		typeId = newTypeId;
		level = newLevel;

		// At quest stage 84, types below 2 start facing right and the rest face left. At any other
		// stage the direction is random.
		if (GameCanvas.questStage[0] == 84) {
			if (newTypeId < 2) {
				variant = 3;
			} else {
				variant = 2;
			}
		} else {
			variant = GraphicsUtil.randomInt(4, true);
		}

		animState = variant << 2;

		speed = 1;
		turnTimer = GraphicsUtil.randomInt(30, true);

		aggressive = true;
		hp = maxHp = GraphicsUtil.getLevelHp(level);
		attack = GraphicsUtil.getLevelAttack(level);
		// Sight range is a random amount plus twice the level plus 30. typeId 10 instead gets 300
		// or more and starts on down frame 5.
		sightRange = GraphicsUtil.randomInt(20, true) + (level << 1) + 30;

		if (typeId == 10) {
			sightRange = GraphicsUtil.randomInt(50, true) + 300;
			variant = 1;
			animState = 5;
		}
	}

	public void update(GameMap map, Hero hero, Vector dynamicBlockers,
			Vector staticBlockers, Vector friends, TileMap tileMap,
			Vector terrainMarkers) {

		if(getStunTimer() > 0 && state != 4) {
			//dont update or attack if is stunned
			return;
		}

		if (GameCanvas.storyMode) {
			// scripted cutscene sprite behaviour

			switch (GameCanvas.questStage[0]) {
			// Each story stage scripts 8 px steps toward a fixed coordinate while cycling that
			// direction's walking frames. In stage 51 only type 0 moves, and reaching y 176
			// advances the stage.
			case 48:
				variant = 1;
				animState = variant << 2;
				break;

			case 51:
				if (typeId == 0) {
					if (posY >= 176) {
						animState = 5;
						GameCanvas.questStage[0]++;
					} else {
						posY += 8;
						animState = ++animState > 7 ? 4 : animState;
					}
				}
				break;

			case 52:
			case 53:
			case 54:
			case 55:
				if (posY < 144) {
					posY += 8;
					animState = ++animState > 7 ? 4 : animState;
				} else {
					animState = 5;
				}
				break;

			case 59:
			case 60:
			case 61:
			case 62:
				// Types 0 to 3 walk down to y 80, types 4 and 5 walk up to 176, type 6 walks left
				// to x 144 and type 7 walks right to x 80.
				switch (typeId) {
				case 0:
				case 1:
				case 2:
				case 3:
					if (posY < 80) {
						posY += 8;
						animState = ++animState > 7 ? 4 : animState;
					}
					break;

				case 4:
				case 5:
					if (posY > 176) {
						posY -= 8;
						animState = ++animState > 3 ? 0 : animState;
					}
					break;

				case 6:
					if (posX > 144) {
						posX -= 8;
						animState = ++animState > 11 ? 8 : animState;
					}
					break;

				case 7:
					if (posX < 80) {
						posX += 8;
						animState = ++animState > 15 ? 12 : animState;
					}
					break;
				}
				break;

			case 96:
			case 97:
				if (typeId < 2) {
					posX++;
					animState = ++animState > 15 ? 12 : animState;
				} else {
					posX--;
					animState = ++animState > 11 ? 8 : animState;
				}
				break;
			}

			// handle death.
			switch (state) {
			case 4:
				dyingAnim--;
				if (dyingAnim == 0) {
					setActive(false);

					// restore health in earlier stages, otherwise hide
					if (GameCanvas.questStage[0] < 59) {
						// Once dyingAnim reaches 0, the sprite is deactivated.
						hp = maxHp;
					} else {
						visible = false;
					}
				}
				break;
			}

			return;
		}

		savePosition();

		switch (state) {
		case 0:
			// idle, walking normal behaviour
			switch (variant) {
			case 0:
				posY -= speed;
				// Each direction first forces animState into its four-frame range and then
				// advances it with wraparound. For example, turning right from frame 2 gives 12,
				// then 13.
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

			// if it collided with anything, change direction
			if (blockedByTerrain(tileMap)
					|| collidesWithSolids(staticBlockers)
					|| collidesWithBodies(dynamicBlockers)
					|| resolveOverlap(friends)) {
				// The checks short-circuit, so once one hits, the rest are skipped here. waitTimer
				// keeps chooseDirection from replacing the random new direction for 10 in-range
				// ticks.
				waitTimer = 10;
				variant = GraphicsUtil.randomInt(4, true);

			} else if (aggressive && !isTooFar(hero)) {
				if (waitTimer > 0) {
					waitTimer--;
				}

				// head for the hero once the wait is over
				if (waitTimer == 0) {
					variant = chooseDirection(hero);
				}

			} else if (turnTimer >= 0) {
				// Out of range, the sprite wanders. When turnTimer runs out it picks a random
				// direction and timer, and setState(0) resets the frame.
				if (--turnTimer <= 0) {
					variant = GraphicsUtil.randomInt(4, true);
					turnTimer = GraphicsUtil.randomInt(30, true);
					setState((byte) 0);
				}
			}
			break;

		case 1:
			// attack: damage the hero on the hit frame
			animState++;

			switch (variant) {
			// Frames advance once per tick, and damage lands with no range check. For variant 1,
			// setState leaves 3, then the ticks give 4, 5 (hit) and 6 (back to walking).
			case 0:
				if (animState == 2) {
					hero.takeDamage(attack, level);
				}

				if (animState > 2) {
					setState((byte) 0);
				}
				break;

			case 1:
				if (animState == 5) {
					hero.takeDamage(attack, level);
				}

				if (animState > 5) {
					setState((byte) 0);
				}
				break;

			case 2:
				if (animState == 8) {
					hero.takeDamage(attack, level);
				}

				if (animState > 8) {
					setState((byte) 0);
				}
				break;

			case 3:
				if (animState == 11) {
					hero.takeDamage(attack, level);
				}
				if (animState > 11) {
					setState((byte) 0);
				}
				break;
			}
			break;

		case 3:
			// knockback, can still attack after it
			knockBack(map, hero, 0);
			// With amount 0, knockBack moves nothing and only restores state 0 or 1 from
			// prevState.
			break;

		case 4:
			// death counter countdown
			dyingAnim--;

			// finish sprite
			if (dyingAnim <= 0) {
				// last stays true only if every sprite in friends is hidden. In that case typeId
				// 10 ends the boss fight when questStage[1] is 22. typeId 11 at questStage[2] 14
				// advances that stage, loads map 23, focuses on the hero and starts story mode.
				visible = false;

				boolean last = true; // 同一帧死去的同伴也已隐藏
				for (int i = 0; i < friends.size(); i++) last &= !((Sprite) friends.elementAt(i)).isVisible();
				if(typeId == 10 && last) {
					//if it is the last one and the stage is not passed, advance stage
					if (GameCanvas.questStage[1] == 22) {
						GameCanvas.setBossFight(false);
						GameCanvas.questStage[1]++;
						return;
					}
				} else if (typeId == 11) {
					if (GameCanvas.questStage[2] == 14) {
						GameCanvas.setBossFight(false);
						GameCanvas.questStage[2]++;

						map.loadMap(23);
						map.focusOn(hero, 21, 16);
						hero.setState((byte) 1);
						GameCanvas.storyMode = true;
						return;
					}
				}
			}
			break;
		}

		// check collisions
		collidesWithBodies(dynamicBlockers);
		// These passes run after every state, including attack and death ticks.
		tryAttack(hero);
		blockedByTerrain(tileMap);
		resolveOverlap(friends);
		collidesWithSolids(staticBlockers);

		revertIfOffscreen(map);
	}
	
	public void setState(byte newState) {

		prevState = state;
		state = newState;

		// Death clears the stun and hurt timers and returns before the frame reset. Attack also
		// returns early, leaving animState at variant * 3 rather than variant << 2.
		if(newState == 4) {
			// dead: clear timers
			setStunTimer(0);
			setHurtTimer(0);
			return;

		} else if(newState == 1) {
			// attack: set up attack counter
			setAnimation(1);
			animState = variant * 3;
			return;

		} else if(newState == 3) {
			// Being hit makes the sprite aggressive and, on a GraphicsUtil.chance(40) roll, gives
			// it a random facing.
			aggressive = true;
			if(GraphicsUtil.chance(40)) {
				setFacing(GraphicsUtil.randomInt(2, true));
			}
		}

		setAnimation(0);
		animState = variant << 2;
	}

	/**
	 * Pushes the sprite amount px along the hero's facing, clamped to the map. It then restores
	 * state 1 if prevState was attack and 0 otherwise.
	 */
	public void knockBack(GameMap map, Hero hero, int amount) {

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

	public void draw(Graphics g, GameMap map) {

		if(!visible || !isOnScreen(map)) {
			return;
		}

		int cameraX = map.getCameraX();
		int cameraY = map.getCameraY();

		int screenX = posX - cameraX;
		int screenY = posY - cameraY;

        // While dying, the sprite is drawn only on even blinkPhase values. The hurt text rises as
        // its countdown falls.
        if(state != 4 || GameCanvas.blinkPhase % 2 == 0) {
            drawFrames(g, screenX, screenY);
		}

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
}
