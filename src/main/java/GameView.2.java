import com.nokia.mid.ui.DirectGraphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// Main game screen: battle rounds, the shop and item screens and their drawing helpers.
public final class GameView extends BaseScreen {

    public DirectGraphics directGraphics;
    public RecordStore recordStore;
    public Player player;
    public Unit[] party;
    public Unit[] enemies;
    public Unit[] units;
    private Unit attacker;
    private Unit defender;
    private Unit selectedUnit;  //敌人行动单位
    public Image[] icons;
    public Image[] buttonImages = null;
    private short attackDelay;
    private short[] basePrices;
    private int frameTimer;
    private int tickCount;
    private int cursorX;
    private int cursorY;
    public int gold = 1000;
    public byte[] discovered; //图鉴
    public byte hardMode = 0;
    public byte battleMode = 0;
    public byte actionState3;
    public byte selectedIndex;///////////UI指针
    public byte memberIndex;
    public byte scrollOffset;
    public byte phase;
    public byte menuCursor = -1;
    public byte step;
    public static byte screenState = 1;
    private byte mode = 0;
    private byte battleFlags = 0;
    private byte actionType = 0;
    private byte frameIndex;
    private byte itemCount;
    private byte[][][] itemTable;
    private byte[] categoryCounts;
    public String[] menuItems;
    public byte subState = 0;
    private byte turnOrder;
    private byte direction;
    private byte defBonus;
    private int damage;
    private int lastTouchY;
    private int fleeChance = 0;
    private byte barWidth = 40;
    private Image[] effectImages;
    private byte cursorStep;
    public byte confirmFlag = 0;
    public byte arrowPhase = 0;
    private byte pageSize = 8;
    public byte bonusFlag = 0;
    public int coinCount = 0;
    private byte lastSelection = -1;
    public byte selectedTab = 0;
    public byte catchState = -1;
    public Image[] arrowImages = null;
    public Image[] hudImages;
    private byte tableIndex;
    public String message = "";
    public byte effectType;
    private byte defaultStage = 35;
    public byte effectFrame;
    public String[] creatureDescriptions;
    public String[] labels;
    private String[] currentList;
    private String[] displayPrices;
    private String[] armorNames;
    private String[] itemNames;
    private String[] menuTexts;
    private byte[][] recipeTable;
    public short[] angles = {0, 90, 180, 270, 8192, 8282, 8372, 8462};
    public byte hitCount;
    public byte bonusSpeed;
    public byte bonusLuck;
    public byte bonusHp;
    public byte bonusMp;
    public byte bonusMagic;
    public byte armorRank;
    public byte animFrame;
    public byte choiceIndex = -1;

    /**
     * Hit chance is 95 plus half the stats[3] gap, scaled and then shifted by 10 for the stats[19]
     * markers. For example, a gap of 10 gives 100, and an attacker with skill kind 0 cuts that to
     * 100*20/100 = 20.
     */
    private void computeFleeChance() {
        fleeChance = 0;
        fleeChance = attacker.stats[3] - defender.stats[3];
        fleeChance = 95 + (fleeChance / 2);
        int sub = 0;
        int raw = 0;
        if (attacker.skills[0][0] == 0) {
            sub = 80;
        }
        if (defender.skills[0][0] == 2) {
            raw = 50;
        }
        // The two modifiers combine in one factor, so both together give 100-80+50 = 70 percent.
        fleeChance = (fleeChance * (100 - sub + raw)) / 100;
        if (attacker.stats[19] == 64) {
            fleeChance += 10;
        }
        if (defender.stats[19] == 65) {
            fleeChance -= 10;
        }
        attackDelay = 0;
        lastTouchY = 0;
        byte fleePercent;
        // On a successful roll the damage is computed and applied over the next frames
        if ((fleePercent = (byte) GameCanvas.randomInt(100)) < fleeChance) {
            // A hit sets 40, which is the exact threshold at which updateTurn starts draining
            // damage. A miss sets 2, so updateTurn must count up before anything happens.
            defBonus = 40;
            computeDamage();
            lastTouchY = damage;
            computeAttackDelay(damage);
        } else {
            defBonus = 2;
        }
    }

