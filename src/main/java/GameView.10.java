import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Screen that hosts a level-up skill picker, a 20-slot prize board, a streak challenge against
 * generated enemies, and the help/purchase menu opened through open().
 */
public final class GameView extends BaseScreen {

    public DirectGraphics directGraphics;
    public GameCanvas game;
    public Player player;
    public Creature[] creatures;
    public Creature[] spareCreatures;
    private short attackDelay;
    private short[] shortValues;
    private int tick;
    private int timer;
    private int cursor;
    public int gold      = 1000;
    public int readPos;
    public boolean active = false;
    public byte hardMode    = 0;
    public byte actionState2 = 0;
    public byte actionState3;
    public byte selectedIndex;
    public byte scrollOffset;
    public byte enemyCount;
    public byte[][] animFrames;
    public byte menuState;
    public byte choiceIndex = -1;
    public byte step;
    /**
     * Static, so every GameView shares the current screen; open() stores the value it replaces in
     * bonusSpeed.
     */
    public static byte screenState = 1;
    private byte[] learnedRecipes;
    private byte[][][] itemTable;
    public String[] menuItems;
    public int damageDealt = 0;
    public byte blinkFrame     = 0;
    private byte attackCount = 0;
    private byte ageStage = 0;
    private byte animTick    = 0;
    private byte catchCount = 0;
    public byte menuCursor = -1;
    public Image arrowImages[] = null;
    public Image[] spriteImages;
    public String message     = "";
    public byte messageTimer;
    public byte subState;
    private byte[] skillChoices;
    public byte[][][] dropTable;
    public String[] labels;
    private byte[][] levelChoiceTable;
    private byte[][] recipeTable;
    private short[][][] mapTable;
    // DirectGraphics transforms, indexed by a sprite's transform id
    private int[] transforms = {0, 8372, 8192, 180, 8462, 270, 90, 8282};
    // drawing anchors, indexed by a sprite's transform id
    private int[] anchors = {20, 36, 24, 40, 20, 24, 36, 40};
    public short[] angles      = {0, 90, 180, 270, 8192, 8282, 8372, 8462};
    public byte[] colorTable;
    private byte animFrame      = 0;
    public byte battleMode;
    public byte armorRank;
    private String[][] cardTexts;
    public byte bonusSpeed;
    public byte bonusLuck;
    public byte bonusHp;
    public byte bonusMp;
    public byte bonusLevel;
    public byte bonusMagic;
    public byte actionState = -1;
    public Image overlayImage = null;

    /**
     * Picks a drop from the table of the given size: row 1 holds the cumulative
     * chances, row 2 the item ids and row 3 the base levels.
     */
    public final void rollDrop(int size, byte[] out) {
        int j = 0;
        byte roll = (byte)GameCanvas.randomInt(100);
        // Row 1 must be ascending, and its last entry must be at least as large as any roll;
        // otherwise j runs past the end of the row.
        while (roll > this.dropTable[size][1][j]) {
            ++j;
        }
        out[0] = this.dropTable[size][2][j];
        out[1] = (byte)(this.dropTable[size][3][j] + GameCanvas.randomInt(3) - 1);
        // Only the upper bound is clamped, at 60.
        if (out[1] > 60) {
            out[1] = 60;
        }
    }

    /**
     * Sizes the array to exactly the entries it fills: one from stats[6], one from stats[10] when
     * that is nonzero, and column 7 only below tier 3. For example, tier 3 with stats[10] at 0
     * yields a single choice.
     */
    private void buildSkillChoices(Creature creature, int tier) {
        int count = 3;
        if (tier >= 3) {
            count--;
        }
        if (creature.stats[10] == 0) {
            count--;
        }
        this.skillChoices = new byte[count];
        int next = 0;
        this.skillChoices[0] = this.levelChoiceTable[tier][creature.stats[6]];
        next++;
        if (creature.stats[10] != 0) {
            this.skillChoices[1] = this.levelChoiceTable[tier][creature.stats[10]];
            next++;
        }
        if (tier < 3) {
            // next is 1 or 2 here, the slot just after the ones filled above.
            this.skillChoices[next] = this.levelChoiceTable[tier][7];
        }
    }

