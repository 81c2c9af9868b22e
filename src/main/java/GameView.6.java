import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends BaseScreen {
    public DirectGraphics directGraphics;
    public RecordStore recordStore;
    public GameCanvas game;
    public ResultScreen handler;
    public String statusText = "0";
    public Player player;
    public Unit[] party;
    public Unit[] units;
    public Unit[] enemies;
    private Unit selectedUnit;
    public Image[] icons;
    public Image[] buttonImages = null;
    private short attackDelay;
    private short[] basePrices;
    private int cursorX;
    private int cursorY;
    public int gold = 1000;
    public int readPos;
    public byte[] discovered;
    public byte hardMode = 0;
    public byte actionState2 = 0;
    public byte actionState3;
    public byte selectedIndex;
    public byte animFrame3;
    public byte scrollOffset;
    public byte menuState;
    public byte choiceIndex = -1;
    public byte step;
    /**
     * This field is static, so every instance shares it.
     */
    public static byte screenState = 1;
    private byte mode = 0;
    private byte extraCount;
    private byte[] extraData;
    private byte subMode = 0;
    private byte battleType;
    private byte itemCount;
    private byte[][][] itemTable;
    private byte[] categoryCounts;
    public String[] menuItems;
    private String actionText;
    public byte lastCommand = -2;
    public int goldEarned = 0;
    private byte currentLevel;
    private byte direction;
    private byte[][] directionTable = {{2, 4}, {4, 0}, {1, 3}, {0, 4}, {3, 2}, {0, 3}, {2, 1}, {-1, -1}};
    private byte barWidth = 40;
    private byte cursorStep;
    public byte confirmFlag = 0;
    private byte pageSize = 8;
    private byte ageStage = 0;
    private byte animDelay = 20;
    private byte bounceOffset = 0;
    public byte bonusFlag = 0;
    private byte detailFlag = 0;
    public int coinCount = 0;
    private byte defaultSelect = 0;
    private Unit activeCreature;
    public int keyCode;
    private Image cachedImage = null;
    private byte lastSelection = -1;
    public byte catchState = 0;
    public byte menuCursor = -1;
    private byte blinkCounter = 0;
    private byte itemIndex = -1;
    public Image[] backgroundImages;
    private byte pendingCount = 0;
    public byte messageTimer;
    public byte[] dropTable2;
    public byte[][] costTable2;
    public String[] labels;
    private String[] skillNames;
    private String[] classNames;
    private String[] statNames;
    private String[] armorNames;
    private byte[][] monsterStats;
    private byte[][] recipeTable;
    /**
     * These values are DirectGraphics transforms. 0, 90, 180 and 270 are rotations, and adding
     * FLIP_HORIZONTAL (8192) gives the mirrored ones, so 8282 is a flip plus 90.
     */
    public short[] angles = {0, 90, 180, 270, 8192, 8282, 8372, 8462};
    public byte battleMode;
    public byte armorRank;
    public byte bonusSpeed;
    public byte buffAmount;

    private void drawSkillPanel() {
        int i1 = 0;
        // Learned skills fill slots 0 to data[13] - 1. The extra slot at index data[13] shows
        // data[19], where 52 means none is set.
        byte slotCount = (byte)(activeCreature.data[13] + 1);
        for(byte slot = 0; slot < slotCount; slot++) {
            if(slot == selectedIndex) {
                // The selected row is drawn outlined, 3 px right and 2 px higher: slot 2 sits at y
                // 118 instead of 120.
                drawSlotName(slot, 183, 70 + 24 * slot, 1);
            } else {
                drawSlotName(slot, 180, 72 + 24 * slot, 0);
            }
        }
        currentLevel = activeCreature.data[14 + selectedIndex];
        if(selectedIndex != activeCreature.data[13]) {
            actionText = holyeyed.str(new StringBuffer().append(skillNames[currentLevel]).append("。"));
        } else if(activeCreature.data[19] == 52) {
            actionText = "Kỹ năng phụ trợ có thể nhận được bằng cách sử dụng cuộn";
        } else {
            actionText = armorNames[activeCreature.data[19]];
        }
        drawWrappedText(actionText, 15, 245, 16773571, 13);
        drawOutlinedString(holyeyed.str(new StringBuffer().append(labels[2]).append(labels[75])), 185, 27, 0, 16777215, 17);
    }

    private void drawSlotName(int slot, int x, int y, int outlined) {
        Object placeholder = null;
        currentLevel = activeCreature.data[14 + slot];
        String label;
        if(slot == activeCreature.data[13]) {
            label = activeCreature.data[19] == 52 ? "kỹ năng phụ trợ" : getTerrainName(activeCreature.data[19]);
        } else {
            label = holyeyed.str(new StringBuffer().append(getSkillName(currentLevel))
                .append(slot != activeCreature.data[13]?
                    holyeyed.str(new StringBuffer().append(labels[94]).append(statNames[currentLevel / 5]).append(labels[95])):"")
            );
        }
        if(outlined == 1) {
            drawOutlinedString(label, x, y, 29879, 16777215, 17);
            return;
        }
        graphics.setColor(16773571);
        graphics.drawString(label, x, y, 17);
    }

    /**
     * Only an input of 0 resets row and scroll, so a non-zero input keeps the row when the tab
     * changes.
     */
    private void clearOnZero(int input) {
        if(input == 0) {
            selectedIndex = 0;
            scrollOffset = 0;
        }
    }

    public final byte wrapCursor(int cursor, int min, int max, int input) {
        // Only keys -1 to -4 move the cursor. Odd codes (-1, -3) step back and even codes (-2, -4)
        // step forward, wrapping between min and max. A max of 0 leaves the cursor unchanged.
        // Example: cursor 0, min 0, max 3 and key -1 give 3.
        if(max != 0 && input <= -1 && input >= -4) {
            if(GameCanvas.abs(input) % 2 == 1 && --cursor < min) {
                cursor = max;
            } else if(GameCanvas.abs(input) % 2 == 0 && ++cursor > max) {
                cursor = min;
            }
            return (byte)cursor;
        }
        return (byte)cursor;
    }

    /**
     * Keys -3 and -4 need mask bit 0x10 and change the tab in actionState3. Keys -1 and -2 need
     * bit 1 and move selectedIndex. The same count bounds both. Returns -1 when the key matched
     * neither, else 0, even when an edge without wrap left nothing changed.
     */
    public final byte navigate(int count, int keyMask, int wrap, int input) {
        if(keyCode == -4 && (keyMask & 0x10) > 0) {
            if(actionState3 < count - 1) {
                actionState3++;
                scrollOffset = 0;
                clearOnZero(input);
            } else if(wrap == 1) {
                actionState3 = 0;
                clearOnZero(input);
            }
        } else if(keyCode == -3 && (keyMask & 0x10) > 0) {
            if(actionState3 > 0) {
                actionState3--;
                scrollOffset = 0;
                clearOnZero(input);
            } else if(wrap == 1) {
                actionState3 = (byte)(count - 1);
                clearOnZero(input);
            }
        } else if(keyCode == -1 && (keyMask & 1) > 0) {
            if(selectedIndex > 0) {
                selectedIndex--;
            } else if(wrap == 1) {
                selectedIndex = (byte)(count - 1);
            }
        } else {
            if(keyCode != -2 || (keyMask & 1) <= 0) {
                return -1;
            }
            if(selectedIndex < count - 1) {
                selectedIndex++;
            } else if(wrap == 1) {
                selectedIndex = 0;
            }
        }
        return 0;
    }

    public final void releaseKey() {
        GameCanvas.keyHeld = false;
    }

    private void handleConfirm(int key, boolean reopen) {
        // The confirm keys act on choiceIndex. 1 returns to the menu. 0 puts game in state 21 and
        // refreshes, then reloads through loadResources when reopen is true or openScreen
        // otherwise. Any other key except back goes to handleMenuAction with keyCode updated. The
        // key is released on every path.
        if(key != -6 && key != 53 && key != -5) {
            if(key == -7) {
                choiceIndex = -1;
                openMenu();
            } else {
                this.keyCode = key;
                handleMenuAction();
            }
        } else if(choiceIndex == 1) {
            choiceIndex = -1;
            openMenu();
        } else if(choiceIndex == 0) {
            choiceIndex = -1;
            game.screenState = 21;
            game.refresh();
            if(!reopen) {
                openScreen(true);
            } else {
                loadResources(true);
            }
        }
        releaseKey();
    }

    // Keys -6, 53 and -5 confirm, -7 goes back.
    public final void handleKeyPress(int key) {
        this.keyCode = key;
        // State 98 listens only for key 48. It then restores the menu and state saved in game and
        // restarts its music track.
        if(screenState == 98) {
            if(key == 48) {
                menuItems = game.savedMenu;
                screenState = game.savedKeyCode;
                game.playTrack(game.music.track, true);
            }
            releaseKey();
            return;
        }
        // While a message is showing, every key is dropped.
        if(messageTimer > 0) {
            releaseKey();
            return;
        }
        switch(screenState) {
            case 18:
                if(game.checkCooldown()) return;
                itemCount = (byte)spawnTable[mode].length;
                short price = 0;
                // The itemCount guard keeps an empty category from indexing spawnTable. Mode 5
                // prices by row index, the other modes by item id.
                if(itemCount != 0) price = priceOf(mode == 5 ? (int)selectedIndex : (int)spawnTable[mode][selectedIndex], true);
                if(subMode == 0) {
                    if((key != -6 && key != 53 && key != -5) || itemCount == 0) {
                        if(key == -7) {
                            icons[4] = null;
                            if(player.ready != 0) {
                                enterScreenState();
                                actionState3 = 4;
                            } else beginTurn(game.menuMode, false);
                        } else {
                            moveCursor(0, spawnTable[mode].length, pageSize);
                            cursorX = 120;
                        }
                    } else if(mode != 0) {
                        // Owning 99 of the item blocks the purchase.
                        if(getTableValue((int)spawnTable[mode][selectedIndex]) == 99) {
                            showSubtitle(holyeyed.str(new StringBuffer().append(labels[8]).append(labels[20]).append(labels[30])), 0);
                        } else if((mode == 5 ? (int)getTableValue(75) : gold) >= price) {
                            subMode = 11;
                            animFrame3 = 1;
                            choiceIndex = 0;
                            menuItems = null;
                            menuItems = new String[1];
                            menuItems[0] = holyeyed.str(new StringBuffer().append(labels[76]).append(labels[97]).append(animFrame3));
                        } else {
                            showSubtitle(holyeyed.str(new StringBuffer().append(labels[21]).append(mode == 5 ? "phù hiệu" : "vàng").append(labels[22]).append(labels[91])), 0);
                            game.refresh();
                            setDelay(500);
                            messageTimer = 0;
                            open(mode == 5 ? 2 : 1, 0);
                        }
                    } else {
                        subMode = 12;
                        animFrame3 = 1;
                        choiceIndex = 0;
                        menuItems = null;
                        menuItems = new String[1];
                        menuItems[0] = holyeyed.str(new StringBuffer().append(labels[76]).append(labels[97]).append(animFrame3));
                    }
                } else if(confirmFlag == 0 && (key == -2 || key == -4)) {
                    if(mode == 0) {
                        // Selling (mode 0) caps the quantity at the amount owned. Buying keeps
                        // owned plus quantity below 99, and mode 2 stays at one.
                        if(animFrame3 < getTableValue((int)spawnTable[mode][selectedIndex])) {
                            animFrame3++;
                            menuItems[0] = holyeyed.str(new StringBuffer().append(labels[76]).append(labels[97]).append(animFrame3));
                        }
                    } else if(mode != 2 && animFrame3 + getTableValue((int)spawnTable[mode][selectedIndex]) < 99) {
                        animFrame3++;
                        menuItems[0] = holyeyed.str(new StringBuffer().append(labels[76]).append(labels[97]).append(animFrame3));
                    }
                } else if(confirmFlag == 0 && (key == -1 || key == -3)) {
                    if(animFrame3 > 1) {
                        animFrame3--;
                        menuItems[0] = holyeyed.str(new StringBuffer().append(labels[76]).append(labels[97]).append(animFrame3));
                    }
                } else if(key != -6 && key != 53 && key != -5) {
                    if(key == -7) {
                        animFrame3 = 0;
                        subMode = 0;
                        choiceIndex = -1;
                        confirmFlag = 0;
                    }
                } else if(mode != 0) {
                    if(confirmFlag == 1) {
                        if(mode == 5 && coinCount > getTableValue(75)) {
                            showSubtitle("Bạn không có đủ huy hiệu!", 0);
                            game.refresh();
                            setDelay(600);
                            messageTimer = 0;
                            open(2, 0);
                            return;
                        }
                        if(mode != 5 && coinCount > gold) {
                            showSubtitle("Bạn đã hết tiền!", 0);
                            game.refresh();
                            setDelay(600);
                            messageTimer = 0;
                            open(1, 0);
                            return;
                        }
                        int i1 = 0;
                        byte learnResult;
                        if(mode == 2) learnResult = learnRecipe(spawnTable[mode][selectedIndex]);
                        else if((learnResult = getTerrainName2(spawnTable[mode][selectedIndex], animFrame3)) == -1) showSubtitle(holyeyed.str(new StringBuffer().append(labels[30]).append(labels[32]).append(labels[44])), 1);
                        else showSubtitle(holyeyed.str(new StringBuffer().append(labels[85]).append(animFrame3).append(labels[101]).append(getTerrainName(spawnTable[mode][selectedIndex]))), 1);
                        // Payment is taken only when the add returns 1, so a failed add costs
                        // nothing.
                        if(learnResult == 1) {
                            if(mode == 5) reduceSkillLevel(75, animFrame3 * price);
                            else gold -= animFrame3 * price;
                        }
                        animFrame3 = 0;
                        subMode = 0;
                        choiceIndex = -1;
                        confirmFlag = 0;
                    } else {
                        confirmFlag = 1;
                        // The first confirm only arms the purchase and records the total. For
                        // example, 3 at a price of 150 makes coinCount 450, and the second confirm
                        // checks that total against funds.
                        coinCount = animFrame3 * price;
                    }
                } else if(spawnTable[mode].length > 0) {
                    short unitPrice = priceOf(spawnTable[mode][selectedIndex], false);
                    if(confirmFlag == 2) {
                        gold += animFrame3 * unitPrice;
                        reduceSkillLevel(spawnTable[mode][selectedIndex], animFrame3);
                        showSubtitle(holyeyed.str(new StringBuffer().append("nhận tiền").append(animFrame3 * unitPrice)), 1);
                        animFrame3 = 0;
                        subMode = 0;
                        choiceIndex = -1;
                        confirmFlag = 0;
                    } else {
                        // Selling uses confirmFlag 2 the same way. The second confirm adds
                        // animFrame3 times the sell price to gold and removes the items.
                        confirmFlag = 2;
                        coinCount = animFrame3 * unitPrice;
                    }
                }
                releaseKey();
                break;
            case 22:
                handleDebugKey();
                break;
            case 25:
                if(game.checkCooldown()) return;
                onIdleKey();
                releaseKey();
                break;
            case 35:
                if(game.checkCooldown()) return;
                handleSelection(party);
                releaseKey();
                break;
            case 45:
                if(game.checkCooldown()) return;
                handleSelection(enemies);
                releaseKey();
                break;
            case 50:
                if(key == 48) {
                    backgroundImages = null;
                    screenState = 0;
                    menuItems = null;
                    openMenu();
                    releaseKey();
                }
                break;
            case 51:
                if(key == 48) {
                    player.pets[0].state = 0;
                    player.stage = 2;
                    releaseKey();
                    player.selection = -1;
                    closeMenu();
                    backgroundImages = null;
                }
                break;
            case 52:
                if(key == -6) screenState = 50;
                break;
            case -80:
                if(game.checkCooldown()) return;
                if((key != -6 && key != 53 && key != -5)) {
                    if(key == -7) {
                        enterScreenState();
                        itemIndex = -1;
                    } else {
                        moveCursor(0, party[0].data[13], 3);
                        pendingCount = selectedIndex;
                        selectSlot(party[0].data[selectedIndex + 14]);
                    }
                } else if(party[0].resources[1] - monsterStats[party[0].data[14 + selectedIndex]][1] >= 0) {
                    // The skill cost monsterStats[id][1] is taken from resources[1] only when the
                    // result stays at or above zero.
                    party[0].resources[1] -= monsterStats[party[0].data[14 + selectedIndex]][1];
                    switchSide(0);
                    selectSlot(-1);
                } else showSubtitle("Giá trị kỹ năng không đủ, vui lòng sử dụng đạo cụ để trả lời。", 0);
                releaseKey();
                break;
            case -70:
                if(game.checkCooldown()) return;
                // While status 2 holds, any key only sets subMode 16, and the early return skips
                // releaseKey.
                if(party[0].statusEffects[0][0] == 2) {
                    subMode = 16;
                    return;
                }
                // The first key while bonusFlag is 0 is swallowed and only arms input for the next
                // key.
                if(bonusFlag == 0) {
                    bonusFlag = 1;
                    return;
                }
                if(subMode != 0) return;
                if(key != -6 && key != 53 && key != -5) {
                    navigate(menuItems.length, 16, 1, 0);
                } else if(actionState3 == 0) {
                    startAttack();
                } else if(actionState3 == 1) {
                    actionState2 = 1;
                    cachedImage = buttonImages[0];
                    openSkillView();
                } else if(actionState3 == 2) {
                    // Status 4 blocks the monster swap.
                    if(party[0].statusEffects[0][0] == 4) {
                        showSubtitle(holyeyed.str(new StringBuffer()
                            .append("Trạng thái bị giam cầm, không thể trao đổi quái vật")
                            .append(labels[91])), 0);
                        return;
                    }
                    actionState2 = 0;
                    selectedIndex = 0;
                    scrollOffset = 0;
                    cachedImage = buttonImages[0];
                    openBattleMenu();
                } else if(actionState3 == 3) {
                    // Only battle type 2 allows an escape attempt.
                    if(battleType == 2) {
                        // A roll below this chance escapes. With our data[2] at 50 and the foe's
                        // at 70 the chance is 40, so a roll of 40 or more fails.
                        short chance = (short)(party[0].data[2] - selectedUnit.data[2] + 60);
                        int escapeResult = 0;
                        if(GameCanvas.random(100) >= chance) escapeResult = 1;
                        // A data[19] of 70 always escapes, and it is tested first, so it overrides
                        // status 3 and 4.
                        if(party[0].data[19] == 70) escapeResult = 0;
                        else if(party[0].statusEffects[0][0] == 3 || party[0].statusEffects[0][0] == 4) escapeResult = 2;
                        if(escapeResult == 0) {
                            endBattle();
                            resetField();
                            closeMenu();
                        } else if(escapeResult == 1) {
                            subMode = 16;
                            showSubtitle(holyeyed.str(new StringBuffer().append(labels[56]).append(labels[126])), 0);
                        } else {
                            showSubtitle(holyeyed.str(new StringBuffer().append("bởi quái vật")
                                .append(party[0].statusEffects[0][0] == 4 ? "bỏ tù" : "quyến rũ mắt điện")
                                .append("không lối thoát")), 0);
                        }
                    } else showSubtitle(holyeyed.str(new StringBuffer().append(labels[8]).append(labels[56])), 0);
                } else if(actionState3 == 4) {
                    player.ready = 1;
                    openPanel(1);
                }
                releaseKey();
                break;
            case -40:
                releaseKey();
                break;
            case 55:
                if(game.checkCooldown()) return;
                handleSelect();
                releaseKey();
                break;
            case -15:
                if(game.checkCooldown()) return;
                if(choiceIndex >= 0) {
                    if((key != -6 && key != 53 && key != -5) || lastSelection != -1) {
                        if(key == -7) break;
                        handleMenuAction();
                    } else {
                        menuItems = new String[]
                            {
                                labels[112], labels[113]
                            };
                        // The first confirm swaps in a two-option menu and remembers the picked
                        // row in lastSelection. Later keys go to handleMenuAction.
                        lastSelection = choiceIndex;
                        choiceIndex = 0;
                    }
                }
                break;
            case -10:
                player.handleKey(key);
                break;
            case 60:
                releaseKey();
                screenState = 61;
                // Choice 0 here is labels[113], which handleConfirm treats as going ahead.
                menuItems = new String[]
                    {
                        labels[113], labels[112]
                    };
                choiceIndex = 0;
                break;
            case 61:
                handleConfirm(key, true);
                break;
            case 65:
                if(game.checkCooldown()) return;
                handleMenuAction();
                releaseKey();
                break;
            case 66:
                if(game.checkCooldown()) return;
                if(extraData != null && (key == -6 || key == 53 || key == -5)) {
                    byte recipeId = recipeTable[extraData[selectedIndex]][0];
                    getTableValue(selectedIndex);
                    // Crafting takes two presses. The first sets confirmFlag 1 and the second
                    // acts.
                    if(confirmFlag == 1) {
                        confirmFlag = 0;
                        if(subMode == 0) {
                            // Ingredients are taken only when captureMonster does not return -1. A
                            // recipe row holds the result id at [0], then id and amount pairs at
                            // 1-2 and 3-4. i << 1 gives indexes 3 and 4 for i = 1.
                            if(captureMonster(recipeId, 1, 1) != -1) for(int i = 0; i < 2; i++) {
                                reduceSkillLevel(recipeTable[extraData[selectedIndex]][1 + (i << 1)], recipeTable[extraData[selectedIndex]][2 + (i << 1)]);
                            }
                        } else if(subMode == 1) showSubtitle(holyeyed.str(new StringBuffer().append("Nguyên liệu không đủ, không luyện được pet").append(labels[91])), 0);
                    } else confirmFlag = 1;
                } else if(key == -7) {
                    if(confirmFlag == 0) {
                        menuItems = null;
                        releaseKey();
                        resetBattle4();
                        selectedIndex = 4;
                    } else confirmFlag = 0;
                } else if(confirmFlag == 0 && extraData != null) {
                    moveCursor(0, extraData.length, pageSize);
                    getTableValue(selectedIndex);
                    cursorX = 120;
                }
                releaseKey();
                break;
            case 67:
                if(key == -7) {
                    openMainMenu(false);
                    releaseKey();
                }
                releaseKey();
                break;
            case 68:
                if(game.checkCooldown()) return;
                handleItemSelect();
                releaseKey();
                break;
            case 69:
                if(game.checkCooldown()) return;
                handleSubmenu();
                break;
            case 70:
                handleMenuKey2(key);
                break;
            case 71:
                handleKey(key);
                break;
            case 97:
                if(game.checkCooldown()) return;
                handleCheatKey(key);
                if(key != -6 && key != 53 && key != -5) {
                    if(key == -7) {
                        if(confirmFlag == 0) {
                            menuItems = null;
                            beginTurn(game.menuMode, true);
                        } else confirmFlag = 0;
                    } else if(confirmFlag == 0) {
                        if(key == -3 || key == -4) {
                            // Left and right flip between page 0 and page 1 and reload that page's
                            // items.
                            actionState3 ^= 1;
                            selectedIndex = 0;
                            loadMenuItems(actionState3);
                        } else selectedIndex = wrapCursor(selectedIndex, 0, menuItems.length - 2, key);
                    }
                } else if(actionState3 == 0) {
                    // Entry 0 on page 0, and entries 0 and 3 on page 1, need a second confirm.
                    // confirmFlag 1, 2 and 3 mark which one is armed, and back clears an armed
                    // confirm before leaving.
                    if(selectedIndex == 0) {
                        if(confirmFlag == 1) {
                            screenState = 100;
                            step = 0;
                            confirmFlag = 0;
                        } else confirmFlag = 1;
                    } else if(selectedIndex == 1) {
                        if(null == party[0]) {
                            showSubtitle(holyeyed.str(new StringBuffer().append("hiện tại không có quái vật").append(labels[91])), 0);
                            return;
                        }
                        selectedIndex = 0;
                        openBattleMenu();
                    } else if(selectedIndex == 2) {
                        subMode = 9;
                        openSkillView();
                    } else if(selectedIndex == 3) openMainMenu(true);
                    else if(selectedIndex == 4) openInfoView();
                    else if(selectedIndex == 5) {
                        beginTurn(game.menuMode, true);
                        menuItems = null;
                    } else if(selectedIndex == 6);
                } else if(selectedIndex == 0) {
                    if(confirmFlag == 2) {
                        game.screenState = 21;
                        game.refresh();
                        dropTable2 = null;
                        player = null;
                        loadResources(true);
                        confirmFlag = 0;
                    } else confirmFlag = 2;
                } else if(selectedIndex == 1) game.openHelp(1);
                else if(selectedIndex == 2) game.adjustVolume(0);
                else if(selectedIndex == 3) {
                    if(confirmFlag == 3) {
                        screenState = 0;
                        menuItems = null;
                        openMenu();
                        confirmFlag = 0;
                    } else confirmFlag = 3;
                }
                releaseKey();
                break;
            case 99:
                handler.handleKey(key);
                break;
            case 101:
                handleMenuKey(key);
                releaseKey();
                break;
            case 102:
                handleLearnKey(key);
                releaseKey();
                break;
            default:
                break;
        }
        // This line is reached only through break. Cases that return early, on cooldown or
        // otherwise, skip this release.
        if(key == -6 || key == 53 || key == -5 || key == -7) releaseKey();
    }

    private void rebuildSpawnTable() {
        // Only mode 0 is rebuilt.
        if(mode != 0) return;
        spawnTable[mode] = null;
        // Joins the first byte of every entry in the three categories, in category order. Counts
        // 2, 0 and 3 give five entries.
        spawnTable[mode] = new byte[categoryCounts[0] + categoryCounts[1] + categoryCounts[2]];
        int pos = 0;
        for(int i = 0; i < 3; i++) {
            for(int j = 0; j < categoryCounts[i]; j++) {
                spawnTable[mode][pos] = itemTable[i][j][0];
                pos++;
            }
        }
    }

    private void handleItemSelect() {
        if(choiceIndex == -1) {
            // Only discovered entries open. detailFlag is the offset of the current category's
            // first row.
            if((keyCode == -6 || keyCode == 53 || keyCode == -5) && discovered[detailFlag + selectedIndex] != 0) {
                animFrame3 = selectedIndex;
                buttonImages[0] = getMonsterImage(detailFlag + selectedIndex);
                openDetailView();
                return;
            }
            if(keyCode == -7) {
                menuItems = null;
                resetBattle4();
                selectedIndex = 3;
                restoreMenu(true);
                return;
            }
            if(keyCode == -3 || keyCode == -4) {
                byte[] levels =
                {
                    14, 14, 15, 14, 16
                };
                // Mask 17 sets both bits, so left and right change category and up and down move
                // the row.
                navigate(classNames.length - 2, 17, 1, 0);
                scrollOffset = 0;
                // detailFlag becomes the first row whose column 6 equals the new category. With no
                // match it keeps its old value.
                for(byte k = 0; k < costTable2.length; k++) if(costTable2[k][6] == actionState3) {
                    detailFlag = k;
                    break;
                }
                // levels has five entries, so the category index must stay below 5 and
                // classNames.length - 2 at most 5.
                itemCount = (byte)levels[actionState3];
                return;
            }
            pageSize = 8;
            moveCursor(0, itemCount, pageSize);
        } else handleMenuAction();
    }

    private void addSkillTo(Unit target, int skill) {
        // Appends at index 14 + count and then bumps data[13]. Nothing here checks for room, so
        // callers must.
        target.data[14 + target.data[13]] = (byte)skill;
        target.data[13]++;
        showSubtitle(holyeyed.str(new StringBuffer().append(getUnitTypeName(target.data[0])).append(labels[127]).append(getSkillName((byte)skill))), 0);
    }
}
