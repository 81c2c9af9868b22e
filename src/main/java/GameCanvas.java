/*
 * Runs a full-screen game canvas whose own thread ticks about every 60 ms. On each tick it updates
 * the GameView engine or its overlay according to screenState, repaints synchronously, and then
 * acts on any held key. paint and handleKeys switch on the same screenState codes, so each screen
 * is a pair of matching cases. A screen changes when screenState is assigned, and when subState is
 * assigned for the menu screens under state 40. keyPressed only records a key; the loop acts on it
 * after the repaint. Static fields share the current Graphics, font, back buffer and key state
 * with GameView.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so that startThread can run the game loop; the parent connection is kept so
 * the loop can end the application when it stops.
 */
public final class GameCanvas
    extends FullCanvas
    implements Runnable {
  /**
   * Selects the page shown inside screen 40: 0 is the main menu, 3 the help topics and 4 the
   * credits.
   */
  private int subState;
  /**
   * One-shot draw flag: the credits page is painted only while it is 0. The help loader also
   * reuses it as a loop counter.
   */
  private byte initFlag;
  /**
   * Is 0 while the help topic list is shown; otherwise it holds the open topic's index plus one.
   */
  private byte subSelected;
  /**
   * Shown on the error screen; handleKeys sets it to 3 each time it runs.
   */
  public int phase;
  /**
   * A one-shot delay for the next tick; run sleeps for this long and then clears it.
   */
  public int sleepMs;
  public String errorText = "";
  public GameView engine;
  public boolean waitingLoad = false;
  public Image splashImage;
  public Image[] flashImages = null;
  public Image[] textImages;
  /**
   * Shared by the logo countdown, the title animation frames, the menu animation and the help
   * selection or page, so every transition resets it.
   */
  public int cursor = 0;
  /**
   * Is -1 while the logo shows, then counts the frames of the second intro image.
   */
  public int introStep = -1;
  public String message = "";
  public boolean exitRequested = false;
  /**
   * Face 0, style 0 and size 8 are the MIDP constants for the system face, plain style and small
   * size; wrapText measures with this font.
   */
  public static Font font = Font.getFont(0, 0, 8);

  public static Graphics backGraphics;
  public static Image backBuffer;
  /**
   * Set by keyPressed and cleared by keyReleased or clearHeldKey; while it is true, run calls
   * handleKeys on every tick.
   */
  public static boolean keyHeld;
  public static int keyCode;
  private byte creditsPage = 0;
  private byte creditsPageCount = 0;
  public static DirectGraphics directGraphics;
  public static Graphics currentGraphics;
  public static Random random = new Random();
  /**
   * Indexed as [frame][piece][imageIndex, x, y], where the image index points into flashImages.
   */
  public short[][][] menuLayout;
  /**
   * menuAnim[0][frame][1] is the frame delay in units of 100 ms.
   */
  public byte[][][] menuAnim;
  public short[][] menuData;

  public XConnection connection;
  /**
   * Is 0 when help was opened from the main menu; any other value makes Back return to the game's
   * pause menu.
   */
  public int helpOrigin = 0;
  private byte helpIndex = 0;
  /**
   * Hold the engine's menu and GameView state that the pause screen replaced, so they can be
   * restored later.
   */
  public String[] savedMenu;
  public byte savedScreenState = 0;
  public int screenState;
  public StringBuffer[] helpLines;
  public byte sceneTrack = 5;
  public MusicPlayer music;
  public boolean musicOn = false;
  public boolean musicPlaying = false;
  /**
   * Moves in steps of 30 between 0 and 90; 0 means the music is off.
   */
  public byte volume = 30;
  /**
   * Counted down once per tick by run; checkCooldown arms it.
   */
  public byte keyRepeatTimer = 0;
  /**
   * Four save bytes. initGame keeps these defaults unless record 10 holds exactly four bytes.
   */
  public byte[] saveData = {-1, 0, 0, 0};

  /**
   * Builds the engine before loadResources, because loading reads through the engine's resource
   * reader. The collection after loading frees the temporary buffers.
   */
  public GameCanvas(XConnection parent) {
    connection = parent;
    engine = null;
    engine = new GameView(this);
    GameView gv = engine;
    loadResources();
    System.gc();
    gv.setup(0, 170);
  }

  /**
   * Needs the intro to have finished: music, the save bytes and the back buffer are created here,
   * so music stays null until then.
   */
  private final void initGame() {
    music = new MusicPlayer(this);
    music.volume = volume;

    byte[] data;
    // Reading with a null buffer in mode 1 returns the stored bytes. Any length other than four,
    // for example a missing record, causes the defaults to be passed back in mode 2.
    if ( (data = engine.accessRecord(10, null, 1)).length == saveData.length) {
      saveData = data;
    }
    else {
      engine.accessRecord(10, saveData, 2);
    }

    backBuffer = Image.createImage(264, 360);
    backGraphics = backBuffer.getGraphics();
  }

  public final void startThread() {
    new Thread(this).start();
  }

  /**
   * Calls accessRecord in mode 4 only while the engine has a record store open. The music is
   * stopped only if the player exists.
   */
  public final void pauseGame() {
    if(engine != null && engine.recordStore != null) {
      engine.accessRecord(0, null, 4);
    }

    if(music != null) {
      stopMusic();
    }
  }

  /**
   * Each loop is one tick: music update, logic for the current screen, a synchronous repaint, then
   * input. Doing input last means a key is handled against the frame just drawn.
   */
  public final void run() {
    long startMillis = 0;
    long elapsedMs = 0;

    try {
      while (!exitRequested) {
        startMillis = System.currentTimeMillis();

        if(music != null && musicOn) {
          music.update(musicPlaying);
        }

        // Only screens 10, 30 and 66 have per-tick logic; all other screens are driven by paint
        // and by keys.
        switch (this.screenState) {
          case 10:
            this.engine.releaseKey();
            this.engine.openMainMenu();
            break;
          case 30:
            this.engine.updateGame();
            break;
          case 66:
            this.engine.overlay.update();
            break;
        }

        refresh();
        if(keyHeld) {
          handleKeys();
        }

        if(keyRepeatTimer > 0) {
          keyRepeatTimer--;
        }

        // Paces the loop to a frame of at least 60 ms. If a tick's work took 20 ms it sleeps 40
        // ms. A pending sleepMs replaces that pacing for one tick, for example 300 ms on a slow
        // animation frame.
        elapsedMs = System.currentTimeMillis() - startMillis;
        if(sleepMs > 0) {
          Thread.sleep(sleepMs);
          sleepMs = 0;
        }
        else if(elapsedMs < 60) {
          Thread.sleep(60 - elapsedMs);
        }
      }
    }
    catch (Exception ex) {
      this.screenState = 9999;
      this.errorText = String.valueOf(new StringBuffer("").
                                                            append("r").
                                                            append(ex.
          toString()));
      ex.printStackTrace();
      refresh();
    }
    // Reached both after exitRequested is set and after an error.
    connection.destroyApp(true);
  }

  /**
   * readPos is reset before each read because the engine reads a loaded buffer sequentially from
   * that position.
   */
  public final void loadResources() {
    engine.readPos = 0;

    menuData = engine.readShortArray2(engine.loadResource("menu_m"));
    // Cuts every menu image out of one sheet using the rectangles from menu_m; the rectangles are
    // dropped once the images exist.
    flashImages = sliceImages("/flashImage.png", this.menuData, 0, this.menuData.length);
    menuData = null;

    engine.readPos = 0;
    menuLayout = engine.readShortArray3(engine.loadResource("menu_u"));
    engine.readPos = 0;
    menuAnim = engine.readByteArray3(engine.loadResource("menu_a"));
  }

  /**
   * The result has endIdx slots and leaves those below startIdx null. Each stored value gets 100
   * added before it is passed to cropImage.
   */
  private Image[] sliceImages(String path, short[][] coords, int startIdx, int endIdx) {
    Image[] sliced = new Image[endIdx];
    Image src = loadImage(path);

    for(int i = startIdx; i < endIdx; i++) {
      sliced[i] = GameView.cropImage(src,
                             coords[i][0] + 100,
                             coords[i][1] + 100,
                             coords[i][2] + 100,
                             coords[i][3] + 100);
    }
    return sliced;
  }

  /**
   * Loads the nine text images only once, from "/text/0.png" to "/text/8.png", then restarts track
   * 5 and shows the menu with the one-shot flag cleared.
   */
  public final void enterMenu() {
    if(this.textImages == null) {
      this.textImages = loadImageSeries(9, "text");
    }
    this.sceneTrack = 5;
    playTrack(sceneTrack, true);
    this.screenState = 40;
    this.subState = 0;
    this.initFlag = 0;
  }

  /**
   * repaint followed by serviceRepaints makes paint finish before the caller goes on.
   */
  public final void refresh() {
    repaint();
    serviceRepaints();
  }

  /**
   * Covers the 240×320 area that paint uses as its clip.
   */
  public static void fillBackground(int color) {
    currentGraphics.setColor(color);
    currentGraphics.fillRect(0, 0, 240, 320);
  }

  /**
   * Publishes the current Graphics and its DirectGraphics to the static fields and to GameView
   * before drawing, because the helpers it calls draw through those fields rather than a
   * parameter.
   */
  public final void paint(Graphics g) {
    currentGraphics = g;
    g.setFont(font);
    directGraphics = DirectUtils.getDirectGraphics(g);

    GameView.graphics = g;
    engine.directGraphics = directGraphics;

    g.setClip(0, 0, 240, 320);

    try {
    switch (this.screenState) {
        case 0:
          drawIntro();
          break;
        // The error screen draws the message again at x = -128 and x = -256, so later parts of a
        // long line show on the next rows. It returns without drawing anything else.
        case 9999:
          g.setColor(0xFF0000);
          g.drawString(String.valueOf(new StringBuffer().
              append(this.screenState).
              append(" ").
              append(this.phase).
              append(":").
              append(this.errorText)),
                       0, 20, Graphics.TOP | Graphics.LEFT);
          g.drawString(this.errorText, -128, 40, Graphics.TOP | Graphics.LEFT);
          g.drawString(this.errorText, -256, 60, Graphics.TOP | Graphics.LEFT);
          g.drawString(String.valueOf(new StringBuffer().
                                       append("   ").
                                       append(GameView.screenState)),
                       0, 80, Graphics.TOP | Graphics.LEFT);
          return;
        case 11:
          // Anchor 20 is TOP|LEFT (16|4).
          g.drawImage(this.splashImage, 0, 0, 20);
          break;
        // Has no break: screen 12 clears to black and then falls into screen 20's prompt drawing.
        case 12:
          fillBackground(0);
        case 20:
          // The prompt is drawn only while promptIndex is 0 or more; it is shifted up 25 px and
          // the translation is undone before the buttons are drawn.
          if(engine.promptIndex >= 0) {
            g.translate(0, -25);
            engine.drawMessageBox(message, 20, 282);
            g.translate(0, 25);
            engine.drawSideButtons(true, true);
          }
          break;
        case 13:
          // Draws every piece of frame cursor at its stored position plus 100.
          for(int i = 0; i < menuLayout[cursor].length; i++) {
            g.drawImage(flashImages[menuLayout[cursor][i][0]],
                        menuLayout[cursor][i][1] + 100,
                        menuLayout[cursor][i][2] + 100,
                        20);
          }

          // The frame's delay becomes sleepMs, so a stored 2 holds this frame for 200 ms.
          sleepMs = menuAnim[0][cursor][1] * 100; //ms
          cursor++;
          // animation finished
          if(cursor >= (menuAnim[0].length - 1)) {
            splashImage = null;
            screenState = 10;
          }
          // The hint label is drawn at y 320.
          engine.drawHint("nhảy qua", 320);
          break;
        case 21:
          fillBackground(0xA97411);
          engine.drawSprites(7, g);
          // The tips page is loaded on first paint if a key handler has not already loaded one.
          if(null == helpLines) {
            loadHelpPage();
          }

          g.setColor(0xFFFFFF);
          for(byte i = 0; helpLines != null && i < helpLines.length; i++) {
            g.drawString(String.valueOf(helpLines[i]), 120, 124 + (i * 22), Graphics.HCENTER | Graphics.TOP);
          }
          g.drawString(engine.labels[16], 120, 310, Graphics.BOTTOM | Graphics.HCENTER);
          break;
        case 30:
          engine.render(g);
          break;
        case 40:
          switch (this.subState) {
            case 0:
              // cursor runs from 0 to 80 and then restarts at 29. Frames 29 to 43 therefore
              // replay, and frame 43 is held while cursor goes from 44 to 80, which is 37 ticks.
              byte frame = (byte) (cursor > 43 ? 43 : cursor);
              for(int i = 0; i < menuLayout[frame].length; i++) {
                g.drawImage(flashImages[menuLayout[frame][i][0]],
                            menuLayout[frame][i][1] + 100,
                            menuLayout[frame][i][2] + 100,
                            20);
              }
              cursor++;
              if(cursor > 80) {
                cursor = 29;
              }
              // Column 2 is the volume entry. Its label is anchored bottom-left (36 = BOTTOM|LEFT)
              // so the strength bars fit beside it. Other labels are centred at the bottom (33 =
              // BOTTOM|HCENTER).
              if(engine.columnIndex == 2) {
                g.drawImage(this.textImages[engine.columnIndex], 97, 316, 36);
                GameView.drawStrengthBars(130, 302, volume, 0xFFCB00);
              }
              else {
                g.drawImage(this.textImages[engine.columnIndex], 120, 316, 33);
              }
              engine.drawArrows(72, 308, 96, true, true);
              engine.drawSideButtons(true, false);
              break;
            case 3: // game help menu
              GameView.drawRoundPanel(0, 0, 240, 320, 0xA97411, 0xFFF600);
              // The title bar width assumes 19 px per character of menuItems[0]. A 4-character
              // title gives a 76 px title and an 88 px bar starting at x 76.
              int titleWidth = 19 * engine.menuItems[0].length();
              engine.drawBar(120 - (titleWidth >> 1) - 6, 10, titleWidth + 12);
              GameView.drawOutlinedText(engine.menuItems[subSelected], 120, 16, 0, 0xFFFFFF, 17);
              // At topic level, item n is highlighted when cursor equals n - 1, because entry 0 is
              // the title.
              if(subSelected == 0) {
                for(byte item = 1; item < engine.menuItems.length; item++) {
                  if(item == cursor + 1) {
                    GameView.drawOutlinedText(engine.menuItems[item], 120, 62 + (item - 1) * 26, 0x74B7, 0xFFFFFF,
                               Graphics.HCENTER | Graphics.TOP);
                  }
                  else {
                    g.setColor(0xFFF1C3);
                    g.drawString(engine.menuItems[item], 120, 60 + (item - 1) * 26, Graphics.HCENTER | Graphics.TOP);
                  }
                }
                engine.drawSideButtons(true, true);
              }
              else {
                g.setColor(0xFFFFFFF);

                byte start = (byte) (engine.linesPerPage * cursor);
                for (byte i = start; i < start + engine.linesPerPage && i < this.helpLines.length; i++) {
                  g.drawString(String.valueOf(this.helpLines[i]), 12, 48 + (i - start) * 22, 0);
                }

                // The page counter and arrows appear only when there are at least linesPerPage
                // lines. The count rounds up, so 23 lines at 11 per page give 3 pages.
                if(this.helpLines.length >= engine.linesPerPage) {
                  int totalPages = 0;
                  if(this.helpLines.length % engine.linesPerPage != 0) {
                    totalPages = this.helpLines.length / engine.linesPerPage + 1;
                  }
                  else {
                    totalPages = this.helpLines.length / engine.linesPerPage;
                  }

                  g.drawString(String.valueOf(new StringBuffer().append(cursor + 1).append("/").append(totalPages)), 120, 318, Graphics.HCENTER | Graphics.BOTTOM);
                  engine.drawArrows(97, 308, 46, true, true);
                }
                engine.drawSideButtons(false, true);
              }
              break;
            case 4:
              // The credits are drawn once and the flag is set. Returning to the screen or turning
              // a page clears the flag to draw again.
              if(this.initFlag == 0) {
                this.initFlag = 1;
                GameView.drawRoundPanel(0, 0, 240, 320, 0xA97411, 0xFFF600);
                g.setColor(0xFFFFFF);
                engine.drawSideButtons(false, true);
                drawCredits();
              }
              break;
          }
          break;
        case 60:
          break;
        case 66:
          this.engine.overlay.paint(g);
          break;
        case 101:
          g.translate(0, -25);
          engine.drawMessageBox(message, 12, 275);
          g.translate(0, 25);
          engine.drawSideButtons(true, true);
          break;
        }
      } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Draws the lines centred at x 120, 26 px apart from y 50, using the Graphics published by
   * paint.
   */
  private static void drawCredits() {
    String[] credits = {
        "Tên trò chơi:", "vương quốc thú cưng3(vàng)-Phiên bản giải trí Trung Quốc",
        "Nhà phát triển: Sample Studio", " ",
        "Nhà phát hành: Example Publishing", "dịch vụ khách hàng:000-00000000"};

    for(byte i = 0; i < credits.length; i++) {
      currentGraphics.drawString(credits[i], 120, 50 + (i * 26), Graphics.HCENTER | Graphics.TOP);
    }
  }

  /**
   * When the canvas is hidden during play, screen 30 becomes 100 unless GameView is in state 0x65
   * or 0x63. Music stops and the held key is dropped so it cannot fire after the return.
   */
  public final void hideNotify() {
    keyHeld = false;
    if (screenState == 30 && GameView.screenState != 0x65 && GameView.screenState != 0x63) {
      screenState = 100;
    }
    if (musicOn) {
      stopMusic();
    }
  }

  public final void showNotify() {
    // Restores play behind the pause menu. The current menu and GameView state are saved only when
    // GameView is not already in 0x62, so repeated hide/show cycles do not overwrite them with the
    // pause values.
    if (this.screenState == 100) { // returning to a paused game
      this.screenState = 30;

      String[] pauseMenu = { "Tạm dừng trò chơi"
                      };
      if (GameView.screenState != 0x62) {
        savedMenu = engine.menuItems;
        engine.menuItems = pauseMenu;
        savedScreenState = GameView.screenState;
      }
      GameView.screenState = 0x62;
      return;
    }
    // Clearing the flag makes the credits page redraw. Music resumes at the current track unless
    // GameView is in state 0x61.
    initFlag = 0;

    if (musicOn) {
      if (GameView.screenState == 0x61) {
        return;
      }
      playTrack(music.currentTrack, false);
    }
  }

  public final void keyPressed(int key) {
    // map the number pad onto the direction and fire keys
    int code = key;
    // 2, 4, 6 and 8 become -1, -3, -4 and -2, the same codes that handleKeys tests for up, left,
    // right and down; -5 becomes KEY_NUM5.
    if (code == KEY_NUM2) {
      code = -1;
    }
    else if (code == KEY_NUM4) {
      code = -3;
    }
    else if (code == KEY_NUM6) {
      code = -4;
    }
    else if (code == KEY_NUM8) {
      code = -2;
    }
    else if (code == -5) {
      code = KEY_NUM5;
    }
    keyHeld = true;
    keyCode = code;
  }

  /**
   * Direction 0 steps forward through 0, 30, 60, 90 and back to 0. Direction 1 follows the held
   * key: -4 steps up, -3 steps down with 0 wrapping to 90. It relies on music existing, because
   * the player's volume is set without a null check.
   */
  public final void adjustVolume(int direction) {
    if (direction == 0) {
      this.volume += 30;
      if (this.volume > 90) {
        this.volume = 0;
      }
    }
    else if (direction == 1) {

      if (keyCode == -4) {
        this.volume += 30;
        if (this.volume > 90) {
          this.volume = 0;
        }
      }
      else if (keyCode == -3) {
        this.volume -= 30;
        if (this.volume < 0) {
          this.volume = 90;
        }
      }
    }
    // A volume of 0 also turns music off and stops it. Any other value turns music on but does not
    // start a track; callers do that.
    if (this.volume == 0) {
      this.musicOn = false;
      stopMusic();
      music.volume = volume;
    }
    else {
      this.musicOn = true;
      music.volume = volume;
    }
    // The key is dropped so that one press changes the volume only once.
    keyHeld = false;
  }

  /**
   * Makes volume agree with the choice: music on with volume 0 becomes 30, and music off forces
   * volume 0. Then it starts the title animation from frame 0.
   */
  private void startTitleAnimation() {
    this.cursor = 0;

    if (musicOn) {
      if(volume == 0) {
        volume = 30;
      }
      music.volume = volume;
    } else {
      music.volume = volume = 0;
    }

    sceneTrack = 5;
    playTrack(sceneTrack, true);
    screenState = 13;
  }

  private final void handleKeys() {
    // Runs at most once per tick and only while a key is held. The screen cases mirror those in
    // paint.
    this.phase = 3;

    switch (this.screenState) {
      case 11:
        if (keyCode == -6 || keyCode == -5
            || keyCode == KEY_NUM5) {
          engine.releaseKey();
          engine.openMainMenu();
        }
        break;
      case 12:
        if (keyCode == -6) {
          musicOn = true;
          startTitleAnimation();
        } else if (keyCode == -7) {
          musicOn = false;
          startTitleAnimation();
        }
        engine.releaseKey();
        break;
      case 13:
        // Key code 0x30 is the character '0', which skips the title animation.
        if(keyCode == 0x30) {
          this.screenState = 10;
        }
        break;
      // Confirming the new-game prompt shows the tips screen. refresh paints it before
      // startNewGame runs, and the UI images are cut only the first time they are needed.
      case 20:
        engine.releaseKey();
        if (keyCode == -6 || keyCode == -5
            || keyCode == KEY_NUM5) {
          engine.prepareUi();
          if (engine.uiImages == null) {
            engine.uiImages = engine.cutImages("/uiimage.png", engine.uiRects,
                                  0, engine.uiRects.length);
          }
          this.screenState = 21;
          loadHelpPage();
          refresh();
          engine.startNewGame(false);
          engine.promptIndex = -1;
        }
        else if (keyCode == -7) {
          engine.openMainMenu();
        }
        break;
      case 30:
        engine.handleKeyPress(keyCode);
        break;
      case 40:
        switch (this.subState) {
          case 0:
            engine.releaseKey();
            if (keyCode == -6 || keyCode == -5
                || keyCode == KEY_NUM5) {
              // Acts on the highlighted menu column. Columns 3 and 4 switch subState to that
              // column's value, which opens the help or credits page.
              switch (engine.columnIndex) {
              case 0:
                engine.prepareUi();
                if(engine.uiImages == null) {
                  engine.uiImages = engine.cutImages("/uiimage.png", engine.uiRects, 0, engine.uiRects.length);
                }
                loadHelpPage();
                screenState = 21;
                refresh();
                flashImages = null;
                engine.loadSavedGame(false);
                engine.promptIndex = -1;
                break;
              case 1:
                screenState = 20;
                // Builds the new-game prompt from five engine labels, offers two choices and shows
                // it on screen 20 with the first choice selected.
                message = String.valueOf(new StringBuffer().append(engine.labels[86]).
                                                          append(engine.labels[108]).
                                                          append(engine.labels[90]).
                                                          append(engine.labels[109]).
                                                          append(engine.labels[88]));
                String[] choices = new String[] {
                    engine.labels[113], engine.labels[112]};
                engine.menuItems = choices;
                engine.promptIndex = 0;
                refresh();
                break;
              case 2:
                adjustVolume(0);
                playTrack(sceneTrack, true);
                break;
              case 3:
                openHelp(0);
                subState = engine.columnIndex;
                break;
              case 4:
                subState = engine.columnIndex;
                break;
              case 5:
                showExitPrompt();
                break;
              case 6:
                engine.prepareUi();
                if(engine.uiImages == null) {
                  engine.uiImages = engine.cutImages("/uiimage.png", engine.uiRects,
                                        0, engine.uiRects.length);
                }
                // Loads both teams, creates the result overlay only once and hands control to
                // screen 66.
                engine.loadTeam(0);
                engine.loadTeam(1);
                screenState = 66;
                waitingLoad = true;
                if (engine.overlay == null) {
                  engine.overlay = new ResultScreen(engine);
                }
                break;
              case 7:
                connection.wap((byte) 0);
                exitRequested = true;
              }
            }
            else {
              // Any key other than confirm moves the menu selection through engine.navigate.
              engine.keyCode = keyCode;
              engine.navigate(this.engine.menuItems.length, 16, 1, 0);
            }
            break;
          case 4: // credits screen
            // Paging happens only when there is more than one credits page. Each move clears
            // initFlag so paint redraws.
            if(this.creditsPageCount > 1) {
              engine.releaseKey();
              if(keyCode == -3 || keyCode == -1) {
                if(creditsPage <= 0) {
                  this.creditsPage = 0;
                }
                else {
                  this.creditsPage--;
                }
                this.initFlag = 0;
              }
              else if(keyCode == -2 || keyCode == -4) {
                // The page is kept within 0..creditsPageCount.
                if(creditsPage >= this.creditsPageCount) {
                  this.creditsPage = this.creditsPageCount;
                }
                else {
                  this.creditsPage++;
                }
                this.initFlag = 0;
              }
            }

            if(keyCode == -7) {
              engine.releaseKey();
              engine.openMainMenu();
            }
            break;
          case 3:
            // Opening a topic loads resource "h" followed by the cursor, for example "h2" for the
            // third topic. Its lines are joined into one string, wrapped at 221 px, and shown from
            // page 0.
            if ( (keyCode == -6 || keyCode == KEY_NUM5 ) && subSelected == 0) {
              this.subSelected = (byte) (this.cursor + 1);
              StringBuffer templine = new StringBuffer();
              engine.readPos = 0;
              String[] lines = engine.readStrings(engine.loadResource(String.
                  valueOf(new StringBuffer().
                      append("h").append(this.cursor))));

              initFlag = 0;
              while (initFlag < lines.length) {
                templine.append(lines[initFlag]);
                initFlag++;
              }
              helpLines = wrapText(String.valueOf(templine), 221);
              this.cursor = 0;
            }
            else if (keyCode == -7) {
              // Back from a topic returns the cursor to that topic. Back from the list returns
              // either to the main menu or, when opened from the game, to the pause menu.
              helpLines = null;

              if (subSelected == 0) { // top menu
                engine.menuItems = null;
                if (helpOrigin == 0) {
                  engine.openMainMenu();
                }
                else {
                  screenState = 30;
                  engine.resumeGame();
                  engine.columnIndex = 1;
                  engine.menuDepth = 1;
                  engine.openPauseMenu(1);
                }
              }
              else { // submenu opened
                cursor = subSelected - 1;
                subSelected = 0;
              }
            }
            else if ( ( (subSelected != 0) &&
                       ( (keyCode == -3) || (keyCode == -4))) ||
                     keyCode == -1 || keyCode == -2) {
              int pageCount = 0;

              if (subSelected != 0) { // paging through a help topic
                if(helpLines.length % engine.linesPerPage == 0) {
                  pageCount = helpLines.length / engine.linesPerPage;
                } else {
                  pageCount = helpLines.length / engine.linesPerPage + 1;
                }
              }
              this.cursor = engine.wrapCursor(this.cursor, 0, subSelected == 0 ? (engine.menuItems.length - 2) : pageCount - 1, keyCode);
            }
            engine.releaseKey();
            break;
          default:
            break;
        }
        break;
      case 66:
        engine.overlay.handleKey(keyCode);
        break;
      // The exit prompt: confirm ends the loop, and Back returns to the menu screen.
      case 101:
        if (keyCode == -6 || keyCode == KEY_NUM5
            || keyCode == -5) {
          exitRequested = true;
        }
        else if(keyCode == -7) {
          screenState = 40;
        }
        engine.releaseKey();
        break;
      default:
    }
  }

  private void showExitPrompt() {
    // Screen 101 shows this message through drawMessageBox with both side buttons.
    this.message = "Thú vị hơn là trong phần tiếp theo Bạch kim, bạn có muốn thoát khỏi trò chơi này không?";
    this.screenState = 101;
  }

  public final void keyReleased(int key) {
    keyHeld = false;
    keyRepeatTimer = 0;
  }

  /**
   * Returns null when the image cannot be created, so callers see null rather than an exception.
   */
  public static Image loadImage(String file) {
    Image img = null;

    try {
      img = Image.createImage(file);
    }
    catch (Exception ex) {}
    return img;
  }

  /**
   * Loads "/dir/0.png" to "/dir/(count-1).png"; any file that fails to load leaves a null slot.
   */
  public final Image[] loadImageSeries(int count, String dir) {
    Image[] images = new Image[count];
    for (int i = 0; i < images.length; i++) {
      images[i] = loadImage(String.
                            valueOf(new StringBuffer().
                                append("/").
                                append(dir).
                                append("/").
                                append(i).append(
          ".png")));
    }
    return images;
  }

  /**
   * Tiles 14 rows by 10 columns of 24 px diamonds, covering 240×336 px. Each translate is undone
   * right away so the origin returns to 0,0.
   */
  public final void drawGrid() {
    directGraphics = DirectUtils.getDirectGraphics(currentGraphics);

    fillBackground(0x986C09);
    int[] xPoly = {
        0, 12, 24, 12};
    int[] yPoly = {
        12, 0, 12, 24};
    for (int cy = 0; cy < 14; cy++) {
      for (int cx = 0; cx < 10; cx++) {
        currentGraphics.translate(cx * 24, cy * 24);
        directGraphics.fillPolygon(xPoly, 0, yPoly, 0, 4, -15104);
        currentGraphics.translate(cx * -24, cy * -24);
      }
    }
  }

  /**
   * After the mask the value is never negative, so the result lies in 0..modulus-1. A modulus of 0
   * throws ArithmeticException.
   */
  public static int randomInt(int modulus) {
    int result = 0x80000000 | random.nextInt();
    return (result & 0x7FFFFFFF) % modulus;
  }

  /**
   * Like Math.abs, this returns Integer.MIN_VALUE unchanged.
   */
  public static int abs(int x) {
    if(x > 0) {
      return x;
    }
    return -x;
  }

  /**
   * Computes the integer square root bit by bit, two bits per step. For n = 10 it returns 3
   * (10-4=6, then 6-5=1). Any negative n gives 0.
   */
  public static final int isqrt(int n) {
    int r = 0;

    for (int div = 0x40000000; div > 0; div >>= 2) {
      if (n >= r + div) {
        n -= r + div;
        r = (r >> 1) + div;
      }
      else {
        r >>= 1;
      }
    }
    return r;
  }

  /**
   * Called from paint once per frame. The logo is shown for cursor 0 to 24 and is loaded at 0. The
   * second image is shown for introStep 0 to 21. At step 22 it moves to the music prompt on screen
   * 12 and runs initGame.
   */
  private void drawIntro() {
    if (this.introStep < 0) {
      currentGraphics.setColor(0xFFFFFF);
      currentGraphics.fillRect(0, 0, 240, 320);
      if (cursor == 0) {
        currentGraphics.setColor(0xFFFFFF);
        currentGraphics.fillRect(0, 0, 240, 320);
        splashImage = loadImage("/logo.png");
        currentGraphics.drawImage(splashImage, 120, 160, 3);
      }
      else if (cursor < 25) {
        currentGraphics.drawImage(splashImage, 120, 160, 3);
      }
      else if (cursor >= 25) {
        // Returns before introStep++, so the second phase starts at exactly 0.
        this.introStep = 0;
        splashImage = null;
      }
      cursor++;
      return;
    }
    else if (introStep >= 0 && introStep < 22) {
      if (introStep == 0) {
        GameView.graphics = currentGraphics;
        splashImage = loadImage("/cwa.png");
      }
      fillBackground(0);
      currentGraphics.drawImage(splashImage, 120, 160, 3);
    }
    else if (introStep >= 22) {
      // next screen and stop the intro
      splashImage = null;
      this.engine.promptIndex = 0;
      screenState = 12;
      message = "có nên bắt đầu âm nhạc không[kích hoạt Alfred]?";
      engine.arrowImages = loadImageSeries(22, "uiImage");
      initGame();
    }
    introStep++;
  }

  /**
   * Does nothing while music is off, before the player exists, or for index -1. musicPlaying keeps
   * the result of play.
   */
  public final void playTrack(int index, boolean restart) {
    if(!musicOn || music == null || index == -1)
      return;

    musicPlaying = music.play(index, music.tracks[index], restart);
  }

  public final void stopMusic() {
    if(music != null) {
      musicPlaying = music.stop();
    }
  }

  /**
   * The first two bytes are skipped. Each following pair becomes one char: negative bytes are
   * adjusted by a small constant, and the second byte forms the high half. A missing second byte
   * or null data throws inside, which makes this return null.
   */
  public static String[] decodeLines(byte[] data) {
    try {
      String[] lines = null;
      StringBuffer sb = new StringBuffer("");
      int currentDataPos = 2;

      // decode the byte pairs
      while (currentDataPos < data.length) {
        int firstByte = data[currentDataPos++];
        if (firstByte < 0) {
          firstByte += 5;
        }

        int secondByte = data[currentDataPos++];
        if (secondByte < 0) {
          secondByte += 6;
        }
        sb.append( (char) (firstByte + (secondByte << 8)));
      }

      // split the lines
      String fullText = String.valueOf(sb);
      Vector v = new Vector();
      int lineStart = 0;
      int currentPos = 0;

      // Splits on '\n' without keeping it. "ab\ncd" gives "ab" and "cd". A trailing '\n' adds no
      // empty line, and the final unterminated line keeps its last char.
      for (int i = 0; i < fullText.length(); i++) {
        if (fullText.charAt(i) != '\n' && i != fullText.length() - 1) {
          currentPos++;
        }
        else {
          // A last line with no '\n' of its own keeps its last char.
          v.addElement(fullText.substring(lineStart, fullText.charAt(i) == '\n' ? currentPos : currentPos + 1));
          lineStart = currentPos + 1;
          currentPos++;
        }
      }

      lines = new String[v.size()];
      for (int i = 0; i < v.size(); i++) {
        lines[i] = (String) v.elementAt(i);
      }
      return lines;
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    return null;
  }

  /**
   * Opens the help topic list on screen 40, page 3, with 11 lines per page. selectedSection
   * becomes helpOrigin, which decides where Back returns.
   */
  public final void openHelp(int selectedSection) {
    this.screenState = 40;
    this.subState = 3;
    this.cursor = 0;
    this.subSelected = 0;
    this.helpOrigin = selectedSection;
    this.initFlag = 0;
    this.engine.linesPerPage = 11;
    this.engine.menuItems = new String[] {
        "Mẹo trò chơi", "giới thiệu trò chơi", "Hướng dẫn", "Thuộc tính",
        "trạng thái bất thường", "Nắm bắt và tinh chỉnh", "khác"};
  }

  /**
   * Wraps one tip at 202 px and advances helpIndex cyclically. With three tips, successive calls
   * show 0, 1, 2, 0.
   */
  public final void loadHelpPage() {
    engine.readPos = 0;
    String[] helpPages = engine.readStrings(engine.loadResource("help"));
    helpLines = wrapText(helpPages[ helpIndex ], 202);
    if(++helpIndex >= helpPages.length) {
      helpIndex = 0;
    }
  }

  // splits text into lines no wider than maxWidth; '#' forces a line break
  public static StringBuffer[] wrapText(String text, int maxWidth) {
    // The index of the last finished line; -1 means none yet, so empty text returns an empty
    // array.
    int currentLineIdx = -1;
    // Up to 100 lines can be collected before they are copied into an array of the exact size.
    StringBuffer[] result = new StringBuffer[100];
    StringBuffer currentLine = new StringBuffer();
    StringBuffer remaining = new StringBuffer(text);

    boolean finished = false;
    short counter = (short) text.length();

    for (int i = 0; i < counter; i++) {
      // Character 35 is '#'. It ends the current line and is dropped, but only if the line is not
      // empty. A leading '#' is kept as text.
      if (remaining.charAt(0) == 35 && currentLine.length() != 0) {
        remaining.deleteCharAt(0);
        currentLineIdx++;
        finished = true;
      }
      else {
        currentLine.append(remaining.charAt(0));
        // A width of 0 disables wrapping. With maxWidth 0, "ab#cd" gives "ab" and "cd".
        if (maxWidth == 0 || font.stringWidth(String.valueOf(currentLine)) <= maxWidth) {
          remaining.deleteCharAt(0);
        }
        else if (maxWidth != 0) {
          // The character that overflowed is removed from the line and left in remaining.
          // Decrementing i makes the loop retry it on the next line.
          i--;
          currentLine.deleteCharAt(currentLine.length() - 1);
          currentLineIdx++;
          finished = true;
        }
        else {
          remaining.deleteCharAt(0);
        }

        // The last character closes the line if nothing else already did.
        if(i == counter - 1) {
          if (!finished) {
            currentLineIdx++;
            finished = true;
          }
        }
      }

      if (finished) {
        finished = false;
        result[currentLineIdx] = currentLine;
        currentLine = new StringBuffer();
      }
    }
    StringBuffer[] data = new StringBuffer[currentLineIdx + 1];
    System.arraycopy(result, 0, data, 0, currentLineIdx + 1);
    return data;
  }

  /**
   * Returns false and arms a 3-tick timer when no timer is running, and returns true while it
   * runs. A caller that acts only on false acts at most once every 3 ticks.
   */
  public final boolean checkCooldown() {
    if(keyRepeatTimer == 0) {
      keyRepeatTimer = 3;
    }
    else {
      return true;
    }
    return false;
  }

  /**
   * Clears the held key and its repeat timer, so a key that opened a screen does not act on it
   * again.
   */
  public final void clearHeldKey() {
    keyHeld = false;
    keyRepeatTimer = 0;
  }
}