    /**
     * stats[7] selects the threshold row, so it must be 0..3. Mode 0 fills every tier already
     * reached; any other mode only prepares choices for the tier whose threshold equals stats[2]
     * exactly, and the first matching tier wins.
     */
    public final void assignSkills(Creature creature, int mode) {
        // level thresholds at which a new skill tier opens, per growth type
        byte[][] thresholds = {{0, 15, 35, 51, 51}, {0, 13, 30, 40, 51}, {0, 12, 25, 35, 45}, {0, 10, 20, 30, 40}};
        if (mode == 0) {
            // Row thresholds start at 0, so tier 0 always applies. With row 0 and stats[2] at 36,
            // tiers 0 to 2 are filled into stats[14..16] and stats[13] rises by 3.
            for (byte tier = 0; tier < thresholds[creature.stats[7]].length && creature.stats[2] >= thresholds[creature.stats[7]][tier]; tier++) {
                this.buildSkillChoices(creature, tier);
                creature.stats[14 + tier] = this.skillChoices[GameCanvas.randomInt(this.skillChoices.length)];
                creature.stats[13]++;
            }
            return;
        }
        for (byte tier = 0; tier < thresholds[creature.stats[7]].length; tier++) {
            if (creature.stats[2] == thresholds[creature.stats[7]][tier]) {
                this.buildSkillChoices(creature, tier);
                // The pick itself is left to later; only the choices and actionState2 are prepared
                // here.
                this.actionState2 = 0;
                return;
            }
        }
    }

    /**
     * Each entry of mapTable[layer] is {sprite index, x, y, transform id}, drawn offset by 100 on
     * both axes. Transform id 0 is drawn through plain Graphics.
     */
    public final void drawSprites(int layer, Graphics graphics) {
        // Fetched on every call because it wraps the Graphics that is passed in.
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        for (byte k = 0; k < this.mapTable[layer].length; k++) {
            if (this.mapTable[layer][k][3] == 0) {
                graphics.drawImage(this.spriteImages[this.mapTable[layer][k][0]], this.mapTable[layer][k][1] + 100, this.mapTable[layer][k][2] + 100,
                        this.anchors[this.mapTable[layer][k][3]]);
            } else {
                this.directGraphics.drawImage(this.spriteImages[this.mapTable[layer][k][0]], this.mapTable[layer][k][1] + 100, this.mapTable[layer][k][2] + 100,
                        this.anchors[this.mapTable[layer][k][3]], this.transforms[this.mapTable[layer][k][3]]);
            }
        }
    }

    /**
     * Returns -1 and changes nothing if the recipe is already known. Otherwise the recipe is put
     * at the front of the list, so the newest comes first, and 1 is returned. A null list means no
     * recipes are known.
     */
    public final byte learnRecipe(byte recipe) {
        byte index = 0;
        byte count = 0;
        if (this.learnedRecipes != null) {
            count = (byte)this.learnedRecipes.length;
            for (; index < count; index++) {
                if (recipe == this.learnedRecipes[index]) {
                    this.showSubtitle(holyeyed.str(new StringBuffer().append(this.getUnitTypeName(this.recipeTable[recipe][0]))
                            .append("C\u00f4ng th\u1ee9c \u0111\u00e3 \u0111\u01b0\u1ee3c h\u1ecdc")), 0);
                    return -1;
                }
            }
        }
        byte[] updated = new byte[count + 1];
        updated[0] = recipe;
        if (this.learnedRecipes != null) {
            System.arraycopy(this.learnedRecipes, 0, updated, 1, this.learnedRecipes.length);
        }
        this.learnedRecipes = null;
        this.learnedRecipes = updated;
        this.showSubtitle(holyeyed.str(new StringBuffer().append("\u0111\u00e3 h\u1ecdc").append(this.getUnitTypeName(this.recipeTable[recipe][0]))
                .append("c\u00f4ng th\u1ee9c\u3002")), 0);
        return 1;
    }

    /**
     * Reads big-endian pairs starting from readPos 0; an odd trailing byte is ignored. For
     * example, {1, 44} gives 300.
     */
    public final short[] bytesToShorts(byte[] data) {
        this.readPos = 0;
        int count = data.length >> 1;
        short[] values = new short[count];
        for (int k = 0; k < count; k++) {
            values[k] = this.readShort2(data);
        }
        return values;
    }

    /**
     * Inverse of bytesToShorts: 300 becomes {1, 44}. It moves the shared readPos as it writes.
     */
    public final byte[] shortsToBytes(short[] values) {
        this.readPos = 0;
        int length = values.length;
        byte[] data = new byte[length << 1];
        for (int k = 0; k < length; k++) {
            this.writeShort(data, values[k]);
        }
        return data;
    }

