/*
 * Shows an end-of-game result page with a score menu, plus a page for typing a number and
 * uploading the score. The constructor calls initialize, which computes the score from the view's
 * party and stored pets and then builds the menu and message strings that embed it. handleKey
 * moves between page 0 (the menu) and page 1 (number entry), and sets uploadState to 1 when an
 * upload is requested. The next update call then performs the upload and stores 3 on success or 2
 * on failure, and paint draws whichever page and state is current. paint reads menuItems and
 * messages, so it needs initialize to have run since the last clearData.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ResultScreen {
    /**
     * Entries tallied per grade 0 to 3 (taken from stats[7]). computeScore rebuilds it each time,
     * and clearData sets it to null.
     */
    public int[] starCounts;
    private GameView view;
    /**
     * Upload progress on page 1: 0 means editing, 1 means an upload is pending for update, 2 means
     * it failed and 3 means it succeeded.
     */
    public byte uploadState;
    /**
     * Selected page-0 entry in 0..3. It indexes messages directly and selects menuItems[menuIndex
     * + 1] for highlighting.
     */
    public byte menuIndex = 0;
    public String[] menuItems;
    public String[] messages;
    /**
     * Page shown: 0 is the score menu and 1 is the number entry and upload page.
     */
    public byte screen;
    public int score;
    /**
     * Frame counter that update keeps in 0..7.
     */
    public byte frame = 0;

    /**
     * score and uploadState are zeroed here, but initialize sets both again, so its values are
     * what the page starts with.
     */
    public ResultScreen(final GameView view) {
        this.uploadState = 0;
        this.score = 0;
        this.view = view;
        this.initialize();
    }

    public final void update() {
        if (this.screen == 1 && this.uploadState == 1) {
            // The upload runs inside this call, so update does not return until upload has
            // produced a result. Because the state becomes 2 or 3, there is exactly one attempt
            // per request, and another needs key -6 to set 1 again.
            this.uploadState = (ScoreUploader.forConnection(this.view.game.connection).upload((byte) 1, this.screen, this.view.qqNumber, this.score) ? (byte) 3 : 2);
            if (this.uploadState == 3) {
                // On success both the game's screenState and the static GameView.screenState are
                // changed, to 30 and 99.
                this.view.game.screenState = 30;
                GameView.screenState = 99;
            }
        }
        this.frame++;
        if (this.frame == 8) {
            this.frame = 0;
        }
    }

    public final void paint(final Graphics graphics) {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 240, 320);
        this.view.drawSprites(7, graphics);
        // The title bar is sized at 19 pixels per character and centred on x = 120. For example, a
        // 10-character title gives textWidth 190, bar x = 120 - 95 - 6 = 19 and bar width 202.
        final int textWidth = 19 * this.menuItems[0].length();
        this.view.drawBar(120 - (textWidth >> 1) - 6, 10, textWidth + 12);
        switch (this.screen) {
            case 0: {
                GameView.drawOutlinedText(this.menuItems[0], 120, 16, 0, 16777215, 17);
                GameView.drawPanelFrame(150);
                // Draws the message for the selected entry: at (13, 180) with last argument 13
                // when uploadState is 0, otherwise at (20, 50) with 12.
                GameView.drawWrappedText(this.messages[this.menuIndex], (this.uploadState == 0) ? 13 : 20, (this.uploadState == 0) ? 180 : 50, 16777215, 14 - ((this.uploadState == 0) ? 1 : 2));
                // The entries are listed only while uploadState is 0, spaced 22 pixels apart from
                // y = 44. With menuIndex 2, menuItems[3] is outlined at y = 88, and plain entries
                // sit 2 pixels lower.
                for (byte index = 1; this.uploadState == 0 && index < this.menuItems.length; ++index) {
                    if (index == this.menuIndex + 1) {
                        GameView.drawOutlinedText(this.menuItems[index], 120, 44 + (index - 1) * 22, 29879, 16777215, 17);
                    }
                    else {
                        graphics.setColor(16773571);
                        graphics.drawString(this.menuItems[index], 120, 46 + (index - 1) * 22, 17);
                    }
                }
                // The left button appears only for entries 2 and 3, the only ones with a select
                // action in handleKey.
                this.view.drawSideButtons(this.menuIndex >= 2, true);
                return;
            }
            case 1: {
                // The page title reuses menuItems[3], the entry that menuIndex 2 highlights before
                // select opens this page.
                GameView.drawOutlinedText(this.menuItems[3], 120, 16, 0, 16777215, 17);
                graphics.setColor(16773571);
                graphics.drawString("Xin vui l\u00f2ng nh\u1eadpQQKh\u00f4ng", 10, 54, 20);
                graphics.drawString("QQ:", 15, 90, 20);
                drawPanel(graphics, 41, 90, 133, 22, 16777215, 0, 0);
                // The trim writes back to the view's qqNumber, so a 14th typed digit is dropped on
                // the next paint, not only hidden.
                if (this.view.qqNumber.length() > 13) {
                    this.view.qqNumber = this.view.qqNumber.substring(0, 13);
                }
                graphics.drawString(this.view.qqNumber, 45, 94, 20);
                graphics.setColor(16773571);
                graphics.drawString("d\u1ef1a theoCph\u00edm ho\u1eb7c*x\u00f3a l\u00f9i", 120, 128, 17);
                GameView.drawPanelFrame(50);
                graphics.setColor(16773571);
                // The buttons follow what handleKey accepts: none while pending (state 1), both
                // after a failure, and only the right one after success, where -7 is the only key
                // handled.
                switch (this.uploadState) {
                    case 0: {
                        graphics.drawString("t\u1ea3i l\u00ean mi\u1ec5n ph\u00ed", 25, 280, 20);
                        this.view.drawSideButtons(true, true);
                        return;
                    }
                    case 1: {
                        GameView.drawWrappedText("t\u1ea3i l\u00ean c\u00e1c kho\u1ea3n t\u00edn d\u1ee5ng\u2026\u2026", 25, 270, 16777215, 33);
                        return;
                    }
                    case 2: {
                        GameView.drawWrappedText("T\u1ea3i l\u00ean kh\u00f4ng th\u00e0nh c\u00f4ng, b\u1ea1n c\u00f3 mu\u1ed1n ti\u1ebfp t\u1ee5c t\u1ea3i l\u00ean kh\u00f4ng?", 25, 270, 16777215, 33);
                        this.view.drawSideButtons(true, true);
                        return;
                    }
                    case 3: {
                        GameView.drawWrappedText("Xin ch\u00fac m\u1eebng, c\u00e1c \u0111i\u1ec3m \u0111\u00e3 \u0111\u01b0\u1ee3c t\u1ea3i l\u00ean th\u00e0nh c\u00f4ng!", 25, 270, 16777215, 33);
                        this.view.drawSideButtons(false, true);
                        return;
                    }
                    default:
                        return;
                }
            }
            default:
                break;
        }
    }

    /**
     * Handles one key code per call. The view's key is released before any branch, whatever the
     * code.
     */
    public final void handleKey(int moveSelection) {
        // Keys KEY_NUM5, -6 and -5 act as select here. Entry 2 opens the upload page, and entry 3 calls
        // wap and asks the canvas to exit.
        this.view.releaseKey();
        switch (this.screen) {
            case 0: {
                switch (moveSelection) {
                    case Canvas.KEY_NUM5:
                    case -6:
                    case -5: {
                        if (this.menuIndex == 2) {
                            this.screen = 1;
                        }
                        if (this.menuIndex == 3) {
                            this.view.game.connection.wap((byte) 1);
                            this.view.game.exitRequested = true;
                        }
                        break;
                    }
                    // Codes -1 and -2 move the cursor, which the view's wrapCursor keeps within
                    // 0..3.
                    case -1:
                    case -2: {
                        this.menuIndex = this.view.wrapCursor(this.menuIndex, 0, 3, moveSelection);
                        break;
                    }
                    // Leaving with -7: if the game is waiting on a load, it returns to game state
                    // 40 and clears the wait. Otherwise it sets GameView.screenState to -10 when
                    // pendingFlag is 1, clearing the flag, or else to 101 after resetting position
                    // and purchase state. In every case this object's strings are then dropped,
                    // and the view's overlay is cleared.
                    case -7: {
                        if (!this.view.game.waitingLoad) {
                            if (this.view.pendingFlag == 1) {
                                GameView.screenState = -10;
                                this.view.pendingFlag = 0;
                            }
                            else {
                                GameView.screenState = 101;
                                this.view.resetPosition(0, 0);
                                this.view.purchaseState = -1;
                                
                                this.view.lastCommand = 3;
                            }
                        }
                        else {
                            this.view.game.screenState = 40;
                            this.view.game.waitingLoad = false;
                        }
                        this.clearData();
                        this.view.overlay = null;
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Keys are read only in states 0, 2 and 3. In state 1 every key is ignored until
                // update settles the upload.
                if (this.uploadState == 0) {
                    switch (moveSelection) {
                        // KEY_NUM0..KEY_NUM9 are the keypad digits. Codes -1, -3, -4 and -2 also
                        // append 2, 4, 6 and 8, so those keys type digits on this page.
                        case Canvas.KEY_NUM0: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("0"));
                            break;
                        }
                        case Canvas.KEY_NUM1: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("1"));
                            break;
                        }
                        case -1: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("2"));
                            break;
                        }
                        case Canvas.KEY_NUM3: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("3"));
                            break;
                        }
                        case -3: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("4"));
                            break;
                        }
                        case Canvas.KEY_NUM5: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("5"));
                            break;
                        }
                        case -4: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("6"));
                            break;
                        }
                        case Canvas.KEY_NUM7: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("7"));
                            break;
                        }
                        case -2: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("8"));
                            break;
                        }
                        case Canvas.KEY_NUM9: {
                            this.view.qqNumber = String.valueOf(new StringBuffer().append(this.view.qqNumber).append("9"));
                            break;
                        }
                        // Code 42 is the standard key code for '*'. It deletes the last digit, and
                        // on an empty number nothing changes.
                        case 42:
                        case -8: {
                            if (this.view.qqNumber.length() > 0) {
                                this.view.qqNumber = this.view.qqNumber.substring(0, this.view.qqNumber.length() - 1);
                            }
                            break;
                        }
                        // -6 only marks the upload as pending; the upload itself happens on the
                        // next update.
                        case -6: {
                            this.uploadState = 1;
                            break;
                        }
                        case -7: {
                            this.screen = 0;
                            break;
                        }
                    }
                    // This runs after every key, and each key adds at most one digit, so the
                    // number never starts with 0. Typing 0 into an empty number leaves it empty.
                    if (this.view.qqNumber.startsWith("0")) {
                        this.view.qqNumber = this.view.qqNumber.substring(1, this.view.qqNumber.length());
                    }
                }
                else if (this.uploadState == 2) {
                    // After a failure, -6 retries by returning to state 1. -7 rebuilds everything
                    // with initialize, back on page 0, then moves the cursor to entry 1.
                    if (moveSelection == -6) {
                        this.uploadState = 1;
                    }
                    if (moveSelection == -7) {
                        this.initialize();
                        this.menuIndex = 1;
                    }
                }
                else if (this.uploadState == 3 && moveSelection == -7) {
                    // initialize recomputes the score and strings and returns to page 0. The
                    // cursor is then kept on entry 2.
                    this.initialize();
                    this.menuIndex = 2;
                }
                break;
            }
        }
    }

    // Counts the distinct kinds held, then tallies entries by their grade in data[7].
    private int computeScore() {
        this.starCounts = new int[4];
        // The kind flags are indexed by stats[0], so every kind must lie in 0..72. Duplicates set
        // the same flag, so each kind counts once.
        final byte[] pieceKinds = new byte[73];
        final byte[] cellKinds = new byte[73];
        for (int i = 0; i < this.view.partySize; ++i) {
            pieceKinds[this.view.party[i].stats[0]] = 1;
        }
        for (int j = 0; j < this.view.captureCount; ++j) {
            cellKinds[this.view.storedPets[j].stats[0]] = 1;
        }
        byte pieceKindCount = 0;
        short cellKindCount = 0;
        for (int k = 0; k < pieceKinds.length; ++k) {
            if (pieceKinds[k] == 1) {
                ++pieceKindCount;
            }
        }
        for (int l = 0; l < cellKinds.length; ++l) {
            if (cellKinds[l] == 1) {
                ++cellKindCount;
            }
        }
        // Only the first pieceKindCount party entries are read. For example, kinds 5, 5, 9 give a
        // count of 2, so party[0] and party[1] are tallied. Grades outside 0..3 add nothing.
        for (int i = 0; i < pieceKindCount; ++i) {
            if (this.view.party[i].stats[7] == 0) {
                ++this.starCounts[0];
            }
            if (this.view.party[i].stats[7] == 1) {
                ++this.starCounts[1];
            }
            if (this.view.party[i].stats[7] == 2) {
                ++this.starCounts[2];
            }
            if (this.view.party[i].stats[7] == 3) {
                ++this.starCounts[3];
            }
        }
        // Stored pets are tallied the same way: the first cellKindCount entries of storedPets.
        for (int i = 0; i < cellKindCount; ++i) {
            if (this.view.storedPets[i].stats[7] == 0) {
                ++this.starCounts[0];
            }
            if (this.view.storedPets[i].stats[7] == 1) {
                ++this.starCounts[1];
            }
            if (this.view.storedPets[i].stats[7] == 2) {
                ++this.starCounts[2];
            }
            if (this.view.storedPets[i].stats[7] == 3) {
                ++this.starCounts[3];
            }
        }
        // Points per grade 0 to 3 are 3, 4, 5 and 7, plus 2 per armorRank. For example, counts 2,
        // 1, 0, 1 with armorRank 3 give 6 + 4 + 0 + 7 + 6 = 23.
        this.score = this.starCounts[0] * 3 + this.starCounts[1] * 4 + this.starCounts[2] * 5 + this.starCounts[3] * 7 + this.view.armorRank * 2;
        return this.score;
    }

    private void initialize() {
        // menuItems[0] is the title, and entries 1 to 4 are the page-0 choices drawn for cursor
        // positions 0 to 3.
        this.menuItems = new String[] { "\u0111i\u1ec3m tr\u00f2 ch\u01a1i", "xem c\u00e1c kho\u1ea3n t\u00edn d\u1ee5ng", "quy t\u1eafc \u0111i\u1ec3m", "\u0111i\u1ec3m t\u1ea3i l\u00ean", "tr\u00f2 ch\u01a1i di \u0111\u1ed9ngPKt\u00f2a th\u00e1p" };
        // The score must be computed before the messages are built, since they embed starCounts,
        // score and score / 4. With integer division, 23 gives 5.
        this.computeScore();
        // Always returns to page 0, in the editing state, with the cursor on entry 2. Callers that
        // want another entry overwrite menuIndex afterwards.
        this.screen = 0;
        this.uploadState = 0;
        this.menuIndex = 2;
        // Four messages, one per cursor position. The first embeds the total of tallied entries,
        // armorRank and the score, and the third embeds score / 4.
        this.messages = new String[] { String.valueOf(new StringBuffer().append("b\u1ea1n \u0111\u00e3 n\u1eafm b\u1eaft").append(this.starCounts[0] + this.starCounts[1] + this.starCounts[2] + this.starCounts[3]).append("v\u1eadt nu\u00f4i,").append("Chu\u1ed7i chi\u1ebfn th\u1eafng \u0111\u1ea5u tr\u01b0\u1eddng").append(this.view.armorRank).append(", t\u1ed5ng s\u1ed1 \u0111i\u1ec3m tr\u00f2 ch\u01a1i").append(this.score).append("Ph\u00fat\u3002")), "\u0110\u1ed1i v\u1edbi m\u1ed7i con v\u1eadt c\u01b0ng kh\u00f4ng sao b\u1ecb b\u1eaft3\u0111i\u1ec3m, th\u00fa c\u01b0ng m\u1ed9t sao4\u0111i\u1ec3m, v\u1eadt nu\u00f4i hai sao5\u0110i\u1ec3m, th\u00fa c\u01b0ng Samsung nh\u1eadn \u0111\u01b0\u1ee3c7\u0110i\u1ec3m, \u0111\u1ea5u tr\u01b0\u1eddng chi\u1ebfn th\u1eafng cho m\u1ed7i v\u1ec7t2Ph\u00fat\u3002M\u1ecdi4\u0110i\u1ec3m tr\u00f2 ch\u01a1i c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c \u0111\u1ed5i1Ph\u00fatQQt\u00edch ph\u00e2n\u3002", String.valueOf(new StringBuffer().append("Chuy\u1ec3n \u0111\u1ed5i c\u00e1c kho\u1ea3n t\u00edn d\u1ee5ng tr\u00f2 ch\u01a1i c\u1ee7a b\u1ea1n \u0111\u1ec3QQ\u0110i\u1ec3m l\u00e0").append(this.score / 4).append("\u0111i\u1ec3m (m\u1ed7i4\u0110i\u1ec3m tr\u00f2 ch\u01a1i c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c \u0111\u1ed5i1Ph\u00fatQQt\u00edch ph\u00e2n)\u3002t\u1ea3i l\u00ean mi\u1ec5n ph\u00edQQt\u00edch ph\u00e2n(Kh\u00f4ng bao g\u1ed3m ph\u00ed li\u00ean l\u1ea1c), gi\u00e0nh gi\u1ea3i th\u01b0\u1edfng l\u1edbn!")), "\u0111i quaQQtr\u00f2 ch\u01a1i di \u0111\u1ed9ngPK\u0110\u00e0i LoanWAPxem trang ri\u00eangQQTr\u00f2 ch\u01a1i x\u1ebfp h\u1ea1ng \u0111i\u1ec3m, th\u1eed th\u00e1chQQtr\u00f2 ch\u01a1i di \u0111\u1ed9ngPKt\u00f2a th\u00e1p,PKDanh s\u00e1ch anh h\u00f9ng, gi\u00e0nh gi\u1ea3i th\u01b0\u1edfng l\u1edbn! B\u1ea1n c\u00f3 mu\u1ed1n ki\u1ec3m tra?" };
    }

    /**
     * Fills the interior, then draws a rounded border and an inner rectangle one pixel inside it.
     * Called with (41, 90, 133, 22), the fill covers 132 by 20 pixels from (42, 91).
     */
    private static void drawPanel(final Graphics graphics, int x, int y, int width, final int height, final int color, final int borderColor, final int innerColor) {
        graphics.setColor(color);
        graphics.fillRect(x + 1, y + 1, width - 1, height - 2);
        graphics.setColor(borderColor);
        graphics.drawRoundRect(x, y, width - 1, height - 1, 3, 3);
        graphics.setColor(innerColor);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * After this, paint and the message lookups cannot run until initialize rebuilds the strings
     * and computeScore recreates starCounts.
     */
    private void clearData() {
        this.menuItems = null;
        this.messages = null;
        this.starCounts = null;
    }
}