    /**
     * Does nothing while battleFlags is 16. With 32, it acts only when value reaches the current
     * barWidth.
     */
    private void boostGuard(int value) {
        if (battleFlags != 16) {
            if (battleFlags == 32) {
                if (value < barWidth) {
                    return;
                }
            }
            // The party leader's stats[9] counter is left alone once it is zero.
            if (party[0].stats[9] != 0) {
                party[0].stats[9]--;
            }
            barWidth += 25;
        }
    }

    private void onPartyDefeated() {
        drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(party[0].stats[0])).append(labels[6]).append(labels[91])), 8, 252);
        setDelay(500);
        battleFlags = 10;
        resetCounters();
        enterScreenState();
    }

    /**
     * Pushes defBonus down to -100, far below the 40 needed for draining. From there updateTurn
     * needs 151 ticks before the damage == 0 branch jumps it to 100.
     */
    private void onAllyDefeated() {
        damage = 0;
        defBonus = -100;
        drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(selectedUnit.stats[0])).append(labels[6]).append(labels[91])), 8, 252);
        setDelay(500);
        direction = -2;
        step = 0;
        // The battle continues only if selectNextUnit changed the selected unit's stats[1].
        // Otherwise the screen moves to state -15 with the flags cleared.
        byte count1 = selectedUnit.stats[1];
        selectNextUnit();
        if (count1 != selectedUnit.stats[1]) {
            battleFlags = 32;
            actionType = 1;
            phase = 1;
            enterScreenState();
        } else {
            screenState = -15;
            battleFlags = 0;
            step = 0;
            confirmFlag = 0;
            bonusFlag = 0;
        }
    }

    /**
     * Runs once per tick. defBonus climbs by one up to 80, and 100 is set only by the damage == 0
     * branch.
     */
    private void updateTurn() {
        if (defBonus < 80) {
            defBonus++;
        }
        // Defeat is checked before draining, so a defender brought to 0 is handled on the
        // following tick.
        if (defender.points[0] <= 0) {
            if (battleFlags == 32) {
                onPartyDefeated();
            } else {
                onAllyDefeated();
            }
        } else {
            if (damage == 0) {
                if (defBonus > 50) {
                    defBonus = 100;
                }
            } else if (defBonus >= 40) {

                // Damage drains in attackDelay chunks, and the last chunk is whatever remains. The
                // total taken therefore always equals damage: 25 with a delay of 10 drains as 10,
                // 10, 5.
                if (damage - (attackDelay) >= 0) {
                    damage -= (attackDelay);
                    lowerHealth(-attackDelay, defender);
                } else {
                    lowerHealth(-damage, defender);
                    damage = 0;
                }
            }
        }
    }

    /**
     * Kind 1 costs the attacker 15% of current health (200 gives 30). Kind 5 costs 10 + 5 per
     * skills[0][2] (3 gives 25). Every other kind skips straight to step 100.
     */
    private void applyItemEffect() {
        switch (attacker.skills[0][0]) {
            case 1:
                showDamageMessage(attacker.points[0] * 15 / 100,
                        holyeyed.str(new StringBuffer().append(getString(menuTexts, attacker.skills[0][0])).append(labels[136])), false);
                break;
            case 5:
                showDamageMessage(10 + attacker.skills[0][2] * 5,
                        holyeyed.str(new StringBuffer().append(getString(menuTexts, attacker.skills[0][0])).append(labels[136])), false);
                break;
            default:
                step = 100;
                break;
        }

        if (step < 10) {
            drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(attacker.stats[0])).append(labels[122]).append(getString(menuTexts, attacker.skills[0][0])).append("l\u00ean\u3002")), 8, 252);
        } else {
            // Only kind 2 keeps step at 100 and reaches resetBattle. Every other kind hands over
            // to screen state -85 with step restarted at 0.
            if (attacker.skills[0][0] != 2) {
                screenState = -85;
                step = 0;

            } else {
                step = 100;
            }
        }
        if (step == 100) {
            resetBattle();
        }
    }

    /**
     * The value is drawn for steps below 10, rising one pixel per step. The health change is
     * applied once when step reaches 10, and step is then set to 100 so the change is not
     * repeated.
     */
    private void showDamageMessage(int amount, String text, boolean defending) {
        if (step < 10) {
            // battleFlags 16 places the number over the party-side fighter at 76,169, otherwise
            // over the other side at 164,112.
            drawSignedValue(-amount, (battleFlags == 16 ? 76 : 164), (battleFlags == 16 ? 169 : 112) - 40 - step);
            drawMessage(holyeyed.str(new StringBuffer().append(getUnitTypeName(attacker.stats[0])).append(text)), 8, 252);
        } else {
            lowerHealth(-amount, attacker);
            step = 100;
            if (battleFlags == 32 && defending) {
                resetBattle();
            }
            // The party leader is checked before the selected unit, so when both fall,
            // onPartyDefeated wins.
            if (party[0].points[0] <= 0) {
                drawFoeInfo();
                onPartyDefeated();
            } else if (selectedUnit.points[0] <= 0) {
                drawHeroInfo();
                onAllyDefeated();
            }
        }
    }

    private void drawSignedValue(int value, int x, int y) {
        StringBuffer buf;
        int color;
        // Positive values get the labels[92] prefix and an outline colour of 0x0000FF. Zero and
        // negative values use 0xFF0000 and carry their own minus sign.
        if (value > 0) {
            color = 255;
            graphics.setColor(255);
            buf = new StringBuffer().append(labels[92]).append(value);
        } else {
            color = 16711680;
            graphics.setColor(255);
            buf = new StringBuffer().append("").append(value);
        }
        String text = holyeyed.str(buf);
        drawOutlinedText(text, x, y, 16777215, color, 33);
    }

    private void drawCursorPanel() {
        // -2 is set by onAllyDefeated and hides this panel.
        if (direction == -2) {
            return;
        }
        // Drawn while bit 0x20 of battleFlags is clear, or always in phase 3.
        if ((battleFlags & 0x20) != 32 || phase == 3) {
            drawImageAt(buttonImages[1], 164 - (direction == 1 ? cursorX : 0), 112 + (direction == 1 ? cursorY : 0), 33);
            drawFighterIcon(selectedUnit, 134 - (direction == 1 ? cursorX : 0), 112 - buttonImages[1].getHeight() - 20 + (direction == 1 ? cursorY : 0), false);
            drawStrengthBars(selectedUnit.stats[7], 160, 10, 17);
            if (discovered[selectedUnit.stats[0]] != 2) {
                catchState = 0;
            }
        }
    }

    /**
     * Caps points[1] at points[3]. The sum is taken in int before the short cast, so large amounts
     * clamp instead of wrapping.
     */
    private static void raiseStat(int amount, Unit unit) {
        if ((amount += unit.points[1]) > unit.points[3]) {
            unit.points[1] = unit.points[3];
        } else {
            unit.points[1] = (short) amount;
        }
    }

    /**
     * Caps points[0] at points[2].
     */
    private static void raiseHealth(int amount, Unit unit) {
        if ((amount += unit.points[0]) >= unit.points[2]) {
            unit.points[0] = unit.points[2];
        } else {
            unit.points[0] = (short) amount;
        }
    }

    /**
     * Floors health at 0 but has no upper cap, so healing must go through raiseHealth.
     */
    private static void lowerHealth(int amount, Unit unit) {
        if ((amount += unit.points[0]) > 0) {
            unit.points[0] = (short) amount;
        } else {
            unit.points[0] = 0;
        }
    }

    private void drawBattleHud() {
        Image img;
        int x;
        int y;
        int offset;
        // Same rule as the cursor panel, but keyed on bit 0x10.
        if ((battleFlags & 0x10) != 16 || phase == 3) {
            if (direction != 2) {
                if (direction == -1) {
                    img = buttonImages[0];
                    // With direction -1 this is 76 + cursorX, the mirror of the panel's 164 -
                    // cursorX.
                    x = 76 - cursorX * direction;
                    y = 169;
                    offset = cursorY;
                } else {
                    img = buttonImages[0];
                    x = 76;
                    y = 169;
                    // The idle bob moves the sprite down 2 pixels once frameIndex reaches 3.
                    offset = (frameIndex < 3 ? 0 : 2);
                }
                // 8192 is DirectGraphics.FLIP_HORIZONTAL, so the party-side sprite is mirrored.
                drawImageTransformed(img, x, y + offset, 33, 8192, directGraphics);
            }
            if (screenState != -15) {
                drawFighterIcon(party[0], 106 + (frameIndex < 3 ? 0 : 1), (169 - buttonImages[0].getHeight() - 20 + (frameIndex < 3 ? 0 : 1)), true);
            }
            drawStatBar(party[0], 10, 229);
        }
    }

    private void drawFighterIcon(Unit unit, int x, int y, boolean active) {
        // Only skill kinds 0 to 5 have artwork: effectImages[0] as the base, and effectImages[kind
        // + 1] laid 3 pixels lower.
        if (unit.skills[0][0] > -1 && unit.skills[0][0] < 6) {
            directGraphics.drawImage(effectImages[0], x, y, 17, (active ? (int) angles[4] : 0));
            directGraphics.drawImage(effectImages[unit.skills[0][0] + 1], x, y + 3, 17, (active ? (int) angles[4] : 0));
        }
    }

    private void drawHudLayers() {
        // Each cursorStep adds one more layer, and the order matters because later layers paint
        // over earlier ones.
        if (cursorStep > 0) {
            drawBackground();
        }
        if (cursorStep > 1) {
            drawCursorPanel();
        }
        if (cursorStep > 2) {
            drawHeroInfo();
        }
        if (cursorStep > 3) {
            drawBattleHud();
        }
        if (cursorStep > 4) {
            drawFoeInfo();
        }
    }

    /**
     * Returns 0 in mode 2 or when the id is absent. The search runs over itemTable[tableIndex] as
     * left by classifyLevel(id).
     */
    public final byte getTableValue(int id) {
        if (mode != 2) {
            classifyLevel(id);
            for (int i = 0; i < itemTable[tableIndex].length; i++) {
                if (itemTable[tableIndex][i][0] == id) {
                    return itemTable[tableIndex][i][1];
                }
            }
        }
        return 0;
    }

    private short priceOf(int id, boolean fullPrice) {
        // Ids 73 and 74 are fixed at 5 and 10, and every other id above 49 costs 500. Selling
        // (fullPrice false) returns a fifth, rounded down: 500 becomes 100 and 7 becomes 1.
        short price = id == 74 ? (short) 10 : (id == 73 ? (short) 5 : (id > 49 ? (short) 500 : basePrices[id]));
        return (short) (fullPrice ? price : price / 5);
    }

    private void drawItemIcon(int id, int x, int y) {
        // The clip exposes one 16x16 cell, and the full 240x320 clip is restored afterwards.
        graphics.setClip(x, y + 2, 16, 16);
        if (icons[4] == null) {
            loadCursorImage();
        }
        byte index;
        if ((id >= 52 && id <= 72) || mode == 2) {
            index = 52;
        } else if (id == 74 || id == 73) {
            // Id 73 maps to cell 53 and id 74 to cell 54. Id 10, for example, draws the strip 160
            // pixels higher.
            index = (byte) (53 + id - 73);
        } else if (id == 75) {
            index = 7;
        } else {
            index = (byte) id;
        }
        // The icon sheet is a vertical strip of 16-pixel cells
        graphics.drawImage(icons[4], x, y - (index << 4) + 2, 20);
        graphics.setClip(0, 0, 240, 320);
    }

    private void loadNameTables(int kind) {
        if (kind == 2) {
            currentList = new String[recipeTable.length];
            displayPrices = new String[recipeTable.length];
            for (int i = 0; i < currentList.length; i++) {
                currentList[i] = getUnitTypeName(recipeTable[i][0]);
                displayPrices[i] = creatureDescriptions[recipeTable[i][0]];
            }
        } else {
            // These share the arrays themselves rather than copies.
            currentList = itemNames;
            displayPrices = armorNames;
        }
    }

    public final void openShop(int kind) {
        // kind indexes this six-entry title list, so it must be 0 to 5.
        message = (new String[]{"B\u00e1n ngo\u00e0i", "c\u1eeda h\u00e0ng ch\u1ed1ng \u0111\u1ee1",
                "c\u1eeda h\u00e0ng c\u00f4ng th\u1ee9c", "c\u1eeda h\u00e0ng qu\u1eb7ng",
                "c\u1eeda h\u00e0ng thi\u1ebft b\u1ecb", "c\u1eeda h\u00e0ng huy hi\u1ec7u"})[kind];
        mode = (byte) kind;
        screenState = 18;
        selectedIndex = 0;
        scrollOffset = 0;
        actionState3 = 0;
        loadNameTables(kind);
        pageSize = 7;
        confirmFlag = 0;
        // Must follow the mode assignment, because the price table is chosen by mode.
        rebuildPriceTable();
        if (kind == 0) {
            actionState3 = 1;
            prepareStock();
            itemCount = (byte) spawnTable[mode].length;
        }
    }

    private void rebuildPriceTable() {
        final int table;
        if (mode == 2) {
            table = 1;
        } else if (mode == 5) {
            table = 2;
        } else {
            table = 0;
        }
        basePrices = null;
        // Prices are raised by half when the player's price level is set
        if (player.priceLevel != 0) {
            basePrices = new short[costTable[table].length];
            for (int i = 0; i < costTable[table].length; i++) {
                // Integer math rounds down: 30 becomes 45 and 7 becomes 10. The fresh array keeps
                // the shared costTable row unchanged, whereas the other path uses that row
                // directly.
                basePrices[i] = (short) (costTable[table][i] * 150 / 100);
            }
            return;
        }
        basePrices = costTable[table];
    }

    private void drawShop() {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 240, 320);
        drawPanelFrame(79);
        drawBackdrop(1, graphics);
        drawHudBar(82, 0, 76);
        drawOutlinedText(message, 120, 6, 0, 16777215, 17);
        graphics.drawImage(hudImages[4], 80, 307, 20);
        graphics.setColor(16777215);
        // The badge shop (mode 5) shows the held count of item 75 instead of gold.
        graphics.drawString(holyeyed.str(new StringBuffer().append("").append(mode == 5 ? (int) getTableValue(75) : gold)), 95, 300, 20);
        drawSideButtons(true, true);
        itemCount = (byte) spawnTable[mode].length;
        if (itemCount == 0) {
            drawWrappedText("kh\u00f4ng c\u00f3 m\u1eb7t h\u00e0ng \u0111\u1ec3 b\u00e1n", 8, 252, 16773571, 14);
            return;
        }
        drawOutlinedText("T\u00ean", 74, 55, 4529152, 16432384, 33);
        drawOutlinedText("gi\u00e1 b\u00e1n", 162, 55, 4529152, 16432384, 33);
        for (byte row = scrollOffset; row < scrollOffset + pageSize && row < itemCount; row++) {
            short price;
            if (mode == 0) {
                price = priceOf(spawnTable[mode][row], false);
            } else {
                // Mode 0 quotes the sell price. Mode 5 prices by row position rather than by item
                // id.
                price = priceOf(mode == 5 ? (int) row : (int) spawnTable[mode][row], true);
            }
            if (row == selectedIndex) {
                drawOutlinedText(getString(currentList, spawnTable[mode][row]), 66, 57 + (row - scrollOffset) * 20, 29879, 16777215, 0);
                drawOutlinedText(holyeyed.str(new StringBuffer().append("").append(price)), 165, 57 + (row - scrollOffset) * 20, 29879, 16777215,
                        17);
            } else {
                graphics.setColor(16773571);
                graphics.drawString(getString(currentList, spawnTable[mode][row]), 63, 55 + (row - scrollOffset) * 20, 20);
                graphics.drawString(holyeyed.str(new StringBuffer().append("").append(price)), 162, 55 + (row - scrollOffset) * 20, 17);
            }
            drawItemIcon(spawnTable[mode][row], 42 + (row == selectedIndex ? 3 : 0), 55 + (row - scrollOffset) * 20);
        }
        // The clamp runs after the rows are drawn and before the quantity line reads
        // spawnTable[mode][selectedIndex].
        if (selectedIndex >= spawnTable[mode].length) {
            selectedIndex = (byte) (spawnTable[mode].length - 1);
        }
        if (mode != 2) {
            drawOutlinedText(holyeyed.str(new StringBuffer().append("S\u1ed1 l\u01b0\u1ee3ng hi\u1ec7n t\u1ea1i:")
                    .append(getTableValue((int) spawnTable[mode][selectedIndex]))), 120, 225, 4529152, 16432384, 33);
        }
        drawScrollArrows(120, 56, 165);
        if (menuCursor >= 0) {
            drawPopupMenu(120, 152, 3, true);
            if (mode != 2) {
                drawWrappedText("Ph\u00edm m\u0169i t\u00ean tr\u00e1i v\u00e0 ph\u1ea3i \u0111\u1ec3 \u0111i\u1ec1u ch\u1ec9nh s\u1ed1 l\u01b0\u1ee3ng",
                        8, 252, 16773571, 14);
            }
        } else {
            drawWrappedText(displayPrices[spawnTable[mode][selectedIndex]], 13, 242, 16777215, 13);
        }
        if (mode == 5) {
            drawItemIcon(75, 75, 302);
        }
        if (confirmFlag != 0) {
            // confirmFlag 1 is a purchase, and any other nonzero value is a sale.
            drawMessage(holyeyed.str(new StringBuffer().append("cho d\u00f9").append(confirmFlag == 1 ? "mua" : "b\u00e1n").append("?")),
                    63, 295);
            drawWrappedText(holyeyed.str(new StringBuffer().append(confirmFlag == 1 ? "S\u1ef1 ti\u00eau th\u1ee5 " : "l\u1ea5y ").append(coinCount)
                    .append(mode == 5 ? " danh hi\u1ec7u" : " v\u00e0ng")), 63, 277, 16777215, 14);
            drawSideButtons(true, true);
        }
    }

    private void drawScrollArrows(int x, int y, int span) {
        if (itemCount > 1) {
            drawArrows(x, y, span, false, true);
        }
    }

    /**
     * Anchors are MIDP Graphics flags: 10 is VCENTER|RIGHT, 6 is VCENTER|LEFT, 33 is
     * BOTTOM|HCENTER and 17 is TOP|HCENTER.
     */
    public final void drawArrows(int x, int y, int span, boolean horizontal, boolean animate) {
        if (horizontal) {
            graphics.drawImage(arrowImages[20], x - GameCanvas.bounceOffset(arrowPhase), y, 10);
            graphics.drawImage(arrowImages[21], x + span + GameCanvas.bounceOffset(arrowPhase), y, 6);
        } else {
            graphics.drawImage(arrowImages[18], x, y - GameCanvas.bounceOffset(arrowPhase), 33);
            graphics.drawImage(arrowImages[19], x, y + span + GameCanvas.bounceOffset(arrowPhase), 17);
        }
        // arrowPhase cycles through the seven values -3 to 3.
        if (animate && ++arrowPhase > 3) {
            arrowPhase = -3;
        }
    }

    private void drawItemRow(int color, int index, int top) {
        graphics.setColor(color);
        int rowY = top + 2 + (index - scrollOffset) * 20;
        graphics.drawString(getTip(itemTable[actionState3][index][0]), 82, rowY + 2, 20);
        graphics.drawString(holyeyed.str(new StringBuffer().append("").append(itemTable[actionState3][index][1])), 164, rowY + 4, 20);
        drawItemIcon(itemTable[actionState3][index][0], 52, rowY);
    }

    /**
     * The highlighted row is drawn 3 pixels right and 1 pixel up from the plain row, on the same
     * 20-pixel pitch.
     */
    private void drawBuyRow(int color, int textColor, int index, int top) {
        int rowY = top + 2 + (index - scrollOffset) * 20;
        drawOutlinedText(getTip(itemTable[actionState3][index][0]), 85, rowY + 1, color, textColor, 20);
        drawOutlinedText(holyeyed.str(new StringBuffer().append("").append(itemTable[actionState3][index][1])), 167, rowY + 3, color, textColor, 20);
        drawItemIcon(itemTable[actionState3][index][0], 55, rowY - 1);
    }

    private void drawInventory() {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 240, 320);
        drawPanelFrame(79);
        drawBackdrop(1, graphics);
        drawHudBar(76, 20, 88);
        drawArrows(88, 35, 64, true, false);
        drawScrollArrows(120, 70, 135);
        graphics.drawImage(hudImages[4], 80, 307, 20);
        graphics.setColor(16777215);
        graphics.drawString(holyeyed.str(new StringBuffer().append("").append(gold)), 90, 300, 20);
        drawSideButtons(true, true);
        itemCount = categoryCounts[actionState3];
        drawOutlinedText(holyeyed.str(new StringBuffer().append(actionState3 != 3 ? labels[35 + actionState3] : "cu\u1ed9n").append("t\u1ed1t b\u1ee5ng")),
                120, 26, 0, 16777215, 17);
        if (itemCount == 0) {
            drawWrappedText("d\u1ef1a theo4\u30016ph\u00edm \u0111\u1ec3 chuy\u1ec3n \u0111\u1ed5i lo\u1ea1i m\u1eb7t h\u00e0ng\u3002",
                    15, 252, 16773571, 13);
            return;
        }
        // The loop stops at whichever comes first, the end of the page or the end of the category.
        for (byte row = scrollOffset; row < (scrollOffset + pageSize < itemCount ? scrollOffset + pageSize : (int) itemCount); row++) {
            if (row == selectedIndex) {
                drawBuyRow(29879, 16777215, row, 75);
            } else {
                drawItemRow(16777215, row, 75);
            }
        }
        if (categoryCounts[actionState3] > 0) {
            drawWrappedText(armorNames[itemTable[actionState3][selectedIndex][0]], 15, 252, 16773571, 13);
        }
        if (menuCursor != -1) {
            drawPopupMenu(120, 92, 3, true);
            if (actionState3 == 1) {
                drawPanel(0, 226, 84, 240);
                drawWrappedText(message, 13, 242, 16777215, 13);
            }
        }
    }

    /**
     * Bottom-anchored: a height of 79 puts the outer outline at y 239. The fill starts one row
     * lower.
     */
    public static void drawPanelFrame(int height) {
        graphics.setColor(14068740);
        graphics.drawRect(0, 320 - height - 2, 239, height);
        graphics.drawRect(1, 320 - height - 2, 237, height - 1);
        graphics.setColor(9989129);
        graphics.fillRect(0, 320 - height - 1, 240, height - 1);
    }

    private void openItemMenu() {
        if (actionState3 == 3) {
            menuItems = new String[]{"nghi\u00ean c\u1ee9u", labels[49]};
        } else if (itemTable[actionState3][selectedIndex][0] >= 51 && itemTable[actionState3][selectedIndex][0] != 75) {
            menuItems = new String[]{labels[1], labels[49]};
        } else if (battleFlags != 6 && actionState3 == 0 && categoryCounts[actionState3] > 0) {
            menuItems = new String[]{labels[1], labels[49]};
        } else if (actionState3 == 1 && categoryCounts[actionState3] > 0 && (battleMode != 1 || battleFlags == 6)) {
            menuItems = new String[]{labels[36], labels[49]};
            // A stats[8] of -1 gets the plain equip prompt. Otherwise the prompt names the item it
            // would replace.
            if (party[memberIndex].stats[8] != -1) {
                message = holyeyed.str(new StringBuffer().append("c\u00f3 n\u00ean thay x\u00e1c kh\u00f4ng")
                        .append(getTip(party[memberIndex].stats[8])).append("v\u00ec").append(getTip(itemTable[actionState3][selectedIndex][0])).append("?"));
            } else {
                message = holyeyed.str(new StringBuffer().append("C\u00f3 n\u00ean trang b\u1ecb")
                        .append(getTip(itemTable[actionState3][selectedIndex][0])).append("?"));
            }
        } else {
            menuItems = new String[]{labels[49]};
        }
        // A menuCursor of 0 or more makes drawShop and drawInventory show the popup. labels[49] is
        // always its last entry.
        menuCursor = 0;
    }
}