    private short readShort2(byte[] data) {
        // The & 255 masks stop sign extension; {0xFF, 0xFE} reads as -2.
        return (short)((data[this.readPos++] & 255) << 8 | data[this.readPos++] & 255);
    }

    private static short readShortAt(byte[] data, int i0, int i1) {
        return (short)((data[i0] & 255) << 8 | data[i1] & 255);
    }

    private static void writeShortAt(short value, byte[] dst, int i0, int i1) {
        dst[i0] = (byte)(value >> 8 & 255);
        dst[i1] = (byte)(value & 255);
    }

    private void writeShort(byte[] data, int i0) {
        data[this.readPos++] = (byte)(i0 >> 8 & 255);
        data[this.readPos++] = (byte)(i0 >> 0 & 255);
    }

    private boolean hasCoins(int n) {
        return this.gold >= n;
    }

    /**
     * Phase 0 shows the rules page. Phase 1 charges nothing itself; handleKey takes the 500 gold
     * first. It then scatters the prizes over the board and waits in battleMode 0.
     */
    public final void setPhase(int phase) {
        screenState = 71;
        if (phase == 0) {
            this.battleMode = -1;
            this.menuItems = new String[]{"danh s\u00e1ch gi\u1ea3i th\u01b0\u1edfng"};
            this.battleMode = -1;
            this.selectedIndex = 0;
            this.menuState = 10;
            this.game.helpLines = null;
            this.game.helpLines = GameCanvas.wrapText(this.readFirstString("gamb"), 202);
        } else if (phase == 1) {
            this.menuItems = null;
            this.game.helpLines = null;
            this.colorTable = new byte[20];
            // pairs of {prize id, number of board slots}
            byte[] cc = new byte[]{13, 1, 16, 2, 52, 2, 30, 3, 75, 1, 73, 11};
            this.armorRank = 0;
            this.step = 0;
            this.animTick = 1;
            this.catchCount = 2;
            this.battleMode = 0;
            int i = 0;
            for (byte k = 0; k < cc.length; k += 2) {
                for (byte n = 0; n < cc[k + 1]; n++) {
                    byte slot;
                    do {
                        slot = (byte)GameCanvas.randomInt(this.colorTable.length);
                    } while (this.colorTable[slot] != 0);
                    this.colorTable[slot] = cc[k];
                }
            }
            this.message = "d\u1ef1a theo\u201c5\u201dr\u00fat ch\u00eca kh\u00f3a\u3002";
        }
    }

