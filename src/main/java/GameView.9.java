import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView extends UIWindow2 {
    public DirectGraphics directGraphics;
    public GameCanvas canvas;
    public Scene scene;
    public Pet[] playerPets;
    public Pet[] enemyPets;
    private Pet attacker;
    private Pet defender;
    private Pet enemy;
    public Image[] images;
    public Image[] battleImages = null;
    private short[] stepData;
    private int effectX;
    private int effectY;
    public int gold = 1000;
    public int readOffset;
    public boolean active = false;
    public byte[] inventory;
    public byte menuIndex = 0;
    public byte subState = 0;
    public byte menuState;
    public byte skillIndex;
    public byte targetState;
    public byte phase;
    public byte playerPetCount;
    public byte enemyPetCount;
    public byte[][] mapData;
    public byte cursor;
    public byte selectedSlot = -1;
    public byte frameCounter;
    /**
     * This is static, so the state is shared by every GameView.
     */
    public static byte gameState = 1;
    private byte popupState = 0;
    private byte turnFlags = 0;
    private byte pendingState;
    private byte targetIndex;
    private byte pendingTarget;
    private byte battleType;
    private byte offsetX;
    private byte offsetY;
    private byte[][][] animFrames;
    private byte[] activePets;
    public String[] menuItems;
    public byte scrollState = -2;
    private byte currentSkill;
    private byte attackDirection;
    private byte effectStep;
    public byte tabIndex = 0;
    private int[][] positions;
    private byte maxLines = 20;
    public byte option = 0;
    private Image background = null;
    public byte helpPage = 0;
    public Image[] uiImages = null;
    private byte animTick = 0;
    private byte enemySkill;
    public int scrollX = 240;
    public String hintText = "";
    public byte messageTimer;
    private String shortMessage;
    public byte[] imageTransforms;
    private String longMessage;
    private byte messageDuration = 35;
    public byte titleTimer;
    public byte[][] itemStats;
    public byte[][][] mapTiles;
    public byte[][] petTypeStats;
    public short[][][] npcData;
    public String[] descriptions;
    public String[] texts;
    private String[] elementNames;
    private String[] skillNames;
    private String[] statusNames;
    private String[] typeNames;
    private String[] petNames;
    private String[] areaNames;
    private String[] skillDescriptions;
    private String[] itemNames;
    private String[] questTexts;
    private String[] dialogTexts;
    private byte[][] skillStats;
    private byte[][] growthTable;
    private byte[][][][] mapLayers;
    private byte[][] shopTable;
    private byte[][] areaData;
    private short[][][] eventScripts;
    /**
     * Each entry is a rotation in degrees, either alone or added to 8192 (the DirectGraphics
     * horizontal flip): 8372 = 8192 + 180.
     */
    private int[] transforms = {0, 8372, 8192, 180, 8462, 270, 90, 8282};
    public byte playMode;
    public byte levelType;

    /**
     * The first pet with stats[0] above 0 is swapped into slot 0, and its former index is recorded
     * in activePets[1]. If none is alive, nothing is swapped or recorded, but the message still
     * names playerPets[0].
     */
    private void startBattle() {
        animTick = 0;
        gameState = -60;
        byte index = 0;
        // bring the first pet that is still alive to the front
        while (index < playerPetCount) {
            if (playerPets[index].stats[0] <= 0) {
                index++;
                continue;
            }
            swapPets(playerPets[0], playerPets[index]);
            targetIndex = 0;
            activePets[0] = 1;
            activePets[1] = index;
            break;
        }
        drawWrappedText(holyeyed.str(new StringBuffer().append(texts[5]).append(texts[91])
                .append(getPetName(playerPets[0].attributes[0]))), 8, 260, 16777215, 14);
        effectStep = 3;
        phase = 1;
        offsetX = 2;
        offsetY = -6;
        effectX = -10;
        effectY = 80;
        frameCounter = 0;
    }

    private void showEnemyMessage(int mode) {
        // Mode 1 also switches to state -40 and restarts the frame counter.
        if (mode == 1) {
            gameState = -40;
            frameCounter = 0;
        }
        if (battleType == 2) {
            drawWrappedText(holyeyed.str(new StringBuffer().append("\u201c").append(enemy.attributes[7])
                    .append("ng\u00f4i sao\u201dc\u1ee7a").append(getPetName(enemy.attributes[0]))
                    .append(texts[14]).append(texts[91])), 8, 260, 16777215, 14);
            return;
        }
        drawWrappedText(holyeyed.str(new StringBuffer().append(texts[40]).append(texts[1])
                .append(getPetName(enemy.attributes[0]))), 8, 260, 16777215, 14);
    }

    /**
     * This returns false without rolling when the front player pet's attributes[19] is 69 or the
     * enemy's first effect is 3 or 4.
     */
    private boolean rollEnemyChance() {
        if (playerPets[0].attributes[19] != 69 && enemy.effects[0][0] != 4 && enemy.effects[0][0] != 3) {
            byte rate;
            // chance grows with the enemy's lost health
            int chance = (rate = petTypeStats[enemy.attributes[0]][13]) * (enemy.stats[2] - enemy.stats[0])
                    / enemy.stats[2];
            if (GameCanvas.random(100) < chance) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Mode 0 opens a round. The pet with the higher attributes[3] goes first, with ties going to
     * the player (flag 16); otherwise the enemy goes first (flag 32). Any other mode hands the
     * turn to the other side. If a round is already open, mode 0 only ends the turn when the enemy
     * flag is set.
     */
    private void nextTurn(int mode) {
        if (mode == 0) {
            chooseEnemySkill();
            if (turnFlags != 0) {
                if ((turnFlags & 0x20) == 32) {
                    battleImages[1] = null;
                    phase = 1;
                    endTurn();
                }
                return;
            }
            if (playerPets[0].attributes[3] < enemy.attributes[3]) {
                turnFlags = 32;
            } else {
                turnFlags = 16;
            }
        } else if (turnFlags == 16) {
            chooseEnemySkill();
            turnFlags = 32;
        } else {
            turnFlags = 16;
        }
        if (turnFlags == 16) {
            currentSkill = playerPets[0].attributes[skillIndex + 14];
            attacker = playerPets[0];
            defender = enemy;
            attackDirection = -1;
        } else {
            attacker = enemy;
            defender = playerPets[0];
            currentSkill = enemySkill;
            attackDirection = 1;
            // Only in battle type 2 can the enemy's turn divert to state -86 instead of attacking.
            if (battleType == 2 && rollEnemyChance()) {
                gameState = -86;
                return;
            }
        }
        // An attacker whose first effect is 6 goes to state -85 instead of -93.
        if (attacker.effects[0][0] != 6) {
            gameState = -93;
        } else {
            gameState = -85;
        }
        frameCounter = 0;
    }

    /**
     * The roll picks a slot index. Only the first attributes[13] slots are ever chosen, and case 5
     * never picks slot 0. Values outside 1–5 fall back to slot 0.
     */
    private void chooseEnemySkill() {
        enemySkill = 0;
        if (enemy.attributes[13] == 1) {
            enemySkill = enemy.attributes[14];
            return;
        }
        int roll = GameCanvas.random(100);
        if (battleType == 2) {
            switch (enemy.attributes[13]) {
                case 2:
                    if (roll < 65) {
                        enemySkill = 1;
                        break;
                    }
                    enemySkill = 0;
                    break;
                case 3:
                    if (roll < 45) {
                        enemySkill = 2;
                        break;
                    }
                    if (roll > 75) {
                        enemySkill = 1;
                        break;
                    }
                    enemySkill = 0;
                    break;
                case 4:
                    if (roll < 45) {
                        enemySkill = 3;
                        break;
                    }
                    if (roll < 75) {
                        enemySkill = 2;
                        break;
                    }
                    if (roll < 95) {
                        enemySkill = 1;
                        break;
                    }
                    enemySkill = 0;
                    break;
                case 5:
                    if (roll < 45) {
                        enemySkill = 4;
                        break;
                    }
                    if (roll < 75) {
                        enemySkill = 3;
                        break;
                    }
                    if (roll < 95) {
                        enemySkill = 2;
                        break;
                    }
                    enemySkill = 1;
                    break;
                default:
                    break;
            }
        } else {
            switch (enemy.attributes[13]) {
                case 2:
                    if (roll < 20) {
                        enemySkill = 0;
                        break;
                    }
                    enemySkill = 1;
                    break;
                case 3:
                    if (roll < 5) {
                        enemySkill = 0;
                        break;
                    }
                    if (roll > 40) {
                        enemySkill = 2;
                        break;
                    }
                    enemySkill = 1;
                    break;
                case 4:
                    if (roll < 15) {
                        enemySkill = 1;
                        break;
                    }
                    if (roll < 40) {
                        enemySkill = 2;
                        break;
                    }
                    enemySkill = 3;
                    break;
                case 5:
                    if (roll < 60) {
                        enemySkill = 4;
                        break;
                    }
                    if (roll < 85) {
                        enemySkill = 3;
                        break;
                    }
                    if (roll < 95) {
                        enemySkill = 2;
                        break;
                    }
                    enemySkill = 1;
                    break;
                default:
                    break;
            }
        }
        // This turns the slot index into the skill stored in attributes[14 + slot].
        enemySkill = enemy.attributes[enemySkill + 14];
    }

    /**
     * This picks the first living enemy whose attributes[1] differs from the current one. If there
     * is none, enemy is left unchanged.
     */
    private void nextEnemyPet() {
        for (int index = 0; index < enemyPetCount; index++) {
            if (enemy.attributes[1] != enemyPets[index].attributes[1] && enemyPets[index].stats[0] > 0) {
                enemy = enemyPets[index];
                return;
            }
        }
    }

    private void tickFrame() {
        // The counter is capped at 50 so the byte never overflows.
        if (frameCounter < 50) {
            frameCounter++;
        }
    }

    /**
     * The body is inset 3 pixels on each side. The right cap uses anchor 24 (TOP | RIGHT), so its
     * right edge lands on x + width.
     */
    public final void drawBar(int x, int y, int width) {
        graphics.setColor(6699521);
        graphics.drawRect(x + 3, y, width - 6, 29);
        graphics.setColor(12622336);
        graphics.fillRect(x + 3, y + 1, width - 6, 28);
        graphics.setColor(16773414);
        graphics.drawLine(x + 3, y + 2, x + width - 3, y + 2);
        graphics.drawImage(uiImages[16], x, y, 0);
        graphics.drawImage(uiImages[17], x + width, y, 24);
    }

    /**
     * Height comes before width in the parameters.
     */
    public static void drawPanel(int x, int y, int height, int width) {
        graphics.setColor(9989129);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(12622336);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawLine(x, y + height - 5, x + 5, y + height);
        graphics.drawLine(x + width - 6, y + height, x + width, y + height - 6);
    }

    public final void drawMessageBox(String text, int x, int y) {
        // In states at or below -15, or when the lead actor's action is 15 or 8, the box is a
        // plain panel covering the bottom 84 pixels (236 to 320).
        if (scene != null && (gameState <= -15 || scene.actors[0].action == 15 || scene.actors[0].action == 8)) {
            drawPanel(0, 236, 84, 240);
        } else {
            drawMessageBackground();
        }
        drawWrappedText(text, x, y, 16777215, 13);
    }

    public static void drawWrappedText(String text, int x, int y, int color, int lineLength) {
        if (null == text) {
            return;
        }
        graphics.setColor(color);
        byte lastLine = (byte) (text.length() / lineLength);
        for (byte line = 0; line <= lastLine; line++) {
            if (lastLine == 0) {
                graphics.drawString(text, x, y + 4, 0);
            } else {
                graphics.drawString(text.substring(line * lineLength,
                        line + 1 > lastLine ? text.length() : (line + 1) * lineLength), x, y + 4 + line * 22, 0);
            }
        }
    }

    /**
     * Text wider than the band of 240 − 2·margin pixels moves 3 pixels left per call. Once fully
     * past margin, it restarts at the band's right side; scrollX keeps its value between calls.
     * Narrower text is centered, because the shift binds after the subtraction: width 100 gives
     * (240 − 100) / 2 = 70.
     */
    public final void drawScrollingText(String text, int y, int margin) {
        short width;
        if ((width = (short) GameCanvas.font.stringWidth(text)) > 240 - (margin << 1)) {
            scrollX -= 3;
            if (scrollX + width < margin) {
                scrollX = 240 - (margin << 1);
            }
        } else {
            scrollX = 240 - width >> 1;
        }
        graphics.clipRect(margin, y, 240 - (margin << 1), 18);
        graphics.setColor(16777215);
        graphics.drawString(text, scrollX, y, 0);
        // This restores the full 240×320 clip for later drawing.
        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * A short message over 10 characters shows its first 10 while the timer is below 9, then the
     * rest from 9 to 14. Since showMessage starts the timer at 3, each half lasts 6 frames. The
     * pending state is applied only on this short-message path, once the timer reaches 15.
     */
    private void updateMessage() {
        if (shortMessage != null) {
            if (messageTimer > 0) {
                graphics.setColor(4802889);
                if (shortMessage.length() <= 10) {
                    drawText(shortMessage);
                } else if (messageTimer < 9) {
                    drawText(shortMessage.substring(0, 10));
                } else {
                    drawText(shortMessage.substring(10, shortMessage.length()));
                }
                messageTimer++;
            }
            if (messageTimer >= 15) {
                messageTimer = 0;
                if (pendingState != 0) {
                    if (pendingState == 25) {
                        targetState = pendingTarget;
                        pendingTarget = 0;
                        enterState();
                    } else if (pendingState == -70) {
                        turnFlags = 16;
                        resetBattle();
                        endTurn();
                    } else {
                        gameState = pendingState;
                    }
                    pendingState = 0;
                    return;
                }
            }
        } else if (longMessage != null) {
            drawLongMessage();
        }
    }

    public final void resetGame() {
        gameState = 97;
        menuState = 0;
        setMenu(0);
        canvas.resetState();
        messageTimer = 0;
        subState = 0;
        turnFlags = 0;
        skillIndex = 0;
        popupState = 0;
        graphics = GameCanvas.screenGraphics;
        tabIndex = 0;
        hintText = "L\u1eeda \u0111\u00e1nh b\u1ea1i b\u1ea1c, b\u0103ng \u0111\u00e1nh b\u1ea1i thi\u1ebfc, gi\u00f3 \u0111\u00e1nh b\u1ea1i s\u1eaft, \u0111\u1ea5t \u0111\u00e1nh b\u1ea1i v\u00e0ng, th\u00e1nh ch\u1ebf ng\u1ef1 \u0111\u1ed3ng, \u0111i\u1ec7n \u0111\u00e1nh b\u1ea1i v\u00e0ng v\u00e0 s\u1eaft, n\u01b0\u1edbc \u0111\u00e1nh b\u1ea1i b\u1ea1c v\u00e0 \u0111\u1ed3ng\u3002";
    }

    public final void setMenu(int type) {
        if (type == 0) {
            menuItems = new String[]{"Danh s\u00e1ch game", "l\u01b0u tr\u00f2 ch\u01a1i",
                    holyeyed.str(new StringBuffer().append(texts[81]).append("v\u1eadt c\u01b0ng")),
                    holyeyed.str(new StringBuffer().append(texts[1]).append(texts[30])),
                    "H\u00ecnh Minh H\u1ecda Th\u00fa C\u01b0ng", "thu\u1eadt gi\u1ea3 kim th\u00fa c\u01b0ng", texts[79]};
            return;
        }
        menuItems = new String[]{"menu h\u1ec7 th\u1ed1ng", "\u0111\u1ecdc ti\u1ebfn \u0111\u1ed9",
                "C\u1ee9u gi\u00fap   C\u1ee9u gi\u00fap", texts[104], texts[84]};
    }

    /**
     * Menu and turn state are cleared, and images[4] (the sheet loaded by loadItemImage) is
     * dropped before the level loads.
     */
    private void enterLevel(int level, boolean flag) {
        skillIndex = 0;
        menuState = 0;
        targetState = 0;
        turnFlags = 0;
        subState = 0;
        images[4] = null;
        canvas.frameDelay = 30;
        scene.actors[0].action = 0;
        canvas.loadLevel(level, flag);
        gameState = -10;
        stepData = null;
        phase = 0;
        popupState = 0;
        if (playMode == 2) {
            applyMode(true);
        }
    }

    private static String getString(String[] strings, int index) {
        return strings[index];
    }

    public final String getItemName(int index) {
        return itemNames[index];
    }

    private String getPetName(byte index) {
        return petNames[index];
    }

    private String getSkillName(byte index) {
        return skillNames[index];
    }

    /**
     * The layout matches readPet: the attribute bytes, then each stat as two bytes, low byte
     * first, so 300 is written as 44, 1. readPet expects exactly 22 attribute bytes and 5 stats,
     * so other lengths will not round-trip.
     */
    private static void writePet(ByteArrayOutputStream stream, Pet pet) {
        try {
            stream.write(pet.attributes);
            // stats are stored little-endian
            for (int index = 0; index < pet.stats.length; index++) {
                short value = pet.stats[index];
                stream.write((byte) (value & 0xff));
                stream.write((byte) (value >> 8 & 0xff));
            }
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    private static void readPet(ByteArrayInputStream stream, Pet pet) {
        pet.attributes = new byte[22];
        pet.stats = new short[5];
        try {
            stream.read(pet.attributes);
            byte[] buffer = new byte[10];
            stream.read(buffer);
            for (int index = 0; index < 5; index++) {
                // The short cast restores the sign, so -1 stored as 255, 255 reads back as -1.
                pet.stats[index] = (short) ((buffer[1 + index * 2] & 0xff) << 8 | buffer[0 + index * 2] & 0xff);
            }
            return;
        } catch (Exception e1) {
            e1.printStackTrace();
            return;
        }
    }

    /**
     * Type 0 shows a long message until messageDuration, which is 32 frames from the start value
     * of 3. Any other type shows a short message for 12 frames. Only one of the two is kept.
     */
    public final void showMessage(String longMessage, int type) {
        messageTimer = 3;
        if (type == 0) {
            this.longMessage = longMessage;
            shortMessage = null;
            return;
        }
        this.longMessage = null;
        shortMessage = longMessage;
    }

    public final String[] readStrings(byte[] data) {
        // The count is 100 plus the stored byte. Each entry is a length byte n followed by 2n
        // bytes, so n = 3 advances readOffset by 7.
        String[] strings = new String[100 + data[readOffset++]];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decodeString(data, readOffset + 1, data[readOffset]);
            readOffset += 1 + data[readOffset] * 2;
        }
        return strings;
    }

    /**
     * The file starts with a big-endian short giving the byte count that follows, so it holds at
     * most 32767 bytes. Exceptions are printed, and the result is null if nothing was allocated.
     */
    public final byte[] loadResource(String name) {
        byte[] data = null;
        try {
            DataInputStream stream;
            data = new byte[(stream = new DataInputStream(getClass()
                    .getResourceAsStream(holyeyed.str(new StringBuffer().append("/").append(name))))).readShort()];
            stream.read(data);
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return data;
    }

    /**
     * After one leading byte, each entry is a big-endian short length followed by its bytes. The
     * first entry entries are skipped to reach the wanted one. The result is null if a failure
     * comes before allocation.
     */
    public final byte[] loadResourceEntry(String name, int entry) {
        byte skipped = 0;
        byte[] data = null;
        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass()
                    .getResourceAsStream(holyeyed.str(new StringBuffer().append("/").append(name))))).readByte();
            // each entry is prefixed by its length
            for (; skipped < entry; skipped++) {
                stream.skip(stream.readShort());
            }
            data = new byte[stream.readShort()];
            stream.read(data);
            stream.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return data;
    }

    public final Image loadEntryImage(String name, int entry) {
        byte[] data;
        return Image.createImage(data = loadResourceEntry(name, entry), 0, data.length);
    }

    /**
     * This resets the shared readOffset, so it must not run in the middle of another parse.
     */
    private String loadFirstString(String name) {
        readOffset = 0;
        return readStrings(loadResource(name))[0];
    }

    public final byte[] loadDataEntry(int entry) {
        return loadResourceEntry("2.dat", entry);
    }

    /**
     * The index must be 0–40; 35 is item.png, which loadItemImage uses.
     */
    public final Image loadTileImage(int index) {
        String[] names = {"01.png", "02.png", "03.png", "041.png", "042.png", "043.png", "051.png", "052.png",
                "053.png", "054.png", "055.png", "prison.png", "home.png", "new.png", "new2.png", "cartoon.png",
                "0.png", "1.png", "2.png", "3.png", "4.png", "5.png", "6.png", "7.png", "8.png", "9.png", "10.png",
                "11.png", "12.png", "13.png", "14.png", "15.png", "16.png", "17.png", "18.png", "item.png", "a.png",
                "xiangzi.png", "lupai.png", "paiban.png", "qiu.png"};
        Image image;
        return image = GameCanvas.loadImage(holyeyed.str(new StringBuffer().append("/jinImage/").append(names[index])));
    }

    public final Image[] loadIcons(byte[] data, int count, int offset, boolean keepTransforms) {
        Image sheet = null;
        Image[] icons = new Image[count];
        // The array is allocated only the first time; later calls reuse it.
        if (keepTransforms && null == imageTransforms) {
            imageTransforms = new byte[count];
        }
        // The columns begin count bytes after offset. With offset 0 and count 4, sheets are at
        // 4–7, tiles at 8–11 and transforms at 12–15. A sheet is reloaded only when its index
        // differs from the previous icon's, so entries grouped by sheet load each sheet once.
        byte loadedSheet = -1;
        byte[] entry = new byte[3];
        // data holds three columns: sheet index, tile index and transform
        for (int index = 0; index < count; index++) {
            entry[0] = data[offset + count + index];
            entry[1] = data[offset + count * 2 + index];
            entry[2] = data[offset + count * 3 + index];
            if (entry[0] != loadedSheet) {
                sheet = loadTileImage(entry[0]);
                loadedSheet = entry[0];
            }
            icons[index] = cutTile(sheet, entry[1], 24, 24, entry[2]);
            if (keepTransforms && null != imageTransforms) {
                imageTransforms[index] = entry[2];
            }
        }
        return icons;
    }

    /**
     * Rectangle values are stored 100 below their pixel values, so -76 means 24. Slots before from
     * stay null, and only rects up to count − 1 are read.
     */
    public final Image[] cutImages(String path, byte[][] rects, int from, int count) {
        Image[] parts = new Image[count];
        Image image = GameCanvas.loadImage(path);
        for (int index = from; index < count; index++) {
            parts[index] = cropImage(image, rects[index][0] + 100, rects[index][1] + 100, rects[index][2] + 100,
                    rects[index][3] + 100);
        }
        return parts;
    }

    /**
     * Tiles are numbered row by row across the sheet. A 96-pixel-wide sheet with 24-pixel tiles
     * has 4 per row, so tile 6 starts at x 48, y 24. Transform 0 returns the cropped tile itself.
     */
    public static Image cutTile(Image image, int tileIndex, int tileWidth, int tileHeight, int transform) {
        Image tile = cropImage(image, tileIndex % (image.getWidth() / tileWidth) * tileWidth,
                tileIndex / (image.getWidth() / tileWidth) * tileHeight, tileWidth, tileHeight);
        if (transform == 0) {
            return tile;
        }
        // Values 0–3 only rotate and 4–7 also flip, so 6 gives 8192 | 180. The new image is
        // created with ARGB 0, which leaves uncovered pixels transparent. Anchor 20 is TOP | LEFT.
        Image transformed;
        Graphics tileGraphics;
        DirectGraphics tileDirectGraphics;
        // transform / 4 selects a horizontal flip, transform % 4 the rotation in quarter turns
        (tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics = (transformed = DirectUtils.createImage(
                tileWidth, tileHeight, 0)).getGraphics())).drawImage(tile, 0, 0, 20,
                8192 * (transform / 4) | 90 * (transform % 4));
        return transformed;
    }

    public final void drawLongMessage() {
        if (messageTimer > 0) {
            drawMessageBox(longMessage, 8, 270);
            messageTimer++;
        }
        if (messageTimer >= messageDuration) {
            messageTimer = 0;
        }
    }

    public final void drawAreaTitle() {
        if (titleTimer > -30) {
            // In the last frames before hiding, the title slides up one pixel per frame, so
            // titleTimer -20 gives -5. Anchor 17 (TOP | HCENTER) centers the name in the box.
            byte slide = (byte) (titleTimer < -15 ? titleTimer + 15 : 0);
            byte width = (byte) (19 * areaNames[scene.areaIndex].length());
            graphics.setColor(11105297);
            graphics.fillRect(0, 0 + slide, width, 22);
            graphics.setColor(16774656);
            graphics.drawRect(1, 1 + slide, width - 1, 21);
            graphics.setColor(16777215);
            graphics.drawString(areaNames[scene.areaIndex], width >> 1, 3 + slide, 17);
            titleTimer--;
        }
    }

    private void loadItemImage() {
        images[4] = loadTileImage(35);
    }

    /**
     * Every reader advances the shared readOffset, so these calls must stay in the exact order of
     * the resource layout.
     */
    public final void loadData() {
        prepareLoad();
        byte[] data = loadResource("hello");
        readOffset = 0;
        mapTiles = readByteArray3(data);
        growthTable = readByteArray2(data);
        petTypeStats = readByteArray2(data);
        skillStats = readByteArray2(data);
        npcData = readShortArray3(data);
        elementNames = readStrings(data);
        skillNames = readStrings(data);
        statusNames = readStrings(data);
        typeNames = readStrings(data);
        petNames = readStrings(data);
        skillDescriptions = readStrings(data);
        itemNames = readStrings(data);
        // The result is discarded, but the read still moves readOffset past this table. Removing
        // it would shift every later table.
        readByteArray2(data);
        mapLayers = readByteArray4(data);
        itemStats = readByteArray2(data);
        eventScripts = readShortArray3(data);
        areaNames = readStrings(data);
        areaData = readByteArray2(data);
        descriptions = readStrings(data);
        dialogTexts = readStrings(data);
        questTexts = readStrings(data);
        shopTable = readByteArray2(data);
    }

    /**
     * After this, getPetName, getSkillName and getItemName throw until loadData runs again. Map,
     * item stat, event and text tables are kept.
     */
    private void releaseData() {
        growthTable = (byte[][]) null;
        petTypeStats = (byte[][]) null;
        skillStats = (byte[][]) null;
        areaNames = null;
        elementNames = null;
        skillNames = null;
        typeNames = null;
        petNames = null;
        skillDescriptions = null;
        itemNames = null;
    }

    private byte[][][][] readByteArray4(byte[] data) {
        byte size;
        byte[][][][] result = new byte[(size = data[readOffset++]) + 100][][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readByteArray3(data);
        }
        return result;
    }

    public final byte[][][] readByteArray3(byte[] data) {
        byte[][][] result = new byte[data[readOffset++] + 100][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readByteArray2(data);
        }
        return result;
    }

    public final short[][][] readShortArray3(byte[] data) {
        int size;
        short[][][] result = new short[size = data[readOffset++] + 100][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readShortArray2(data);
        }
        return result;
    }

    public final short[][] readShortArray2(byte[] data) {
        int size;
        short[][] result = new short[size = data[readOffset++] + 100][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new short[data[readOffset++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                // Shorts are little-endian. Java evaluates the left operand first, so the low byte
                // is read before the high byte: bytes 0x34, 0x12 give 0x1234. Swapping the
                // operands would swap the bytes.
                result[row][column] = (short) (data[readOffset++] & 0xff | (data[readOffset++] & 0xff) << 8);
            }
        }
        return result;
    }

    // array lengths are stored with an offset of -100
    private byte[][] readByteArray2(byte[] data) {
        // A stored length byte of -100 gives an empty array and 27 gives 127. Anything below -100
        // makes a negative size and throws.
        byte[][] result = new byte[data[readOffset++] + 100][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new byte[data[readOffset++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                result[row][column] = data[readOffset++];
            }
        }
        return result;
    }
}
