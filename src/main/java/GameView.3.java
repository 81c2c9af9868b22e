import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Image;

public final class GameView extends BaseScreen {
	public DirectGraphics directGraphics;
	public GameCanvas game;
	public Player player;
	public Unit[] units;
	public Unit[] enemies;
	private Unit selectedUnit;
	public Image[] icons;
	public Image[] buttonImages = null;
	private short[] basePrices;
	private int cursorX;
	private int cursorY;
	public int gold = 1000;
	public int readPos;
	public boolean captured = false;
	public byte actionState2 = 0;
	public byte actionState3;
	public byte selectedIndex;
	public byte animFrame3;
	public byte scrollOffset;
	public byte phase;
	public byte choiceIndex = -1;
	public byte step;
	public static byte gameState = 1;
	private byte roundFlag = 0;
	private byte selectFlag;
	private byte stage = 0;
	private byte tempFlag;
	private byte cursorRow;
	private byte battleType;
	private byte breedTimer;
	private byte breedSlot;
	private byte attackType = 0;
	private byte[][][] itemTable;
	private byte[] categoryCounts;
	public String[] menuItems;
	public byte lastCommand = -2;
	public int goldEarned = 0;
	private byte direction;
	public byte confirmFlag = 0;
	private byte pageSize = 8;
	private int[][] statTable;
	private int focusIndex = 0;
	private byte foodType = 0;
	private byte halfDistance = 0;
	private byte attackCount = 0;
	private byte ageStage = 0;
	private byte animDelay = 20;
	private byte[] bufferedStats;
	private byte animTick = 0;
	private byte catchCount = 0;
	private byte[] priceList = {30, 44, 15};
	private byte[] lastPrice = null;
	private byte bounceOffset = 0;
	/**
	 * Row 0 holds slot x offsets (screen x is value+100: 20, 104, 186). Row 1 is the swap step
	 * divisor per difficulty, row 2 the monsters per difficulty, and row 3 the slot layout read
	 * from index 5+count. Row 4 is the wins needed. Rows 5 to 8 are rewards per difficulty: entry
	 * 2 is the final prize, and -1 in entry 0 means no per-round prize.
	 */
	private byte[][] config = {{-80, 4, 86}, {8, 8, 11, 20}, {1, 2, 3, 3}, {4, -80, 86, -80, 4, 86, 1, 0, 2, 0, 1, 2},
			{5, 7, 10, 10}, {-1, -1, 0}, {-1, -1, 11}, {0, 14, 75}, {1, 3, 75}};
	public byte bonusFlag = 0;
	private Image[] gameImages;
	private Image[] fighterImages;
	private byte defaultSelect = 0;
	public int keyCode;
	public Image[] arrowImages = null;
	public byte actionState = -1;
	public byte attackMode = 0;
	public byte lastAction;
	private byte effectType;
	private byte effectTarget;
	public byte counterC;
	public byte buffAmount;
	public byte costTable2[][];
	public byte counterD;
	public byte cheatProgress = 0;
	public String labels[];
	public short[] angles = {0, 90, 180, 270, 8192, 8282, 8372, 8462};
	private void handleItemMenuChoice()
	{
		if (keyCode == -2 && choiceIndex < menuItems.length - 1)
			choiceIndex++;
		else if (keyCode == -1 && choiceIndex > 0)
			choiceIndex--;
		if (keyCode == -6 || keyCode == 53 || keyCode == -5)
		{
			byte itemId = itemTable[actionState3][selectedIndex][0];
			if (menuItems[choiceIndex] == labels[1])
				switch (itemId)
				{
				case 11:
				case 12:
				case 13:
					if (actionState2 == 1)
					{
						// An odd value in column 14 of the unit type's row marks a unit that
						// cannot be caught.
						if (costTable2[selectedUnit.stats[0]][14] % 2 == 1)
						{
							showMessage(holyeyed.str((new StringBuffer()).append(getUnitTypeName(selectedUnit.stats[0])).append("không thể bị bắt").append(labels[91])), 1);
							delay(500);
						} else
						if (battleType == 2)
						{
							gameState = -19;
							// Items 11 to 13 select capture mode 0 to 2.
							attackType = (byte)(itemId - 11);
							scrollOffset = 0;
							actionState3 = 0;
							selectedIndex = 0;
							choiceIndex = -1;
							menuItems = null;
							breedSlot = -16;
							breedTimer = 7;
							step = 0;
							cursorX = 10;
							cursorY = 83;
						} else
						{
							showMessage(holyeyed.str((new StringBuffer()).append(labels[8]).append(labels[34]).append(labels[40]).append("vật cưng")), 1);
							delay(400);
						}
						return;
					} else
					{
						showMessage(holyeyed.str((new StringBuffer()).append(labels[123]).append(labels[1])), 1);
					}
					break;
				case 17:
				case 18:
					if (actionState2 == 1)
					{
						showMessage("Không thể được sử dụng trong trận chiến", 1);
						return;
					}
					choiceIndex = -1;
					menuItems = null;
					if (player.dodgeState == 0)
					{
						player.applyItem(1, itemId);
						showMessage(holyeyed.str((new StringBuffer()).append("luke đã sử dụng").append(getTip(itemId)).append(", đạt được hiệu ứng tránh quái vật")), 1);
						reduceSkillLevel(itemId, 1);
					} else
					if (player.dodgeState == 1)
					{
						showMessage("Có tác dụng tránh quái vật", 1);
						return;
					}
					return;

				case 73:
				case 74:
					// a key and a chest together open the chest
					if (hasSkill(itemId != 73 ? 73 : 74))
					{
						// Both the key and the chest are used up before the roll.
						reduceSkillLevel(73, 1);
						reduceSkillLevel(74, 1);
						byte picked = -1;
						short sum = 0;
						// The roll is matched against running sums of the skillTable[1] weights,
						// and the last entry is taken if the roll passes them all. Entries from
						// index 20 on are given as items, earlier ones as recipes.
						short roll = (short)GameCanvas.randomInt(400);
						for (byte k = 0; k < skillTable[1].length; k++)
						{
							sum += skillTable[1][k];
							if (roll < sum)
							{
								picked = k;
								break;
							}
						}

						if (picked == -1)
						{
							picked = (byte)(skillTable[1].length - 1);
						}
						if (picked >= 20)
						{
							addSkillLevel(skillTable[0][picked], 1);
							showMessage(holyeyed.str((new StringBuffer()).append("lấy:").append(getTip(skillTable[0][picked])).append(1 + "cá nhân")), 0);
						} else
							learnRecipe(skillTable[0][picked]);
					} else
					{
						showMessage(holyeyed.str((new StringBuffer()).append("Không").append(itemId != 73 ? holyeyed.str((new StringBuffer()).append("Rương kho báu, rương kho báu có thể nhận được với một cơ hội nhất định sau trận chiến").append(labels[91])) : holyeyed.str((new StringBuffer()).append("Chìa khóa, chìa khóa có thể được mua trong cửa hàng").append(labels[91])))), 0);
					}
					choiceIndex = -1;
					menuItems = null;
					return;

				case 51:
					if (player.secretFound == 1 && game.captured[2] == 0)
						game.captured[2] = 1;
					player.resetCharacter();
					choiceIndex = -1;
					menuItems = null;
					return;

				default:
					stage = 9;
					effectType = actionState3;
					effectTarget = selectedIndex;
					animFrame3 = 0;
					cursorRow = scrollOffset;
					scrollOffset = 0;
					selectedIndex = 0;
					openBattleMenu();
					return;
				}
			else if (menuItems[choiceIndex] == labels[36])
			{
				if (stage == 6)
				{
					effectType = actionState3;
					effectTarget = selectedIndex;
					toggleItemEffect(itemId, animFrame3, true);
					selectedIndex = animFrame3;
					// If the selection now equals the category count, one past the last entry,
					// step back; an empty category leaves it as set.
					if (categoryCounts[actionState3] > 0 && selectedIndex == categoryCounts[actionState3])
						selectedIndex--;
				} else
				{
					stage = 7;
					effectType = actionState3;
					effectTarget = selectedIndex;
					cursorRow = scrollOffset;
					scrollOffset = 0;
					selectedIndex = 0;
				}
				if (confirmFlag == 0)
					openBattleMenu();
				return;
			} else
			if (menuItems[choiceIndex].equals("nghiên cứu"))
			{
				stage = 13;
				effectType = actionState3;
				effectTarget = selectedIndex;
				cursorRow = scrollOffset;
				scrollOffset = 0;
				selectedIndex = 0;
				openBattleMenu();
				return;
			}
			choiceIndex = -1;
		} else
		if (keyCode == -7)
		{
			choiceIndex = -1;
		}
	}
	private void handleItemListKeys()
	{
		// -1 means no popup is open, so keys move through the list; otherwise they go to the
		// popup.
		if (choiceIndex == -1)
		{
			if (keyCode == -6 || keyCode == 53 || keyCode == -5)
			{
				cursorRow = scrollOffset;
				updatePromptText();
			} else
			{
				if (keyCode == -3 || keyCode == -4)
				{
					cycleTab(itemTable.length, 17, 1, 0);
					scrollOffset = 0;
				} else
				{
					if (keyCode == -7)
					{
						if (stage == 6)
						{
							stage = 2;
							selectedIndex = animFrame3;
							scrollOffset = cursorRow;
							cursorRow = 0;
							selectedIndex = 0;
							openBattleMenu();
							return;
						}
						if (actionState2 == 1)
						{
							defaultSelect = selectedIndex;
							enterScreenState();
							return;
						} else
						{
							resetBattle4();
							selectedIndex = 2;
							return;
						}
					}
					pageSize = 6;
					if (categoryCounts[actionState3] > 0)
						moveCursor(0, categoryCounts[actionState3], pageSize);
					cursorX = 120;
					defaultSelect = selectedIndex;
				}
			}
		} else
		{
			handleItemMenuChoice();
		}
	}
	private void drawPromptBar(String s)
	{
		drawBox(0, 276, 240, 26, 11105297, 16774656);
		graphics.setColor(0x0FFFFFF);
		if (s != "")
			graphics.drawString(s, 10, 280, 0);
	}
	private void clearFirstButtonImage()
	{
		buttonImages[0] = null;
		phase = 1;
	}
	private void moveCursor(int i, int j, int k)
	{
		if (keyCode != -1 && keyCode != -2)
			return;
		selectedIndex = wrapIndex(selectedIndex, i, j - 1, keyCode);
		// Keeps the selection inside the k-row window starting at scrollOffset. On a wrap to the
		// last entry the window shows the final k rows, or starts at i when fewer exist. Example:
		// i 0, j 10, k 6 gives scrollOffset 4.
		if (scrollOffset - 1 == selectedIndex)
			scrollOffset--;
		else
		if (scrollOffset + k == selectedIndex)
			scrollOffset++;
		else
		if (selectedIndex == j - 1)
			scrollOffset = (byte)(j - i < k ? i : j - k);
		else
		if (selectedIndex == i)
			scrollOffset = (byte)i;
	}
	private void assignSlotMonsters()
	{
		int length = lastPrice.length;
		for (int j = 0; j < lastPrice.length; j++)
			statTable[config[3][5 + length + j]][1] = j + 0;
	}
	public final void startGuessGame(int choice)
	{
		gameState = 69;
		gameImages = game.loadImageSeries(7, "game");
		bufferedStats = new byte[2];
		// Choice 0 opens the difficulty picker; any other choice starts difficulty choice-1
		// directly.
		stage = (byte)(choice == 0 ? 0 : 1);
		choiceIndex = 0;
		attackCount = 0;
		if (player.progress[21] < 50)
			player.progress[21]++;
		// Setting 51 makes the gift fire once, since the counter stops rising at 50.
		if (player.progress[21] == 50)
		{
			player.progress[21] = 51;
			showMessage(holyeyed.str((new StringBuffer()).append("Cảm ơn bạn đã ghé thăm nhiều lần, điều này“sóc bạc”cho bạn").append(labels[91])), 0);
			game.refresh();
			delay(600);
			captureMonster(15, 1, 1);
		}
		if (choice != 0)
		{
			foodType = (byte)(choice - 1);
			resetGuessRound();
		}
		actionState3 = 0;
		selectedIndex = 0;
		scrollOffset = 0;
	}
	private void pickGuessMonsters()
	{
		lastPrice = null;
		lastPrice = new byte[config[2][foodType]];
		fighterImages = null;
		fighterImages = new Image[config[2][foodType]];
		for (byte i1 = 0; i1 < lastPrice.length; i1++)
			lastPrice[i1] = -1;

		// draw until every slot holds a different monster
		for (byte i1 = 0; i1 < lastPrice.length; i1++)
		{
			// The redraw ends only because no difficulty asks for more monsters than priceList
			// holds (at most 3 of 3).
			lastPrice[i1] = priceList[GameCanvas.randomInt(priceList.length)];
			byte j1 = 0;
			while (j1 < i1)
			{
				if (lastPrice[j1] == lastPrice[i1])
				{
					lastPrice[i1] = priceList[GameCanvas.randomInt(priceList.length)];
					j1 = 0;
					continue;
				}
				j1++;
			}
		}

		for (byte i1 = 0; i1 < lastPrice.length; i1++)
			fighterImages[i1] = getMonsterImage(lastPrice[i1]);

	}
	private void resetGuessRound()
	{
		statTable = new int[3][4];
		pickGuessMonsters();
		for (byte i1 = 0; i1 < 3; i1++)
		{
			statTable[i1][0] = i1;
			statTable[i1][1] = -1;
			statTable[i1][2] = config[0][i1] + 100;
			statTable[i1][3] = 0;
		}

		// Harder settings get more swaps: the base is 2+foodType plus a random part of similar
		// size.
		animDelay = (byte)(GameCanvas.randomInt(2 + foodType) + 2 + foodType);
		ageStage = 0;
		selectedIndex = 0;
		bonusFlag = 0;
		animTick = 0;
		focusIndex = 0;
		bounceOffset = 0;
	}
	private void winGuessRound()
	{
		// The win count is a 16-bit value spread over progress bytes 23 and 24.
		short clicks = readShortAt(player.progress, 23, 24);
		writeShortAt((short)(clicks + 1), player.progress, 23, 24);
		attackCount++;
		if (attackCount >= config[4][foodType])
		{
			int lv = 1;
			if (player.progress[20] < foodType + 1)
			{
				player.progress[20] = (byte)(foodType + 1);
				attackCount--;
			}
			switch (foodType)
			{
			default:
				break;

			case 0:
				lv = 3;
				break;

			case 1:
				lv = 2;
				break;

			case 2:
				break;

			case 3:
				lv = 10;
				if ((player.progress[22] & 1) == 0)
				{
					player.progress[22] |= 1;
					showMessage(holyeyed.str((new StringBuffer()).append("Bạn đánh bại chế độ Hardcore, điều này“lợn cướp biển”cho bạn").append(labels[91])), 0);
					game.refresh();
					delay(600);
					captureMonster(44, 1, 1);
					game.refresh();
					delay(600);
				}
				break;
			}

			if (addSkillLevel(config[5 + foodType][2], lv) != -1)
			{
				showMessage(holyeyed.str((new StringBuffer()).append("bạn đã nhận được một giải thưởng").append(getTip(config[5 + foodType][2])).append(lv).append("cá nhân").append(labels[91])), 0);
				game.refresh();
				delay(600);
			}
			resetMenu();
		} else
		{
			if (config[5 + foodType][0] != -1)
			{
				byte pick = (byte)GameCanvas.randomInt(2);
				if (addSkillLevel(config[5 + foodType][pick], 1) != -1)
				{
					showMessage(holyeyed.str((new StringBuffer()).append("bạn đã nhận được một giải thưởng").append(getTip(config[5 + foodType][pick])).append("1cá nhân").append(labels[91])), 0);
					game.refresh();
					delay(600);
				}
			}
			stage = 1;
			bufferedStats = new byte[2];
			resetGuessRound();
		}
		// Equality fires only on the 200th win. Bit 2 of progress[22] blocks repeats, as bit 1
		// does for the hardcore prize.
		if (clicks + 1 == 200 && (player.progress[22] & 2) == 0)
		{
			player.progress[22] |= 2;
			showMessage(holyeyed.str((new StringBuffer()).append("Bạn đã thắng trò chơi200lần này“chim vương miện bằng đồng”cho bạn").append(labels[91])), 0);
			game.refresh();
			delay(600);
			captureMonster(30, 1, 2);
		}
	}
	private void handleGuessKeys()
	{
		// Keys are ignored while slots drop (stage 1) or shuffle (stage 2).
		if (stage == 1 || stage == 2)
			return;
		if ((keyCode == -6 || keyCode == 53 || keyCode == -5) && choiceIndex == 0)
		{
			if (stage == 0)
			{
				stage = 1;
				foodType = selectedIndex;
				resetGuessRound();
				return;
			}
			if (stage == 4 && bonusFlag > 0)
			{
				winGuessRound();
				return;
			}
			if (stage == 3)
			{
				stage = 4;
				// A guess is right when the picked row holds the monster index drawn into
				// focusIndex after shuffling.
				bonusFlag = (byte)(focusIndex == statTable[actionState3][1] ? 1 : -1);
				return;
			}
			if (stage == 4 && bonusFlag == -1)
				resetMenu();
		} else
		if (keyCode == -3 || keyCode == -4)
		{
			if (stage == 3 && choiceIndex == 0)
			{
				if (keyCode == -3)
				{
					actionState3--;
					if (actionState3 < 0)
					{
						actionState3 = (byte)(statTable.length - 1);
						return;
					}
				} else
				if (keyCode == -4)
				{
					actionState3++;
					if (actionState3 >= statTable.length)
					{
						actionState3 = 0;
						return;
					}
				}
			}
		} else
		if (stage == 0)
		{
			moveCursor(0, 4, pageSize);
		}
	}
	private void resetMenu()
	{
		menuItems = null;
		gameImages = null;
		fighterImages = null;
		beginTurn(game.menuMode, false);
		choiceIndex = -1;
	}
	private void updateGuessGame()
	{
		switch (stage)
		{
		case 1:
			if (animTick < 20)
			{
				animTick++;
				return;
			}
			// After a 20-tick pause the slots drop to 120 in 20 px steps, wait 20 more ticks, then
			// bounce 40 px in 5 px steps before shuffling.
			if (statTable[0][3] < 120)
			{
				for (byte i1 = 0; i1 < 3; i1++)
					statTable[i1][3] += 20;

				return;
			}
			if (++animTick >= 40)
			{
				if (bounceOffset < 40)
				{
					bounceOffset += 5;
					return;
				}
				stage++;
				assignSlotMonsters();
				animTick = 0;
			}
			break;

		case 2:
			if (animTick <= 0)
			{
				if (ageStage < animDelay)
				{
					animTick = 1;
					ageStage++;
					bufferedStats[0] = (byte)GameCanvas.randomInt(3);
					do
						bufferedStats[1] = (byte)GameCanvas.randomInt(3);
					while (bufferedStats[1] == bufferedStats[0]);
					// Orders the pair so bufferedStats[0] is the left slot. halfDistance only
					// holds the swapped value here and is recomputed next.
					if (statTable[bufferedStats[1]][2] < statTable[bufferedStats[0]][2])
					{
						halfDistance = bufferedStats[1];
						bufferedStats[1] = bufferedStats[0];
						bufferedStats[0] = halfDistance;
					}
					halfDistance = (byte)(GameCanvas.abs(statTable[bufferedStats[1]][2] - statTable[bufferedStats[0]][2]) / 2);
					// The smallest gap between fixed positions is 82 and the largest divisor is
					// 20. catchCount therefore stays at least 4, and the divisions below never see
					// zero.
					catchCount = (byte)(halfDistance * 2 / config[1][foodType]);
				} else
				{
					animTick = 0;
					// choiceIndex -1 blocks confirm input until stage 3 finishes lowering the
					// slots and sets it back to 0.
					stage = 3;
					focusIndex = GameCanvas.randomInt(lastPrice.length);
					choiceIndex = -1;
				}
				break;
			}
			if (animTick > catchCount)
			{
				animTick = 0;
				int tmp[] = new int[4];
				// sort the slots by horizontal position
				for (byte i1 = 0; i1 < statTable.length; i1++)
				{
					for (byte j2 = 0; j2 < statTable.length; j2++)
						if (statTable[j2][2] > statTable[i1][2])
						{
							System.arraycopy(statTable[i1], 0, tmp, 0, tmp.length);
							System.arraycopy(statTable[j2], 0, statTable[i1], 0, statTable[j2].length);
							System.arraycopy(tmp, 0, statTable[j2], 0, tmp.length);
						}

				}

				// Integer steps leave moved slots a few pixels off, so all three are snapped back
				// to their fixed x positions and the 120 line.
				for (byte i1 = 0; i1 < 3; i1++)
				{
					statTable[i1][2] = config[0][i1] + 100;
					statTable[i1][3] = 120;
				}

				return;
			}
			animTick++;
			// the two slots swap places along opposite half-circles
			statTable[bufferedStats[0]][2] += (halfDistance * 2) / catchCount;
			// offset runs from 0 to about 2*halfDistance, so the square root traces a half circle
			// of radius halfDistance: above the line for the left slot, below it for the right.
			// Example: slots at 20 and 104 on the easiest setting give halfDistance 42 and
			// catchCount 84/8 = 10, so each moves 8 px a frame.
			int offset = (halfDistance * 2) / catchCount * animTick;
			statTable[bufferedStats[0]][3] = 120 - GameCanvas.isqrt(halfDistance * halfDistance - (offset - halfDistance) * (offset - halfDistance));
			statTable[bufferedStats[1]][2] -= (halfDistance * 2) / catchCount;
			statTable[bufferedStats[1]][3] = 120 + GameCanvas.isqrt(halfDistance * halfDistance - (offset - halfDistance) * (offset - halfDistance));
			break;
		case 3:
			// Lowers the slots 5 px a frame to 140, then enables the guess.
			if (statTable[0][3] < 140)
			{
				for (byte i1 = 0; i1 < 3; i1++)
					statTable[i1][3] += 5;

				return;
			}
			choiceIndex = 0;
			break;

		case 4:
			// Only an outer slot slides toward centre x 104. The left one moves 12 px a frame
			// ((4+80)/7), the right one -11 ((4-86)/7 truncates toward zero).
			if (actionState3 == 2 && statTable[actionState3][2] > config[0][1] + 100 || actionState3 == 0 && statTable[actionState3][2] < config[0][1] + 100)
				statTable[actionState3][2] += (config[0][1] - config[0][actionState3]) / 7;
			break;
		}
	}

}