    private void drawScreen(Graphics g) {
        if (this.battleMode == -1) {
            drawPanel(0, 298, 26, 240);
            drawPanel(0, 0, 26, 240);
            g.setColor(16762112);
            g.fillRect(0, 28, 240, 264);
            g.setColor(9989129);
            g.fillRect(0, 30, 240, 260);
            g.setColor(16777215);
            g.drawString(this.menuItems[0], 120, 4, 17);
            g.drawString("gi\u00e1 b\u00e1n:500", 120, 318, 33);
            byte first;
            // Shows menuState lines from selectedIndex onward, 22 pixels apart. A line starting
            // with '@' carries an item id that is drawn as an icon.
            for (byte i = first = this.selectedIndex; i < first + this.menuState && i < this.game.helpLines.length; i++) {
                if (holyeyed.str(this.game.helpLines[i]).charAt(0) == '@') {
                    this.drawItemIcon((byte)Integer.parseInt(holyeyed.str(this.game.helpLines[i]).substring(1, this.game.helpLines[i].length())), 19,
                            53 + (i - first) * 22);
                } else {
                    g.drawString(holyeyed.str(this.game.helpLines[i]), 19, 53 + (i - first) * 22, 0);
                }
            }
            if (this.selectedIndex != 0) {
                g.drawImage(this.arrowImages[18], 120, 30 + GameCanvas.abs(this.blinkFrame), 17);
            }
            if (this.game.helpLines.length - this.menuState > 0 && this.selectedIndex != this.game.helpLines.length - this.menuState) {
                g.drawImage(this.arrowImages[19], 120, 290 - GameCanvas.abs(this.blinkFrame), 33);
            }
            this.drawSideButtons(true, true);
            // blinkFrame cycles from -3 to 3, so abs() makes the arrows bob 0 to 3 pixels.
            if (++this.blinkFrame > 3) {
                this.blinkFrame = -3;
            }
        } else {
            g.setColor(11105297);
            g.fillRect(0, 0, 240, 320);
            drawPanelFrame(79);
            this.drawSprites(3, g);
            this.drawSideButtons(true, false);
            g.drawImage(this.spriteImages[4], 90, 316, 40);
            g.setColor(16777215);
            g.drawString(holyeyed.str(new StringBuffer().append("").append(this.gold)), 120, 318, 33);
            int i = 0;
            int x = 5;
            int y = 35;
            g.setColor(9064449);
            // the slots run clockwise around the board
            for (int i9 = 0; i9 < this.colorTable.length; ++i9) {
                // Starting from (5,35), slots 0-5 step right to x 35..185, slots 6-10 step down to
                // y 65..185, slots 11-15 step left to x 155..35, and slots 16-19 step up to y
                // 155..65. This leaves y at 65 for the centre copy below.
                if (i9 < 6) {
                    x += 30;
                } else if (i9 < 11) {
                    y += 30;
                } else if (i9 < 16) {
                    x -= 30;
                } else {
                    y -= 30;
                }
                if (i9 == this.armorRank) {
                    g.fillRect(x - 1, y, 18, 18);
                }
                if (this.battleMode != 3 || i9 != this.armorRank) {
                    // Prize 13 animates. animFrame runs from 0 to 11, and frames 3 and later show
                    // icons 8, 9 and 10 in turn.
                    this.drawItemIcon(this.colorTable[i9] == 13 && this.animFrame > 2 ? 7 + this.animFrame / 3 : (int)this.colorTable[i9], x, y);
                }
                if (i9 == this.armorRank) {
                    g.setColor(16777215);
                    g.drawRect(x - 2, y - 1, 20, 20);
                }
            }
            if (++this.animFrame > 11) {
                this.animFrame = 0;
            }
            g.setColor(9064449);
            g.fillRect(111, y + 9 + 36, 18, 18);
            this.drawItemIcon(this.colorTable[this.armorRank], 112, y + 9 + 36);
            g.setColor(16777215);
            g.drawRect(110, y + 8 + 36, 20, 20);
            this.drawWrappedText(this.message, 20, 245, 16777215, 13);
        }
    }

    private void handleKey(int key) {
        if (this.battleMode == -1) {
            if (key == -1) {
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
            } else if (key == -2 && this.game.helpLines.length > this.menuState && ++this.selectedIndex > this.game.helpLines.length - this.menuState) {
                this.selectedIndex = (byte)(this.game.helpLines.length - this.menuState);
            }
        }
        if (key == -6 || key == 53) {
            this.resetChoice();
            if (this.battleMode == -1) {
                // When gold is short, the board is left and the kind-1 menu of open() is shown
                // instead.
                if (this.hasCoins(500)) {
                    this.gold -= 500;
                    this.setPhase(1);
                } else {
                    this.showSubtitle(holyeyed.str(new StringBuffer()
                            .append("kh\u00f4ng \u0111\u1ee7 ti\u1ec1n500, kh\u00f4ng th\u1ec3 tham gia").append(this.labels[91])), 0);
                    screenState = -10;
                    this.colorTable = null;
                    this.game.refresh();
                    this.setDelay(500);
                    this.messageTimer = 0;
                    this.open(1, 0);
                }
            } else if (this.battleMode == 0) {
                this.battleMode = 1;
                // A spin lasts until animTick passes this bound.
                this.catchCount = (byte)(GameCanvas.randomInt(20) + 10);
                this.message = "X\u1ed5 s\u1ed1 \u0111ang di\u1ec5n ra.....";
            } else if (this.battleMode > 2) {
                screenState = -10;
                this.colorTable = null;
                this.resetSession();
                this.game.refresh();
                this.setPhase(0);
            }
        } else if (key == -7) {
            this.resetChoice();
            if (this.battleMode == -1) {
                this.menuItems = null;
                this.game.helpLines = null;
                screenState = -10;
                this.colorTable = null;
            }
        }
    }

