import javax.microedition.lcdui.Image;

public final class GameView extends BaseScreen {

	public byte hintMode = 0;
	public GameCanvas game;
	public ResultScreen handler;
	public String estimate = "0";
	public Player player;
	public Unit[] party;
	public Unit[] units;
	public Unit[] enemies;
	public Image[] sprites;
	private short[] itemCosts;
	private int tickCount;
	private int tickTarget;
	public int gold = 1000;
	public int readPos;
	public boolean isSolo = false;
	public byte screenPhase = 0;
	public byte endingTimer;
	public byte endingPage;
	public byte animFrame3;
	public byte endingScroll;
	public byte partySize;
	public byte[][] encounterList;
	public byte endingStage;
	public byte selectionY = -1;
	public static byte screenState = 1;
	private byte pendingAction = 0;
	private byte speakerMode = 0;
	private byte[][][] petData;
	public String[] menuItems;
	public byte cursorState = -2;
	private byte cursorFlag;
	private byte menuLevel = 0;
	private Unit actor;
	public int keyCode;
	public Image[] endingImages;
	private byte petGroup;
	private byte petSlot;
	public byte sceneFlag;
	private byte[] tempIndices;
	public String[] labels;
	private String[] debugEntries;
	private String[] skillNames;
	private String[] monsterNames;
	private String[] mapNames;
	private String[] itemNames;
	private byte[][] recipes;
	public short[] rotationTable = {0, 90, 180, 270, 8192, 8282, 8372, 8462};
	public byte auxFlag;
	public byte auxMode;
	private String[][] shopTexts;
	public byte returnState;
	public byte shopSource;
	public byte purchaseType;
	public byte phase;
	public byte category;
	public byte itemIndex;
	public byte[][] purchaseAmounts = {{-1, -1, 1}, {2, 1}, {2, 1}, {1}, {1}, {2}};
	// -1: idle, 0: confirm, 1..2: sending, 3: failed, 4..14: success, 15..16: saving
	public byte purchaseState = -1;
	public byte purchaseCount = 0;
	public byte chosenSkill;
	public byte learnStep;
	public byte memberIndex;
	public byte learnRounds;
	public Image previewImage = null;
	private int debugMode = -1;
	private int debugIndex = 0;
	private int debugValue = 0;
	public byte[] cheatCode = {-3, -3, -4, -4, 48, 49, 51};
	public boolean cheatEnabled = true;
	public byte cheatProgress = 0;

	private void drawPurchaseConfirm() {
		graphics.setColor(0xA97411);
		graphics.fillRect(0, 0, 240, 320);

		drawSprites(7, graphics);
		// Kept in a byte, so the width is exact only up to 6 characters (6 × 19 = 114). 120 is
		// half of the 240-pixel screen.
		byte titleWidth = (byte) (19 * menuItems[0].length());
		gradientStates(120 - (titleWidth >> 1) - 6, 10, titleWidth + 12);

		drawOutlinedText(menuItems[0], 120, 16, 0, 0xFFFFFF, 17);

		// Phases 0 and 2 show the item list over a panel. Other phases show only the description,
		// placed higher up.
		if (phase == 0 || phase == 2) {
			drawPanelFrame(150);
		}

		drawWrappedText(shopTexts[category][itemIndex], 20, phase != 0 && phase != 2 ? 50 : 180, 0xFFFFFF, 14 - (phase == 0 ? 1 : 2));

		for (byte i = 1; (phase == 0 || phase == 2) && i < menuItems.length; i++) {
			if (i == itemIndex + 1) {
				drawOutlinedText(menuItems[i], 120, 52 + (i - 1) * 22, 0x0074B7, 0xFFFFFF, 17);
			} else {
				graphics.setColor(0xFFF1C3);
				graphics.drawString(menuItems[i], 120, 50 + (i - 1) * 22, 17);
			}
		}
		// These are the side button flags. State 3 and the saved state hide only the second
		// button. Sending, the success countdown and auto-save hide both.
		boolean isActive2 = true;
		boolean isActive3 = true;
		if (purchaseState > -1) {
			String str = "X\u00e1c nh\u1eadn mua h\u00e0ng?";
			if (purchaseState != 0) {
				if (purchaseState != 1 && purchaseState != 2) {
					if (purchaseState == 3) {
						str = holyeyed.str(new StringBuffer().append("Kh\u00f4ng th\u1ec3 g\u1eedi tin nh\u1eafn").append(labels[91]));
						isActive2 = false;
					} else if (purchaseState > 3 && purchaseState < 15) {
						str = holyeyed.str(new StringBuffer().append("Mua h\u00e0ng \u0111\u00e3 th\u00e0nh c\u00f4ng").append(labels[91]));
						isActive3 = false;
						isActive2 = false;
					} else if (purchaseState == 15) {
						str = "t\u1ef1 \u0111\u1ed9ng l\u01b0u tr\u00f2 ch\u01a1i\u3002";
						isActive3 = false;
						isActive2 = false;
					} else if (purchaseState > 15) {
						str = "l\u01b0u tr\u00f2 ch\u01a1i th\u00e0nh c\u00f4ng\u3002";
						isActive2 = false;
					}
				} else {
					str = "g\u1eedi tin nh\u1eafn...";
					isActive3 = false;
					isActive2 = false;
				}
			}
			drawMessageBar();
			drawOutlinedText(str, 120, 284, 0x451C00, 0xFABD00, 17);
		}
		drawSideButtons(isActive2, isActive3);
	}

