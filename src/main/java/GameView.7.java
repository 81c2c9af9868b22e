import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameView extends BaseScreen {
    // ── Records / persistence ─────────────────────────────────────────────────
    public RecordStore recordStore;

    // ── Game state ────────────────────────────────────────────────────────────
    public GameCanvas game;
    public Player player;
    public Unit[] party,
            units, enemies;
    private Unit attacker, targetUnit;
    public Image[] icons;
    public Image[] buttonImages = null;
    private short attackDelay;
    private int cursorX, cursorY, counter;
    public int gold = 1000, readPos;
    public byte[] discovered;
    public byte actionState2 = 0;
    public byte selectedIndex, partySize, enemyCount, captureCount;
    public byte damageMultiplier = 1;
    public byte menuState, choiceIndex = -1, step;
    public static byte screenState = 1;
    private byte battleState, activeIndex, actionType, battleType;
    private byte[][][] itemTable;
    private byte[] categoryCounts, turnOrder;
    public String[] menuItems;
    public byte bgOffset = 0, lastCommand = -2;
    private byte currentLevel, direction, defBonus;
    private int lastTouchY;

    public byte confirmFlag = 0;
    public byte bonusFlag = 0;
    private byte lastSelection = -1;
    public byte catchState = 0;
    private byte blinkCounter = 0;
    private byte itemIndex = -1;
    private byte slideOffset = 0;
    private int maxLevel = 0;
    public Image[] arrowImages = null;
    private byte effectType;
    private byte effectTarget;
    private byte pendingCount = 0;
    private byte chosenSkill;
    public byte messageTimer;
    private byte defaultStage = 35;
    private byte[] choices;
    public byte[][] costTable2;
    public String[] labels;
    private String[] skillNames;
    private String[] classNames;
    private String[] eventTexts;

    private byte animFrame = 0;
    public byte battleMode, armorRank, bonusSpeed, bonusLuck;

    // ══════════════════════════════════════════════════════════════════════════
    // Persistence (Record Store logic)
    // ══════════════════════════════════════════════════════════════════════════

    public final byte[] accessRecord(final int recordId, final byte[] data, final int mode) {
        // phase is 99 while a store call runs, 100 after a close and 200 + recordId during a
        // write. Any exception is printed and null is returned, leaving phase at its last value.
        game.phase = 99;

        try {
            // Modes: 0 opens or seeds only, 1 reads, 2 writes, 3 reloads record 10 and resets
            // every slot, 4 closes. Any other value just opens the store.
            if (mode == 4) {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                    recordStore = null;
                }
                game.phase = 100;
                return null;
            } else {
                if (recordStore == null) {
                    recordStore = RecordStore.openRecordStore("jin", true);
                }

                // A new, empty store is seeded with all 82 slots on first open, so later reads and
                // setRecord calls always find their record.
                if (recordStore.getNumRecords() == 0) {
                    initRecords(true);
                }

                if (mode == 0) {
                    return null;
                } else if (mode == 1) {
                    return recordStore.getRecord(recordId);
                } else if (mode == 2) {
                    game.phase = 200 + recordId;
                    recordStore.setRecord(recordId, data, 0, data.length);
                    return null;
                } else {
                    if (mode == 3) {
                        // Record 10 is read before initRecords(false) overwrites it. initRecords
                        // then writes saveData back to record 10, so saved data survives the reset
                        // only if its length matches saveData.
                        final byte[] saved = recordStore.getRecord(10);
                        if (saved.length == game.saveData.length) {
                            game.saveData = saved;
                        }
                        initRecords(false);
                    }
                    return null;
                }
            }
        } catch (final Exception error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Initialize all record slots with default data
     */
    private void initRecords(final boolean sz) throws Exception {
        // Create default data blocks
        final byte[] standardBlock = new byte[142];
        // A leading 255 (read back as -1 in a signed byte) marks an unused slot. Every loader
        // checks data[0] == -1 before parsing.
        standardBlock[0] = (byte) 255;

        final byte[] largeBlock = new byte[284];
        largeBlock[0] = (byte) 255;

        // Initialize records 1-82; record 11 gets the larger block
        for (int i = 0; i < 82; i++) {
            // Loop index 10 is record ID 11, the only slot given the 284-byte block.
            if (i != 10) {
                // addRecord assigns IDs 1..82 in order in a fresh store. setRecord needs those IDs
                // to exist already, so only the seeding call may add.
                if (sz) {
                    recordStore.addRecord(standardBlock, 0, standardBlock.length);
                } else {
                    recordStore.setRecord(i + 1, standardBlock, 0, standardBlock.length);
                }
            } else {
                if (sz) {
                    recordStore.addRecord(largeBlock, 0, largeBlock.length);
                } else {
                    recordStore.setRecord(i + 1, largeBlock, 0, largeBlock.length);
                }
            }
        }

        // Save current game data to record 10
        recordStore.setRecord(10, game.saveData, 0, game.saveData.length);
    }

    /**
     * Save team data to records
     */
    private void saveTeam(final int teamType) {
        // Team record layout: one count byte, then that many units in writeUnit order. Record 8
        // holds captured units and record 9 holds the party.
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            if (teamType == 0) {
                // Save enemy team
                baos.write(captureCount);
                for (int i = 0; i < captureCount; i++) {
                    writeUnit(baos, enemies[i]);
                }
                accessRecord(8, baos.toByteArray(), 2);
            } else {
                // Save party team
                baos.write(partySize);
                for (int i = 0; i < partySize; i++) {
                    writeUnit(baos, party[i]);
                }
                accessRecord(9, baos.toByteArray(), 2);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Load team data from records
     */
    public final void loadTeam(final int teamType) {
        // teamType 0 reads record 8 and teamType 1 reads record 9.
        final byte[] data = accessRecord(8 + teamType, null, 1);

        if (teamType == 0) {
            // Load enemy team
            enemies = new Unit[70];

            // The 255 empty marker cannot be confused with a real count, because counts never
            // exceed 70.
            if (data[0] == -1) {
                captureCount = 0;
                return;
            }

            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            captureCount = (byte) bais.read();

            for (int i = 0; i < captureCount; i++) {
                enemies[i] = new Unit();
                readUnit(bais, enemies[i]);
            }
        } else {
            // Load party team
            party = new Unit[5];

            if (data[0] == -1) {
                partySize = 0;
                return;
            }

            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            partySize = (byte) bais.read();

            for (int i = 0; i < partySize; i++) {
                party[i] = new Unit();
                readUnit(bais, party[i]);
            }
        }
    }

    /**
     * Load extra data
     */
    private byte extraCount;
    private byte[] extraData;

    /**
     * Record 5 layout: a length byte, then that many bytes. An empty slot leaves extraCount at -1,
     * which never equals a real length, so the next saveExtra writes.
     */
    private void loadExtra() {
        final byte[] data = accessRecord(5, null, 1);
        extraCount = data[0];

        if (data[0] == -1) {
            extraData = null;
            return;
        }

        extraData = new byte[extraCount];
        System.arraycopy(data, 1, extraData, 0, extraCount);
    }

    /**
     * Save event flags
     */
    private void saveFlags() {
        accessRecord(6, discovered, 2);
    }

    /**
     * Load event flags
     */
    private void loadFlags() {
        // Record 6 holds the flag array raw, with no length prefix. A stored first flag of 255
        // would read as an empty slot.
        final byte[] data = accessRecord(6, null, 1);

        if (data[0] == -1) {
            // Initialize with default values (all zero)
            discovered = new byte[eventTexts.length];
            for (int i = 0; i < discovered.length; i++) {
                discovered[i] = 0;
            }
            return;
        }

        discovered = data;
    }

    /**
     * Save extra data when its length has changed
     */
    private void saveExtra() {
        // Only a change in length triggers a write. Edits that keep the same length are not
        // persisted.
        if (extraData != null && extraCount != extraData.length) {
            final byte[] data = new byte[extraData.length + 1];
            extraCount = (byte) extraData.length;
            data[0] = extraCount;
            System.arraycopy(extraData, 0, data, 1, extraCount);
            accessRecord(5, data, 2);
        }
    }

    /**
     * Save the per-category item table
     */
    private void saveFormation() {
        int totalItems = categoryCounts[0] + categoryCounts[1] + categoryCounts[2] + categoryCounts[3];
        // itemTable.length is 4, matching the four count bytes. Example: counts {2,0,1,3} give 6
        // pairs and 4 + 12 = 16 bytes, with pair k at offsets 4 + 2k and 5 + 2k.
        byte[] data = new byte[itemTable.length + totalItems * 2];

        data[0] = categoryCounts[0];
        data[1] = categoryCounts[1];
        data[2] = categoryCounts[2];
        data[3] = categoryCounts[3];

        int index = 0;
        for (int category = 0; category < itemTable.length; category++) {
            for (int item = 0; item < categoryCounts[category]; item++) {
                // Stored as byte pairs after the four counts
                data[index * 2 + 4] = itemTable[category][item][0];
                data[index * 2 + 5] = itemTable[category][item][1];
                index++;
            }
        }

        accessRecord(4, data, 2);
    }

    private void loadFormation() {
        byte[] data = accessRecord(4, null, 1);
        // Per-category capacity. Stored counts above these sizes would overrun itemTable.
        byte[] catSizes = {19, 12, 25, 46}; // Category max sizes

        categoryCounts = new byte[4];

        // On an empty slot all four counts stay 0 from the new array, so no pairs are read.
        if (data[0] == -1) {
            categoryCounts[0] = 0;
        } else {
            categoryCounts[0] = data[0];
            categoryCounts[1] = data[1];
            categoryCounts[2] = data[2];
            categoryCounts[3] = data[3];
        }

        itemTable = new byte[categoryCounts.length][][];
        // index runs across all categories, so pairs are unpacked in the same packed order
        // saveFormation wrote them.
        int index = 0;

        for (int category = 0; category < itemTable.length; category++) {
            itemTable[category] = new byte[catSizes[category]][2];

            for (int item = 0; item < categoryCounts[category]; item++) {
                // Decode byte pairs
                itemTable[category][item][0] = data[index * 2 + 4];
                itemTable[category][item][1] = data[index * 2 + 5];
                index++;
            }
        }
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Drawing Helpers And Battle Flow
    // ══════════════════════════════════════════════════════════════════════════

    private void drawBackground() {
        // Pure Black Fill
        graphics.setColor(0x000000);
        // The layout assumes a 240×320 screen.
        graphics.fillRect(0, 0, 240, 320);

        // Background image
        graphics.drawImage(arrowImages[5], 0, 0, 20);

        // Bottom panel from line 224 down
        graphics.setColor(0x986c09);
        graphics.fillRect(0, 224, 240, 96);

        // Panel border lines
        graphics.setColor(0xd6ac04);
        graphics.drawLine(0, 224, 240, 224);
        graphics.drawLine(0, 226, 240, 226);
        graphics.drawLine(0, 240, 240, 240);
        graphics.drawLine(0, 318, 240, 318);
        graphics.setColor(0x8a5001);
        graphics.drawLine(0, 227, 240, 227);
        graphics.drawLine(0, 239, 240, 239);
        graphics.drawLine(0, 241, 240, 241);
        graphics.drawLine(0, 317, 240, 317);
    }

    private void drawFrame() {
        fillGradient(0, 0, 240, 320, 1 + step, 6, 1, 2, 0xffffff, 0x494949);
    }

    /**
     * Draws bands that get thinner and further apart, from the top (direction 1)
     * or from the bottom (direction 2).
     */
    private static void fillGradient(int x, int y, int w, int h, int thickness, int steps, int fadeRate, int direction,
            int bgColor, int barColor) {

        // Background fill only when the color carries alpha bits
        if ((bgColor & 0xff000000) != 0) {
            graphics.setColor(bgColor);
            graphics.fillRect(x, y, w, h);
        }

        graphics.setColor(barColor);
        // Example with thickness 3, fadeRate 1 and steps 6: bands of 3, 2, 1, 1, 1... px separated
        // by gaps of 1, 1, 1, 2, 3. The gap then stays 3, because it only grows while it is below
        // the decremented steps.
        int currentWidth = thickness;
        int gapGrowth = 1;

        // --- Direction 1: top to bottom ---
        int currentY;
        if (direction == 1) {
            int endY = y + h;
            currentY = y;
            while (currentY < endY) {
                graphics.fillRect(x, currentY, w, currentWidth);
                currentY += currentWidth + gapGrowth;
                currentWidth -= fadeRate;

                if (currentWidth <= 0) {
                    currentWidth = 1;
                    if (gapGrowth < --steps) {
                        gapGrowth++;
                    }
                }
            }
        }

        // --- Direction 2: bottom to top ---
        else if (direction == 2) {
            int startY = y;
            currentY = y + h;
            while (currentY > startY) {
                graphics.fillRect(x, currentY - currentWidth, w, currentWidth);
                currentY -= currentWidth + gapGrowth;
                currentWidth -= fadeRate;

                if (currentWidth <= 0) {
                    currentWidth = 1;
                    if (gapGrowth < --steps) {
                        gapGrowth++;
                    }
                }
            }
        }
    }

    private void drawBottomBar() {
        drawRoundPanel(0, 272, 240, 48, 0xa97411, 0xfff600);
    }

    public static void drawRoundPanel(final int x, final int y, final int w, final int h, final int fillColor,
            final int borderColor) {
        graphics.setColor(fillColor);
        graphics.fillRoundRect(x, y, w, h, 3, 3);
        graphics.setColor(borderColor);
        // drawRoundRect covers width + 1 by height + 1 pixels, so the outline is shrunk by one to
        // sit inside the fill.
        graphics.drawRoundRect(x, y, w - 1, h - 1, 3, 3);
    }

    private void drawHeroInfo() {
        if (direction == -2) {
            return;
        }

        final int textColor = 0xffffff;
        graphics.drawImage(arrowImages[6], 0, 0, 0);
        drawOutlinedText(getUnitTypeName(targetUnit.stats[0]), 30, 34, 0, textColor, 17);
        drawOutlinedText(holyeyed.str(new StringBuffer().append(targetUnit.stats[2]).append(labels[77])), 6, 6, 0,
                textColor, 20);
        drawOutlinedText(classNames[targetUnit.stats[6]], 67, 34, 4529152, 16432384, 17);
        // For the first 20 calls a circle blinks, two frames on and two off. catchState only
        // increments while it is below 20.
        if (catchState < 20) {
            if (++catchState % 4 == 0 || catchState % 4 == 1) {
                graphics.setColor(0x8f6e43);
                graphics.fillArc(93, 26, 19, 18, 0, 360);
            }
        } else if (discovered[targetUnit.stats[0]] == 2) {
            graphics.drawImage(icons[2], 103, 36, 3);
        }
        graphics.drawImage(arrowImages[10], 42, 8, 20);
        graphics.drawImage(arrowImages[8], 52, 9, 20);
        // vitals[0] over vitals[2] scaled to 0..50 px. vitals[2] must be non-zero.
        drawStepLines(60, 10, (short) (targetUnit.vitals[0] * 50 / targetUnit.vitals[2]), 0x27d06b, 3);
    }

    private void drawFoeInfo() {
        if (direction == 2) {
            return;
        }

        graphics.drawImage(arrowImages[7], 240, 235, 40);

        drawOutlinedText(getUnitTypeName(party[activeIndex].stats[0]), 172, 180, 0, 0xffffff, 17);
        drawOutlinedText(classNames[party[activeIndex].stats[6]], 212, 180, 4529152, 16432384, 17);
        drawOutlinedText(holyeyed.str(new StringBuffer().append(party[activeIndex].stats[2]).append(labels[77])), 140,
                213, 0, 0xffffff, 20);
        graphics.drawImage(arrowImages[10], 180, 212, 20);
        graphics.drawImage(arrowImages[11], 180, 223, 20);
        graphics.drawImage(arrowImages[9], 193, 213, 20);
        int hpRatio;
        // The bar turns red on alternate frames once below 11 of 30 px. Example: 100 of 300 gives
        // 10. blinkCounter advances only while the bar is that low, because of the short-circuit
        // &&.
        if ((hpRatio = party[activeIndex].vitals[0] * 30 / party[activeIndex].vitals[2]) < 11
                && ++blinkCounter % 2 == 0) {
            drawStepLines(200, 214, hpRatio, 0xa44545, 2);
        } else {
            drawStepLines(200, 214, hpRatio, 0x27d06b, 2);
        }

        drawStepLines(200, 226, party[activeIndex].vitals[1] * 30 / party[activeIndex].vitals[3], 0x5c94fa, 2);
        // The threshold grows with stats[2]. Example: level 10 gives 315·10/10 − 2 = 313.
        final int maxBarWidth = 315 * party[activeIndex].stats[2] / 10 - 2;
        final int expPercent = party[activeIndex].vitals[4] * 100 / maxBarWidth;
        graphics.setColor(0x27d06b);
        graphics.fillRect(135, 205, expPercent - 1, 3);

    }

    /**
     * Draws extendWidth lines, each one pixel further up and right than the last, giving a slanted
     * bar. extendWidth must be positive for the loop to end.
     */
    private static void drawStepLines(int x, int y, int lineLength, int color, int extendWidth) {
        graphics.setColor(color);

        do {
            graphics.drawLine(x - extendWidth, y + extendWidth, (x - extendWidth) + lineLength, y + extendWidth);
        } while (--extendWidth != 0);
    }

    public static String readString(byte[] data, int offset, int length) {
        final StringBuffer stringbuffer = new StringBuffer();

        // Two bytes per character, high byte first
        for (int i = 0; i < length; i++) {
            // Characters are two bytes, high byte first. The low byte is masked so its sign does
            // not spill into the high bits. Example: 0x00, 0x41 gives 'A'. length counts
            // characters, so 2·length bytes are read.
            stringbuffer.append((char) (data[offset + (i << 1)] << 8 | 0xff & data[offset + (i << 1) + 1]));
        }

        return holyeyed.str(stringbuffer);
    }

    private void drawBattleScreen() {
        drawBackground();
        drawCursorPanel();
        drawHeroInfo();
        advanceFrame();
        drawBattleHud();
        drawFoeInfo();

        if (battleState == 32) {
            drawSlideIcon(5, 142, false);
        } else {
            drawSlideIcon(235, 72, true);
        }
    }

    private void drawSlideIcon(int x, int y, boolean faceLeft) {
        if (itemIndex == -1) {
            return;
        }
        short ratio = terrainModifier((byte) (itemIndex / 5), faceLeft ? targetUnit : party[0], faceLeft ? party[0] : targetUnit);
        int iconIndex = 15;
        // A terrainModifier ratio of exactly 100 shows icon 14, above 100 shows 13, and below 100
        // shows 15.
        if (ratio == 100) {
            iconIndex = 14;
        } else if (ratio > 100) {
            iconIndex = 13;
        }
        graphics.drawImage(arrowImages[iconIndex], x + slideOffset * (faceLeft ? 1 : -1), y, faceLeft ? 24 : 0);
        // The icon eases in from 50: 34, 23, 16, 11, 8, 6, 4, 3, 2, 1, 0.
        slideOffset = reduceTowardZero(slideOffset, 3);
    }

    private void selectSlot(int slot) {
        itemIndex = (byte) slot;
        slideOffset = 50;
    }

    private static byte reduceTowardZero(byte value, int speed) {
        // Negative values stop at -1 or -2, because only positive remainders are stepped down by
        // one.
        if (value / speed != 0) {
            value -= value / speed;
        } else if (value > 0) {
            value--;
        }
        return value;
    }

    private void runIntro() {
        drawBackground();
        advanceFrame();
        drawBattleHud();
        drawFoeInfo();

        drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(attacker.stats[0])).append(labels[56])
                .append("lên。")), 8, 252);

        setDelay(500);
        step = 100;
        sortBySpeed();
    }

    private void runVictory() {
        drawBattleScreen();
        drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(attacker.stats[0])).append(labels[1])
                .append(labels[2]).append(getTerrainName(currentLevel))), 8, 252);
        setDelay(200);
        updateOffsets();
        if (step == 100) {
            resetCounters();
            screenState = -87;
            if (battleState == 32) {
                selectSlot(currentLevel);
            }
        }
    }

    private void runWait() {
        drawBattleScreen();
        applyItemEffect();
    }

    private void stepAttack(final int index) {
        if (battleState == 0) {
            // readPos holds the reward pool computed in startBattlePhase.
            final int baseDamage = this.readPos;
            int levelDiff = party[index].stats[2] - maxLevel;
            int damageBonus = 0;
            if (party[index].stats[19] == 67) {
                damageBonus = 100;
            }

            // The level gap is clamped to 0..10. A gap of 10 zeroes the gain. Example: pool 300
            // with gap 2 and no bonus gives 300·8·100/1000 = 240, and 480 when stats[19] is 67.
            if (levelDiff < 0) {
                levelDiff = 0;
            } else if (levelDiff > 10) {
                levelDiff = 10;
            }

            final int perTurnDamage = baseDamage * (10 - levelDiff) * (100 + damageBonus) / 1000;
            if (party[index].stats[2] >= 60 || perTurnDamage == 0) {
                // defBonus indexes the turn order, so incrementing it moves on to the next party
                // member.
                defBonus++;
                return;
            }

            battleState = 1;
            attackDelay = (short) (perTurnDamage > 0 ? perTurnDamage : 0);
            if (battleType == 0) {
                // battleType 0 adds half again, so 240 becomes 360.
                attackDelay = (short) (attackDelay * 3 / 2);
            }

            attackDelay *= damageMultiplier;
            if (perTurnDamage != 0) {
                drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[index].stats[0]))
                        .append(labels[25]).append(attackDelay).append(labels[26])), 8, 252);
            }
            setDelay(500);
        } else if (battleState == 1) {
            if (party[index].stats[2] >= 60) {
                party[index].vitals[4] = 0;
                defBonus++;
                battleState = 0;
                return;
            }

            // Example: at level 10 the threshold is 313. With vitals[4] 200 and a gain of 240, the
            // total is 440, leaving 127 after the level-up. State 1 then applies that 127 against
            // the new level's threshold, so one gain can raise several levels.
            final int maxBarWidth = 315 * party[index].stats[2] / 10 - 2;
            final int nextTurnExp = party[index].vitals[4] + attackDelay;
            if (nextTurnExp < maxBarWidth) {
                party[index].vitals[4] += attackDelay;
                defBonus++;
                battleState = 0;
                return;
            }

            attackDelay = (short) (nextTurnExp - maxBarWidth);
            party[index].vitals[4] = 0;
            levelUp(index);
            battleState = 2;
        } else if (battleState == 2) {
            handleSkillChoice(index);
        } else if (battleState == 3 && messageTimer == 0) {
            battleState = 1;
        }
    }

    private void handleSkillChoice(int index) {
        if (choiceIndex == -1) {
            choices = null;
            // Captured before pickSkills, which may change stats[0], so the message can show the
            // old and the new type.
            byte oldMonsterId = party[index].stats[0];
            pickSkills(party[index], 1);
            if (actionState2 == 0 && choices != null) {
                choiceIndex = 0;
                // The old menu is dropped before the new array is allocated, so both need not be
                // held at once.
                menuItems = null;
                menuItems = new String[choices.length];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = getTerrainName(choices[i]);
                }
                return;
            }

            if (actionState2 != 2) {
                battleState = 1;
                actionState2 = 0;
                return;
            }

            drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(oldMonsterId)).append(labels[128])
                    .append(getUnitTypeName(party[index].stats[0]))), 8, 252);
            selectedIndex = (byte) index;
            activeIndex = selectedIndex;
            loadSkillIcon();
            battleState = 1;
            actionState2 = 0;
            setDelay(800);
            return;
        }

        if (lastSelection == (byte) -1) {
            drawWrappedText(
                    holyeyed.str(new StringBuffer().append(labels[129]).append(labels[2]).append(":")
                            .append(skillNames[choices[choiceIndex]])),
                    16, 242, 0xffffff, 13);
        } else {
            drawWrappedText(
                    "Bạn có chắc chắn muốn học kỹ năng này?",
                    16, 242, 0xffffff, 13);
        }

        // Shift binds looser than minus, so the whole difference is halved. Example: three items
        // give (90 − 42 − 4) >> 1 = 22.
        drawChoices(120, 90 - 14 * menuItems.length - 4 >> 1, 4, true);
    }

    private void levelUp(int index) {
        party[index].stats[2]++;
        byte level = party[index].stats[2];
        byte[] scaler = costTable2[party[index].stats[0]];
        // Each stat is base + growth·level/10 from the type's costTable2 row, with a random
        // adjustment. Example: base 20, growth 15, level 10 gives 35 before the adjustment.
        // Results above 127 wrap in the byte cast.
        party[index].stats[3] = (byte) (scaler[2] + scaler[9] * level / 10 - GameCanvas.randomInt(3));
        party[index].stats[4] = (byte) (scaler[3] + scaler[10] * level / 10 - GameCanvas.randomInt(5));
        party[index].stats[5] = (byte) (scaler[4] + scaler[11] * level / 10 - GameCanvas.randomInt(4));
        party[index].vitals[2] = (short) (scaler[0] + scaler[7] * level / 10 + GameCanvas.randomInt(11));
        party[index].vitals[3] = (short) (scaler[1] + scaler[8] * level / 10 + GameCanvas.randomInt(11));
        resetMonsterStats(party[index]);
        final StringBuffer reward = new StringBuffer();
        reward.append(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[index].stats[0]))
                .append("đã tăng").append(party[index].stats[2]).append("lớp,tài sản nâng cao")));
        drawWrappedText(holyeyed.str(reward), 8, 242, 0xffffff, 13);
        setDelay(700);
    }

    private void processTurnOrder() {
        // turnOrder[0] is the count and entries start at index 1.
        if (defBonus < turnOrder[0]) {
            if (battleState == 0) {
                activeIndex = turnOrder[1 + defBonus];
                selectedIndex = turnOrder[1 + defBonus];
                loadSkillIcon();
                drawBattleScreen();
                step--;
            }
            stepAttack(turnOrder[1 + defBonus]);
            return;
        }

        // After the last member, there is a 40% chance of a chest, or 60% when party[0].stats[19]
        // is 68. The message appears only if addSkillLevel does not return -1.
        int chance = party[0].stats[19] == 68 ? 60 : 40;
        if (GameCanvas.randomInt(100) < chance) {
            if (addSkillLevel(73, 1) != -1) {
                drawMessage("lấy rương kho báu1cá nhân", 8, 260);
                setDelay(500);
            }
        }

        step = 100;
    }

    private void sortBySpeed() {
        if (partySize > 1) {
            for (byte i = 0; i < partySize - 1; i++) {
                for (byte j = (byte) (i + 1); j < partySize; j++) {
                    if (party[i].stats[1] > party[j].stats[1]) {
                        swapPetStats(party[i], party[j]);
                    }
                }
            }
        }
    }

    public final void drawChoices(final int x, final int y, final int width, final boolean clipHalf) {
        // The byte cast limits width to 6, since 19·7 + 10 = 143 wraps negative.
        final byte boxWidth = (byte) (19 * width + 10);
        for (byte index = 0; index < menuItems.length; index++) {
            // Rows are 34 px apart. The selected row shifts 3 px right when clipHalf is set.
            drawHudBar(x - (boxWidth >> 1) + (index == choiceIndex ? clipHalf ? 3 : 0 : 0), y + 34 * index, boxWidth);
            if (index != choiceIndex) {
                graphics.setColor(16773571);
                graphics.drawString(menuItems[index], x, y + 6 + 34 * index, 17);
            } else {
                drawOutlinedText(menuItems[index], x + 3, y + 6 + 34 * index, 29879, 0xffffff, 17);
            }
        }
    }

    private void startBattlePhase() {
        drawBattleScreen();
        if (step == 1) {
            sortBySpeed();
            // Drop party members with no HP left from the turn order
            for (byte i = 1; i <= turnOrder[0];) {
                // After a removal i is not advanced, so the entry shifted into slot i is checked
                // next.
                if (party[turnOrder[i]].vitals[0] <= 0) {
                    System.arraycopy(turnOrder, i + 1, turnOrder, i, turnOrder[0] - i);
                    turnOrder[0]--;
                } else {
                    i++;
                }
            }

            readPos = 0;
            maxLevel = units[0].stats[2];
            for (byte i = 0; i < enemyCount; i++) {
                // Pool is the sum of 3·level + 80 over all enemies. Example: levels 10 and 20 give
                // 110 + 140 = 250.
                readPos += 3 * units[i].stats[2] + 80;
                if (units[i].stats[2] > maxLevel) {
                    maxLevel = units[i].stats[2];
                }
            }

            // The share falls as more members survive: 100% for one, 70% for two, 58% for three,
            // 52% for four, 47% for five. Example: 250 with two members gives 175. turnOrder[0]
            // must be non-zero here.
            readPos = readPos * (56 / turnOrder[0] - 2 * (turnOrder[0] - 1) + 44) / 100;
            step = 2;
            defBonus = 0;
        }

        if (step >= 2) {
            step = 1;
            processTurnOrder();
        }
    }

    private void runBattleEnd() {
        drawBattleScreen();
        if (step < 49) {
            playStage();
        } else if (step != 49) {
            if (step > 49) {
                // defBonus 40..45 shakes the view on even values. Values 2..14 count up the
                // no-damage message. At 15 the battle is reset and 100 ends the phase.
                if (defBonus >= 40) {
                    if (defBonus < 46) {
                        counter = defBonus % 2 == 0 ? -3 : 0;
                    } else {
                        counter = 0;
                    }

                    drawSignedValue(-lastTouchY, battleState == 16 ? 164 : 76, (battleState == 16 ? 112 : 169) - defBonus
                            + 30);
                    updateTurn();
                } else if (defBonus >= 2) {
                    counter = 0;
                    defBonus++;
                    drawSignedValue(0, battleState == 16 ? 164 : 76, (battleState == 16 ? 112 : 169) - defBonus);
                    drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(attacker.stats[0]))
                            .append("Cuộc tấn công không gây thiệt hại").append(labels[91])),
                            8, 252);
                    if (defBonus == 15) {
                        resetBattle();
                        defBonus = 100;
                        return;
                    }
                }

                if (defBonus == 100) {
                    step = 100;
                }
            }
        } else {
            counter = -8;
            if (defBonus >= 40) {
            }
        }

        if (step == 100) {
            resetCounters();
            screenState = -91;
        }
    }

    private void resetBattle() {
        confirmFlag = 0;
        bonusFlag = 0;
        itemIndex = -1;
        resetCounters();
        bgOffset = 0;
        // actionType alternates between 0 and 1. From 0 the turn passes to the target's side. From
        // 1 control returns to the party and the screen state is re-entered.
        if (actionType == 0) {
            switchSide(1);
            actionType = 1;
            decrementCooldown(targetUnit, 0);
        } else {
            decrementCooldown(party[0], 0);
            battleState = 0;
            actionType = 0;
            enterScreenState();
        }
    }

    private void loadSkillIcon() {
        // The old image reference is dropped first so it can be reclaimed before the new one is
        // built.
        buttonImages[0] = null;
        buttonImages[0] = getMonsterImage(party[selectedIndex].stats[0]);
    }

}