    private void updateTurn2() {
        // animTick is the number of steps between cursor moves and must be nonzero whenever
        // battleMode is not -1; setPhase(1) starts it at 1.
        if (this.battleMode != -1 && this.animTick <= this.catchCount && ++this.step % this.animTick == 0) {
            if (++this.armorRank > this.colorTable.length - 1) {
                this.armorRank = 0;
            }
        }
        // During the spin each move lengthens the interval by one step, so the cursor slows until
        // animTick passes catchCount and it stops.
        if (this.battleMode == 1 && this.step % this.animTick == 0) {
            if (++this.animTick > this.catchCount) {
                this.battleMode = 2;
                // Landing on prize 13 has an even chance of extending the spin by 1 to 5 more
                // intervals, after which the cursor may stop somewhere else.
                if (this.colorTable[this.armorRank] == 13 && GameCanvas.randomInt(100) < 50) {
                    this.battleMode = 1;
                    this.catchCount += GameCanvas.randomInt(5) + 1;
                }
            }
        }
        if (this.battleMode == 2) {
            int r;
            this.message = "ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 chi\u1ebfn th\u1eafng";
            switch (this.colorTable[this.armorRank]) {
                case 75: {
                    this.message = holyeyed.str(new StringBuffer().append(this.message).append("2danh hi\u1ec7u"));
                    this.teachSkill(75, 2);
                    break;
                }
                case 13: {
                    byte[] b = new byte[]{0, 15, 29, 44, 57};
                    byte index = (byte)GameCanvas.randomInt(b.length);
                    this.captureMonster(b[index], 1, 0);
                    this.message = holyeyed.str(new StringBuffer().append(this.message).append("v\u1eadt c\u01b0ng")
                            .append(this.getUnitTypeName(b[index])));
                    break;
                }
                case 16: {
                    r = GameCanvas.randomInt(100) < 50 ? 2 : 16;
                    this.teachSkill(r, 2);
                    this.message = holyeyed.str(new StringBuffer().append(this.message).append("2c\u00e1 nh\u00e2n").append(this.getTip(r)));
                    break;
                }
                case 73: {
                    r = (byte)(GameCanvas.randomInt(29) + 2);
                    this.message = holyeyed.str(new StringBuffer().append(this.message).append(r * 10).append("v\u00e0ng\u3002"));
                    this.gold += r * 10;
                    break;
                }
                case 30: {
                    r = (byte)(GameCanvas.randomInt(5) + 40);
                    this.teachSkill(r, 2);
                    this.message = holyeyed.str(new StringBuffer().append(this.message).append("2c\u00e1 nh\u00e2n").append(this.getTip(r)));
                    break;
                }
                case 52: {
                    r = (byte)(GameCanvas.randomInt(13) + 53);
                    this.teachSkill(r, 1);
                    this.message = holyeyed.str(new StringBuffer().append(this.message).append("cu\u1ed9n").append(this.getTip(r)));
                    break;
                }
                default:
                    break;
            }
            this.battleMode = 3;
        }
        // After the prize is paid, battleMode alternates between 3 and 4 every tick; drawScreen
        // hides the icon of the current slot in state 3, so the won prize blinks until a confirm
        // key is pressed.
        if (this.battleMode > 2 && ++this.battleMode > 4) {
            this.battleMode = 3;
        }
    }

    /**
     * Mode -1 only asks whether a round is waiting to start (battleMode 1). Every other mode
     * switches the screen and returns true.
     */
    public final boolean switchMode(int mode) {
        if (mode == -1) {
            if (this.battleMode == 1) {
                return true;
            }
            return false;
        }
        screenState = 70;
        if (mode == 0) {
            // A new challenge resets the streak (armorRank) and the enemy level bonus
            // (attackCount).
            this.ageStage = 0;
            this.attackCount = 0;
            this.menuItems = new String[]{"lu\u1eadt ch\u01a1i", ""};
            this.actionState3 = 0;
            this.selectedIndex = 0;
            this.armorRank = 0;
            this.battleMode = -1;
            this.menuState = 10;
            this.game.helpLines = null;
            this.game.helpLines = GameCanvas.wrapText(this.readFirstString("amp"), 202);
        } else if (mode == 1) {
            this.battleMode = 1;
        } else if (mode == 2) {
            this.battleMode = -1;
            this.menuItems = new String[]{"", "x\u1ebfp h\u1ea1ng"};
            this.actionState3 = 1;
            this.menuState = 10;
            this.game.helpLines = null;
            // Five ranking rows, read from the sorted best streaks in saveData[27..31].
            this.game.helpLines = new StringBuffer[5];
            byte i = 0;
            while (i < this.game.helpLines.length) {
                this.game.helpLines[i] = new StringBuffer(holyeyed.str(new StringBuffer().append(i + 1)
                        .append("\u3001Chu\u1ed7i chi\u1ebfn th\u1eafng:").append(this.player.saveData[27 + i])));
                ++i;
            }
        }
        return true;
    }

