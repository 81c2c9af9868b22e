import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared state for the list, recipe, encyclopedia and select screens. Byte fields such as
 * selectedIndex, scrollOffset, animTick and mode act as cursors or counters on several screens, so
 * each screen relies on them being set before it draws.
 */
public final class GameView extends BaseScreen {
    // tệp dữ liệu lưu dài
    public RecordStore recordStore;

    // thông tin nhân vật
    public Player player;
    public Unit[] party;
    public Unit[] units;
    public Image[] icons;
    public Image[] buttonImages = null;
    private int auxValue;
    private int auxCount;
    public int gold = 1000;
    // ghi nhớ đã từng bắt được sinh vật nào (0: chưa biết, 2: đã bắt)
    public byte[] discovered;
    public byte hardMode = 0;

    public byte actionState2 = 0;
    public byte actionState3;
    public byte selectedIndex;
    public byte animFrame3;
    public byte scrollOffset;

    public byte phase;
    public byte choiceIndex = -1;

    public static byte screenState = 1;

    private byte[] extraData;// Indexes of the known recipes
    private byte mode = 0;
    private byte alpha;
    private byte activeIndex;
    private byte actionType = 0;
    private byte cursorRow;
    private byte battleType;
    private byte breedTimer;
    private byte breedSlot;
    private byte frameIndex;
    private byte itemCount;// Number of entries in the current list
    private byte[][][] itemTable;
    public String[] menuItems;

    public byte lastCommand = -2;
    private byte arrowY;
    public byte confirmFlag = 0;
    /**
     * Default page is 8 rows. handleSelection sets it to 7 for the creature list.
     */
    private byte pageSize = 8;
    // Coordinate record
    private int[][] statTable;
    private int focusIndex = 0;
    // Animation related variables
    private byte animFrame2 = 0;
    private byte attackCount = 0;
    private byte animDelay = 20;
    private byte animTick = 0;
    /**
     * Its length is the number of fighters on the select screen, and each entry is a unit type.
     */
    private byte[] lastPrice = null;

    private byte bounceOffset = 0; // Vertical offset of the sliding images

    private byte[][] config =
            { { -80, 4, 86 }, { 8, 8, 11, 20 }, { 1, 2, 3, 3 }, { 4, -80, 86,
                                                                  -80, 4, 86, 1, 0, 2, 0, 1, 2 }, { 5, 7, 10,
                                                                                                    10 }, { -1, -1,
                                                                                                            0 },
                    { -1, -1, 11 }, { 0, 14, 75 }, { 1, 3, 75 }
            };

    public byte bonusFlag = 0;
    private Image[] gameImages;
    private Image[] fighterImages;
    private byte detailFlag = 0;// Index of the first entry of the shown list
    public int coinCount = 0;
    private Unit activeCreature;

    public int keyCode;

    public Image[] arrowImages = null;
    public Image[] fieldImages;
    private Image backgroundImage = null;
    private Image starFilled = null;
    private Image starBigImage = null;
    private byte effectType;
    private byte effectTarget;
    // Values for the rank bar, chosen by star count
    private byte[] barThresholds = { 100, 110, 115, 120 };
    // Message prompt
    public String message = "";
    public byte[][] costTable2;
    public String[] creatureDescriptions;
    public String[] labels;
    private String[] classNames;
    private String[] abilityNames;
    private byte[][] abilityIndexes;
    private byte[][] recipeTable;
    public byte loadState;

    // hình ảnh chọn
    private void drawSelectMode() {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 240, 320);
        drawPanelFrame(79);
        drawSprites(3, graphics);
        drawSideButtons(true, false);
        if (mode != 0) {
            // Clamps the counter so the shown "n/total" never goes past config[4][animFrame2].
            // With a total of 5, n stops at 5.
            if ((attackCount + 1) > config[4][animFrame2])
                attackCount = (byte) (config[4][animFrame2] - 1);
            graphics.setColor(0xfff1c3);
            graphics.drawString(holyeyed.str(new StringBuffer().append(attackCount + 1).append("/")
                            .append(config[4][animFrame2])),
                    120, 206, 17);
        }

