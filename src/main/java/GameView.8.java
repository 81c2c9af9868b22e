import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Image;

public final class GameView extends BaseScreen
{
    
    public DirectGraphics directGraphics;
    public GameCanvas game;
    public String statusText = "0";
    public Player player;
    public Unit[] party;
    public Unit[] units;
    public Unit[] enemies;
    private Unit attacker;
    private Unit selectedUnit;
    public javax.microedition.lcdui.Image[] icons;
    public javax.microedition.lcdui.Image[] buttonImages = null;
    private short attackDelay;
    private short[] basePrices;
    private int cursorX;
    private int cursorY;
    private int counter;
    private int cursor2;
    public int gold = 1000;
    public int readPos;
    public byte[] discovered;
    public byte actionState2 = 0;
    public byte actionState3;
    public byte selectedIndex;
    public byte animFrame3;
    public byte scrollOffset;
    public byte phase;
    public byte partySize;
    public byte[][] animFrames;
    public byte captureCount;
    public byte menuState;
    public byte step;
    public static byte gameState = 1;
    private byte mode = 0;
    private byte messageTop;
    private byte pendingIndex;
    private byte savedScroll;
    private byte breedTimer;
    private byte breedSlot;
    private byte difficulty = 2;
    private byte itemCount;
    private byte[][][] itemTable;
    private byte[] categoryCounts;
    private byte[] turnOrder;
    public String[] menuItems;
    private String actionText;
    public byte bgOffset = 0;
    public byte lastCommand = -2;
    private byte currentLevel;
    private byte direction;
    private byte cursorStep;
    public byte confirmFlag = 0;
    public byte blinkFrame = 0;
    private byte pageSize = 8;
    private Unit activeCreature;
    private javax.microedition.lcdui.Image cachedImage = null;
    private byte lastSelection = -1;
    private byte itemIndex = -1;
    public javax.microedition.lcdui.Image[] arrowImages = null;
    private javax.microedition.lcdui.Image[] effectImages2 = null;
    private byte effectType;
    private byte effectTarget;
    private byte[] barThresholds = {
        100, 110, 115, 120
    };
    private byte pendingCount = 0;
    private byte chosenSkill;
    public byte messageTimer;
    public String[] labels;
    private String[] statNames;
    private byte[][] monsterStats;
    public byte lastAction;
    
    private void refreshLeadIcon()
    {
        // The old image is dropped before loading, so two images need not be held at once.
        buttonImages[0] = null;
        buttonImages[0] = getMonsterImage(activeCreature.stats[0]);
    }
    
    public final void loadTargetImage()
    {
        buttonImages[1] = null;
        buttonImages[1] = getMonsterImage(selectedUnit.stats[0]);
    }
    
    private void loadSelectIcon(boolean flag)
    {
        icons[2] = loadBattleImage(flag ? 40 : 36);
    }
    
    private void drawStep(byte flags, int extra)
    {
        // cursorX moves by breedTimer and cursorY by breedSlot minus difficulty. breedSlot then
        // changes by extra, which bends the path. Example: breedSlot 5 with difficulty 2 moves
        // down 3; with extra -1 the next step moves down 2.
        cursorX += breedTimer;
        cursorY += ((int) breedSlot - (int) difficulty);
        if ((flags & 1) == 0)
        {
            graphics.drawImage(icons[2], cursorX, cursorY, 20);
        } else
        {

            // DirectGraphics manipulation 90 draws the icon rotated by 90 degrees when bit 0 of
            // flags is set.
            directGraphics.drawImage(icons[2], cursorX, cursorY, 20, 90);
        }
        breedSlot += extra;
    }