	private void advanceTransaction() {
		if (purchaseState == 1) {
			purchaseState = 2;
		} else if (purchaseState == 2) {
			purchaseCount = purchaseAmounts[category][itemIndex];
			// one message per unit; stops at the first failed send
			while (purchaseCount != 0 && ScoreUploader.create(game.connection).submit((byte) 0, purchaseType, "0", 0)) {
				purchaseCount--;
			}
			// Any unit left unsent gives 3, even when earlier units in the loop went through.
			purchaseState = purchaseCount == 0 ? (byte) 4 : (byte) 3;
		}
		// The sending call sets 4 and falls straight through here, bumping it to 5. The reward is
		// applied ten calls later, on the call that reads 14 and leaves 15. The call after that,
		// at 15, runs resetSession and settles on 16.
		if (purchaseState > 3 && purchaseState < 15) {
			if (purchaseState++ == 14) {
				switch (purchaseType) {
					case 0:
						if (itemIndex == 0) {
							gold += 20000;
							return;
						}
						if (itemIndex == 1) {
							gold += 7000;
							return;
						}
						break;
					case 1:
						if (itemIndex == 0) {
							// purchaseCount is reused here as the quantity. After a full send it
							// holds 0, so an index other than 0 or 1 passes 0.
							purchaseCount = 30;
						} else if (itemIndex == 1) {
							purchaseCount = 12;
						}
						addSkillLevel(75, purchaseCount);
						return;
					case 2:
					case 5:
						screenState = 102;
						learnRounds = 1;
						learnStep = 0;
						// Walks the party from the last member down. A learnRounds of 1 gives
						// every member two passes.
						memberIndex = (byte) (partySize - 1);
						selectionY = -1;
						// Dropping the old image first lets it be collected before the next one is
						// loaded.
						previewImage = null;
						previewImage = getMonsterImage(party[memberIndex].stats[0]);
						return;
					case 3:
						game.saveData[2] = 2;
						return;
					case 4:
						game.saveData[3] = 1;
						game.saveData[1] = 1;
						player.records[13].values[4] = 3;
						break;
					default:
						break;
				}
				return;
			}
		} else if (purchaseState == 15) {
			resetSession();
			purchaseState = 16;
		}
	}