        switch (mode) {
        case 0: {
            drawHudBar(76, 20, 88);
            drawOutlinedText("chế độ lựa chọn", 120, 26, 0,
                    0xffffff, 17);

            for (int i = 0; i < descriptions[0].length; i++) {
                if (i == selectedIndex) {
                    drawOutlinedText(descriptions[0][i], 123,
                            63 + 30 * i, 0x74b7, 0xffffff,
                            17);
                } else {
                    graphics.setColor(0xfff1c3);
                    graphics.drawString(descriptions[0][i], 120,
                            65 + 30 * i, 17);
                }
            }
            drawWrappedText(descriptions[1][selectedIndex], 20, 250, 0xfff1c3, 13);
            drawOutlinedText(holyeyed.str(new StringBuffer().append("tổng số trận thắng")
                            .append(readShortAt(player.counters, 23, 24))
                            .append("hạng hai")),
                    120, 206, 0x451c00, 0xfabd00,
                    17);
            break;
        }
        case 1: {
            graphics.setColor(0x00ff00);
            // Fighter j takes its x offset from config[3][ei + j], with ei = count - 1. Two
            // fighters read entries 1 and 2, and three read entries 2 to 4, so config[3] needs at
            // least 2 * count - 1 entries.
            byte ei = (byte) (lastPrice.length - 1);
            int setHeight = gameImages[4].getWidth() / 2;
            int y = gameImages[5].getHeight();
            // For the first 40 ticks the fighters are drawn still. After that they are clipped to
            // the band y 35..120 and shifted by bounceOffset, so the sliding images cannot cover
            // the text below.
            if (animTick < 40) {
                for (int j = 0; j < lastPrice.length; j++) {
                    graphics.drawImage(fighterImages[j], config[3][ei + j] + 100 + setHeight, 80 + y - 2, 33);
                }
            } else {
                graphics.setClip(0, 35, 240, 85);
                for (int j = 0; j < lastPrice.length; j++) {
                    graphics.drawImage(fighterImages[j], config[3][ei + j] + 100 + setHeight, 80 + y - 2 + bounceOffset,
                            33);
                }
                // Restore the full clip
                graphics.setClip(0, 0, 240, 320);
            }
            // The target boxes only appear once animTick reaches 20.
            if (animTick >= 20) {
                for (int j = 0; j < statTable.length; j++) {
                    graphics.drawImage(gameImages[4], statTable[j][2], statTable[j][3], 20);
                }
            }
            break;
        }
        case 2: {
            for (int j = 0; j < statTable.length; j++) {
                graphics.drawImage(gameImages[4], statTable[j][2], statTable[j][3], 20);
            }
            break;
        }
        case 3: {
            for (int j = 0; j < statTable.length; j++) {
                graphics.drawImage(gameImages[4], statTable[j][2], statTable[j][3], 20);
            }
            if (choiceIndex == -1)
                break;
            animTick++;
            // Flashing effect
            if (animTick % 4 <= 2) {
                if (animTick >= 4)
                    animTick = 0;
                graphics.drawImage(gameImages[1], statTable[actionState3][2] - 1, statTable[actionState3][3], 20);
            }
            graphics.drawImage(gameImages[6], 120, 40 + (gameImages[5].getHeight()), 33);
            graphics.drawImage(fighterImages[focusIndex], 120, 40 + (gameImages[5].getHeight() - 2), 33);
            /* Cursor arrow animation */
            graphics.drawImage(gameImages[2 + animTick / 2], statTable[actionState3][2] + 16,
                    statTable[actionState3][3] - (animTick / 2) + 10, 33);
            graphics.setColor(0xffffff);
            graphics.drawString(holyeyed.str(new StringBuffer().append("vui lòng chỉ ra")
                            .append(getUnitTypeName(lastPrice[focusIndex])).append("hộp ở đâu")),
                    120, 252, 17);
            break;
        }
        case 4: {
            /* Main Unit Image */
            graphics.drawImage(gameImages[6], 120, 40 + (gameImages[5].getHeight()), 33);
            graphics.drawImage(fighterImages[focusIndex], 120, 40 + (gameImages[5].getHeight() - 2), 33);
            graphics.drawImage(gameImages[4], statTable[actionState3][2], statTable[actionState3][3], 20);
            // A second column of -1 means no fighter has been placed in this box yet.
            if (statTable[actionState3][1] != -1)
                graphics.drawImage(fighterImages[statTable[actionState3][1]], statTable[actionState3][2],
                        statTable[actionState3][3], 20);

            graphics.setColor(0xffffff);
            if (bonusFlag > 0) {
                graphics.drawString(holyeyed.str(new StringBuffer().append("bạn thật tuyệt").append(labels[91])),
                        120, 252,
                        17);
            } else
                graphics.drawString("Có lẽ nó sẽ hoạt động vào lần tới。", 120, 252, 17);
            break;
        }
        }
    }

    // Hiển thị công thức
    private void drawRecipe() {
        graphics.setColor(0x986c09);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 128, 30, 0);
        drawSprites(5, graphics);
        drawHudBar(134, 154, 94);
        drawHudBar(13, 19, 88);
        // Without known recipes the method returns before itemCount is set, so itemCount keeps its
        // previous value.
        if (extraData == null) {
            drawWrappedText("Không có công thức, bạn không thể tạo ra một con quái vật", 13, 242,
                    0xffffff, 13);
            return;
        }
        // itemCount is a byte, so the known recipe list is limited to 127 entries.
        itemCount = (byte) (extraData.length);
        drawOutlinedText("Công thức", 57, 24, 0, 0xffffff,
                17);
        int dy = 0;
        // Draws only the visible page, rows scrollOffset to min(scrollOffset + pageSize,
        // itemCount) - 1, 20 px apart. The selected row is shifted 3 px right and 2 px up.
        for (byte j = scrollOffset; j < scrollOffset + pageSize && j < itemCount; j++) {
            byte typeIndex = recipeTable[extraData[j]][0]; // Get the type index of the creature
            if (j == selectedIndex) {
                drawOutlinedText(getUnitTypeName(typeIndex), 56, 73 + (j - scrollOffset) * 20 - 2,
                        0x74b7, 0xffffff,
                        17);
            } else {
                graphics.setColor(0xfff1c3);
                graphics.drawString(getUnitTypeName(typeIndex), 53, 73 + (j - scrollOffset) * 20, 17);
            }
            // Mark caught creatures
            if (discovered[typeIndex] == 2) {
                graphics.drawImage(icons[2], 10 + (j == selectedIndex ? 3 : 0), 75 + (j - scrollOffset) * 20, 0);
            }
        }
        // selectedIndex must stay below extraData.length, or this lookup throws.
        byte selectedType = recipeTable[extraData[selectedIndex]][0];
        dy = 105;
        graphics.setColor(0x548266);
        graphics.fillArc(182 - (buttonImages[0].getWidth() >> 1), 94, buttonImages[0].getWidth(), 16, 0, 360);
        graphics.drawImage(buttonImages[0], 182, dy, 33);
        drawOutlinedText("Cần tài liệu", 182, dy + 55, 0, 0xffffff, 17);

        graphics.setColor(0xfff600);
        graphics.drawString(holyeyed.str(new StringBuffer().append("Thuộc tính:")
                .append(classNames[costTable2[selectedType][6]])), 173, 5, 17);
        graphics.setColor(0xffffff);
        // Display materials
        byte tempRcpIndex = extraData[selectedIndex];
        // A recipe row is [type, material, amount, material, amount]. A material of -1 leaves that
        // line empty, and the rest show as "name(held/needed)".
        for (byte j = 0; j < 2; j++) {
            if (recipeTable[tempRcpIndex][1 + j * 2] != -1)
                graphics.drawString(
                        holyeyed.str(new StringBuffer()
                                .append(getTip(recipeTable[tempRcpIndex][1 + j * 2])).append("(")
                                .append(getTableValue((int) recipeTable[tempRcpIndex][1 + j * 2]))
                                .append("/").append(recipeTable[tempRcpIndex][1 + j * 2 + 1]).append(")")),
                        178, 184 + j * 18, 17);
        }

        drawStars(costTable2[selectedType][5], 167, 140, 0);

        // Scroll arrows beside the list
        drawScrollArrowsIfNeeded(53, 70, 3 + pageSize * 20);

        drawWrappedText(creatureDescriptions[recipeTable[extraData[selectedIndex]][0]], 13, 242, 0xffffff, 13);
        if (confirmFlag != 0)
            drawMessage("Có thể tinh chỉnh con vật cưng này?", 20, 285);
        drawSideButtons(true, true);
    }

    /**
     * The first `stars` slots use starFilled and the rest starBigImage. With 2 stars that gives
     * filled, filled, other. A count of 3 or more fills all three, and 0 or less fills none.
     */
    private void drawStars(byte stars, int x, int y, int var) {
        for (byte i = 0; i < 3; i++) {
            /* In ra sao */
            graphics.drawImage(stars > i ? starFilled : starBigImage, x + i * 25, y, var);
        }
    }

    // Campaign menu
    private void drawCampaignList() {
        graphics.setColor(0xfabd00);
        graphics.fillRect(0, 0, 240, 320);
        drawSprites(2, graphics);
        drawSideButtons(true, true);
        for (byte i = 0; i < menuItems.length; i++) {
            if (i == choiceIndex) {
                /* Draw frame */
                graphics.drawImage(fieldImages[3], 89, 62 + (i + 1) * 30 + 2, 20);
                drawOutlinedText(menuItems[i], 123, 62 + (i + 1) * 30, 0x74b7, 0xffffff, 17);
            } else {
                graphics.setColor(0xbd3601);
                graphics.drawString(menuItems[i], 120, 62 + (i + 1) * 30, 17);
            }
        }
        drawHudBar(76, 40, 88);
        drawOutlinedText("chiến dịch quái vật", 120, 46, 0, 0xffffff, 17);
    }

    // Creature encyclopedia list
    private void drawExplore() {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 240, 320);
        drawSprites(0, graphics);
        graphics.setColor(0xfabd00);
        graphics.drawLine(28, 54, 212, 54);
        graphics.drawLine(28, 55, 212, 55);
        // The forward button is only enabled when the highlighted entry has been discovered.
        drawSideButtons(discovered[detailFlag + selectedIndex] != 0, true);

        Object starImg = null;
        // Discovery
        drawOutlinedText(
                holyeyed.str(new StringBuffer().append("Khám phá ")
                        .append(formatTenths(player.counters[16] * 1000 / 73)).append("%")),
                120, 14, 0x451c00, 0xfabd00,
                17);
        // Draw rectangle bar
        drawHudBar(70, 40, 98);
        // Creature list
        drawOutlinedText(holyeyed.str(new StringBuffer().append(classNames[actionState3]).append("vật nuôi")),
                120, 45, 0x561e00, 0xfff600, 17);

        // Entries of the current page
        for (byte j = scrollOffset; j < scrollOffset + pageSize && j < itemCount; j++) {
            String text;
            // Entry j stands for type detailFlag + j, and its shown number is one-based.
            if (discovered[detailFlag + j] == 0)
                text = "vật nuôi không rõ";
            else
                text = getUnitTypeName((byte) (detailFlag + j));
            if (j == selectedIndex) {
                drawOutlinedText(text, 128, 95 + 20 * (j - scrollOffset), 0x74b7, 0xffffff,
                        17);
                drawOutlinedText(holyeyed.str(new StringBuffer().append("").append(j + detailFlag + 1)), 73,
                        95 + 20 * (j - scrollOffset), 0x74b7, 0xffffff, 0);
            } else {
                if (discovered[detailFlag + j] == 0)
                    graphics.setColor(0x561e00);
                else
                    graphics.setColor(0xfff1c3);
                graphics.drawString(text, 125, 97 + 20 * (j - scrollOffset), 17);
                graphics.drawString(holyeyed.str(new StringBuffer().append("").append(j + detailFlag + 1)), 70,
                        97 + 20 * (j - scrollOffset), 0);
            }
            // Mark caught creatures
            if (discovered[detailFlag + j] == 2)
                graphics.drawImage(icons[2], 67 + (j == selectedIndex ? 3 : 0), 99 + 20 * (j - scrollOffset), 24);
        }

        drawScrollArrows(82, 55, 76, true, false);

        // Draw rows arrows
        drawScrollArrowsIfNeeded(120, 89, 169);

        // Caught count
        drawOutlinedText(holyeyed.str(new StringBuffer().append("kiểu chụp ").append(player.counters[17])
                        .append("/").append(73)), 120, 282, 0x451c00, 0xfabd00,
                17);
    }

    // Formats a value given in tenths as a decimal string
    public static String formatTenths(int total) {
        // Meant for non-negative totals: 136 gives "13.6" and 5 gives "0.5".
        return holyeyed.str(new StringBuffer().append(total / 10).append(".").append(total % 10));
    }

    // Creature details
    private void drawCreatureDetail() {
        graphics.setColor(0x986c09);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(backgroundImage, 2, 30, 20);
        drawPanelFrame(79);
        drawSprites(4, graphics);
        drawSideButtons(false, true);
        // Main character picture
        int dy = 106;
        graphics.setColor(0x548266);
        graphics.fillArc(59 - ((buttonImages[0].getWidth()) / 2), 97, buttonImages[0].getWidth(), 16, 0, 360);
        graphics.drawImage(buttonImages[0], 59, dy, 33);
        graphics.setColor(0xfabd00);
        // draw name
        byte selectedType = (byte) (detailFlag + selectedIndex);
        graphics.drawString(getUnitTypeName(selectedType), 52, 178, 17);
        drawWrappedText(creatureDescriptions[selectedType], 13, 242, 0xffffff, 13);
        graphics.setColor(0xfff1c3);
        // Draw the element
        graphics.drawString(holyeyed.str(new StringBuffer().append("Thuộc tính:")
                .append(classNames[costTable2[selectedType][6]])), 20, 202, 0);
        // Star rank
        drawStars(costTable2[selectedType][5], 47, 140, 17);
        byte i;
        // Color bar level
        int dx = 42;
        // The star count must be 0..3 to index barThresholds. With 0 stars, 100 / 26 + 1 = 4
        // segments. With 1 to 3 stars, 110, 115 or 120 / 26 + 1 = 5 segments.
        byte colorBar = (byte) (barThresholds[costTable2[selectedType][5]] / 26 + 1);
        for (i = 0; i < colorBar; i++) {
            graphics.drawImage(arrowImages[10], dx + i * 13, 160, 0);
        }

        // Tinh chỉnh chất liệu
        if (costTable2[selectedType][14] >= 1 && costTable2[selectedType][14] <= 2) {
            // Find the recipe row of this creature
            byte tempRcpIndex;
            // Every type that reaches this search needs a recipe row. Otherwise tempRcpIndex ends
            // at recipeTable.length and the lookup below throws. As a byte, the index also limits
            // the table to 127 rows.
            for (tempRcpIndex = 0; tempRcpIndex < recipeTable.length; tempRcpIndex++) {
                if (recipeTable[tempRcpIndex][0] == selectedType) {
                    break;
                }
            }
            for (byte j = 0; j < 2; j++) {
                if (recipeTable[tempRcpIndex][1 + j * 2] != -1)
                    graphics.drawString(
                            holyeyed.str(new StringBuffer()
                                    .append(getTip(recipeTable[tempRcpIndex][1 + j * 2])).append("×")
                                    .append(recipeTable[tempRcpIndex][1 + j * 2 + 1])),
                            180, 171 + j * 20, 17);
            }
        } else
            graphics.drawString("không thể tinh chỉnh", 180, 143, 17);

        // Places where the creature is found
        if (abilityIndexes[selectedType].length != 0) {
            for (i = 0; i < abilityIndexes[selectedType].length; i++) {
                graphics.drawString(abilityNames[abilityIndexes[selectedType][i]], 180, 64 + i * 20, 17);
            }
        } else
            graphics.drawString("không xác định", 180, 64, 17);

        drawHudBar(139, 133, 88);
        drawOutlinedText("vật liệu tinh chế", 183, 139, 0x113355, 0xffffff, 17);

        drawHudBar(139, 30, 88);
        drawOutlinedText("vị trí tìm thấy", 183, 36, 0x113355, 0xffffff, 17);

        // Capture status
        drawOutlinedText(discovered[selectedType] == 2 ? "bị bắt" : "không bị bắt", 45, 6, 0x113355, 0xffffff, 17);
    }

    // Creature list with the stat panel
    private void drawCreatureList(Unit[] units) {
        drawStatBars();

        drawOutlinedText(holyeyed.str(new StringBuffer().append(classNames[units[selectedIndex].data[6]])
                        .append("Buộc")), 40,
                25, 0x451c00, 0xfabd00, 40);
        graphics.setColor(0xffffff);
        graphics.drawString(holyeyed.str(new StringBuffer().append(labels[38]).append(" ")
                .append(units[selectedIndex].data[2])), 47, 25, 36);

        if (itemCount == 0) {
            drawMessage(holyeyed.str(new StringBuffer().append(labels[39]).append("vật cưng")));
            return;
        }
        // Swap animation: on frame 0 the two pets' stats are swapped and the cursor follows to
        // animFrame3. Both names stay highlighted until frameIndex passes 6, then mode returns to
        // 0.
        if (mode == 3) {
            if (frameIndex == 0) {
                swapPetStats(units[animFrame3], units[selectedIndex]);
                selectedIndex = animFrame3;
                activeCreature = units[selectedIndex];
            } else if (frameIndex > 6) {
                mode = 0;
            }
            frameIndex++;
        }

        Object unit = null;
        // Creature names of the current page
        String text;
        // Rows start 18 px higher on screen state 45, and each row is 26 px tall.
        short cy = (short) (screenState == 45 ? 37 : 55);
        for (short j = (short) scrollOffset; j < scrollOffset + pageSize && j < itemCount; j++) {
            text = getUnitTypeName(units[j].data[0]);
            if (mode == 3) {
                if (j == animFrame3 || j == selectedIndex) {
                    drawOutlinedText(text, 185,
                            cy - 2 + 26 * (j - scrollOffset), 0x74b7,
                            0xffffff, 17);
                } else {
                    graphics.setColor(0xfff1c3);
                    graphics.drawString(text, 182, cy + 26 * (j - scrollOffset), 17);
                }
                continue;
            }
            if (j == selectedIndex) {
                drawOutlinedText(text, 185, cy - 2 + 26 * (j - scrollOffset),
                        0x74b7, 0xffffff, 17);
            } else {
                graphics.setColor(0xfff1c3);
                graphics.drawString(text, 182, cy + 26 * (j - scrollOffset), 17);
            }
        }
        // The move prompt shows only while the pet being moved is within the first five rows of
        // the page.
        if (mode == 1 && animFrame3 < scrollOffset + 5 && animFrame3 >= scrollOffset) {
            drawMessage(holyeyed.str(new StringBuffer().append(labels[60]).append("vật cưng")));
            drawSideButtons(true, true);
            return;
        } else if (mode == 7) {
            // Select item for use
            if (confirmFlag == 1) {
                drawPanel(0, 226, 84, 240);
                drawWrappedText(message, 13, 242, 0xffffff, 13);
            }
        } else if (mode == 9) {
            // do nothing
        } else if (mode == 14) {// Skill learning prompt
            drawWrappedText("Các thuộc tính đặc biệt trước đó sẽ bị ghi đè, bạn có muốn tìm hiểu không?", 13, 242,
                    0xffffff, 13);
        } else {
            // Position in the list
            graphics.setColor(0x494949);
            graphics.drawString(
                    holyeyed.str(new StringBuffer().append("").append(selectedIndex + 1).append(labels[93])
                            .append(itemCount)),
                    236, 15, 24);
            // Side arrow hint
            drawScrollArrowsIfNeeded(180, 36, 178);
        }
        if (mode != 14)
            // Description of the selected creature
            drawWrappedText(creatureDescriptions[units[selectedIndex].data[0]], 13, 242, 0xffffff, 13);
        // choiceIndex of -1 means the action menu is closed. Any value of 0 or more draws it and
        // routes keys to handleMenuAction.
        if (choiceIndex >= 0) {
            drawChoices(39, 109, 3, true);
            if (confirmFlag == 1) {
                drawMessage(holyeyed.str(new StringBuffer()
                                .append(getUnitTypeName(units[selectedIndex].data[0])).append("gia ban")
                                .append(coinCount).append(", có bán không")),
                        15,
                        270);
            }
        }
        drawSideButtons(true, true);
    }

    // Stat panel of the selected creature
    private void drawStatBars() {
        graphics.setColor(0x986c09);
        graphics.fillRect(0, 0, 240, 320);
        drawPanelFrame(79);
        graphics.drawImage(backgroundImage, 2, 30, 20);
        drawSprites(6, graphics);

        graphics.drawImage(arrowImages[10], 13, 186, 20);
        graphics.drawImage(arrowImages[11], 13, 200, 20);
        graphics.drawImage(arrowImages[8], 25, 186, 20);
        graphics.drawImage(arrowImages[8], 25, 200, 20);

        // Full length of the two stat bars
        int pos = 50;
        drawStatBar(activeCreature, 42, 160);
        graphics.setColor(0x27d06b);
        // Both bars are scaled to 50 px, so 30 of 60 draws 25 px. stats[2] and stats[3] must be
        // nonzero.
        drawStepLines(33, 187, activeCreature.stats[0] * pos / activeCreature.stats[2], 0x27d06b, 3);
        drawStepLines(33, 201, activeCreature.stats[1] * pos / activeCreature.stats[3], 0x5c94fa, 3);
        // Experience bar
        graphics.setColor(0x4f2e02);
        graphics.fillRect(10, 228, (100), 5);
        graphics.setColor(0x27d06b);
        // The experience bar width is stats[4] * 100 / (273 * level / 10 - 2). At level 5 the
        // divisor is 1365 / 10 - 2 = 134, so 67 points give 50 px. At level 1 it is 25. Level 0
        // gives -2, so the level must be at least 1.
        graphics.fillRect(10, 228, activeCreature.stats[4] * 100 / (273 * (activeCreature.data[2]) / 10 - 2), 5);
        // The cast to byte only keeps the width intact below 128 px.
        byte iconWidth = (byte) buttonImages[0].getWidth();
        int dy = 97;
        graphics.setColor(0x548266);
        graphics.fillArc(59 - (iconWidth >> 1), dy, iconWidth, 16, 0, 360);
        graphics.drawImage(buttonImages[0], 59, dy + 9, 33);
        // Draw a star above the icon
        drawStars(activeCreature.data[7], 47, 156, 33);
    }

    // Key handling of the creature list
    private void handleSelection(Unit[] units) {
        if (choiceIndex == -1) {
            if (keyCode == -6 || keyCode == 53 || keyCode == -5) {
                // In mode 0 with a non-empty list, confirm opens the action menu. Every other mode
                // handles the key itself and returns.
                if (mode != 0 || itemCount == 0) {
                    if (mode == 7) {// Select the supplies for use
                        // If the target already holds an item, the first press only sets
                        // confirmFlag and builds the question. The second press applies the
                        // change.
                        if (party[selectedIndex].data[8] != -1 && confirmFlag != 1) {
                            confirmFlag = 1;
                            message = holyeyed.str(new StringBuffer().append("có nên thay xác không")
                                    .append(getTip(party[selectedIndex].data[8]))
                                    .append("vì")
                                    .append(getTip(itemTable[effectType][effectTarget][0]))
                                    .append("?"));
                            return;
                        }
                        // After applying, the list goes back to the page saved in cursorRow.
                        alpha = 25;
                        animFrame3 = selectedIndex;
                        toggleItemEffect(itemTable[effectType][effectTarget][0], selectedIndex, true);
                        scrollOffset = cursorRow;
                        confirmFlag = 0;
                        return;
                    }
                    if (mode == 9) {
                        animFrame3 = selectedIndex;
                        useTrainingItem();
                        return;
                    }
                    // Confirming on another pet starts the swap in mode 3. Confirming on the same
                    // pet cancels the move.
                    if (mode == 1) {
                        if (selectedIndex != animFrame3) {
                            mode = 3;
                            frameIndex = 0;
                        } else {
                            mode = 0;
                            frameIndex = 0;
                        }
                        return;
                    }
                    // Mode 13 first moves to the overwrite prompt of mode 14. Only a confirm in
                    // mode 14 learns the skill.
                    if (mode == 13) {
                        mode = 14;
                        return;
                    } else if (mode == 14) {
                        animFrame3 = selectedIndex;
                        learnSkill();
                        return;
                    }
                    return;
                }
                choiceIndex = 0;
                return;
            } else if (keyCode == -7) {// Back to the command primary menu
                // Back first clears a pending confirmation. Only a second back leaves the item or
                // training list.
                if (mode == 7 || mode == 9) {
                    if (confirmFlag == 0) {
                        scrollOffset = cursorRow;
                        cursorRow = scrollOffset;
                        openSkillView();
                    } else
                        confirmFlag = 0;
                    return;
                } else if (screenState == 35 && actionState2 == 1) {
                    // If the lead is down, the subtitle is shown and the key falls through to the
                    // return below, staying on this list.
                    if (party[0].stats[0] > 0) {
                        selectedIndex = 0;// The lead creature is alive
                        mode = 0;
                        phase = 3;
                        loadSkillIcon();
                        enterScreenState();
                        actionState3 = 2;
                        return;
                    } else {
                        showSubtitle(holyeyed.str(new StringBuffer()
                                .append(labels[124]).append(labels[52]).append(labels[10]).append("vật cưng")), 1);
                    }
                } else if (screenState == 35 && actionState2 == 0) {
                    resetBattle4();
                    selectedIndex = 1;
                    return;
                } else if (screenState == 35 && actionState2 == 2) {
                    selectedIndex = 0;
                    openStorageMenu();
                    return;
                } else if (screenState == 45) {
                    selectedIndex = 1;
                    openStorageMenu();
                    return;
                }
                return;
            }
        } else {
            handleMenuAction();
            return;
        }
        // Reached only for keys other than confirm and back, because those paths all return. The
        // page here is 7 rows rather than the default 8.
        if (itemCount > 0) {
            byte oldIndex = selectedIndex;
            pageSize = 7;
            moveCursor(0, itemCount, pageSize);
            if (oldIndex != selectedIndex) { // Reload images only when the shown creature type changes
                boolean force = true;
                if (activeCreature != null
                        && activeCreature.data[0] == units[selectedIndex].data[0]) {
                    force = false;
                }
                // activeCreature is updated on every move, but the image cache is kept when the
                // type stays the same.
                activeCreature = units[selectedIndex];
                if (force)
                    resetImageCache();
            }
        }
    }

}