    public static void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor, int anchor)
    {
        // Four copies offset by one pixel form the outline. The text is drawn last so it sits on
        // top, and textColor stays as the current color.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    private void drawMenuLabels()
    {
        for (byte index = 0; index < menuItems.length; index++)
        {
            // Items form pairs: selectedIndex picks the pair and actionState3 the member, so
            // actionState3 must be 0 or 1. Example: selectedIndex 1 with actionState3 1 highlights
            // item 3.
            if ((int) ((int) (selectedIndex << 1) | (int) actionState3) == (int) index)
            {
                drawOutlinedText(menuItems[index], 40 + 40 * index, 277, 29879, 16777215, 20);
                graphics.setColor(16777215);
                // 16384 is DirectGraphics FLIP_VERTICAL.
                directGraphics.drawImage(arrowImages[3], 53 + 40 * index, 302, 17, 16384);
            } else
            {
                graphics.setColor(16773571);
                graphics.drawString(menuItems[index], 40 + 40 * index, 282, 20);
            }
        }
    }

    private void openMenu()
    {
        // stats[9] below 75 only triggers a warning; the menu opens regardless.
        if (party[0].stats[9] < 75)
        {
            showSubtitle(holyeyed.str(new StringBuffer().append("h\u1ee9ng th\u00fa v\u1eadt nu\u00f4i th\u1ea5p").append(labels[91]).append("S\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng gi\u1ea3m \u0111i r\u1ea5t nhi\u1ec1u").append(labels[91])), 0);
        }
        gameState = -80;
        actionState3 = 0;
        // Selection and scroll both start at pendingCount.
        scrollOffset = selectedIndex = pendingCount;
        if (mode != 32)
        {
            selectSlot(party[0].stats[(int) selectedIndex + 14]);
        }
        step = 0;
        pageSize = 7;
        menuItems = null;
        // stats[13] is the number of skills, which are stored from stats[14] onward.
        menuItems = new String[party[0].stats[13]];
        for (byte i = 0; i < (int) menuItems.length; i++)
        {
            menuItems[i] = getSkillName(party[0].stats[(int) i + 14]);
        }
    }

    private void drawPartyList()
    {
        short rowY = 268;
        itemCount = party[0].stats[13];
        // Shows up to three rows starting at the current scroll position
        for (byte row = scrollOffset;
                (int) row < (int) scrollOffset + 3 &&
                        (int) row < (int) party[0].stats[13];
                row++)
        {
            currentLevel = party[0].stats[14 + (int) row];

            if ((int) row == (int) selectedIndex)
            {
                // The highlighted row is drawn 18 pixels higher with a top-left anchor. Other rows
                // use anchor 68, baseline-left.
                drawOutlinedText(menuItems[row], 32, (int) rowY - 18, 29879, 16777215, 20);
                // statNames is indexed by skill id divided by 5, so ids 10 to 14 share
                // statNames[2].
                drawOutlinedText(holyeyed.str(new StringBuffer().append(labels[94]).append(statNames[currentLevel / 5]).append(labels[95])), 115, rowY - 18 + 1, 29879, 16777215, 20);
                // A nonzero monsterStats[id][1] is shown as an MP cost.
                if (monsterStats[party[0].stats[14 + (int) row]][1] != 0)
                {
                    drawOutlinedText(holyeyed.str(new StringBuffer().append("").append(monsterStats[party[0].stats[14 + (int) row]][1]).append("MP")), 160, rowY - 18 + 1, 29879, 16777215, 20);
                }
            } else
            {
                graphics.setColor(16773571);
                graphics.drawString(menuItems[row], 27, rowY, 68);
                graphics.drawString(holyeyed.str(new StringBuffer().append(labels[94]).append(statNames[currentLevel / 5]).append(labels[95])), 110, rowY, 68);
                if (monsterStats[party[0].stats[14 + (int) row]][1] != 0)
                {
                    graphics.drawString(holyeyed.str(new StringBuffer().append("").append(monsterStats[party[0].stats[14 + (int) row]][1]).append("MP")), 155, rowY, 68);
                }
            }
            rowY += 20;
        }
        drawScrollArrowsIfNeeded(10, 265, 15);
    }

    private void clearSelection()
    {
        pendingIndex = 0;
        selectedUnit = null;
        units = null;
        buttonImages[1] = null;
        buttonImages[0] = null;
        direction = 0;
        turnOrder = null;
    }
    
    public final javax.microedition.lcdui.Image getMonsterImage(int id)
    {
        // Every monster image fetch also empties icons[4].
        icons[4] = null;
        return loadImageSection("mon.i", id);
    }
    
    public final void loadEffectImages(int from, int to)
    {
        if (null == effectImages2)
        {
            // The array is allocated once with 170 slots. Images load into [from, to), so to must
            // not exceed 170.
            effectImages2 = new javax.microedition.lcdui.Image[170];
        }
        for (short index = (short) from; (int) index < (int) to; index++)
        {
            effectImages2[index] = GameCanvas.loadImage(holyeyed.str(new StringBuffer().append("/magic/").append(index).append(".png")));
        }
    }
    
    private void onIdle()
    {
    }
    
    private void initBattle()
    {
        loadFormation();
        loadSelectIcon(true);
        loadTeam(0);
        loadTeam(1);
        loadExtra();
        loadFlags();
    }
    
    public final byte useItem(int unit)
    {
        // The kind is read first because removal shifts later monsters into this slot.
        byte kind = party[unit].stats[0];
        if ((int) removeFromParty(unit) != -1)
        {
            showSubtitle(holyeyed.str(new StringBuffer().append(labels[23]).append("v\u1eadt c\u01b0ng").append(getUnitTypeName(kind))), 0);
            return 1;
        } else
        {
            showSubtitle(holyeyed.str(new StringBuffer().append(labels[96]).append(labels[54]).append("v\u1eadt c\u01b0ng")), 0);
            return -1;
        }
    }

    private byte removeFromParty(int unit)
    {
        byte index;
        // The last monster in the party is never removed; -1 reports the refusal.
        if ((int) partySize > 1)
        {
            // A held item goes back into the inventory before the monster is dropped.
            if ((int) party[unit].stats[8] != -1)
            {
                addSkillLevel(party[unit].stats[8], 1);
            }
            party[unit] = null;
            index = (byte) unit;
            // Later entries shift down one slot to keep the party packed from index 0.
            while ((int) index < (int) partySize - 1)
            {
                party[index] = party[index + 1];
                index++;
            }
            partySize--;
            return 1;
        }
        return -1;
    }

    private static void resetMonsterStats(Unit unit)
    {
        unit.statusEffects = (byte[][]) null;
        unit.statusEffects = new byte[1][3];
        unit.statusEffects[0][0] = 6;
        unit.vitals[1] = unit.vitals[3];
        unit.vitals[0] = unit.vitals[2];
    }
    
    private void finishTraining()
    {
        for (int index = 0; index < partySize; index++)
        {
            party[index].vitals[0] = party[index].vitals[2];
            resetMonsterStats(party[index]);
        }
        player.healedFlag = 1;
        showSubtitle("Th\u00fa c\u01b0ng b\u1ea1n \u0111ang mang \u0111\u00e3 tr\u1ea3 l\u1eddi\u3002", 0);
    }
    public final byte findMonster(int kind, int minLevel, int minHp)
    {
        int count = 0;
        byte index;
        for (index = 0; (int) index < (int) partySize; index++)
        {
            if ((int) party[index].stats[0] == (int) kind && (int) party[index].stats[2] >= (int) minLevel && (int) party[index].stats[9] >= (int) minHp)
            {
                byte found = index;
                return index;
            }
        }
        return -1;
    }

    public final byte captureMonster(int kind, int level, int hp)
    {
        selectedUnit = new Unit(this, kind, level, hp);
        // Refused only when both storage (70) and party (5) are full. Otherwise addCapturedMonster
        // places the monster and 1 is returned.
        if (captureCount == 70 && partySize == 5)
        {
            showSubtitle(holyeyed.str(new StringBuffer().append(labels[43]).append("v\u1eadt c\u01b0ng").append(labels[44])), 0);
            return -1;
        }
        // addCapturedMonster returns 0 for a party slot and 1 for storage, so any result but 1
        // gets the party message.
        if ((int) addCapturedMonster() != 1)
        {
            showSubtitle(holyeyed.str(new StringBuffer().append(labels[25]).append("v\u1eadt c\u01b0ng").append(getUnitTypeName((byte) kind))), 0);
        } else
        {
            showSubtitle(holyeyed.str(new StringBuffer().append("mang \u0111\u1ea7y \u0111\u1ee7,").append(getUnitTypeName(selectedUnit.stats[0])).append("Chuy\u1ec3n sang l\u01b0u k\u00fd").append(labels[91])), 0);
        }
        return 1;
    }

    private byte addCapturedMonster()
    {
        // A value of 2 in discovered marks a kind as caught. Both counters grow only on the first
        // catch of each kind.
        if ((int) discovered[selectedUnit.stats[0]] != 2)
        {
            discovered[selectedUnit.stats[0]] = 2;
            player.counters[18]++;
            player.counters[17]++;
            // Reaching 73 distinct kinds triggers the completion message, a redraw and a pause.
            if ((int) player.counters[17] == 73)
            {
                showSubtitle(holyeyed.str(new StringBuffer().append("Xin ch\u00fac m\u1eebng, b\u1ea1n \u0111\u00e3 thu th\u1eadp t\u1ea5t c\u1ea3 c\u00e1c v\u1eadt nu\u00f4i").append(labels[91])), 0);
                game.refresh();
                setDelay(600);
            }
        }
        // The party holds at most five monsters. Further catches go to storage, up to 70.
        if ((int) partySize < 5)
        {
            party[partySize] = selectedUnit;
            Unit.setMode(party[partySize], 1);
            partySize++;
            return 0;
        }
        // Party is full: the new monster goes to storage
        if ((int) captureCount < 70)
        {
            resetMonsterStats(selectedUnit);
            drawMessage(holyeyed.str(new StringBuffer().append("mang \u0111\u1ea7y \u0111\u1ee7,").append(getUnitTypeName(selectedUnit.stats[0])).append("Chuy\u1ec3n sang l\u01b0u k\u00fd").append(labels[91])), 8, 252);
            enemies[captureCount] = selectedUnit;
            Unit.setMode(enemies[captureCount], 1);
            captureCount++;
            return 1;
        }
        return -1;
    }
    
    // Maps an item id to its inventory category
    private void classifyLevel(int level)
    {
        // Item 51 is grouped with 19 to 29. Examples: 10 goes to category 0, 25 and 51 to 1, 40 to
        // 2, 60 to 3, and anything above 72 to 2.
        if (level == 51 || level >= 19 && level < 30)
        {
            effectType = 1;
            return;
        }
        if (level < 19)
        {
            effectType = 0;
            return;
        }
        if (level >= 52 && level <= 72)
        {
            effectType = 3;
            return;
        }
        else
        {
            effectType = 2;
            return;
        }
    }
    
    public final boolean hasSkill(int skill)
    {
        // Leaves effectType and effectTarget set for the caller. effectTarget is -1 when the item
        // is not held.
        classifyLevel(skill);
        for (byte index = 0; (int) index < (int) ((byte) categoryCounts[effectType]); index++)
        {
            if (itemTable[effectType][index][0] == skill)
            {
                effectTarget = index;
                return true;
            }
        }
        effectTarget = -1;
        return false;
    }

    public final byte changeGold(int delta)
    {
        // delta counts hundreds of gold. A gain is always taken; a loss is taken only when gold
        // covers it, e.g. delta -3 needs at least 300 gold. Returns 1 on a change and 2 when gold
        // is short.
        if (delta > 0 || gold + delta * 100 >= 0)
        {
            gold += delta * 100;
            if (delta * 100 > 0)
            {
                showSubtitle(holyeyed.str(new StringBuffer().append(labels[25]).append("v\u00e0ng").append(delta * 100)), 0);
            } else
            {
                showSubtitle(holyeyed.str(new StringBuffer().append("m\u1ea5t ti\u1ec1n").append(-delta * 100)), 0);
            }
            return 1;
        } else
        {
            showSubtitle(holyeyed.str(new StringBuffer().append("kh\u00f4ng \u0111\u1ee7 ti\u1ec1n").append(labels[91])), 0);
            return 2;
        }
    }

    public final byte teachSkill(int skill, int level)
    {
        if ((int) addSkillLevel(skill, level) == 1)
        {
            showSubtitle(holyeyed.str(new StringBuffer().append(labels[25]).append("\u201c").append(getTip((byte) skill)).append("\u201d").append(level).append(labels[101])), 0);
            return 1;
        } else
        {
            showSubtitle(holyeyed.str(new StringBuffer().append(labels[30]).append(labels[32]).append(labels[44])), 0);
            return -1;
        }
    }

    public final byte addSkillLevel(int skill, int amount)
    {
        // hasSkill is called for its side effects. It sets effectType to the item's category and
        // effectTarget to its row, or to -1 when the item is absent.
        hasSkill(skill);
        if ((int) effectTarget != -1)
        {
            // Stacks are capped at 99. When the cap is hit, the excess is dropped and -1 is
            // returned after the warning.
            itemTable[effectType][effectTarget][1] += amount;
            if ((int) itemTable[effectType][effectTarget][1] > 99)
            {
                itemTable[effectType][effectTarget][1] = 99;
                showSubtitle(holyeyed.str(new StringBuffer().append(getTip(itemTable[effectType][effectTarget][0])).append("  ").append(labels[44])), 1);
                return -1;
            }
        } else
        {
            // A new item goes into the first free row of its category, which categoryCounts marks.
            itemTable[effectType][categoryCounts[effectType]][0] = (byte) skill;
            itemTable[effectType][categoryCounts[effectType]][1] = (byte) amount;
            effectTarget = categoryCounts[effectType];
            categoryCounts[effectType]++;
        }
        return 1;
    }

    public final void reduceSkillLevel(int skill, int amount)
    {
        hasSkill(skill);
        if ((int) effectTarget != -1)
        {
            // A stack smaller than the amount is left unchanged.
            if ((int) itemTable[effectType][effectTarget][1] >= amount)
            {
                itemTable[effectType][effectTarget][1] -= amount;
            }
            // removeSkill relies on effectTarget still pointing at this entry.
            if (itemTable[effectType][effectTarget][1] == 0)
            {
                removeSkill();
            }
        }
    }

    private void toggleItemEffect(int effect, int unit, boolean apply)
    {
        if ((int) party[unit].stats[8] != -1)
        {
            // This message reads the item picked in the menu through effectType and effectTarget.
            // It must run before addSkillLevel below, which points both fields at the returned
            // item instead.
            showSubtitle(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[unit].stats[0])).append(labels[63]).append(getTip(party[unit].stats[8])).append(labels[97]).append(labels[36]).append(getTip(itemTable[effectType][effectTarget][0]))), 1);
            addSkillLevel(party[unit].stats[8], 1);
            if ((int) party[unit].stats[8] >= 19 && (int) party[unit].stats[8] <= 22)
            {
                switch (party[unit].stats[8])
                {
                    case 19: // '\023'
                        party[unit].stats[4] -= party[unit].stats[20];
                        break;

                    case 20: // '\024'
                        party[unit].stats[3] -= party[unit].stats[20];
                        break;

                    case 21: // '\025'
                        party[unit].vitals[2] -= party[unit].stats[20];
                        // Lowering the maximum can leave the current value above it, so the
                        // current value is clamped down.
                        if ((int) party[unit].vitals[0] > (int) party[unit].vitals[2])
                        {
                            party[unit].vitals[0] = party[unit].vitals[2];
                        }
                        break;

                    case 22: // '\026'
                        party[unit].vitals[3] -= party[unit].stats[20];
                        if ((int) party[unit].vitals[1] > (int) party[unit].vitals[3])
                        {
                            party[unit].vitals[1] = party[unit].vitals[3];
                        }
                        break;
                }
            }
            party[unit].stats[8] = -1;
            if (apply)
            {
                // The held item is now cleared, so this one recursive call takes the equip branch
                // for the new item. Passing false stops any further recursion.
                toggleItemEffect(effect, unit, false);
            }
        } else
        {
            showSubtitle(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[unit].stats[0])).append(labels[36]).append(getTip(effect))), 1);
            party[unit].stats[8] = (byte) effect;
            if (effect >= 19 && effect <= 22)
            {
                switch (effect)
                {
                    case 19: // '\023'
                        // The bonus is kept in stats[20] so unequipping subtracts exactly what was
                        // added, even if the base stat changed meanwhile. Example: stats[4] of 60
                        // gives 60 * 15 / 100 = 9.
                        party[unit].stats[20] = (byte) ((int) (party[unit].stats[4] * 15) / 100);
                        party[unit].stats[4] += party[unit].stats[20];
                        break;

                    case 20: // '\024'
                        party[unit].stats[20] = (byte) ((int) (party[unit].stats[3] * 15) / 100);
                        party[unit].stats[3] += party[unit].stats[20];
                        break;

                    case 21: // '\025'
                        // The two vital maxima get 20 percent instead of 15. A maximum of 90 gives
                        // a bonus of 18.
                        party[unit].stats[20] = (byte) ((int) (party[unit].vitals[2] * 20) / 100);
                        party[unit].vitals[2] += party[unit].stats[20];
                        break;

                    case 22: // '\026'
                        party[unit].stats[20] = (byte) ((int) (party[unit].vitals[3] * 20) / 100);
                        party[unit].vitals[3] += party[unit].stats[20];
                        break;
                }
            }
            reduceSkillLevel(effect, 1);
        }
    }

    private void removeSkill()
    {
        for (int index = effectTarget; index < (int) categoryCounts[effectType] - 1; index++)
        {
            itemTable[effectType][index] = itemTable[effectType][index + 1];
        }
        // After the shift, the last two rows share one array. A fresh row keeps the vacated slot
        // from aliasing the entry now before it.
        itemTable[effectType][categoryCounts[effectType] - 1] = new byte[2];
        categoryCounts[effectType]--;
        refreshSkillList();
    }

    private void showPrompt(String text)
    {
        messageTop = 35;
        gameState = 16;
        messageTimer = 3;
        showSubtitle(text, 1);
        animFrame3 = 0;
    }
    
    private void showChoiceMessage(String text)
    {
        if (actionState2 == 1)
        {
            messageTop = -70;
            mode = 16;
        } else
        {
            messageTop = 25;
            scrollOffset = savedScroll;
        }
        gameState = 16;
        showSubtitle(text, 1);
        // Every successful item use passes through here and consumes one of the item, so
        // effectType and effectTarget must still point at it. Failure paths use showPrompt and
        // keep the item.
        reduceSkillLevel(itemTable[effectType][effectTarget][0], 1);
        animFrame3 = 0;
    }
    
    private void attackWithMonster(int percent)
    {
        if ((int) party[animFrame3].vitals[1] < (int) party[animFrame3].vitals[3] && (int) party[animFrame3].vitals[0] > 0)
        {
            int amount;
            // Restores percent of the maximum in vitals[3], only while the value is below that
            // maximum and vitals[0] is above zero. Example: 50 percent of a maximum of 80 adds 40.
            raiseStat(amount = percent * party[animFrame3].vitals[3] / 100, party[animFrame3]);
            // The bar is 50 pixels wide when full; 30 of 80 draws 30 * 50 / 80 = 18 pixels.
            drawStepLines(33, 201, party[animFrame3].vitals[1] * 50 / party[animFrame3].vitals[3], 6067450, 3);
            showChoiceMessage(holyeyed.str(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[1]).append(getTip(itemTable[effectType][effectTarget][0]))));
            return;
        }
        if (party[animFrame3].vitals[1] == 0)
        {
            showPrompt(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[7]).append(labels[90]).append(labels[1]).append(labels[24])));
            return;
        } else
        {
            showPrompt(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[1]).append(labels[24])));
            return;
        }
    }
    
    private void restoreHp(int percent, int bonus)
    {
        if ((int) party[animFrame3].vitals[0] < (int) party[animFrame3].vitals[2] && (int) party[animFrame3].vitals[0] > 0)
        {
            // The flat bonus adds to the percentage. Item 0 on a maximum of 90 heals 20 + 27 = 47.
            raiseHealth(bonus + percent * party[animFrame3].vitals[2] / 100, party[animFrame3]);
            drawStepLines(33, 187, party[animFrame3].vitals[0] * 50 / party[animFrame3].vitals[2], 2609259, 3);
            showChoiceMessage(holyeyed.str(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[1]).append(getTip(itemTable[effectType][effectTarget][0]))));
            return;
        }
        if (party[animFrame3].vitals[0] == 0)
        {
            showPrompt(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[7]).append(labels[90]).append(labels[1]).append(labels[24])));
            return;
        } else
        {
            showPrompt(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[1]).append(labels[24])));
            return;
        }
    }
    
    private void applyStatBoost()
    {
        party[animFrame3].statusEffects[0][0] = 6;
        party[animFrame3].statusEffects[0][1] = 0;
        showChoiceMessage(holyeyed.str(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[1]).append(getTip(itemTable[effectType][effectTarget][0]))));
    }

    private void reviveMonster(int percent)
    {
        // Only a monster at zero or below can be revived. It gets percent of both maxima back, and
        // its status list is reset to the single entry 6.
        if (party[animFrame3].vitals[0] < 1)
        {
            raiseStat(percent * party[animFrame3].vitals[3] / 100, party[animFrame3]);
            raiseHealth(percent * party[animFrame3].vitals[2] / 100, party[animFrame3]);
            party[animFrame3].statusEffects = new byte[1][3];
            party[animFrame3].statusEffects[0][0] = 6;
            showChoiceMessage(holyeyed.str(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[1]).append(getTip(itemTable[effectType][effectTarget][0]))));
            return;
        } else
        {
            showPrompt(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[39]).append("ch\u1ebft")));
            return;
        }
    }

    private void restoreStamina(int amount)
    {
        // The cap comes from barThresholds indexed by stats[7], so stats[7] must be 0 to 3.
        // Example: with a cap of 115, stats[9] at 105 and amount 15 ends at 115, not 120.
        if ((int) party[animFrame3].stats[9] < (int) barThresholds[party[animFrame3].stats[7]] &&
                (int) party[animFrame3].vitals[0] > 0)
        {
            // An amount of -1 fills the bar to its cap.
            if (amount == -1)
                party[animFrame3].stats[9] = barThresholds[party[animFrame3].stats[7]];
            else
            if ((int) party[animFrame3].stats[9] + amount > (int) barThresholds[party[animFrame3].stats[7]])
                party[animFrame3].stats[9] = barThresholds[party[animFrame3].stats[7]];
            else
                party[animFrame3].stats[9] += amount;
            drawStatBar(party[animFrame3], 42, 160);
            showChoiceMessage(holyeyed.str(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[1]).append(getTip(itemTable[effectType][effectTarget][0]))));
            return;
        }
        if (party[animFrame3].vitals[0] > 0)
        {
            showPrompt(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append("\u0111\u1ea7y ph\u1ea5n kh\u00edch")));
            return;
        } else
        {
            showPrompt(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append(labels[7]).append(labels[90]).append(labels[1]).append(labels[24])));
            return;
        }
    }
    
    private void learnSkill()
    {
        if (itemTable[effectType][effectTarget][0] != 71 && itemTable[effectType][effectTarget][0] != 72)
        {
            party[animFrame3].stats[19] = itemTable[effectType][effectTarget][0];
            showChoiceMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append("\u0111\u00e3 h\u1ecdc").append(getTip(itemTable[effectType][effectTarget][0]))));
        } else
        {
            // Items 71 and 72 set stats[10] to 5 and 6. Any other item id is written into
            // stats[19].
            party[animFrame3].stats[10] = (byte) ((itemTable[effectType][effectTarget][0] - 71) + 5);
            showChoiceMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[animFrame3].stats[0])).append("th\u00e0nh th\u1ea1o").append(getTip(itemTable[effectType][effectTarget][0])).append("Cu\u1ed9n k\u1ef9 n\u0103ng\u3002")));
            return;
        }
    }

    private void useTrainingItem()
    {
        // Ids without a case do nothing: no message is shown and no item is consumed.
        switch (itemTable[effectType][effectTarget][0])
        {
            case 0: // '\0'
                restoreHp(30, 20);
                return;

            case 1: // '\001'
                restoreHp(60, 10);
                return;

            case 2: // '\002'
                restoreHp(100, 0);
                return;

            case 3: // '\003'
                attackWithMonster(50);
                return;

            case 4: // '\004'
                attackWithMonster(100);
                return;

            case 5: // '\005'
                reviveMonster(30);
                return;

            case 6: // '\006'
                applyStatBoost();
                return;
            case 14: // '\016'
                restoreStamina(15);
                return;
            case 15: // '\017'
                restoreStamina(30);
                return;
            case 16: // '\020'
                restoreStamina(-1);
                return;
        }
    }
    
    public final void resetBattle3()
    {
        selectedIndex = 0;
        actionState3 = 0;
        scrollOffset = 0;
        mode = 0;
        actionState2 = 0;
        player.actors[0].action = 15;
        System.gc();
        gameState = -30;
        resetImageCache();
    }
    
    private void setupEntrance()
    {
        gameState = -22;
        cursorStep = 3;
        phase = 1;
        breedSlot = -3;
        // Centres the icon on x = 164.
        cursorX = 164 - icons[2].getWidth() / 2;
        cursorY = 10;
        breedTimer = 0;
        // With breedSlot 5 and difficulty 2, the first drawStep moves cursorY down 3.
        breedSlot = 5;
        step = 0;
    }
}