    private void drawResult(Graphics g) {
        if (this.battleMode == -1) {
            drawPanel(0, 298, 26, 240);
            drawPanel(0, 0, 26, 240);
            g.setColor(16762112);
            g.fillRect(0, 28, 240, 264);
            g.setColor(9989129);
            g.fillRect(0, 30, 240, 260);
            g.setColor(16777215);
            g.drawString(this.menuItems[this.actionState3], 120, 4, 17);
            g.drawString(this.actionState3 == 0 ? "gi\u00e1 b\u00e1n:1000"
                    : holyeyed.str(new StringBuffer().append("T\u1ed5ng s\u1ed1 chi\u1ebfn th\u1eafng:")
                    .append(GameView.readShortAt(this.player.saveData, 25, 26))), 120, 318, 33);
            if (this.selectedIndex != 0) {
                // Uses directGraphics as last set by drawSprites; it is not refreshed here.
                this.directGraphics.drawImage(this.arrowImages[18], 120, 30 + GameCanvas.abs(this.blinkFrame), 17, 180);
            }
            if (this.game.helpLines.length - this.menuState > 0 && this.selectedIndex != this.game.helpLines.length - this.menuState) {
                this.directGraphics.drawImage(this.arrowImages[19], 120, 290 - GameCanvas.abs(this.blinkFrame), 33, 0);
            }
            byte first;
            for (byte i = first = this.selectedIndex; i < first + this.menuState && i < this.game.helpLines.length; i++) {
                // Rule rows are 22 pixels apart and ranking rows 28.
                g.drawString(holyeyed.str(this.game.helpLines[i]), 19, 53 + (i - first) * (18 + (this.actionState3 == 0 ? 4 : 10)), 0);
            }
            this.drawSideButtons(this.actionState3 == 0, true);
            if (++this.blinkFrame > 3) {
                this.blinkFrame = -3;
            }
            return;
        }
        if (this.battleMode == 0) {
            this.drawChoices(120, 152, 4, false);
            drawPanel(0, 0, 34, 240);
            this.drawOutlinedText(holyeyed.str(new StringBuffer().append("Chu\u1ed7i chi\u1ebfn th\u1eafng:").append(this.armorRank)), 120, 4, 102397,
                    16777215, 17);
        }
    }