	private void handleMenuKey(int key) {
		refreshState();
		// Keys -1 and -2 with no purchase pending fall through to move the cursor. Every other
		// key, and any key during a purchase, is handled below.
		if (key != -1 && key != -2 || purchaseState != -1) {
			if (key == -6) {
				if (purchaseState != -1 && purchaseState != 0) {
					return;
				}
				if (itemIndex < 3) {
					if (category != 0 || phase != 0) {
						// The first press asks for confirmation (state 0). The second press starts
						// sending (state 1).
						if (purchaseState != 0) {
							purchaseState = 0;
							return;
						}
						if (category == 1) {
							if (itemIndex == 0) {
								purchaseCount = 30;
							} else if (itemIndex == 1) {
								purchaseCount = 12;
							} else {
								purchaseCount = 5;
							}
							hasSkill(75);
							// Refuses when the held count plus the pack would pass 99, e.g. 80 +
							// 30 = 110.
							if (petSlot != -1 && petData[petGroup][petSlot][1] + purchaseCount > 99) {
								showSubtitle(holyeyed.str(new StringBuffer().append("Mua l\u1ea1i huy hi\u1ec7u th\u00fa c\u01b0ng s\u1ebd \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n tr\u00ean").append(labels[91])), 0);
								purchaseState = -1;
								return;
							}
						}
						if (phase == 2 && itemIndex == 2 && category == 0) {
							purchaseType = 5;
							purchaseState = 1;
							return;
						}
						// Category 0 uses the item index as the type. Categories 1 and 2 give
						// types 0 and 1.
						purchaseType = (byte) (category == 0 ? (int) itemIndex : category - 1);
						purchaseState = 1;
						return;
					}
					// On the top menu, indexes 0 and 1 open a sub-category and index 2 goes to the
					// confirm prompt with phase 2.
					if (itemIndex < 2) {
						category = (byte) (itemIndex + 1);
						setMenuItems(category);
						itemIndex = 0;
						return;
					}
					if (itemIndex == 2) {
						purchaseState = 0;
						phase = 2;
						return;
					}
				} else if (itemIndex == 3) {
					screenState = 99;
					if (handler == null) {
						handler = new ResultScreen(this);
						return;
					}
				}
			} else if (key == -7) {
				// While sending or counting down (1, 2, 4..15), the key does nothing here. In
				// states 0, 3 and 16 it closes the prompt.
				if (purchaseState != 0 && purchaseState != 3 && purchaseState != 16) {
					if (purchaseState == -1) {
						if (purchaseType == 2 && phase == 1) {
							shopTexts = null;
							purchaseState = -1;
							game.stopMusic();
							screenState = 60;
							return;
						}
						if (shopSource == 0 && category != 0) {
							if (category != 0) {
								itemIndex = 0;
								category = 0;
								setMenuItems(category);
								phase = 0;
							}
						} else {
							if (player.records[0].status == 16) {
								menuItems = new String[]{"kh\u00f4ng tr\u1ea3 l\u1eddi", "\u0110\u00e1p l\u1ea1i"};
							}
							screenState = returnState;
							if (screenState == 18) {
								menuItems = new String[]{holyeyed.str(new StringBuffer().append(labels[76]).append(labels[97]).append(animFrame3))};
							}
							shopTexts = null;
							purchaseState = -1;
						}
						// A type 5 purchase leaves to state -10 instead of the return state.
						if (purchaseType == 5) {
							shopTexts = null;
							screenState = -10;
							return;
						}
					}
				} else {
					if (purchaseState == 16) {
						if (purchaseType == 2 && phase == 1) {
							shopTexts = null;
							purchaseState = -1;
							pendingAction = 0;
							speakerMode = 1;
							actor = party[0];
							enterScreenState();
						} else if (purchaseType == 3 || purchaseType == 4) {
							screenState = returnState;
							shopTexts = null;
							purchaseState = -1;
						}
					}
					purchaseState = -1;
				}
				phase = 0;
			}
			return;
		}
		// Wraps within the current category's entries.
		itemIndex = cycleIndex(itemIndex, 0, shopTexts[category].length - 1, key);
	}

