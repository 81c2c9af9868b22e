import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends BaseScreen {
	public DirectGraphics directGraphics;
	public RecordStore recordStore;
	public GameCanvas game;
	public Overlay overlay;
	public String stateText = "0";
	public Player player;
	public Unit[] party;
	public Unit[] units;
	public Unit[] enemies;
	private Unit attacker;
	private Unit defender;
	private Unit selectedUnit;
	public Image[] captureImages;
	public Image[] buttonImages = null;
	private short attackDelay;
	private int targetX;
	private int targetY;
	private int counter;
	private int cursor2;
	public int gold = 1000;
	public int readPos;
	public boolean captureDone = false;
	public byte modeFlag = 0;
	public byte actionState3;
	public byte selectedIndex;
	public byte animFrame3;
	public byte g_State2;
	public byte partySize;
	public byte enemyCount;
	public byte[][] animFrames;
	public byte captureCount;
	public byte lastIndex = -1;
	public byte step;
	public static byte g_State = 1;
	private byte waitTimer = 0;
	private byte turnIndex;
	private byte actionType = 0;
	private byte turnPhase;
	private byte battleType;
	private byte animTick;
	private byte cycleFrame;
	private byte itemCount;
	private byte ballIndex = 0;
	private byte[][][] frameData;
	private byte[] turnOrder;
	public String[] menuItems;
	public byte bgOffset = 0;
	public byte pageIndex = -2;
	private byte currentLevel;
	private byte direction;
	private byte defBonus;
	private int damage;
	private byte[][] directionTable = { { 2, 4 }, { 4, 0 }, { 1, 3 }, { 0, 4 }, { 3, 2 }, { 0, 3 }, { 2, 1 },
			{ -1, -1 } };
	private byte barWidth = 40;
	private Image[] effectImages;
	public byte confirmFlag = 0;
	public byte saveFlag = 0;
	private int[][] layoutTable;
	private byte menuScroll = 0;
	private byte menuDepth = 0;
	public byte choiceIndex = 0;
	public byte catchState = 0;
	public byte pendingItem = -1;
	private byte blinkCounter = 0;
	private byte itemIndex = -1;
	public Image[] arrowImages = null;
	public Image[] fieldImages;
	public Image[] backgroundImages;
	private Image[] effectImages2 = null;
	public String message = "";
	public byte messageTimer;
	private byte frameDelay = 35;
	public byte[][] speciesData;
	public String[] labels;
	private String[] dialogTexts;
	private String[] effectNames;
	private byte[][] monsterStats;
	private byte[][][][] animFrames2;
	/**
	 * The first four entries are plain rotations in degrees. The last four add
	 * DirectGraphics.FLIP_HORIZONTAL (8192) to those same rotations.
	 */
	public short[] angles = { 0, 90, 180, 270, (short) 8192,
			(short) 8192 + 90, (short) 8192 + 180, (short) 8192 + 270 };
	private byte shakeCounter = 0;
	public byte menuLevel;
	public byte menuCursor;
	public byte menuTop;
	public byte menuCount;

	public final void render(Graphics g) {
		graphics = g;
		// Drawing goes to the shared GameCanvas.currentGraphics, not to g. The parameter g is used
		// only to build directGraphics on the next line.
		graphics = GameCanvas.currentGraphics;

		directGraphics = DirectUtils.getDirectGraphics(g);

		switch (g_State) {
		case -93:
			drawBattleIntro();
			break;

		case -91:
			showResultScreen();
			break;

		case -87:
			drawBattleEnd();
			break;

		case -86:
			drawEnemyAttack();
			break;

		case -85:
			drawPlayerAttack();
			break;

		case -80:
			drawBattleScreen();
			drawCursorPanel();
			drawSideButtons(true, true);
			break;

		case -70:
			drawBattleScreen();
			if (cycleFrame < 6) {
				cycleFrame++;
			} else {
				cycleFrame = 0;
			}
			drawHeroInfo();

			graphics.drawImage(arrowImages[2], 1, 250, 20);
			graphics.drawImage(arrowImages[4], 4, 253, 20);

			graphics.setColor(0xffffff);
			graphics.drawString(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[0].stats[0]))
					.append(labels[0]).append(labels[88])), 20, 251, 20);

			if (choiceIndex == 0 && party[0].status[0][0] != 6) {
				drawMessage(dialogTexts[party[0].status[0][0]], 16, 242);
			}
			drawSideButtons(true, false);
			break;

		case -60:
			drawHudLayers();
			if (step < 15)
				drawStep(++step, 1);
			else if (g_State2 == 3) {
				enterScreenState();
			}
			drawWrappedText(
					holyeyed.str(new StringBuffer().append(labels[5]).append(labels[91])
							.append(getUnitTypeName(party[0].stats[0]))), 8, 260,
					0xffffff, 14);
			break;

		case -50:
			drawArena();
			drawImageAt(buttonImages[1], step << 3, 112, 33);
			if (step < 20) {
				step++;
				updateIntro(0);
				break;
			}
			if (g_State2 == 3) {
				updateIntro(1);
			}
			break;

		case -30:
			step++;
			// The transition keeps running until g_State2 reaches 3 and at least 8 steps have
			// passed.
			if (g_State2 == 3 && step >= 8) {
				drawArena();
				// A pending retreat (battleType 2) goes to the -50 intro instead of starting a
				// turn.
				if (battleType == 2) {
					g_State = -50;
				} else {
					beginTurn();
				}
				g_State2 = 1;
				step = 0;
				break;
			}
			drawTransition();
			break;

		case -22:
			step++;
			drawArena();
			if (step < 5) {
				drawStep(step, 6);
				break;
			}
			if (step < 12) {
				drawUnits();
				drawEntrance();
				updateIntro(step == 11 ? 1 : 0);
			}
			break;

		case -19:
			drawBattleScreen();
			if (step < 16) {
				drawStep(step, 2);
				drawMessage(holyeyed.str(new StringBuffer().append(labels[1]).append(getItemName(ballIndex + 11))),
						8, 252);
				break;
			}
			if (step < 17) {
				direction = -2;
				graphics.drawImage(captureImages[2], targetX, targetY - 5, 20);
				break;
			}
			if (step == 17) {
				byte[] ballRates = { 40, 80, 100 };
				byte[] resistRates = { 0, 15, 30, 85 };
				int chance;
				// the last ball type always catches, as do targets of level 3 or lower
				if (ballIndex != ballRates.length - 1 && selectedUnit.stats[2] > 3) {
					// Worked example: ball 0 (40) against level 10 at full HP with resist row 0
					// gives 40 - (20 + 10) + 100 - 100 = 10. At half HP it gives 60. stats[2] is
					// above 3 here, so the division cannot hit zero, but hp[2] must be nonzero.
					chance = (ballRates[ballIndex] - (selectedUnit.stats[2] * 2 + 100 / selectedUnit.stats[2]) + 100
							- selectedUnit.hp[0] * 100 / selectedUnit.hp[2])
							* (100 - resistRates[speciesData[selectedUnit.stats[0]][5]]) / 100;
					if (selectedUnit.status[0][0] == 3) {
						chance += 30;
					}
					if (party[0].stats[19] == 66) {
						chance += 30;
					}
				} else {
					chance = 100;
				}
				// The catch is refused, yet the ball is still removed.
				if (captureCount == 70 && partySize == 5) {
					drawMessage(holyeyed.str(new StringBuffer().append(labels[43]).append("vật cưng")
							.append(labels[44]).append(labels[91])), 8, 252);
					removeItem(ballIndex + 11, 1);
					setDelay(800);
					break;
				}
				if (GameCanvas.randomInt(100) < chance) {
					graphics.drawImage(captureImages[2], targetX, targetY, 20);
					drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(selectedUnit.stats[0]))
							.append(labels[3])), 8, 252);
					addCapturedUnit();
					removeItem(ballIndex + 11, 1);
					setDelay(500);
					clearBattle();
					recordCapture();
					if (pendingItem != -1) {
						captureDone = true;
						pendingItem = -1;
					}
					returnToMap();
					break;
				}
				direction = 0;
				drawUnits();
				removeItem(ballIndex + 11, 1);
				drawMessage(holyeyed.str(new StringBuffer().append("không bị bắt")
						.append(getUnitTypeName(selectedUnit.stats[0]))), 8, 252);
				setDelay(500);
				// A failed catch triggers no counterattack if stats[19] is 69 or the target's
				// effect is 4. Effect 3 also returns without one.
				if (party[0].stats[19] != 69 && selectedUnit.status[0][0] != 4) {
					if (selectedUnit.status[0][0] == 3) {
						return;
					}
					// the target broke free and strikes back
					direction = 1;
					attacker = selectedUnit;
					defender = party[0];
					g_State = -86;
				}
				return;
			}
			waitTimer = 16;
			enterScreenState();
			break;

		case -15:
			drawLevelUp();
			break;

		case -11:
			if (step < 4) {
				// Each of the four passes blends the translucent fill over the previous ones, then
				// drawing stops.
				directGraphics.setARGBColor(1345532723);
				graphics.fillRect(0, 0, 240, 320);
				step++;
			}
			break;

		case -10:
			player.render(graphics);
			break;

		case 18:
			drawMap();
			break;

		case 22:
			drawShop();
			break;

		case 25:
			drawInventory();
			break;

		case 35:
			itemCount = partySize;
			if ((itemCount > 0) && (null != buttonImages[0]))
				drawCreatureList(party);
			break;

		case 45:
			itemCount = captureCount;
			if ((itemCount > 0) && (null != buttonImages[0]))
				drawCreatureList(enemies);
			break;

		case 50:
			if (menuItems == null) {
				// Species ids index this 70-entry table, so each id must be below 70. A species
				// held more than once counts once.
				byte[] temp = new byte[70];
				for (int i = 0; i < partySize; i++) {
					temp[party[i].stats[0]] = 1;
				}
				for (int j = 0; j < captureCount; j++) {
					temp[enemies[j].stats[0]] = 1;
				}
				int monsterCount = 0;
				for (int k = 0; k < temp.length; k++) {
					if (temp[k] == 1) {
						monsterCount++;
					}
				}
				// The data reader starts from position 0 for this section. The menu is built only
				// while menuItems is null.
				readPos = 0;
				menuItems = readStringArray(readDataSection(5));
				menuItems[0] = holyeyed.str(new StringBuffer().append(menuItems[0]).append(monsterCount));
				menuItems[0] = holyeyed.str(new StringBuffer().append(menuItems[0]).append(menuItems[6]));
			}
			drawRoundPanel(0, 0, 240, 319, 11105297, 16774656);
			graphics.setColor(4802889);
			for (int l = 0; l < 6; l++) {
				graphics.drawString(menuItems[l], 16, 20 + 16 * l, 20);
			}

			graphics.setColor(0xFFFFFF);
			graphics.drawString("vương quốc thú cưng", 131, 117, 17);
			graphics.setColor(3978492);
			graphics.drawString("vương quốc thú cưng", 130, 117, 17);

			drawTitle("Kết thúc", 310);
			break;

		case 51:
			Player.graphics = graphics;
			graphics.setColor(5162232);
			graphics.fillRect(0, 0, 240, 320);

			graphics.drawImage(backgroundImages[0], 0 + actionState3, 320, 36);
			directGraphics.drawImage(backgroundImages[0], 128 + actionState3,
					320, 36, angles[4]);

			// Wraps at 120, which keeps the byte counter positive.
			if (++animFrame3 > 120) {
				animFrame3 = 0;
			}

			if (animFrame3 % 2 == 0) {
				// The background scrolls one pixel every other frame and stops at -17.
				if (actionState3 > -17) {
					actionState3--;
				}
			}
			graphics.drawImage(backgroundImages[4], 120, 320, 33);

			// Layers 5 and 6 show during frames 0 to 3 of every 9.
			if (animFrame3 % 9 >= 0 && animFrame3 % 9 <= 3) {
				graphics.drawImage(backgroundImages[5], 97, 245, 33);
				graphics.drawImage(backgroundImages[6], 154, 320, 33);
			}
			graphics.drawImage(backgroundImages[3], 120 - actionState3, 320, 33);

			graphics.drawImage(
					backgroundImages[animFrame3 % 11 >= 0
							&& animFrame3 % 11 <= 4 ? 1 : 2], -17
							- actionState3, 320, 36);
			graphics.drawImage(
					backgroundImages[animFrame3 % 11 >= 0
							&& animFrame3 % 11 <= 4 ? 1 : 2], 240 - actionState3,
					320, 40);

			player.render(graphics, 10, false);

			drawTitle("Kết thúc", 310);
			break;

		case 55:
			drawSummary();
			break;

		case 60:
			game.drawGrid();
			drawMessage("thua trận,Giấc mơ của một huấn luyện viên không thể thành hiện thực!",
					8, 270);
			break;

		case 61:
			game.drawGrid();
			drawMessage("Bạn muốn tiếp tục trò chơi, bạn có chắc không?", 15, 270);
			// The shift applies to the whole difference, which centres the menu vertically. With 3
			// items: (320 - 72 - 4) >> 1 = 122.
			drawChoices(120, 320 - 24 * menuItems.length - 4 >> 1, 3, true);
			break;

		case 65:
			drawHelpPage();
			break;

		case 66:
			drawAboutPage();
			break;

		case 67:
			drawRecordPage();
			break;

		case 68:
			drawSettingsPage();
			break;

		case 69:
			drawCreditsPage();
			break;

		case 70:
			drawScreen(graphics);
			break;

		case 71:
			drawResult(graphics);
			break;

		case 97:
			graphics.setColor(16432384);
			graphics.fillRect(0, 0, 240, 320);
			drawSprites(2, graphics);
			drawMessageList();

			// Example: a 4-character title gives 76, so the bar starts at 120 - 38 - 6 = 76 and is
			// 88 wide.
			byte cw = (byte) (19 * menuItems[0].length());
			drawHudBar(120 - (cw >> 1) - 6, 40, cw + 12);
			drawOutlinedText(menuItems[0], 120, 46, 0, 16777215, 17);

			drawScrollArrows(82, 55, 76, true, true);
			if (actionState3 == 1) {
				if (selectedIndex == 2)
					drawStrengthBars(142, 124, game.volume, 12400129);
				else {
					graphics.setColor(12400129);
					graphics.drawString(labels[game.musicOn ? 110 : 111], 139, 124, 0);
				}
			}

			graphics.drawImage(fieldImages[4], 80, 309, 20);
			graphics.setColor(16777215);
			graphics.drawString(holyeyed.str(new StringBuffer().append("").append(gold)), 90, 302, 20);

			drawPanel(0, 268, 26, 240);
			drawScrollingText(message, 272, 0);

			if (confirmFlag != 0) {
				String text = "Có nên lưu trò chơi hay không?";
				if (confirmFlag == 2) {
					text = "Cho dù để đọc các tiến bộ?";
				} else if (confirmFlag == 3) {
					text = "Phần chưa được lưu trước đó sẽ bị mất. Bạn có muốn tiếp tục không?";
				}
				drawMessage(text, 20, 274);
			}

			drawSideButtons(true, true);
			break;

		case 98:
			game.drawGrid();
			drawChoices(120, 320 - 24 * menuItems.length - 4 >> 1, 4, true);
			drawMessage("dựa theo0trả lại chìa khóa", 15, 270);
			break;

		case 99:
			overlay.render(graphics);
			break;

		case 100:
			step = 1;
			drawMessage(holyeyed.str(new StringBuffer().append("lưu trò chơi").append(labels[90])
					.append(labels[16])), 8, 270);
			break;

		case 101:
			drawSlotList();
			break;

		case 102:
			drawSlotDetail();
			break;

		default:
			break;
		}

		// Message timing pauses while the player's first fighter is in mode -77.
		if ((player == null || player.fighters[0].mode != -77) && messageTimer != 0) {
			updateMessage();
		}
	}

	/**
	 * Three bars fill at values above 0, 30 and 60. A volume of 50 fills two.
	 */
	public static void drawStrengthBars(int x, int y, int value, int textColor) {
		graphics.setColor(textColor);
		graphics.drawRect(x, y + 6, 4, 6);
		graphics.drawRect(x + 6, y + 3, 4, 9);
		graphics.drawRect(x + 12, y, 4, 12);
		if (value > 0) {
			graphics.fillRect(x + 1, y + 7, 3, 5);
		}
		if (value > 30) {
			graphics.fillRect(x + 7, y + 4, 3, 8);
		}
		if (value > 60) {
			graphics.fillRect(x + 13, y + 1, 3, 11);
		}
	}

	public final void drawSideButtons(boolean drawLeft, boolean drawRight) {
		if (drawLeft) {
			graphics.drawImage(arrowImages[0], 0, 318, 36);
		}
		if (drawRight) {
			graphics.drawImage(arrowImages[1], 240, 318, 40);
		}
	}

	public final void drawTitle(String title, int y) {
		drawOutlinedText(holyeyed.str(new StringBuffer().append("d\u1EF1a theo0Ch\u00EAa kh\u00F3a").append(title)),
				120, y, 102397, 0xffffff, 33);
	}

	private void drawMessageList() {
		for (byte i = 1; i < menuItems.length; i++) {
			if (i == selectedIndex + 1) {
				drawOutlinedText(menuItems[i], 123, 78 + 22 * (i - 1),
						102397, 0xffffff, 17);
			} else {
				graphics.setColor(12400129);
				graphics.drawString(menuItems[i], 120, 80 + 22 * (i - 1), 17);
			}
		}
	}

	private void setDelay(int ms) {
		game.sleepMs = ms;
	}

	private void updateOffsets() {
		switch (currentLevel) {
		case 35:
		case 36:
		case 37:
			if (step == 1) {
				counter = 6;
				cursor2 = direction * 5;
			} else {
				counter = 0;
				cursor2 = 0;
			}
			// Step 4 ends the motion: step jumps to 100 and the facing is reversed.
			if (step == 4) {
				step = 100;
				direction = (byte) (-direction);
				return;
			}
			break;

		default:
			if (step <= 4) {
				counter = 0;
				cursor2 = -step;
			} else {
				counter = 0;
				cursor2 = 0;
			}
			if (step == 4) {
				step = 100;
				direction = (byte) (-direction);
			}
			break;
		}
	}

	 private void playStage()
	  {
	    int px;
	    int py;
	    if (direction != -1) {
	      px = 164;
	      py = 112;
	    } else {
	      px = 76;
	      py = 169;
	    }
	    // An empty frame is skipped without drawing. counter alternates between 0 and 3 with the
	    // parity of step.
	    if (animFrames2[currentLevel][bgOffset].length == 0) {
	      counter = (3 * (step & 0x1));
	      cursor2 = 0;
	      bgOffset = ((byte)(bgOffset + 1));
	    }
	    else {
	      drawAnimFrame(currentLevel, px, py);
	    }
	    // After the last drawable frame, step 49 marks the stage done and the frame index is reset
	    // for the next move.
	    if (bgOffset >= animFrames2[currentLevel].length - 1) {
	      step = 49;
	      bgOffset = 0;
	    }
	  }

	  // Draws the current frame and advances it; true once the last frame is reached
	  public final boolean drawAnimFrame(int level, int sx, int sy)
	  {
	    int angle = 0;
	    for (byte block = 0; block < animFrames2[level][bgOffset].length; block = ((byte)(block + 1)))
	    {
	      byte flipY;
	      // In each block, entry 0 plus 100 indexes effectImages2, entries 1 and 2 offset the
	      // position, and entry 3 of -1 skips the block.
	      if ((flipY = animFrames2[level][bgOffset][block][3]) != -1) {
	        if (flipY == 3) {
	          // 8192 is DirectGraphics.FLIP_HORIZONTAL, the same value used in angles.
	          angle = 8192;
	        }
	        int frameIndex = animFrames2[level][bgOffset][block][0] + 100;
	        directGraphics.drawImage(effectImages2[frameIndex], sx + animFrames2[level][bgOffset][block][1], sy + animFrames2[level][bgOffset][block][2], 0, angle);
	      }
	    }

	    // The last entry of animFrames2[level] is never drawn. Reaching its index ends the
	    // animation.
	    if (++bgOffset >= animFrames2[level].length - 1) {
	      return true;
	    }
	    return false;
	  }

	  private void showAttackResult()
	  {
	    if (rollSkillProc())
	    {
	      drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(defender.stats[0])).append("chơi lô tô")
	        .append(getTableValue(effectNames, monsterStats[currentLevel][2])).append("Hiệu ứng").append(labels[91])), 8, 252);

	      setDelay(600);
	    }
	    // Runs after every attack, whether or not the side effect triggered.
	    resetBattle();
	  }

	  private void showResultScreen()
	  {
	    drawBattleScreen();
	    showAttackResult();
	  }

	  public final void setPendingRetreat()
	  {
	    battleType = 2;
	  }

	  public final void clearPendingRetreat() {
	    battleType = 0;
	  }

	  private void initUnits()
	  {
	    // Builds one unit per animFrames row, with stats[1] holding its row index.
	    enemyCount = (byte)animFrames.length;

	    units = new Unit[animFrames.length];

	    for (int i = 0; i < animFrames.length; i++) {
	      units[i] = new Unit(this, animFrames[i][0], animFrames[i][1], 2);
	      units[i].stats[1] = (byte)i;
	    }

	    selectedUnit = units[0];
	  }

	  public final void resetBattle2()
	  {
	    blinkCounter = 0;
	    catchState = 0;
	    turnOrder = new byte[6];
	    waitTimer = 0;
	    direction = 0;
	    confirmFlag = 0;
	    choiceIndex = 0;
	    barWidth = 40;
	    itemIndex = -1;
	    initUnits();

	    actionType = 0;
	    resetCounters();

	    for (int i = 0; i < partySize; i++) {
	      // Each party member restarts with a single status slot and no effect.
	      party[i].status = new byte[1][3];
	      party[i].status[0][0] = 6;
	      party[i].stats[1] = (byte)i;
	    }
	    defBonus = 0;

	    if (effectImages == null)
	    {
	      // Effect images are loaded on the first battle only and reused afterwards.
	      effectImages = game.loadImageSeries(7, "image");
	    }
	  }

	  /**
	   * Example: a base of 10 gives 2, or 3 when the last computed damage was nonzero.
	   */
	  private void computeAttackDelay(int baseDelay)
	  {
	    attackDelay = (short)(baseDelay >> 2);
	    if (damage != 0)
	      attackDelay = (short)(attackDelay + 1);
	  }

	  private void computeDamage()
	  {
	    byte attackerDamage = attacker.stats[2];

	    byte defenderDamage = defender.stats[2];

	    byte attackerPower = attacker.stats[4];

	    byte defenderResist = defender.stats[5];

	    byte enemyLevel = monsterStats[currentLevel][0];

	    byte attackerLevel = attacker.stats[9];

	    int levelDiff = attackerDamage - defenderDamage;
	    int attackerBoost = 0;
	    int defenderBoost = 0;
	    int enemyBoost = 0;

	    damage = (attackerPower * enemyLevel * (1000 - defenderResist * 5) / 10000 - defenderResist / 10 - attackerDamage / (enemyLevel * 2));

	    damage = (damage + 6 - (attackerDamage - 1) / 10);

	    damage = damage * (levelDiff * 3 + 100) / 100;

	    if (defender.status[0][0] == 2)
	      attackerBoost = -30;
	    else if (defender.status[0][0] == 4) {
	      attackerBoost = 30;
	    }
	    damage = damage * (attackerBoost + 100) / 100;

	    // attacker.stats[9] acts as a percentage. At 50, damage is halved.
	    damage = damage * attackerLevel / 100;

	    // Every five levels share one row of directionTable, so currentLevel must stay below 40.
	    // Row 7 holds only -1 entries.
	    byte levelIndex = (byte)(currentLevel / 5);

	    short areaBoost = terrainModifier(levelIndex, defender, attacker);

	    if (levelIndex < 7) {
	      if (levelIndex == defender.stats[8] - 23) {
	        defenderBoost = -15;
	      }
	    }

	    // Example: a 150 modifier with the -15 penalty scales damage to 135 percent.
	    damage = damage * (areaBoost + defenderBoost) / 100;

	    if (levelIndex > 0) {
	      if (levelIndex < 7) {
	        if (defender.stats[19] == 57) {
	          enemyBoost = -10;
	        }
	        else if (currentLevel / 5 == defender.stats[19] - 58 + 1) {
	          enemyBoost = 30;
	        }
	      }
	    }

	    damage = damage * (100 + enemyBoost) / 100;

	    if (damage < 1) {
	      damage = 1;
	    }
	    boostGuard(damage);
	  }

	  // Percentage modifier of a move group against the target; the last matching entry wins
	  private short terrainModifier(byte terrain, Unit target, Unit source)
	  {
	    short result = 100;
	    byte idx = 0;
	    if ((target.stats[19] == 53) || (source.stats[19] == 54))
	    {
	      return result;
	    }

	    for (idx = 0; idx < directionTable[terrain].length; idx = (byte)(idx + 1)) {
	      if (target.stats[6] == directionTable[terrain][idx]) {
	        if ((terrain >= 5) && (terrain <= 6)) {
	          result = 120;
	        } else {
	          // Index 0 of the row gives 150 and index 1 gives 70. Rows 5 and 6 give 120 for any
	          // match.
	          result = (short)(150 - idx * 80);
	        }
	      }
	    }

	    return result;
	  }

	  /**
	   * Counts the effect's turns down to zero. It then clears the effect to 6, and stays at 6 on
	   * later calls.
	   */
	  private static void decrementCooldown(Unit unit, int slot)
	  {
	    if (unit.status[slot][1] > 0) {
	      unit.status[slot][1] = (byte)(unit.status[slot][1] - 1);
	    }
	    if (unit.status[slot][1] == 0)
	    {
	      unit.status[slot][0] = 6;
	    }
	  }

	  /**
	   * Applies the current move's side effect only when the defender has none active. Six is the
	   * value the rest of this class treats as no effect.
	   */
	  private boolean rollSkillProc()
	  {
	    if (defender.status[0][0] != 6) {
	      return false;
	    }
	    int effectId;
	    // monsterStats[..][3] is the percent chance. Zero means the move has no side effect.
	    if ((effectId = monsterStats[currentLevel][3]) == 0) {
	      return false;
	    }
	    if (attacker.stats[19] == 56) {
	      effectId *= 2;
	    }
	    if (defender.stats[19] == 55) {
	      // At -1 the roll below cannot succeed for any non-negative roll.
	      effectId = -1;
	    }
	    int chance;
	    if ((chance = GameCanvas.randomInt(100)) < effectId)
	    {
	      defender.status[0][0] = monsterStats[currentLevel][2];
	      // Effects 3 and 4 last 4 turns, effects 0, 1 and 5 last 3, and effect 2 lasts 2.
	      if ((defender.status[0][0] == 3) || (defender.status[0][0] == 4))
	        defender.status[0][1] = 4;
	      else if ((defender.status[0][0] == 1) || (defender.status[0][0] == 5) || (defender.status[0][0] == 0))
	        defender.status[0][1] = 3;
	      else if (defender.status[0][0] == 2) {
	        defender.status[0][1] = 2;
	      }
	      if (defender.status[0][0] == 5)
	        defender.status[0][2] = (byte)(currentLevel - 30);
	      return true;
	    }
	    return false;
	  }
}