    private void handleMenuKey2(int key) {
        if (this.battleMode == -1) {
            if (key == -1) {
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                    return;
                }
            } else if (key == -2 && this.game.helpLines.length > this.menuState) {
                if (++this.selectedIndex > this.game.helpLines.length - this.menuState) {
                    this.selectedIndex = (byte)(this.game.helpLines.length - this.menuState);
                    return;
                }
            } else {
                if (key == -7) {
                    this.battleMode = -1;
                    this.game.helpLines = null;
                    screenState = -10;
                    return;
                }
                // Only the rules page starts a round. It leaves the screen with battleMode 1,
                // which is the state startRound waits for.
                if (this.actionState3 == 0 && (key == -6 || key == 53)) {
                    this.battleMode = 1;
                    this.game.helpLines = null;
                    screenState = -10;
                    return;
                }
            }
        } else if (this.battleMode == 0) {
            if (key == -1 || key == -2) {
                this.choiceIndex = this.cycleIndex(this.choiceIndex, 0, 1, key);
                this.resetChoice();
                return;
            }
            if (key == -6 || key == 53) {
                if (this.choiceIndex == 0) {
                    this.battleMode = 1;
                } else {
                    // Leaving after a win banks the streak the same way a loss does.
                    this.finishRound(false);
                }
                this.choiceIndex = -1;
            }
        }
    }

    private void startRound() {
        if (this.battleMode == 1) {
            this.battleMode = 2;
            this.menuItems = null;
            this.game.helpLines = null;
            this.enemyCount = 3;
            this.animFrames = new byte[this.enemyCount][2];
            byte[] leval = new byte[]{0, 1, 2, 3, 4, 5, 6, 14, 15, 16, 17, 18, 19, 20, 28, 29, 30, 31, 32, 33, 34, 35, 43, 44, 45, 46, 47, 48, 49, 57, 58, 59, 60, 61, 62, 63, 64};
            for (byte i = 0; i < this.enemyCount; ++i) {
                this.animFrames[i][0] = leval[GameCanvas.randomInt(leval.length)];
                // Enemy levels rise by one per win in the current streak; after 3 wins they are
                // around 60, give or take one.
                byte k = (byte)(57 + this.attackCount);
                this.animFrames[i][1] = (byte)(k + (GameCanvas.randomInt(3) - 1));
            }
            this.clearPendingRetreat();
            this.resetBattle3();
            this.game.playTrack(9, false);
        }
    }

    private void settle() {
        this.player.saveData[32] = this.armorRank;
        // The total of all streaks is stored as a big-endian short in saveData[25] and [26], and
        // this round's streak is added to it.
        GameView.writeShortAt((short)(GameView.readShortAt(this.player.saveData, 25, 26) + this.armorRank), this.player.saveData, 25, 26);
        int id = 0;
        // keeps the best streaks sorted in descending order
        byte i = 1;
        while (i < 6) {
            byte j = i;
            while (j > 0 && this.player.saveData[27 + j] > this.player.saveData[27 + j - 1]) {
                id = this.player.saveData[27 + j];
                this.player.saveData[27 + j] = this.player.saveData[27 + j - 1];
                this.player.saveData[27 + j - 1] = (byte)id;
                --j;
            }
            ++i;
        }
        this.resetSession();
    }

    /**
     * A win raises the streak and offers continue or leave. Anything else ends the challenge and
     * records the streak through settle().
     */
    private void finishRound(boolean winner) {
        this.finishTraining();
        if (winner) {
            this.game.refresh();
            this.choiceIndex = 0;
            screenState = 70;
            this.battleMode = 0;
            this.menuItems = new String[]{"ti\u1ebfp t\u1ee5c", "r\u1eddi b\u1ecf"};
            ++this.armorRank;
            ++this.attackCount;
        } else {
            this.battleMode = -1;
            this.menuItems = null;
            this.clearSelection();
            this.closeMenu();
            this.settle();
        }
    }

    public final void open(int kind, int page) {
        // The replaced screen is kept in bonusSpeed so it can be returned to.
        this.bonusSpeed = screenState;
        screenState = 101;
        this.actionState = -1;
        this.bonusMp = (byte)page;
        this.bonusLuck = this.bonusLevel = (byte)kind;
        this.bonusHp = (byte)(this.bonusLevel - 1);
        this.bonusMagic = 0;
        this.setMenuItems(this.bonusLevel);
        this.cardTexts = null;
        this.readPos = 0;
        this.cardTexts = this.readTextTable(this.readResource("sms_help"));
    }

    /**
     * A target outside 0..6 leaves menuItems as it was.
     */
    private void setMenuItems(int target) {
        if (target == 0) {
            this.menuItems = new String[]{"tr\u00ecnh \u0111\u01a1n tin nh\u1eafn SMS", "mua ti\u1ec1n xu", "mua huy hi\u1ec7u",
                    "n\u00e2ng c\u1ea5p th\u00fa c\u01b0ng", "QQ\u0111i\u1ec3m t\u1ea3i l\u00ean"};
        } else if (target == 1) {
            this.menuItems = new String[]{"mua ti\u1ec1n xu", "l\u1ea5y20000v\u00e0ng", "l\u1ea5y7000v\u00e0ng", ""};
        } else if (target == 2) {
            this.menuItems = new String[]{"mua huy hi\u1ec7u", "l\u1ea5y30danh hi\u1ec7u", "l\u1ea5y12danh hi\u1ec7u", ""};
        } else if (target == 3) {
            this.menuItems = new String[]{"mua h\u1ed3i sinh"};
        } else if (target == 4) {
            this.menuItems = new String[]{"s\u1eed d\u1ee5ng v\u00e1n tr\u01b0\u1ee3t"};
        } else if (target == 5) {
            this.menuItems = new String[]{"X\u00e1c minh ch\u00ednh h\u00e3ng"};
        } else if (target == 6) {
            this.menuItems = new String[]{"n\u00e2ng c\u1ea5p th\u00fa c\u01b0ng"};
        }
    }
}