	public final boolean isEndingUnlocked() {
		// Set by the type 4 purchase reward.
		if (game.saveData[3] == 1) {
			return true;
		}
		return false;
	}

	private String[][] readTextTable(byte[] data) {
		// The stored count byte is offset by 100, so 5 gives 105 rows and -100 gives none. A
		// stored byte below -100 makes a negative size. readPos moves past the count before the
		// rows are read.
		String[][] results = new String[100 + data[readPos++]][];
		for (int i = 0; i < results.length; i++) {
			results[i] = readStringArray(data);
		}
		return results;
	}

	private void drawLearnSkill() {
		graphics.setColor(0xA97411);
		graphics.fillRect(0, 0, 240, 320);
		drawSprites(7, graphics);
		drawPanelFrame(100);
		graphics.drawImage(previewImage, 120, 130, 33);
		// This draw pass also drives the learn steps. Step 0 raises the member, or resets its
		// stats once stats[2] reaches 80. Step 1 looks for skills. Steps 2 and 3 show the list and
		// then the yes/no prompt.
		if (learnStep == 0) {
			if (party[memberIndex].stats[2] < 80) {
				levelUp(memberIndex);
			} else {
				resetMonsterStats(party[memberIndex]);
			}
			learnStep = 1;
			return;
		}
		if (learnStep == 1) {
			tempIndices = null;
			pickSkills(party[memberIndex], 1);
			// With no candidates, or with screenPhase nonzero, it moves straight on to the
			// previous member without a prompt.
			if (screenPhase == 0 && tempIndices != null) {
				selectionY = 0;
				menuItems = null;
				menuItems = new String[tempIndices.length];
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i] = getTerrainName(tempIndices[i]);
				}
				learnStep = 2;
				return;
			}
			learnStep = 0;
			screenPhase = 0;
			previewImage = null;
			// Below the first member, either learning ends in state 101 or another round restarts
			// at the last member.
			if (--memberIndex == -1) {
				if (learnRounds == 0) {
					screenState = 101;
					setMenuItems(category);
					if (returnState != -10) {
						// The success text is not written when the return state is -10.
						shopTexts[category][itemIndex] = "Mua th\u00e0nh c\u00f4ng, nh\u1ea5n n\u00fat b\u00ean ph\u1ea3i \u0111\u1ec3 ti\u1ebfp t\u1ee5c chi\u1ebfn \u0111\u1ea5u\u3002";
					}
					return;
				}
				memberIndex = (byte) (partySize - 1);
				learnRounds--;
			}
			previewImage = getMonsterImage(party[memberIndex].stats[0]);
			return;
		}
		if (learnStep < 4) {
			if (learnStep == 2) {
				drawWrappedText(holyeyed.str(new StringBuffer().append(labels[129]).append(labels[2]).append(":").append(skillNames[tempIndices[selectionY]])), 16, 242, 0xFFFFFF, 13);
			} else {
				drawWrappedText("B\u1ea1n c\u00f3 ch\u1eafc ch\u1eafn mu\u1ed1n h\u1ecdc k\u1ef9 n\u0103ng n\u00e0y?", 16, 242, 0xFFFFFF, 13);
			}
			drawChoices(120, 140, 4, true);
		}
	}

	private void handleLearnKey(int key) {
		// -1 means no list is on screen, so keys are ignored until step 2 sets a selection.
		if (selectionY == -1) {
			return;
		}
		refreshState();
		if (key == -2 && selectionY < menuItems.length - 1) {
			selectionY++;
			return;
		}
		if (key == -1 && selectionY > 0) {
			selectionY--;
			return;
		}
		if (key == -6 || key == 53 || key == -5) {
			if (learnStep == 2) {
				menuItems = new String[]{labels[112], labels[113]};
				chosenSkill = selectionY;
				selectionY = 0;
				learnStep = 3;
				return;
			}
			if (learnStep == 3) {
				// Only the labels[113] choice learns the skill. The other choice goes back to the
				// skill list.
				if (menuItems[selectionY].equals(labels[113])) {
					learnSkill(party[memberIndex], tempIndices[chosenSkill]);
					selectionY = -1;
					learnStep = 0;
					screenPhase = 0;
					previewImage = null;
					if (--memberIndex == -1) {
						if (learnRounds == 0) {
							screenState = 101;
							setMenuItems(category);
							if (returnState != -10) {
								shopTexts[category][itemIndex] = "Mua th\u00e0nh c\u00f4ng, nh\u1ea5n n\u00fat b\u00ean ph\u1ea3i \u0111\u1ec3 ti\u1ebfp t\u1ee5c chi\u1ebfn \u0111\u1ea5u\u3002";
							}
							return;
						}
						memberIndex = (byte) (partySize - 1);
						learnRounds--;
					}
					previewImage = getMonsterImage(party[memberIndex].stats[0]);
					return;
				}
				menuItems = new String[tempIndices.length];
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i] = getTerrainName(tempIndices[i]);
				}
				selectionY = 0;
				learnStep = 2;
			}
		}
	}

	private void resetDebugState() {
		debugMode = -1;
		debugIndex = 0;
		debugValue = 0;
		screenState = 22;
	}

	private void drawDebugInfo() {
		// Memory is shown as used/free in KB, read right after a collection request on every
		// frame.
		System.gc();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x00FF00);
		graphics.drawString(holyeyed.str(new StringBuffer().append("rState=").append(screenState).append(",M:")
				.append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L).append("/")
				.append(Runtime.getRuntime().freeMemory() / 1024L)), 1, 1, 20);
		switch (debugMode) {
			case 1:
				graphics.drawString(holyeyed.str(new StringBuffer().append("4<").append(debugIndex).append("  ").append(mapNames[debugIndex]).append(">6")), 20, 20, 20);
				graphics.drawString("m\u1eb7c \u0111\u1ecbnh l\u00e0 c\u1eeda \u0111\u1ea7u ti\u00ean", 20, 40, 20);
				return;
			case 2:
				graphics.drawString("qu\u00e1i v\u1eadt \u0111\u1ecba ph\u01b0\u01a1ng", 20, 20, 20);
				graphics.drawString(holyeyed.str(new StringBuffer().append("4<").append(monsterNames[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 40, 20);
				graphics.drawString(holyeyed.str(new StringBuffer().append("2   l\u1edbp").append(debugValue).append("   8")), 20, 60, 20);
				return;
			case 3:
				graphics.drawString(holyeyed.str(new StringBuffer().append("4<").append(itemNames[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 20, 20);
				graphics.drawString(holyeyed.str(new StringBuffer().append("2   s\u1ed1 l\u01b0\u1ee3ng").append(debugValue).append("   8")), 20, 40, 20);
				return;
			case 4:
				graphics.drawString(holyeyed.str(new StringBuffer().append("4<").append(monsterNames[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 20, 20);
				graphics.drawString(holyeyed.str(new StringBuffer().append("2   l\u1edbp").append(debugValue).append("   8")), 20, 40, 20);
				return;
			case 5:
				graphics.drawString(holyeyed.str(new StringBuffer().append("4<").append(debugEntries[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 20, 20);
				return;
			default:
				for (byte i = 1; i < debugMenu.length; i++) {
					graphics.drawString(debugMenu[i], 10, 20 + i * 18, 20);
				}
				if (hintMode == 0) {
					graphics.drawString("0\u3001ch\u1ebf \u0111\u1ed9 ch\u1ea1m tr\u00e1n", 10, 20, 20);
					return;
				}
				graphics.drawString(debugMenu[0], 10, 20, 20);
				return;
		}
	}

	private void handleDebugKey() {
		if (debugMode == -1) {
			switch (keyCode) {
				case -4:
					gold += 1000;
					break;
				case -3:
					debugMode = 4;
					debugEntries = monsterNames;
					break;
				case -2:
					addSkillLevel(100, 1);
					break;
				case -1:
					debugMode = 2;
					debugEntries = monsterNames;
					break;
				case 48:
					hintMode ^= 1;
					break;
				case 49:
					debugEntries = mapNames;
					debugMode = 1;
					break;
				case 51:
					debugMode = 3;
					debugEntries = itemNames;
					break;
				case 53:
					debugMode = 5;
					debugEntries = new String[recipes.length];
					for (int i = 0; i < debugEntries.length; i++) {
						debugEntries[i] = holyeyed.str(new StringBuffer().append(getUnitTypeName(recipes[i][0])).append("c\u00f4ng th\u1ee9c"));
					}
					break;
				case 55:
					// jump to the ending sequence
					endingStage = 10;
					player.textLines = GameCanvas.wrapText(creditsText, 221);
					player.lineOffset = 0;
					player.lineIndex = 0;
					endingImages = new Image[7];
					for (byte i = 0; i < endingImages.length; i++) {
						endingImages[i] = GameCanvas.loadImage(holyeyed.str(new StringBuffer().append("/end/").append(i + 1).append(".png")));
					}
					menuItems = null;
					endingScroll = 0;
					animFrame3 = 0;
					endingPage = 0;
					endingTimer = 0;
					screenState = 51;
					break;
				case 57:
					addSkillLevel(51, 1);
					break;
				default:
					break;
			}
			// Closing is checked after the switch, so -7 still closes the menu at the top level.
			if (keyCode == -7) {
				closeMenu();
				debugMode = -1;
				debugIndex = 0;
				debugValue = 0;
				return;
			}
		} else if (debugMode > 0) {
			// Keys -6, 53 and -5 apply the selected entry.
			if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
				switch (debugMode) {
					case 1:
						player.setRecord((byte) debugIndex, (byte) debugValue);
						game.refresh();
						screenState = -10;
						return;
					case 2:
						encounterList = new byte[1][2];
						encounterList[0][0] = (byte) debugIndex;
						encounterList[0][1] = (byte) debugValue;
						game.playTrack(8, false);
						setPendingRetreat();
						resetBattle3();
						return;
					case 3:
						buyItem((byte) debugIndex, (byte) debugValue);
						return;
					case 4:
						captureMonster(debugIndex, debugValue, 1);
						return;
					case 5:
						learnRecipe((byte) debugIndex);
						break;
					default:
						break;
				}
				return;
			}
			// Keys -3 and -4 step the entry index with wraparound. Keys -1 and -2 step the value,
			// wrapping within 0..70.
			if (keyCode == -3) {
				debugIndex--;
				if (debugIndex < 0) {
					debugIndex = debugEntries.length - 1;
					return;
				}
			} else if (keyCode == -4) {
				debugIndex++;
				if (debugIndex > debugEntries.length - 1) {
					debugIndex = 0;
					return;
				}
			} else if (keyCode == -1) {
				debugValue--;
				if (debugValue < 0) {
					debugValue = 70;
					return;
				}
			} else if (keyCode == -2) {
				debugValue++;
				if (debugValue > 70) {
					debugValue = 0;
					return;
				}
			} else if (keyCode == -7) {
				resetDebugState();
			}
		}
	}

	private void handleCheatKey(int key) {
		// Listens only while screenState is 97.
		if (screenState != 97) return;

		// Each key must match the next step of cheatCode. A wrong key restarts from zero and is
		// not itself counted as a first step.
		if (cheatProgress < cheatCode.length) {
			if (cheatCode[cheatProgress] == key) //如果输入与当前步骤匹配，则推进到下一步。
				cheatProgress++;
			else cheatProgress = 0; //如果输入错误，则重置序列。
			return;
		}

		// After all seven steps only -6 toggles; any other key discards the sequence.
		if (key == -6 && cheatProgress == cheatCode.length) {//检测到最终确认键
			cheatEnabled = !cheatEnabled; //切换作弊状态。

			cheatProgress = 0; //重置，以便能再次输入。
		} else {
			cheatProgress = 0; //错误的最终键，重置序列。
		}
	}
}
