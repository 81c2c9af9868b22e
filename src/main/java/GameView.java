import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
/**
 * The graphics field that the static drawing helpers write through is a static field inherited
 * from BaseScreen. render stores the frame's Graphics in it, so every helper draws to whatever the
 * current paint supplied, and drawing outside a paint uses the last one stored.
 */
public final class GameView extends BaseScreen {
	/**
	 * Wrapped again from the Graphics passed to render on every paint, and again by drawSprites
	 * for the Graphics it receives. Flips, rotations and ARGB fills all go through it, so it must
	 * belong to the frame being drawn.
	 */
	public DirectGraphics directGraphics;
	/**
	 * Opened lazily by accessRecord and kept open between calls. Mode 4 closes it and sets it back
	 * to null, so the next access reopens it.
	 */
	public RecordStore recordStore;
	public GameCanvas game;
	public ResultScreen overlay;
	public String qqNumber = "0";
	public Player player;
	/**
	 * The active party, allocated with five slots by loadTeam. partySize counts the used slots,
	 * and every removal shifts the later pets up so the used slots stay packed from index 0.
	 */
	public Unit[] party;
	/**
	 * The foes of the current battle, one per enemySpecs row, built by initUnits and dropped by
	 * clearBattle and clearSelection.
	 */
	public Unit[] units;
	/**
	 * Storage for up to seventy pets, packed from index 0. captureCount is the number in use, and
	 * every add checks it against 70 before writing at that index.
	 */
	public Unit[] storedPets;
	/**
	 * attacker and defender are set by nextTurn, and by a failed capture, for the action in
	 * progress; the damage, hit, status and message code all read them rather than party[0] or
	 * selectedUnit.
	 */
	private Unit attacker;
	private Unit defender;
	/**
	 * The foe currently on the field. captureMonster also points it at a newly made gift pet so
	 * that addCapturedMonster can store it, which replaces the battle's foe reference.
	 */
	private Unit selectedUnit;
	public Image[] icons;
	public Image[] monsterImages = null;
	/**
	 * Serves two purposes. During a hit it is the HP drained per frame (set by
	 * computeAttackDelay); during the reward phase it holds the experience being granted or
	 * carried over to the next level (stepAttack).
	 */
	private short attackDelay;
	private int cursorX;
	private int cursorY;
	private int spriteOffsetX;
	private int spriteOffsetY;
	public int gold = 1000;
	/**
	 * One read cursor shared by every decoder (readStrings, readByteArray2, readShortArray3 and
	 * the rest) and by bytesToShorts and shortsToBytes. Each caller that starts on a new buffer
	 * resets it to 0 first; without that the next parse would start partway into the buffer.
	 * stepAttack also borrows it to hold the battle's experience pool.
	 */
	public int readPos;
	public boolean captureDone = false;
	public byte screenPhase = 0;
	// The cursor that left and right move (tab, column, command); the ending scrolls it instead.
	public byte columnIndex;
	/**
	 * The row cursor shared by nearly every list and menu. Each screen opener resets it, and
	 * several screens give it other meanings, such as the first shown line of the help text in
	 * states 70 and 71 and the guess-game difficulty in mode 0.
	 */
	public byte selectedIndex;
	// The row kept while a sub-screen is open; the shop's quantity and the ending's frame tick too.
	public byte savedIndex;
	/**
	 * Reset to 0 by releaseImages and resetImageCache, so the next battle builds its foes and
	 * loads its pictures again.
	 */
	public byte battleLoadStage;
	public byte partySize;
	public byte enemyCount;
	/**
	 * Rows of {species id, level} for the coming battle. startRound and the debug screen fill it,
	 * and initUnits turns each row into a Unit.
	 */
	public byte[][] enemySpecs;
	public byte captureCount;
	/**
	 * -1 means no popup is open; 0 or more is the highlighted popup row. Some screens also set -1
	 * to block confirm keys until an animation finishes, as the guess game does while its boxes
	 * lower.
	 */
	public byte choiceIndex = -1;
	public byte step;
	/**
	 * Static, so the state is shared by every GameView. Negative values are battle phases
	 * (updateGame sends every state at or below -11 to updateBattle), -10 is the map, and positive
	 * values are menus and minigames.
	 */
	public static byte screenState = 1;
	/**
	 * Its meaning depends on the screen: the shop kind in state 18, the list sub-mode in the pet
	 * lists (1 choosing where to move a pet, 3 swapping, 7 equipping, 9 using an item, 13 and 14
	 * learning), and the guess-game phase in state 69.
	 */
	private byte mode = 0;
	/**
	 * Where updateMessage sends the screen when a short message finishes: 25 reopens the bag, -70
	 * ends the party's turn, and any other nonzero value becomes screenState. 0 means stay.
	 */
	private byte stateAfterMessage;
	/**
	 * 0 while the first side of a round has yet to finish, 1 once it has. endAttack uses it to
	 * choose between handing the turn to the other side and closing the round.
	 */
	private byte stage = 0;
	private byte pendingTarget;
	/**
	 * Set to 2 by setPendingRetreat and to 0 by clearPendingRetreat. Capturing, escaping and the
	 * foe fleeing are allowed only at 2, and stepAttack multiplies experience by 1.5 at 0.
	 */
	private byte battleType;
	/**
	 * The per-step motion of the thrown icon in drawStep. cursorDy also changes by drawStep's
	 * extra argument after each step, which bends the straight path into an arc.
	 */
	private byte cursorDx;
	private byte cursorDy;
	private byte itemCount;
	/**
	 * Which ball (items 11, 12 or 13) the capture uses, as an offset from 11; it indexes the rate
	 * table of the capture state and names the item used up.
	 */
	private byte ballIndex = 0;
	/**
	 * The bag: itemTable[category][row] = {item id, count}. categoryCounts[category] rows are in
	 * use and rows beyond that are free; addSkillLevel appends there and removeSkill closes gaps.
	 */
	private byte[][][] itemTable;
	/**
	 * participants[0] is how many party slots fought in this battle and entries 1 onward are their
	 * slot indexes. startBattlePhase drops the fainted ones, and the rest share the experience in
	 * that order.
	 */
	private byte[] participants;
	public String[] menuItems;
	public byte skillFrame = 0;
	public byte lastCommand = -2;
	private byte currentSkill;
	/**
	 * -1 while the party attacks, 1 while the foe attacks, -2 hides the foe and its panel during a
	 * capture and after a foe's defeat, 2 hides the party's side. updateOffsets flips its sign so
	 * the effect plays at the defender.
	 */
	private byte direction;
	/**
	 * A multi-use counter. In runBattleEnd it times the hit or miss display (computeHitChance
	 * starts it at 40 or 2, drainDamage and runBattleEnd count it up); in the reward loop it
	 * indexes participants.
	 */
	private byte defBonus;
	/**
	 * The damage still to be taken off the defender. drainDamage lowers it by attackDelay each
	 * frame until it reaches 0.
	 */
	private int damage;
	/**
	 * One row per skill group (skill id / 5); the entries are element ids. matchupModifier gives
	 * 150 for a match at index 0, 70 for a match at index 1, and 120 for any match in groups 5 and
	 * 6.
	 */
	private byte[][] matchupTable = { { 2, 4 }, { 4, 0 }, { 1, 3 }, { 0, 4 }, { 3, 2 }, { 0, 3 }, { 2, 1 },
			{ -1, -1 } };
	/**
	 * The threshold used by boostGuard. setupBattle resets it to 40, and each time boostGuard acts
	 * it rises by 25.
	 */
	private byte guardThreshold = 40;
	private Image[] effectImages;
	public byte confirmFlag = 0;
	public byte arrowPhase = 0;
	/**
	 * The three boxes of the guess game, each {slot id, index of the monster inside or -1, x, y}.
	 * After every swap the rows are sorted by x, so a row's index is its position on screen.
	 */
	private int[][] guessBoxes;
	private byte menuScroll = 0;
	public byte menuDepth = 0;
	public byte bonusFlag = 0;
	public byte catchState = 0;
	public byte pendingItem = -1;
	private byte blinkCounter = 0;
	private byte matchupSkill = -1;
	public Image[] arrowImages = null;
	public Image[] uiImages;
	public Image[] backgroundImages;
	private Image[] skillEffectImages = null;
	public String message = "";
	public byte messageTimer;
	/**
	 * A long message stays until messageTimer, which showMessage starts at 3, reaches 35: 32
	 * frames.
	 */
	private byte longMessageFrames = 35;
	public byte[][] speciesTable;
	public String[] labels;
	private String[] statusTexts;
	private String[] effectNames;
	private byte[][] skillStats;
	/**
	 * Indexed [skill][frame][block][entry]; drawAnimFrame describes the block layout.
	 */
	private byte[][][][] skillAnimFrames;
	/**
	 * The first four entries are plain rotations in degrees. The last four add
	 * DirectGraphics.FLIP_HORIZONTAL to those same rotations.
	 */
	public short[] angles = { 0, 90, 180, 270, DirectGraphics.FLIP_HORIZONTAL, DirectGraphics.FLIP_HORIZONTAL + 90,
			DirectGraphics.FLIP_HORIZONTAL + 180, DirectGraphics.FLIP_HORIZONTAL + 270 };
	private byte shakeCounter = 0;
	public byte menuLevel;
	public byte menuRow;
	public byte menuTop;
	public byte menuCount;
	/**
	 * Prices for the open shop, indexed by item id or by row, filled by rebuildPriceTable and
	 * cleared by enterLevel.
	 */
	private short[] basePrices;
	/**
	 * One entry per species: 0 never met, 1 seen in battle, 2 caught. It is saved whole as record
	 * 6.
	 */
	public byte[] discovered;
	/**
	 * Where the pet and item lists were opened from: 0 the game menu, 1 a battle, 2 the storage
	 * menu, 3 the storage list. Back keys and updateList read it to choose where to go and which
	 * list to show.
	 */
	public byte listMode = 0;
	public byte scrollOffset;
	public byte phase;
	private byte battleFlags = 0;
	private byte frameIndex;
	private byte[] categoryCounts;
	private int hitDamage;
	private int hitChance = 0;
	private byte hudLayerCount;
	private byte pageSize = 8;
	/**
	 * The amount shown and charged in the current confirm prompt: a sale price, a purchase total
	 * or the healer's fee.
	 */
	public int coinCount = 0;
	private byte lastSelection = -1;
	public byte selectedTab = 0;
	public byte effectFrame;
	public String[] creatureDescriptions;
	private String[] currentList;
	private String[] shopDescriptions;
	private String[] itemDescriptions;
	private String[] itemNames;
	private byte[][] recipeTable;
	public byte hitCount;
	public byte armorRank;
	public byte animFrame = 0;
	private byte cursorRow;
	public int goldEarned = 0;
	private int focusIndex = 0;
	private byte guessLevel = 0;
	private byte halfDistance = 0;
	private byte winCount = 0;
	private byte swapsDone = 0;
	private byte swapTotal = 20;
	private byte[] swapPair;
	private byte animTick = 0;
	private byte tickLimit = 0;
	/**
	 * The species ids the guess game draws from; no difficulty asks for more monsters than it
	 * holds, so each round can draw distinct ones.
	 */
	private byte[] guessMonsterPool = {30, 44, 15};
	private byte[] guessMonsters = null;
	private byte bounceOffset = 0;
	/**
	 * Guess game tables: [0] box x positions stored 100 low, [1] swap speed divisor per
	 * difficulty, [2] monsters per difficulty, [3] fighter x offsets and the box each monster
	 * drops into, [4] wins needed per difficulty, [5] to [8] per difficulty the two small prizes
	 * (-1 none) and the grand prize.
	 */
	private byte[][] config = {{-80, 4, 86}, {8, 8, 11, 20}, {1, 2, 3, 3}, {4, -80, 86, -80, 4, 86, 1, 0, 2, 0, 1, 2}, {5, 7, 10, 10}, {-1, -1, 0}, {-1, -1, 11}, {0, 14, 75}, {1, 3, 75}};
	private Image[] gameImages;
	private Image[] fighterImages;
	private byte defaultSelect = 0;
	public int keyCode;
	private byte attackMode = 0;
	public byte lastAction;
	private byte itemCategory;
	private byte itemRow;
	private byte counterC;
	private byte buffAmount;
	private byte counterD;
	public byte cheatProgress = 0;
	private byte[] knownRecipes;
	private byte activeIndex;
	private byte categoryStart = 0;
	private Unit activeCreature;
	private Image backgroundImage = null;
	private Image starFilled = null;
	private Image starBigImage = null;
	/**
	 * The mood cap for each star rank (stats[7]). restoreStamina fills stats[9] up to it and
	 * drawCreatureDetail sizes its bar from it.
	 */
	private byte[] barThresholds = { 100, 110, 115, 120 };
	private String[] elementNames;
	private String[] areaNames;
	private byte[][] speciesAreas;
	private byte loadState;
	private byte extraState;
	private byte cursorDyBias = 2;
	private byte shopTab;
	private String actionText;
	private byte flashStep = 0;
	private byte flashCount = 0;
	private byte shakeX = 0;
	private byte shakeY = 0;
	private byte fadeLevel = 20;
	private byte slideX = 0;
	private byte slideY = 0;
	private byte slideStep = 0;
	private Image cachedImage = null;
	public byte waitFlag = 0;
	private byte itemTab;
	private byte itemCursor;
	private byte[] moodCaps = {100, 110, 115, 120};
	private byte swapFlag = 0;
	public byte layer;
	public byte helpPageLines;
	private byte savedSkillRow = 0;
	public byte[] dropTable2;
	private String[] skillNames;
	private String[] skillGroupNames;
	public byte battleMode;
	public byte expMultiplier = 1;
	private byte slideOffset = 0;
	private int maxLevel = 0;
	public byte chosenSkill;
	private String[] monsterNames;
	public byte[] inventory;
	public byte cursor;
	private byte maxLines = 20;
	public byte option = 0;
	public byte helpPage = 0;
	private byte enemySkill;
	/**
	 * The x of the marquee text. drawScrollingText moves it 3 pixels left each frame while the
	 * text is wider than the space, and centres it otherwise.
	 */
	public int scrollX = 240;
	private String shortMessage;
	public byte[] imageTransforms;
	private String longMessage;
	public byte titleTimer;
	public byte[][] itemStats;
	public byte[][][] mapTiles;
	public short[][][] npcData;
	public String[] questTexts;
	private byte[][] shopTable;
	public byte[][] areaData;
	public short[][][] warpPoints;
	/**
	 * Indexed by the transform id of a uiLayouts entry, with anchors at the same index giving the
	 * anchor; id 0 is drawn untransformed through plain Graphics.
	 */
	private int[] transforms = {0, DirectGraphics.FLIP_HORIZONTAL + 180, DirectGraphics.FLIP_HORIZONTAL, 180,
			DirectGraphics.FLIP_HORIZONTAL + 270, 270, 90, DirectGraphics.FLIP_HORIZONTAL + 90};
	private byte levelType;
	private byte subState;
	private byte[] skillChoices;
	private byte[][][] dropTable;
	private byte[][] levelChoiceTable;
	private short[][][] uiLayouts;
	/**
	 * MIDP anchor values: 20 is TOP|LEFT, 24 TOP|RIGHT, 36 BOTTOM|LEFT and 40 BOTTOM|RIGHT.
	 */
	private int[] anchors = {20, 36, 24, 40, 20, 24, 36, 40};
	private byte[] boardPrizes;
	private Image overlayImage = null;
	public byte noEncounterMode = 0;
	private byte cursorFlag;
	public byte sceneFlag;
	private byte[] tempIndices;
	private String[] debugEntries;
	public byte auxFlag;
	public byte auxMode;
	private String[][] shopTexts;
	public byte returnState;
	public byte shopSource;
	public byte purchaseType;
	public byte purchasePhase;
	public byte category;
	public byte shopItemIndex;
	/**
	 * How many requests each purchase needs, [category][row]. advanceTransaction sends that many
	 * and counts the purchase as done only when every one goes through.
	 */
	public byte[][] purchaseAmounts = {{-1, -1, 1}, {2, 1}, {2, 1}, {1}, {1}, {2}};
	/**
	 * -1 idle, 0 confirm prompt, 1 about to send, 2 sending, 3 refused, 4 to 14 a success
	 * countdown (the reward is given on the step from 14), 15 saving, 16 saved.
	 */
	public byte purchaseState = -1;
	public byte purchaseCount = 0;
	public byte learnStep;
	public byte memberIndex;
	public byte learnRounds;
	public Image previewImage = null;
	private int debugMode = -1;
	private int debugIndex = 0;
	private int debugValue = 0;
	/**
	 * Key codes entered on the in-game menu: two of -3, two of -4, then the digit keys 0, 1 and 3
	 * (Canvas.KEY_NUM0 is 48), followed by -6 to confirm.
	 */
	public byte[] cheatCode = {-3, -3, -4, -4, 48, 49, 51};
	/**
	 * Gates row 6 of page 0 of the in-game menu, which opens the debug screen; handleCheatKey
	 * toggles it.
	 */
	public boolean cheatEnabled = true;

	/**
	 * Draws the frame for screenState. Several cases also advance their own counters (step,
	 * savedIndex, cursorDy, catchState) as they draw, so the paint loop drives those animations,
	 * and updateGame does the rest of the per-frame work.
	 */
	public final void render(Graphics g) {
		graphics = g;
		// The helpers draw through the static graphics field, which is set here from
		// GameCanvas.currentGraphics, while directGraphics wraps the g argument.
		graphics = GameCanvas.currentGraphics;

		directGraphics = DirectUtils.getDirectGraphics(g);

		switch (screenState) {
		// Start of a turn for an attacker with a status: applyItemEffect shows the status effect
		// and picks the next state.
		case -93:
			runWait();
			break;

		// After an attack, rollSkillProc may give the defender the move's status, then endAttack
		// hands the turn on.
		case -91:
			showResultScreen();
			break;

		// The skill effect animation, then the damage or miss display, both in runBattleEnd.
		case -87:
			runBattleEnd();
			break;

		// runIntro shows the attacker's message and sets step 100, after which updateBattle ends
		// the battle.
		case -86:
			runIntro();
			break;

		// The attack announcement and lunge of runVictory; once updateOffsets reaches step 100 the
		// hit is rolled and state -87 follows.
		case -85:
			runVictory();
			break;

		// Skill choice: the battle scene, the list of the lead's skills with costs, and both soft
		// keys.
		case -80:
			drawBattleScreen();
			drawCursorPanel();
			drawPartyList();
			drawSideButtons(true, true);
			break;

		// The command menu of a battle turn, or the lead's status text before the first key press.
		case -70:
			drawBattleScreen();
			// cursorDy cycles from 0 to 6, one step a frame, while this menu is shown.
			if (cursorDy < 6) {
				cursorDy++;
			} else {
				cursorDy = 0;
			}
			drawHeroInfo();

			graphics.drawImage(arrowImages[2], 1, 250, 20);
			graphics.drawImage(arrowImages[4], 4, 253, 20);

			graphics.setColor(0xffffff);
			graphics.drawString(String.valueOf(new StringBuffer().append(getPetName(party[0].stats[0]))
					.append(labels[0]).append(labels[88])), 20, 251, 20);

			// Until the first key press, which sets bonusFlag to 1, the lead's status text is
			// shown instead of the commands; 6 is the no-status value and shows nothing.
			if (bonusFlag == 0 && party[0].status[0][0] != 6) {
				drawMessageBox(statusTexts[party[0].status[0][0]], 16, 242);
			}
			if (bonusFlag != 0) {
				drawMenuLabels();
			}
			drawSideButtons(true, false);
			break;

		// The lead pet is sent out: the ball arcs for 15 steps along drawStep, then the command
		// menu opens once battleLoadStage reaches 3.
		case -60:
			drawHudLayers();
			if (step < 15)
				drawStep(++step, 1);
			else if (battleLoadStage == 3) {
				enterScreenState();
			}
			drawWrappedText(
					String.valueOf(new StringBuffer().append(labels[5]).append(labels[91])
							.append(getPetName(party[0].stats[0]))), 8, 260,
					0xffffff, 14);
			break;

		// The foe slides in 8 pixels a frame for 20 frames; showEnemyMessage(1) then moves to
		// state -40 once loading is done.
		case -50:
			drawBackground();
			graphics.drawImage(monsterImages[1], step << 3, 112, 33);
			if (step < 20) {
				step++;
				showEnemyMessage(0);
				break;
			}
			if (battleLoadStage == 3) {
				showEnemyMessage(1);
			}
			break;

		// The opening transition: drawFrame's bands grow with step while updateBattle builds the
		// battle.
		case -30:
			step++;
			// The transition keeps running until battleLoadStage reaches 3 and at least 8 steps have
			// passed.
			if (battleLoadStage == 3 && step >= 8) {
				drawBackground();
				// Battles of type 2 slide the foe in (-50); the others open with the thrown-ball
				// entrance of -22.
				if (battleType == 2) {
					screenState = -50;
				} else {
					setupEntrance();
				}
				// Back to 1 so that the next loading state (-50 here, or -60 after the entrance)
				// loads the pictures again and reaches 3 before it moves on.
				battleLoadStage = 1;
				step = 0;
				break;
			}
			drawFrame();
			break;

		// The ball entrance: for 4 steps the icon flies with drawStep's extra of 6, then the
		// panels show, and at step 11 the message moves on to state -40.
		case -22:
			step++;
			drawBackground();
			if (step < 5) {
				drawStep(step, 6);
				break;
			}
			if (step < 12) {
				drawCursorPanel();
				drawHeroInfo();
				showEnemyMessage(step == 11 ? 1 : 0);
			}
			break;

		case -19:
			drawBattleScreen();
			// Steps 0 to 15 fly the ball along drawStep with an extra of 2; drawBattleScreen's
			// tickFrame advances step each frame, since this case never changes it.
			if (step < 16) {
				drawStep(step, 2);
				drawMessageBox(String.valueOf(new StringBuffer().append(labels[1]).append(getItemName(ballIndex + 11))),
						8, 252);
				break;
			}
			// Step 16: the ball sits over the target for one frame, and direction -2 hides the foe
			// and its panel.
			if (step < 17) {
				direction = -2;
				graphics.drawImage(icons[2], cursorX, cursorY - 5, 20);
				break;
			}
			if (step == 17) {
				// One rate per ball, and one resistance per star rank of the foe's species
				// (speciesTable[..][5]).
				byte[] ballRates = { 40, 80, 100 };
				byte[] resistRates = { 0, 15, 30, 85 };
				int chance;
				// the last ball type always catches, as do targets of level 3 or lower
				if (ballIndex != ballRates.length - 1 && selectedUnit.stats[2] > 3) {
					// Example: ball 0 (rate 40) on a level 10 foe at half HP gives 40 - (20 + 10)
					// + 100 - 50 = 60, and a rank 1 species (resistance 15) cuts it to 60 * 85 /
					// 100 = 51. A foe with status 3 and a lead with stats[19] 66 each add 30.
					chance = (ballRates[ballIndex] - (selectedUnit.stats[2] * 2 + 100 / selectedUnit.stats[2]) + 100
							- selectedUnit.vitals[0] * 100 / selectedUnit.vitals[2])
							* (100 - resistRates[speciesTable[selectedUnit.stats[0]][5]]) / 100;
					if (selectedUnit.status[0][0] == 3) {
						chance += 30;
					}
					if (party[0].stats[19] == 66) {
						chance += 30;
					}
				} else {
					chance = 100;
				}
				// With both party and storage full the ball is still used up and nothing is
				// caught; the message stays 800 ms and the state is left as it is.
				if (captureCount == 70 && partySize == 5) {
					drawMessageBox(String.valueOf(new StringBuffer().append(labels[43]).append("vật cưng")
							.append(labels[44]).append(labels[91])), 8, 252);
					reduceSkillLevel(ballIndex + 11, 1);
					setDelay(800);
					break;
				}
				// Caught: the pet joins the party or storage, one ball is used, the battle state
				// is cleared, the species is marked caught, and the map comes back through the
				// fade. If pendingItem was set, captureDone records the catch and pendingItem is
				// cleared.
				if (GameCanvas.randomInt(100) < chance) {
					graphics.drawImage(icons[2], cursorX, cursorY, 20);
					drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(selectedUnit.stats[0]))
							.append(labels[3])), 8, 252);
					addCapturedMonster();
					reduceSkillLevel(ballIndex + 11, 1);
					setDelay(500);
					clearBattle();
					recordCapture();
					if (pendingItem != -1) {
						captureDone = true;
						pendingItem = -1;
					}
					returnToMap();
					break;
				}
				// Failed: the foe is shown again and one ball is used; the message stays 500 ms.
				direction = 0;
				drawCursorPanel();
				reduceSkillLevel(ballIndex + 11, 1);
				drawMessageBox(String.valueOf(new StringBuffer().append("không bị bắt")
						.append(getPetName(selectedUnit.stats[0]))), 8, 252);
				setDelay(500);
				if (party[0].stats[19] != 69 && selectedUnit.status[0][0] != 4) {
					if (selectedUnit.status[0][0] == 3) {
						return;
					}
					// the target broke free and strikes back
					direction = 1;
					attacker = selectedUnit;
					defender = party[0];
					screenState = -86;
				}
				return;
			}
			// Step 18 after a failed throw that drew no counter: battleFlags 16 marks the party's
			// action as done, so resolvePending in state -70 hands the turn to the foe.
			battleFlags = 16;
			enterScreenState();
			break;

		case -15:
			startBattlePhase();
			break;

		case -11:
			// Each frame adds another translucent layer over the last picture, darkening it;
			// updateBattle goes back to the map once step reaches 4.
			if (step < 4) {
				directGraphics.setARGBColor(1345532723);
				graphics.fillRect(0, 0, 240, 320);
				step++;
			}
			break;

		case -10:
			// The map; Player draws it and its actors.
			player.render(graphics);
			break;

		case 18:
			drawShop();
			break;

		case 22:
			drawDebugInfo();
			break;

		case 25:
			drawInventory();
			break;

		case 35:
			// itemCount follows the list size every frame so the list code sees removals at once;
			// nothing is drawn until the pet picture in monsterImages[0] has been loaded.
			itemCount = partySize;
			if ((itemCount > 0) && (null != monsterImages[0]))
				drawCreatureList(party);
			break;

		case 45:
			itemCount = captureCount;
			if ((itemCount > 0) && (null != monsterImages[0]))
				drawCreatureList(storedPets);
			break;

		case 50:
			// Built once: startEnding clears menuItems, so the first frame of this state fills it
			// and later frames reuse it.
			if (menuItems == null) {
				// Species ids index this table, one entry per species. A species held more than
				// once counts once.
				byte[] ownedSpecies = new byte[monsterNames.length];
				for (int i = 0; i < partySize; i++) {
					ownedSpecies[party[i].stats[0]] = 1;
				}
				for (int j = 0; j < captureCount; j++) {
					ownedSpecies[storedPets[j].stats[0]] = 1;
				}
				int monsterCount = 0;
				for (int k = 0; k < ownedSpecies.length; k++) {
					if (ownedSpecies[k] == 1) {
						monsterCount++;
					}
				}
				// readPos must be 0 before readStrings parses entry 5; menuItems[0] then gets the
				// count of species owned and menuItems[6] appended.
				readPos = 0;
				menuItems = readStrings(loadDataEntry(5));
				menuItems[0] = String.valueOf(new StringBuffer().append(menuItems[0]).append(monsterCount));
				menuItems[0] = String.valueOf(new StringBuffer().append(menuItems[0]).append(menuItems[6]));
			}
			drawRoundPanel(0, 0, 240, 319, 11105297, 16774656);
			graphics.setColor(4802889);
			// Rows 0 to 5 of the summary are drawn; menuItems[6] only supplies the suffix of the
			// first row.
			for (int l = 0; l < 6; l++) {
				graphics.drawString(menuItems[l], 16, 20 + 16 * l, 20);
			}

			// The white copy one pixel to the right of the coloured one gives the title a shadow.
			graphics.setColor(0xFFFFFF);
			graphics.drawString("vương quốc thú cưng", 131, 117, 17);
			graphics.setColor(3978492);
			graphics.drawString("vương quốc thú cưng", 130, 117, 17);

			drawTitle("Kết thúc", 310);
			break;

		case 52:
		case 51:
			Player.graphics = graphics;
			graphics.setColor(5162232);
			graphics.fillRect(0, 0, 240, 320);

			// The ending scene: two mirrored halves of the backdrop, then layers whose x follows
			// columnIndex, so they drift apart as it falls to -17.
			graphics.drawImage(backgroundImages[0], 0 + columnIndex, 320, 36);
			directGraphics.drawImage(backgroundImages[0], 128 + columnIndex,
					320, 36, angles[4]);

			// savedIndex ticks from 0 to 120 and paces the whole scene: columnIndex moves every
			// second frame, two layers show for 4 of every 9 frames, and the side pictures
			// alternate every 11.
			if (++savedIndex > 120) {
				savedIndex = 0;
			}

			if (savedIndex % 2 == 0) {
				if (columnIndex > -17) {
					columnIndex--;
				}
			}
			graphics.drawImage(backgroundImages[4], 120, 320, 33);

			if (savedIndex % 9 >= 0 && savedIndex % 9 <= 3) {
				graphics.drawImage(backgroundImages[5], 97, 245, 33);
				graphics.drawImage(backgroundImages[6], 154, 320, 33);
			}
			graphics.drawImage(backgroundImages[3], 120 - columnIndex, 320, 33);

			graphics.drawImage(
					backgroundImages[savedIndex % 11 >= 0
							&& savedIndex % 11 <= 4 ? 1 : 2], -17
							- columnIndex, 320, 36);
			graphics.drawImage(
					backgroundImages[savedIndex % 11 >= 0
							&& savedIndex % 11 <= 4 ? 1 : 2], 240 - columnIndex,
					320, 40);

			// The credits text wrapped by startEnding is drawn and scrolled by Player.
			player.render(graphics, 10, false);
			// The credits have scrolled past their last line: the left soft key shows the summary.
			if (player.lineIndex >= player.textLines.length) {
				screenState = 52;
			}

			drawTitle("Kết thúc", 310);
			break;

		case 55:
			drawDetail();
			break;

		case 60:
			// Defeat with no pet left; any key moves on to the continue prompt of state 61.
			game.drawGrid();
			drawMessageBox("thua trận,Giấc mơ của một huấn luyện viên không thể thành hiện thực!",
					8, 270);
			break;

		case 61:
			game.drawGrid();
			drawMessageBox("Bạn muốn tiếp tục trò chơi, bạn có chắc không?", 15, 270);
			drawChoices(120, 320 - 24 * menuItems.length - 4 >> 1, 3, true);
			break;

		case 65:
			drawCampaignList();
			break;

		case 66:
			drawRecipe();
			break;

		case 67:
			drawCreatureDetail();
			break;

		case 68:
			drawExplore();
			break;

		case 69:
			drawSelectMode();
			break;

		case 70:
			drawResult(graphics);
			break;

		case 71:
			drawScreen(graphics);
			break;

		case 97:
			// The in-game menu: columnIndex 0 is the game page and 1 the system page, and
			// drawArrows marks that left and right switch pages.
			graphics.setColor(16432384);
			graphics.fillRect(0, 0, 240, 320);
			drawSprites(2, graphics);
			drawMessageList();

			// About 19 pixels per character, so the title bar fits the page title with 6 pixels to
			// spare on each side.
			int titleWidth = 19 * menuItems[0].length();
			drawBar(120 - (titleWidth >> 1) - 6, 40, titleWidth + 12);
			drawOutlinedText(menuItems[0], 120, 46, 0, 16777215, 17);

			drawArrows(82, 55, 76, true, true);
			// On the system page, row 2 shows the volume as strength bars and the other rows show
			// whether the music is on.
			if (columnIndex == 1) {
				if (selectedIndex == 2)
					drawStrengthBars(142, 124, game.volume, 12400129);
				else {
					graphics.setColor(12400129);
					graphics.drawString(labels[game.musicOn ? 110 : 111], 139, 124, 0);
				}
			}

			graphics.drawImage(uiImages[4], 80, 309, 20);
			graphics.setColor(16777215);
			graphics.drawString(String.valueOf(gold), 90, 302, 20);

			drawPanel(0, 268, 26, 240);
			drawScrollingText(message, 272, 0);

			// 1 asks to save, 2 to load, 3 to quit without saving; the key handler acts only on
			// the second press of the same row.
			if (confirmFlag != 0) {
				String text = "Có nên lưu trò chơi hay không?";
				if (confirmFlag == 2) {
					text = "Cho dù để đọc các tiến bộ?";
				} else if (confirmFlag == 3) {
					text = "Phần chưa được lưu trước đó sẽ bị mất. Bạn có muốn tiếp tục không?";
				}
				drawMessageBox(text, 20, 274);
			}

			drawSideButtons(true, true);
			break;

		case 98:
			// Paused: only KEY_NUM0 is heard, and it restores the saved menu and state in
			// handleKeyPress.
			game.drawGrid();
			drawChoices(120, 320 - 24 * menuItems.length - 4 >> 1, 4, true);
			drawMessageBox("dựa theo0trả lại chìa khóa", 15, 270);
			break;

		case 99:
			// The score screen runs as its own ResultScreen object, which draws itself.
			overlay.paint(graphics);
			break;

		case 100:
			// Step 1 tells updateGame that the saving message has been drawn, so the save runs
			// only once it is on screen.
			step = 1;
			drawMessageBox(String.valueOf(new StringBuffer().append("lưu trò chơi").append(labels[90])
					.append(labels[16])), 8, 270);
			break;

		case 101:
			drawPurchaseConfirm();
			break;

		case 102:
			drawLearnSkill();
			break;

		default:
			break;
		}

		// Messages draw over every screen and advance their timers here, except while the lead
		// actor's action is -77.
		if ((player == null || player.actors[0].action != -77) && messageTimer != 0) {
			updateMessage();
		}
	}

	/**
	 * Three outlined bars of rising height; a bar is filled once value passes 0, 30 and 60.
	 * Example: a volume of 45 fills the first two.
	 */
	public static void drawStrengthBars(int x, int y, int value, int textColor) {
		graphics.setColor(textColor);
		graphics.drawRect(x, y + 6, 4, 6);
		graphics.drawRect(x + 6, y + 3, 4, 9);
		graphics.drawRect(x + 12, y, 4, 12);
		if (value > 0) {
			graphics.fillRect(x + 1, y + 7, 3, 5);
		}
		if (value > 30) {
			graphics.fillRect(x + 7, y + 4, 3, 8);
		}
		if (value > 60) {
			graphics.fillRect(x + 13, y + 1, 3, 11);
		}
	}

	/**
	 * Soft key markers in the bottom corners, anchored BOTTOM|LEFT and BOTTOM|RIGHT so they sit on
	 * the screen edges.
	 */
	public final void drawSideButtons(boolean drawLeft, boolean drawRight) {
		if (drawLeft) {
			graphics.drawImage(arrowImages[0], 0, 318, 36);
		}
		if (drawRight) {
			graphics.drawImage(arrowImages[1], 240, 318, 40);
		}
	}

	public final void drawTitle(String title, int y) {
		drawOutlinedText(String.valueOf(new StringBuffer().append("d\u1EF1a theo0Ch\u00EAa kh\u00F3a").append(title)),
				120, y, 102397, 0xffffff, 33);
	}

	private void drawMessageList() {
		// menuItems[0] is the title, so list row i is menuItems[i] and the highlight falls on
		// selectedIndex + 1; the selected row is shifted 3 pixels and outlined.
		for (byte i = 1; i < menuItems.length; i++) {
			if (i == selectedIndex + 1) {
				drawOutlinedText(menuItems[i], 123, 78 + 22 * (i - 1),
						102397, 0xffffff, 17);
			} else {
				graphics.setColor(12400129);
				graphics.drawString(menuItems[i], 120, 80 + 22 * (i - 1), 17);
			}
		}
	}

	/**
	 * The canvas waits this many milliseconds, which keeps a message on screen before the next
	 * step.
	 */
	private void setDelay(int ms) {
		game.sleepMs = ms;
	}

	private void updateOffsets() {
		// Skills 35 to 37 lunge sideways for one frame; every other skill rises one pixel per
		// step. Step 4 jumps to 100, which runVictory treats as done, and negating direction makes
		// playStage draw the effect at the defender.
		switch (currentSkill) {
		case 35:
		case 36:
		case 37:
			if (step == 1) {
				spriteOffsetX = 6;
				spriteOffsetY = direction * 5;
			} else {
				spriteOffsetX = 0;
				spriteOffsetY = 0;
			}
			if (step == 4) {
				step = 100;
				direction = (byte) (-direction);
				return;
			}
			break;

		default:
			if (step <= 4) {
				spriteOffsetX = 0;
				spriteOffsetY = -step;
			} else {
				spriteOffsetX = 0;
				spriteOffsetY = 0;
			}
			if (step == 4) {
				step = 100;
				direction = (byte) (-direction);
			}
			break;
		}
	}

	 private void playStage()
	  {
	    int px;
	    int py;
	    // The effect plays at the foe's spot (164, 112) unless direction is -1, which is the
	    // party's spot; after updateOffsets flips the sign that is always the defender's side.
	    if (direction != -1) {
	      px = 164;
	      py = 112;
	    } else {
	      px = 76;
	      py = 169;
	    }
	    // An empty frame is skipped without drawing. spriteOffsetX alternates between 0 and 3 with the
	    // parity of step.
	    if (skillAnimFrames[currentSkill][skillFrame].length == 0) {
	      spriteOffsetX = (3 * (step & 0x1));
	      spriteOffsetY = 0;
	      skillFrame = ((byte)(skillFrame + 1));
	    }
	    else {
	      drawAnimFrame(currentSkill, px, py);
	    }
	    // Reaching the last frame jumps step to 49, which runBattleEnd treats as the impact frame.
	    if (skillFrame >= skillAnimFrames[currentSkill].length - 1) {
	      step = 49;
	      skillFrame = 0;
	    }
	  }

	  // Draws the current frame and advances it; true once the last frame is reached
	  public final boolean drawAnimFrame(int skill, int sx, int sy)
	  {
	    int angle = 0;
	    for (byte block = 0; block < skillAnimFrames[skill][skillFrame].length; block = ((byte)(block + 1)))
	    {
	      byte flipY;
	      // In each block, entry 0 plus 100 indexes skillEffectImages, entries 1 and 2 offset the
	      // position, and entry 3 of -1 skips the block.
	      if ((flipY = skillAnimFrames[skill][skillFrame][block][3]) != -1) {
	        // Only a value of 3 mirrors the block; any other value except -1 draws it unmirrored.
	        angle = 0;
	        if (flipY == 3) {
	          angle = DirectGraphics.FLIP_HORIZONTAL;
	        }
	        int frameIndex = skillAnimFrames[skill][skillFrame][block][0] + 100;
	        directGraphics.drawImage(skillEffectImages[frameIndex], sx + skillAnimFrames[skill][skillFrame][block][1], sy + skillAnimFrames[skill][skillFrame][block][2], 0, angle);
	      }
	    }

	    // The last entry of skillAnimFrames[skill] is never drawn. Reaching its index ends the
	    // animation.
	    if (++skillFrame >= skillAnimFrames[skill].length - 1) {
	      return true;
	    }
	    return false;
	  }

	  private void showAttackResult()
	  {
	    // The status message shows only when rollSkillProc succeeds, and then stays 600 ms;
	    // endAttack runs either way.
	    if (rollSkillProc())
	    {
	      drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(defender.stats[0])).append("chơi lô tô")
	        .append(getString(effectNames, skillStats[currentSkill][2])).append("Hiệu ứng").append(labels[91])), 8, 252);

	      setDelay(600);
	    }
	    endAttack();
	  }

	  private void showResultScreen()
	  {
	    drawBattleScreen();
	    showAttackResult();
	  }

	  public final void setPendingRetreat()
	  {
	    // Marks the coming battle as type 2, in which capture, escape and the foe fleeing are
	    // allowed; the debug screen sets it before startEncounter.
	    battleType = 2;
	  }

	  public final void clearPendingRetreat() {
	    // Type 0, used by the streak rounds, where stepAttack then adds half again to the
	    // experience.
	    battleType = 0;
	  }

	  private void initUnits()
	  {
	    // Builds one unit per enemySpecs row, with stats[1] holding its row index.
	    enemyCount = (byte)enemySpecs.length;

	    units = new Unit[enemySpecs.length];

	    for (int i = 0; i < enemySpecs.length; i++) {
	      units[i] = new Unit(this, enemySpecs[i][0], enemySpecs[i][1], 2);
	      units[i].stats[1] = (byte)i;
	      // A foe met for the first time counts as seen in the encyclopedia.
	      if (discovered[enemySpecs[i][0]] == 0) {
	        discovered[enemySpecs[i][0]] = 1;
	        player.saveData[16]++;
	      }
	    }

	    selectedUnit = units[0];
	  }

	  public final void setupBattle()
	  {
	    // Resets the per-battle state; initUnits builds units and selectedUnit before the party
	    // loop clears every status.
	    blinkCounter = 0;
	    catchState = 0;
	    // Six bytes: the count and up to five party slots.
	    participants = new byte[6];
	    mode = 0;
	    direction = 0;
	    confirmFlag = 0;
	    bonusFlag = 0;
	    guardThreshold = 40;
	    matchupSkill = -1;
	    initUnits();

	    stage = 0;
	    resetCounters();

	    for (int i = 0; i < partySize; i++) {
	      // status[0] is {kind, turns left, extra}, and kind 6 means no status. stats[1] records
	      // the slot, which sortBySpeed later uses to put the party back in order.
	      party[i].status = new byte[1][3];
	      party[i].status[0][0] = 6;
	      party[i].stats[1] = (byte)i;
	    }
	    defBonus = 0;

	    // The status badge images are loaded once and kept across battles.
	    if (effectImages == null)
	    {
	      effectImages = game.loadImageSeries(7, "image");
	    }
	  }

	  private void computeAttackDelay(int baseDelay)
	  {
	    // The drain speed is a quarter of the damage, plus 1 when there is damage, so at least 1
	    // is taken per frame. Example: 10 damage drains 3 a frame: 3, 3, 3 and then the last 1.
	    attackDelay = (short)(baseDelay >> 2);
	    if (damage != 0)
	      attackDelay = (short)(attackDelay + 1);
	  }

	  private void computeDamage()
	  {
	    byte attackerLevel = attacker.stats[2];

	    byte defenderLevel = defender.stats[2];

	    byte attackerPower = attacker.stats[4];

	    byte defenderResist = defender.stats[5];

	    byte skillPower = skillStats[currentSkill][0];

	    byte attackerMood = attacker.stats[9];

	    int levelDiff = attackerLevel - defenderLevel;
	    int attackerBoost = 0;
	    int defenderBoost = 0;
	    int enemyBoost = 0;

	    // Example: power 50, skill power 20, resistance 20 and level 10 on both sides give 50 * 20
	    // * 900 / 10000 = 90, minus 20 / 10 = 2 and minus 10 / 40 = 0, so 88.
	    damage = (attackerPower * skillPower * (1000 - defenderResist * 5) / 10000 - defenderResist / 10 - attackerLevel / (skillPower * 2));

	    // Continuing the example: 88 + 6 - 9 / 10 = 94.
	    damage = (damage + 6 - (attackerLevel - 1) / 10);

	    // Each level the attacker has above the defender adds 3%, and each below takes 3%; equal
	    // levels leave 94.
	    damage = damage * (levelDiff * 3 + 100) / 100;

	    // A defender with status 2 takes 30% less, one with status 4 takes 30% more.
	    if (defender.status[0][0] == 2)
	      attackerBoost = -30;
	    else if (defender.status[0][0] == 4) {
	      attackerBoost = 30;
	    }
	    damage = damage * (attackerBoost + 100) / 100;

	    // stats[9] is the attacker's mood as a percent, so 100 leaves the damage as it is and 75
	    // takes a quarter off.
	    damage = damage * attackerMood / 100;

	    // Every five skills share one row of matchupTable, so currentSkill must stay below 40.
	    // Row 7 holds only -1 entries.
	    byte skillGroup = (byte)(currentSkill / 5);

	    short matchupBoost = matchupModifier(skillGroup, defender, attacker);

	    // A defender holding item 23 to 29 has the damage of group item - 23 lowered by 15 points
	    // of the percentage; group 7 is never reduced.
	    if (skillGroup < 7) {
	      if (skillGroup == defender.stats[8] - 23) {
	        defenderBoost = -15;
	      }
	    }

	    damage = damage * (matchupBoost + defenderBoost) / 100;

	    // For groups 1 to 6 only: a defender with stats[19] 57 takes 10% less, and one with
	    // stats[19] 58 to 63 takes 30% more from group stats[19] - 57.
	    if (skillGroup > 0) {
	      if (skillGroup < 7) {
	        if (defender.stats[19] == 57) {
	          enemyBoost = -10;
	        }
	        else if (currentSkill / 5 == defender.stats[19] - 58 + 1) {
	          enemyBoost = 30;
	        }
	      }
	    }

	    damage = damage * (100 + enemyBoost) / 100;

	    // At least 1 damage always lands, and it then feeds boostGuard.
	    if (damage < 1) {
	      damage = 1;
	    }
	    boostGuard(damage);
	  }

	  // Percentage modifier of a move group against the target; the last matching entry wins
	  private short matchupModifier(byte skillGroup, Unit target, Unit source)
	  {
	    short result = 100;
	    byte idx = 0;
	    // Either trait skips the table and leaves the neutral 100.
	    if ((target.stats[19] == 53) || (source.stats[19] == 54))
	    {
	      return result;
	    }

	    // There is no break, so every entry is checked and a later match overwrites an earlier
	    // one.
	    for (idx = 0; idx < matchupTable[skillGroup].length; idx = (byte)(idx + 1)) {
	      if (target.stats[6] == matchupTable[skillGroup][idx]) {
	        if ((skillGroup >= 5) && (skillGroup <= 6)) {
	          result = 120;
	        } else {
	          // Index 0 gives 150 and index 1 gives 70.
	          result = (short)(150 - idx * 80);
	        }
	      }
	    }

	    return result;
	  }

	  private static void decrementCooldown(Unit unit, int slot)
	  {
	    // status[slot][1] counts turns left; once it is 0 the kind returns to 6 (none). A status
	    // whose counter is already 0 is cleared on the first call.
	    if (unit.status[slot][1] > 0) {
	      unit.status[slot][1] = (byte)(unit.status[slot][1] - 1);
	    }
	    if (unit.status[slot][1] == 0)
	    {
	      unit.status[slot][0] = 6;
	    }
	  }

	  private boolean rollSkillProc()
	  {
	    // A defender that already has a status gets no new one.
	    if (defender.status[0][0] != 6) {
	      return false;
	    }
	    int effectChance;
	    // skillStats[..][3] is the percent chance. Zero means the move has no side effect.
	    if ((effectChance = skillStats[currentSkill][3]) == 0) {
	      return false;
	    }
	    // stats[19] 56 on the attacker doubles the chance; 55 on the defender makes it -1, so no
	    // roll can succeed.
	    if (attacker.stats[19] == 56) {
	      effectChance *= 2;
	    }
	    if (defender.stats[19] == 55) {
	      effectChance = -1;
	    }
	    int chance;
	    if ((chance = GameCanvas.randomInt(100)) < effectChance)
	    {
	      defender.status[0][0] = skillStats[currentSkill][2];
	      // Turns by kind: 3 and 4 last 4, 0, 1 and 5 last 3, and 2 lasts 2.
	      if ((defender.status[0][0] == 3) || (defender.status[0][0] == 4))
	        defender.status[0][1] = 4;
	      else if ((defender.status[0][0] == 1) || (defender.status[0][0] == 5) || (defender.status[0][0] == 0))
	        defender.status[0][1] = 3;
	      else if (defender.status[0][0] == 2) {
	        defender.status[0][1] = 2;
	      }
	      // Kind 5 stores currentSkill - 30 as its extra, which applyItemEffect turns into 10 + 5
	      // * extra damage each turn; skill 32 gives 20.
	      if (defender.status[0][0] == 5)
	        defender.status[0][2] = (byte)(currentSkill - 30);
	      return true;
	    }
	    return false;
	  }

    private void computeHitChance() {
        // Example: speeds 30 against 20 give 95 + 5 = 100; an attacker with status 0 then has 100
        // * 20 / 100 = 20, and a defender with status 2 adds half again to either.
        hitChance = attacker.stats[3] - defender.stats[3];
        hitChance = 95 + (hitChance / 2);
        int penalty = 0;
        int bonus = 0;
        if (attacker.status[0][0] == 0) {
            penalty = 80;
        }
        if (defender.status[0][0] == 2) {
            bonus = 50;
        }
        hitChance = (hitChance * (100 - penalty + bonus)) / 100;
        // stats[19] 64 on the attacker and 65 on the defender shift the chance by 10 points after
        // the scaling.
        if (attacker.stats[19] == 64) {
            hitChance += 10;
        }
        if (defender.stats[19] == 65) {
            hitChance -= 10;
        }
        attackDelay = 0;
        hitDamage = 0;
        byte hitRoll;
        // On a successful roll the damage is computed and applied over the next frames
        if ((hitRoll = (byte) GameCanvas.randomInt(100)) < hitChance) {
            // A hit sets 40, which is the exact threshold at which drainDamage starts draining
            // damage. A miss sets 2, so drainDamage must count up before anything happens.
            defBonus = 40;
            computeDamage();
            hitDamage = damage;
            computeAttackDelay(damage);
        } else {
            defBonus = 2;
        }
    }

    /**
     * Does nothing while battleFlags is 16. With 32, it acts only when value reaches the current
     * guardThreshold.
     */
    private void boostGuard(int value) {
        if (battleFlags != 16) {
            if (battleFlags == 32) {
                if (value < guardThreshold) {
                    return;
                }
            }
            // Each time it acts the lead's mood drops one point and the threshold rises, so with
            // battleFlags 32 the lead loses mood on hits of at least 40, then 65, then 90 and so
            // on.
            if (party[0].stats[9] != 0) {
                party[0].stats[9]--;
            }
            guardThreshold += 25;
        }
    }

    private void onPartyDefeated() {
        // The lead fainted. battleFlags 10 makes resolvePending, in state -70, look for another
        // living pet to send out or end the battle.
        drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(party[0].stats[0])).append(labels[6]).append(labels[91])), 8, 252);
        setDelay(500);
        battleFlags = 10;
        resetCounters();
        enterScreenState();
    }

    /**
     * Pushes defBonus down to -100, far below the 40 needed for draining. From there drainDamage
     * needs 151 ticks before the damage == 0 branch jumps it to 100.
     */
    private void onAllyDefeated() {
        damage = 0;
        defBonus = -100;
        drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(selectedUnit.stats[0])).append(labels[6]).append(labels[91])), 8, 252);
        setDelay(500);
        direction = -2;
        step = 0;
        // The battle continues only if nextEnemyPet changed the selected unit's stats[1].
        // Otherwise the screen moves to state -15 with the flags cleared.
        byte defeatedSlot = selectedUnit.stats[1];
        nextEnemyPet();
        if (defeatedSlot != selectedUnit.stats[1]) {
            battleFlags = 32;
            stage = 1;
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

    private void drainDamage() {
        if (defBonus < 80) {
            defBonus++;
        }
        // The defender is checked first every frame, so the defeat handler runs on the frame after
        // its HP reaches 0.
        if (defender.vitals[0] <= 0) {
            if (battleFlags == 32) {
                onPartyDefeated();
            } else {
                onAllyDefeated();
            }
        } else {
            if (damage == 0) {
                // With nothing left to drain, defBonus past 50 jumps to 100, which tells
                // runBattleEnd the display is over.
                if (defBonus > 50) {
                    defBonus = 100;
                }
            } else if (defBonus >= 40) {

                // attackDelay is taken each frame; the last frame takes only what remains.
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

    private void applyItemEffect() {
        // Runs at the start of a turn for an attacker with a status. Kind 1 costs 15% of current
        // HP, kind 5 costs 10 + 5 * extra, and other kinds skip straight to step 100.
        switch (attacker.status[0][0]) {
            case 1:
                showDamageMessage(attacker.vitals[0] * 15 / 100,
                        String.valueOf(new StringBuffer().append(getString(effectNames, attacker.status[0][0])).append(labels[136])), false);
                break;
            case 5:
                showDamageMessage(10 + attacker.status[0][2] * 5,
                        String.valueOf(new StringBuffer().append(getString(effectNames, attacker.status[0][0])).append(labels[136])), false);
                break;
            default:
                step = 100;
                break;
        }

        if (step < 10) {
            // For the first 10 frames the status message is shown while the damage value rises.
            drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(attacker.stats[0])).append(labels[122]).append(getString(effectNames, attacker.status[0][0])).append("l\u00ean\u3002")), 8, 252);
        } else {
            // Only kind 2 keeps step at 100 and reaches endAttack. Every other kind hands over
            // to screen state -85 with step restarted at 0.
            if (attacker.status[0][0] != 2) {
                screenState = -85;
                step = 0;

            } else {
                step = 100;
            }
        }
        if (step == 100) {
            endAttack();
        }
    }

    private void showDamageMessage(int amount, String text, boolean defending) {
        // For 10 frames the loss rises above the sprite, at the party's spot (76, 169) when
        // battleFlags is 16 and at the foe's otherwise; then the HP is taken and both sides are
        // checked for a knockout.
        if (step < 10) {
            drawSignedValue(-amount, (battleFlags == 16 ? 76 : 164), (battleFlags == 16 ? 169 : 112) - 40 - step);
            drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(attacker.stats[0])).append(text)), 8, 252);
        } else {
            lowerHealth(-amount, attacker);
            step = 100;
            if (battleFlags == 32 && defending) {
                endAttack();
            }
            if (party[0].vitals[0] <= 0) {
                drawFoeInfo();
                onPartyDefeated();
            } else if (selectedUnit.vitals[0] <= 0) {
                drawHeroInfo();
                onAllyDefeated();
            }
        }
    }

    private void drawSignedValue(int value, int x, int y) {
        StringBuffer buf;
        int color;
        // Positive values get the labels[92] prefix and are drawn in blue, others as they are in
        // red, both with a white outline.
        if (value > 0) {
            color = 255;
            graphics.setColor(255);
            buf = new StringBuffer().append(labels[92]).append(value);
        } else {
            color = 16711680;
            graphics.setColor(255);
            buf = new StringBuffer().append(value);
        }
        String text = String.valueOf(buf);
        drawOutlinedText(text, x, y, 16777215, color, 33);
    }

    private void drawCursorPanel() {
        // Hidden during a capture and after a foe's defeat (direction -2).
        if (direction == -2) {
            return;
        }
        // Drawn unless bit 0x20 of battleFlags is set, which phase 3 overrides; the foe shifts by
        // the lunge offsets only while it is the attacker (direction 1).
        if ((battleFlags & 0x20) != 32 || phase == 3) {
            graphics.drawImage(monsterImages[1], 164 - (direction == 1 ? spriteOffsetX : 0), 112 + (direction == 1 ? spriteOffsetY : 0), 33);
            drawFighterIcon(selectedUnit, 134 - (direction == 1 ? spriteOffsetX : 0), 112 - monsterImages[1].getHeight() - 20 + (direction == 1 ? spriteOffsetY : 0), false);
            drawStrengthBars(selectedUnit.stats[7], 160, 10, 17);
            // Until the foe's species is caught, matchupSkill is set to 0 every frame this panel
            // draws.
            if (discovered[selectedUnit.stats[0]] != 2) {
                matchupSkill = 0;
            }
        }
    }

    private static void raiseStat(int amount, Unit unit) {
        // vitals is {HP, MP, max HP, max MP, experience}; MP is capped at max MP.
        if ((amount += unit.vitals[1]) > unit.vitals[3]) {
            unit.vitals[1] = unit.vitals[3];
        } else {
            unit.vitals[1] = (short) amount;
        }
    }

    private static void raiseHealth(int amount, Unit unit) {
        // HP is capped at max HP.
        if ((amount += unit.vitals[0]) >= unit.vitals[2]) {
            unit.vitals[0] = unit.vitals[2];
        } else {
            unit.vitals[0] = (short) amount;
        }
    }

    private static void lowerHealth(int amount, Unit unit) {
        // Called with negative amounts to take HP; it never goes below 0.
        if ((amount += unit.vitals[0]) > 0) {
            unit.vitals[0] = (short) amount;
        } else {
            unit.vitals[0] = 0;
        }
    }

    private void drawBattleHud() {
        Image img;
        int x;
        int y;
        int offset;
        // The lead pet is drawn mirrored so it faces the foe; it is skipped while bit 0x10 of
        // battleFlags is set unless phase is 3, and while direction is 2.
        if ((battleFlags & 0x10) != 16 || phase == 3) {
            if (direction != 2) {
                // While the lead attacks (direction -1) it moves by the lunge offsets; otherwise
                // frameIndex below 3 keeps it still and from 3 lowers it 2 pixels.
                if (direction == -1) {
                    img = monsterImages[0];
                    x = 76 - spriteOffsetX * direction;
                    y = 169;
                    offset = spriteOffsetY;
                } else {
                    img = monsterImages[0];
                    x = 76;
                    y = 169;
                    offset = (frameIndex < 3 ? 0 : 2);
                }
                directGraphics.drawImage(img, x, y + offset, 33, DirectGraphics.FLIP_HORIZONTAL);
            }
            // The status badge is left off while the rewards of state -15 are shown.
            if (screenState != -15) {
                drawFighterIcon(party[0], 106 + (frameIndex < 3 ? 0 : 1), (169 - monsterImages[0].getHeight() - 20 + (frameIndex < 3 ? 0 : 1)), true);
            }
            drawExpBar(party[0], 10, 229);
        }
    }

    private void drawFighterIcon(Unit unit, int x, int y, boolean active) {
        // effectImages[0] is the badge frame and kind + 1 the symbol; both are mirrored on the
        // party's side.
        if (unit.status[0][0] > -1 && unit.status[0][0] < 6) {
            directGraphics.drawImage(effectImages[0], x, y, 17, (active ? angles[4] : 0));
            directGraphics.drawImage(effectImages[unit.status[0][0] + 1], x, y + 3, 17, (active ? angles[4] : 0));
        }
    }

    private void drawHudLayers() {
        // Each hudLayerCount adds one more layer, and the order matters because later layers paint
        // over earlier ones.
        if (hudLayerCount > 0) {
            drawBackground();
        }
        if (hudLayerCount > 1) {
            drawCursorPanel();
        }
        if (hudLayerCount > 2) {
            drawHeroInfo();
        }
        if (hudLayerCount > 3) {
            drawBattleHud();
        }
        if (hudLayerCount > 4) {
            drawFoeInfo();
        }
    }

    /**
     * Returns 0 in mode 2 or when the id is absent. The search runs over itemTable[itemCategory] as
     * left by classifyLevel(id).
     */
    public final byte getTableValue(int id) {
        if (mode != 2) {
            classifyLevel(id);
            for (int i = 0; i < itemTable[itemCategory].length; i++) {
                if (itemTable[itemCategory][i][0] == id) {
                    return itemTable[itemCategory][i][1];
                }
            }
        }
        return 0;
    }

    private short priceOf(int id, boolean fullPrice) {
        // Items 74 and 73 have fixed prices of 10 and 5, every id above 49 costs 500, and the rest
        // come from basePrices. Selling pays a fifth: a price of 100 sells for 20.
        short price = id == 74 ? 10 : (id == 73 ? 5 : (id > 49 ? 500 : basePrices[id]));
        return (short) (fullPrice ? price : price / 5);
    }

    private void drawItemIcon(int id, int x, int y) {
        // Clips to one 16 by 16 cell so only that icon of the strip shows; the clip is reset to
        // the whole screen afterwards.
        graphics.setClip(x, y + 2, 16, 16);
        if (icons[4] == null) {
            loadItemImage();
        }
        byte index;
        // Ids 52 to 72, and every entry of a recipe shop (mode 2), share icon 52; 73 and 74 map to
        // 53 and 54, 75 to 7, and any other id is its own cell.
        if ((id >= 52 && id <= 72) || mode == 2) {
            index = 52;
        } else if (id == 74 || id == 73) {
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
        // A recipe shop lists pets: each recipe row's species gives the name and the description.
        if (kind == 2) {
            currentList = new String[recipeTable.length];
            shopDescriptions = new String[recipeTable.length];
            for (int i = 0; i < currentList.length; i++) {
                currentList[i] = getPetName(recipeTable[i][0]);
                shopDescriptions[i] = creatureDescriptions[recipeTable[i][0]];
            }
        } else {
            currentList = itemNames;
            shopDescriptions = itemDescriptions;
        }
    }

    public final void openShop(int kind) {
        // Kind 0 sells from the bag, kinds 1 to 5 buy; the title comes from this table.
        message = (new String[]{"B\u00e1n ngo\u00e0i", "c\u1eeda h\u00e0ng ch\u1ed1ng \u0111\u1ee1",
                "c\u1eeda h\u00e0ng c\u00f4ng th\u1ee9c", "c\u1eeda h\u00e0ng qu\u1eb7ng",
                "c\u1eeda h\u00e0ng thi\u1ebft b\u1ecb", "c\u1eeda h\u00e0ng huy hi\u1ec7u"})[kind];
        mode = (byte) kind;
        screenState = 18;
        selectedIndex = 0;
        scrollOffset = 0;
        columnIndex = 0;
        loadNameTables(kind);
        pageSize = 7;
        confirmFlag = 0;
        rebuildPriceTable();
        // The selling list is built from the bag rather than taken from spawnTable, and the cursor
        // starts in column 1.
        if (kind == 0) {
            columnIndex = 1;
            rebuildSpawnTable();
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
        // A raised price list is a scaled copy; otherwise basePrices is the costTable row itself,
        // so writing to it would change the table.
        basePrices = null;
        // Prices are raised by half when the player's price level is set
        if (player.priceLevel != 0) {
            // Example: a price of 40 becomes 60.
            basePrices = new short[costTable[table].length];
            for (int i = 0; i < costTable[table].length; i++) {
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
        drawSprites(1, graphics);
        drawBar(82, 0, 76);
        drawOutlinedText(message, 120, 6, 0, 16777215, 17);
        graphics.drawImage(uiImages[4], 80, 307, 20);
        graphics.setColor(16777215);
        // The badge shop (mode 5) shows the badge count, item 75, instead of gold.
        graphics.drawString(String.valueOf(mode == 5 ? getTableValue(75) : gold), 95, 300, 20);
        drawSideButtons(true, true);
        itemCount = (byte) spawnTable[mode].length;
        if (itemCount == 0) {
            drawWrappedText("kh\u00f4ng c\u00f3 m\u1eb7t h\u00e0ng \u0111\u1ec3 b\u00e1n", 8, 252, 16773571, 14);
            return;
        }
        drawOutlinedText("T\u00ean", 74, 55, 4529152, 16432384, 33);
        drawOutlinedText("gi\u00e1 b\u00e1n", 162, 55, 4529152, 16432384, 33);
        // Rows from scrollOffset, at most pageSize of them, 20 pixels apart.
        for (byte row = scrollOffset; row < scrollOffset + pageSize && row < itemCount; row++) {
            short price;
            if (mode == 0) {
                price = priceOf(spawnTable[mode][row], false);
            } else {
                // Badge shop prices are indexed by row, other shops by item id.
                price = priceOf(mode == 5 ? row : spawnTable[mode][row], true);
            }
            if (row == selectedIndex) {
                drawOutlinedText(getString(currentList, spawnTable[mode][row]), 66, 57 + (row - scrollOffset) * 20, 29879, 16777215, 0);
                drawOutlinedText(String.valueOf(price), 165, 57 + (row - scrollOffset) * 20, 29879, 16777215,
                        17);
            } else {
                graphics.setColor(16773571);
                graphics.drawString(getString(currentList, spawnTable[mode][row]), 63, 55 + (row - scrollOffset) * 20, 20);
                graphics.drawString(String.valueOf(price), 162, 55 + (row - scrollOffset) * 20, 17);
            }
            drawItemIcon(spawnTable[mode][row], 42 + (row == selectedIndex ? 3 : 0), 55 + (row - scrollOffset) * 20);
        }
        if (selectedIndex >= spawnTable[mode].length) {
            selectedIndex = (byte) (spawnTable[mode].length - 1);
        }
        if (mode != 2) {
            drawOutlinedText(String.valueOf(new StringBuffer().append("S\u1ed1 l\u01b0\u1ee3ng hi\u1ec7n t\u1ea1i:")
                    .append(getTableValue(spawnTable[mode][selectedIndex]))), 120, 225, 4529152, 16432384, 33);
        }
        drawScrollArrows(120, 56, 165);
        // While a quantity is being chosen the popup and the left and right hint show; otherwise
        // the item's description.
        if (choiceIndex >= 0) {
            drawChoices(120, 152, 3, true);
            if (mode != 2) {
                drawWrappedText("Ph\u00edm m\u0169i t\u00ean tr\u00e1i v\u00e0 ph\u1ea3i \u0111\u1ec3 \u0111i\u1ec1u ch\u1ec9nh s\u1ed1 l\u01b0\u1ee3ng",
                        8, 252, 16773571, 14);
            }
        } else {
            drawWrappedText(shopDescriptions[spawnTable[mode][selectedIndex]], 13, 242, 16777215, 13);
        }
        if (mode == 5) {
            drawItemIcon(75, 75, 302);
        }
        if (confirmFlag != 0) {
            // confirmFlag 1 confirms a purchase and 2 a sale; coinCount is the total shown.
            drawMessageBox(String.valueOf(new StringBuffer().append("cho d\u00f9").append(confirmFlag == 1 ? "mua" : "b\u00e1n").append("?")),
                    63, 295);
            drawWrappedText(String.valueOf(new StringBuffer().append(confirmFlag == 1 ? "S\u1ef1 ti\u00eau th\u1ee5 " : "l\u1ea5y ").append(coinCount)
                    .append(mode == 5 ? " danh hi\u1ec7u" : " v\u00e0ng")), 63, 277, 16777215, 14);
            drawSideButtons(true, true);
        }
    }

    private void drawScrollArrows(int x, int y, int span) {
        if (itemCount > 1) {
            drawArrows(x, y, span, false, true);
        }
    }

    public final void drawArrows(int x, int y, int span, boolean horizontal, boolean animate) {
        if (horizontal) {
            // arrowPhase runs from -3 to 3, so its absolute value goes 3, 2, 1, 0, 1, 2, 3 and
            // bobs the arrows outward and back.
            graphics.drawImage(arrowImages[20], x - GameCanvas.abs(arrowPhase), y, 10);
            graphics.drawImage(arrowImages[21], x + span + GameCanvas.abs(arrowPhase), y, 6);
        } else {
            graphics.drawImage(arrowImages[18], x, y - GameCanvas.abs(arrowPhase), 33);
            graphics.drawImage(arrowImages[19], x, y + span + GameCanvas.abs(arrowPhase), 17);
        }
        if (animate && ++arrowPhase > 3) {
            arrowPhase = -3;
        }
    }

    private void drawItemRow(int color, int index, int top) {
        graphics.setColor(color);
        // Rows are 20 pixels apart below top, counted from scrollOffset.
        int rowY = top + 2 + (index - scrollOffset) * 20;
        graphics.drawString(getItemName(itemTable[columnIndex][index][0]), 82, rowY + 2, 20);
        graphics.drawString(String.valueOf(itemTable[columnIndex][index][1]), 164, rowY + 4, 20);
        drawItemIcon(itemTable[columnIndex][index][0], 52, rowY);
    }

    private void drawBuyRow(int color, int textColor, int index, int top) {
        // The selected row is shifted 3 pixels right and outlined.
        int rowY = top + 2 + (index - scrollOffset) * 20;
        drawOutlinedText(getItemName(itemTable[columnIndex][index][0]), 85, rowY + 1, color, textColor, 20);
        drawOutlinedText(String.valueOf(itemTable[columnIndex][index][1]), 167, rowY + 3, color, textColor, 20);
        drawItemIcon(itemTable[columnIndex][index][0], 55, rowY - 1);
    }

    private void drawInventory() {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 240, 320);
        drawPanelFrame(79);
        drawSprites(1, graphics);
        drawBar(76, 20, 88);
        drawArrows(88, 35, 64, true, false);
        drawScrollArrows(120, 70, 135);
        graphics.drawImage(uiImages[4], 80, 307, 20);
        graphics.setColor(16777215);
        graphics.drawString(String.valueOf(gold), 90, 300, 20);
        drawSideButtons(true, true);
        // columnIndex is the bag category 0 to 3; category 3 has its own title word.
        itemCount = categoryCounts[columnIndex];
        drawOutlinedText(String.valueOf(new StringBuffer().append(columnIndex != 3 ? labels[35 + columnIndex] : "cu\u1ed9n").append("t\u1ed1t b\u1ee5ng")),
                120, 26, 0, 16777215, 17);
        if (itemCount == 0) {
            drawWrappedText("d\u1ef1a theo4\u30016ph\u00edm \u0111\u1ec3 chuy\u1ec3n \u0111\u1ed5i lo\u1ea1i m\u1eb7t h\u00e0ng\u3002",
                    15, 252, 16773571, 13);
            return;
        }
        // Rows from scrollOffset to the end of the page or of the category, whichever comes first.
        for (byte row = scrollOffset; row < (scrollOffset + pageSize < itemCount ? scrollOffset + pageSize : itemCount); row++) {
            if (row == selectedIndex) {
                drawBuyRow(29879, 16777215, row, 75);
            } else {
                drawItemRow(16777215, row, 75);
            }
        }
        if (categoryCounts[columnIndex] > 0) {
            drawWrappedText(itemDescriptions[itemTable[columnIndex][selectedIndex][0]], 15, 252, 16773571, 13);
        }
        if (choiceIndex != -1) {
            drawChoices(120, 92, 3, true);
            // In the equipment category the popup also shows the equip prompt that openItemMenu
            // built.
            if (columnIndex == 1) {
                drawPanel(0, 226, 84, 240);
                drawWrappedText(message, 13, 242, 16777215, 13);
            }
        }
    }

    public static void drawPanelFrame(int height) {
        graphics.setColor(14068740);
        // A double border along the top edge of a panel that fills the bottom height pixels of the
        // screen.
        graphics.drawRect(0, 320 - height - 2, 239, height);
        graphics.drawRect(1, 320 - height - 2, 237, height - 1);
        graphics.setColor(9989129);
        graphics.fillRect(0, 320 - height - 1, 240, height - 1);
    }

    private void openItemMenu() {
        // Category 3 offers study; ids from 51 (except 75) offer use; other category 0 items offer
        // use outside battleFlags 6; category 1 offers equip, in a battle only with battleFlags 6;
        // anything else offers only the close entry.
        if (columnIndex == 3 && categoryCounts[columnIndex] > 0) {
            menuItems = new String[]{"nghi\u00ean c\u1ee9u", labels[49]};
        } else if (itemTable[columnIndex][selectedIndex][0] >= 51 && itemTable[columnIndex][selectedIndex][0] != 75) {
            menuItems = new String[]{labels[1], labels[49]};
        } else if (battleFlags != 6 && columnIndex == 0 && categoryCounts[columnIndex] > 0) {
            menuItems = new String[]{labels[1], labels[49]};
        } else if (columnIndex == 1 && categoryCounts[columnIndex] > 0 && (listMode != 1 || battleFlags == 6)) {
            menuItems = new String[]{labels[36], labels[49]};
            // savedIndex is the pet the item would go to; a pet already holding one gets a swap
            // prompt instead.
            if (party[savedIndex].stats[8] != -1) {
                message = String.valueOf(new StringBuffer().append("c\u00f3 n\u00ean thay x\u00e1c kh\u00f4ng")
                        .append(getItemName(party[savedIndex].stats[8])).append("v\u00ec").append(getItemName(itemTable[columnIndex][selectedIndex][0])).append("?"));
            } else {
                message = String.valueOf(new StringBuffer().append("C\u00f3 n\u00ean trang b\u1ecb")
                        .append(getItemName(itemTable[columnIndex][selectedIndex][0])).append("?"));
            }
        } else {
            menuItems = new String[]{labels[49]};
        }
        // A choiceIndex of 0 or more makes drawShop and drawInventory show the popup. labels[49] is
        // always its last entry.
        choiceIndex = 0;
    }
	private void handleItemMenuChoice()
	{
		// Up and down move the popup; confirm acts on the chosen entry for the item under the bag
		// cursor; back closes the popup.
		if (keyCode == -2 && choiceIndex < menuItems.length - 1)
			choiceIndex++;
		else if (keyCode == -1 && choiceIndex > 0)
			choiceIndex--;
		if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5)
		{
			byte itemId = itemTable[columnIndex][selectedIndex][0];
			// Entries are matched by reference: openItemMenu placed the same labels[1] and
			// labels[36] objects in menuItems.
			if (menuItems[choiceIndex] == labels[1])
				switch (itemId)
				{
				case 11:
				case 12:
				case 13:
					// Balls work only inside a battle (listMode 1).
					if (listMode == 1)
					{
						if (speciesTable[selectedUnit.stats[0]][14] % 2 == 1)
						{
							showMessage(String.valueOf((new StringBuffer()).append(getPetName(selectedUnit.stats[0])).append("không thể bị bắt").append(labels[91])), 1);
							setDelay(500);
						} else
						if (battleType == 2)
						{
							// Capture needs battleType 2. The ball starts at (10, 83) rising 18
							// pixels, and drawStep's extra of 2 shortens the rise each step, so it
							// arcs over onto the foe.
							screenState = -19;
							ballIndex = (byte)(itemId - 11);
							scrollOffset = 0;
							columnIndex = 0;
							selectedIndex = 0;
							choiceIndex = -1;
							menuItems = null;
							cursorDy = -16;
							cursorDx = 7;
							step = 0;
							cursorX = 10;
							cursorY = 83;
						} else
						{
							// Outside type 2 battles pets cannot be caught, and the ball is kept.
							showMessage(String.valueOf((new StringBuffer()).append(labels[8]).append(labels[34]).append(labels[40]).append("vật cưng")), 1);
							setDelay(400);
						}
						return;
					} else
					{
						// Outside a battle a ball cannot be used.
						showMessage(String.valueOf((new StringBuffer()).append(labels[123]).append(labels[1])), 1);
					}
					break;
				case 17:
				case 18:
					if (listMode == 1)
					{
						showMessage("Không thể được sử dụng trong trận chiến", 1);
						return;
					}
					choiceIndex = -1;
					menuItems = null;
					// dodgeState 0: the effect starts and one item is used; 1: it is already
					// active and nothing is used.
					if (player.dodgeState == 0)
					{
						player.applyItem(1, itemId);
						showMessage(String.valueOf((new StringBuffer()).append("luke đã sử dụng").append(getItemName(itemId)).append(", đạt được hiệu ứng tránh quái vật")), 1);
						reduceSkillLevel(itemId, 1);
					} else
					if (player.dodgeState == 1)
					{
						showMessage("Có tác dụng tránh quái vật", 1);
						return;
					}
					return;

				case 73:
				case 74:
					// a key and a chest together open the chest
					if (hasSkill(itemId != 73 ? 73 : 74))
					{
						reduceSkillLevel(73, 1);
						reduceSkillLevel(74, 1);
						byte picked = -1;
						short sum = 0;
						// The roll picks the first row whose running weight total passes it; a
						// roll past the whole total takes the last row. Rows from 20 give an item,
						// earlier rows a recipe.
						short roll = (short)GameCanvas.randomInt(400);
						for (byte k = 0; k < skillTable[1].length; k++)
						{
							sum += skillTable[1][k];
							if (roll < sum)
							{
								picked = k;
								break;
							}
						}

						if (picked == -1)
						{
							picked = (byte)(skillTable[1].length - 1);
						}
						if (picked >= 20)
						{
							addSkillLevel(skillTable[0][picked], 1);
							showMessage(String.valueOf((new StringBuffer()).append("lấy:").append(getItemName(skillTable[0][picked])).append(1 + "cá nhân")), 0);
						} else
							learnRecipe(skillTable[0][picked]);
					} else
					{
						showMessage(String.valueOf((new StringBuffer()).append("Không").append(itemId != 73 ? String.valueOf((new StringBuffer()).append("Rương kho báu, rương kho báu có thể nhận được với một cơ hội nhất định sau trận chiến").append(labels[91])) : String.valueOf((new StringBuffer()).append("Chìa khóa, chìa khóa có thể được mua trong cửa hàng").append(labels[91])))), 0);
					}
					choiceIndex = -1;
					menuItems = null;
					return;

				case 51:
					// Using item 51 returns to the healer; the first use after player.secretFound
					// is set also sets game.saveData[2] to 1.
					if (player.secretFound == 1 && game.saveData[2] == 0)
						game.saveData[2] = 1;
					player.returnToHealer();
					choiceIndex = -1;
					menuItems = null;
					return;

				default:
					// Other items need a target: the pet list opens in mode 9, and the item's
					// category, row and list page are kept for useTrainingItem and the way back.
					mode = 9;
					itemCategory = columnIndex;
					itemRow = selectedIndex;
					savedIndex = 0;
					cursorRow = scrollOffset;
					scrollOffset = 0;
					selectedIndex = 0;
					openPartyList();
					return;
				}
			else if (menuItems[choiceIndex] == labels[36])
			{
				// From a pet's equip command (mode 6) the item goes straight to that pet; from the
				// bag the pet list opens in mode 7 to choose one.
				if (mode == 6)
				{
					itemCategory = columnIndex;
					itemRow = selectedIndex;
					toggleItemEffect(itemId, savedIndex, true);
					selectedIndex = savedIndex;
					if (categoryCounts[columnIndex] > 0 && selectedIndex == categoryCounts[columnIndex])
						selectedIndex--;
				} else
				{
					mode = 7;
					itemCategory = columnIndex;
					itemRow = selectedIndex;
					cursorRow = scrollOffset;
					scrollOffset = 0;
					selectedIndex = 0;
				}
				// confirmFlag 1 means toggleItemEffect is still showing a swap prompt; the list
				// opens only once that is settled.
				if (confirmFlag == 0)
					openPartyList();
				return;
			} else
			if (menuItems[choiceIndex].equals("nghiên cứu"))
			{
				// Studying a scroll picks a pet in mode 13, and learnSkill applies it after the
				// mode 14 prompt.
				mode = 13;
				itemCategory = columnIndex;
				itemRow = selectedIndex;
				cursorRow = scrollOffset;
				scrollOffset = 0;
				selectedIndex = 0;
				openPartyList();
				return;
			}
			choiceIndex = -1;
		} else
		if (keyCode == -7)
		{
			choiceIndex = -1;
		}
	}
	private void handleItemListKeys()
	{
		if (choiceIndex == -1)
		{
			// With no popup: confirm opens the item menu, left and right change category, back
			// leaves, up and down move the cursor.
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5)
			{
				cursorRow = scrollOffset;
				openItemMenu();
			} else
			{
				if (keyCode == -3 || keyCode == -4)
				{
					navigate(itemTable.length, 17, 1, 0);
					scrollOffset = 0;
				} else
				{
					if (keyCode == -7)
					{
						// Back while equipping a chosen pet returns to the pet list.
						if (mode == 6)
						{
							mode = 2;
							selectedIndex = savedIndex;
							scrollOffset = cursorRow;
							cursorRow = 0;
							selectedIndex = 0;
							openPartyList();
							return;
						}
						// From a battle, back returns to the command menu with the bag row kept in
						// defaultSelect.
						if (listMode == 1)
						{
							defaultSelect = selectedIndex;
							enterScreenState();
							return;
						} else
						{
							returnToGameMenu();
							selectedIndex = 2;
							return;
						}
					}
					pageSize = 6;
					if (categoryCounts[columnIndex] > 0)
						moveCursor(0, categoryCounts[columnIndex], pageSize);
					cursorX = 120;
					defaultSelect = selectedIndex;
				}
			}
		} else
		{
			handleItemMenuChoice();
		}
	}
	private void drawPromptBar(String s)
	{
		drawRoundPanel(0, 276, 240, 26, 11105297, 16774656);
		graphics.setColor(0x0FFFFFF);
		// Compared by reference, so only the literal empty string is skipped.
		if (s != "")
			graphics.drawString(s, 10, 280, 0);
	}
	private void clearFirstButtonImage()
	{
		monsterImages[0] = null;
		phase = 1;
	}
	private void moveCursor(int i, int j, int k)
	{
		// Only up (-1) and down (-2) move. Example with ten rows and a page of 7: down from row 6
		// at scroll 0 reaches scroll + 7 and scrolls to 1; wrapping up from row 0 lands on row 9
		// with scroll 10 - 7 = 3.
		if (keyCode != -1 && keyCode != -2)
			return;
		selectedIndex = wrapCursor(selectedIndex, i, j - 1, keyCode);
		if (scrollOffset - 1 == selectedIndex)
			scrollOffset--;
		else
		if (scrollOffset + k == selectedIndex)
			scrollOffset++;
		else
		if (selectedIndex == j - 1)
			scrollOffset = (byte)(j - i < k ? i : j - k);
		else
		if (selectedIndex == i)
			scrollOffset = (byte)i;
	}
	private void assignSlotMonsters()
	{
		// Slot layout by count: one monster goes into box 1, two into boxes 0 and 2, three into
		// boxes 2, 0 and 1, each under the x offset its monster was drawn at.
		int length = guessMonsters.length;
		for (int j = 0; j < guessMonsters.length; j++)
			guessBoxes[config[3][5 + length + j]][1] = j + 0;
	}
	public final void startGuessGame(int choice)
	{
		// choice 0 opens the difficulty picker (mode 0); 1 to 4 start directly at difficulty
		// choice - 1.
		screenState = 69;
		gameImages = game.loadImageSeries(7, "game");
		swapPair = new byte[2];
		mode = (byte)(choice == 0 ? 0 : 1);
		choiceIndex = 0;
		winCount = 0;
		// saveData[21] counts visits up to 50; the 50th gives species 15 and is then set to 51, so
		// the gift never repeats.
		if (player.saveData[21] < 50)
			player.saveData[21]++;
		if (player.saveData[21] == 50)
		{
			player.saveData[21] = 51;
			showMessage(String.valueOf((new StringBuffer()).append("Cảm ơn bạn đã ghé thăm nhiều lần, điều này“sóc bạc”cho bạn").append(labels[91])), 0);
			game.refresh();
			setDelay(600);
			captureMonster(15, 1, 1);
		}
		if (choice != 0)
		{
			guessLevel = (byte)(choice - 1);
			resetGuessRound();
		}
		columnIndex = 0;
		selectedIndex = 0;
		scrollOffset = 0;
	}
	private void pickGuessMonsters()
	{
		guessMonsters = null;
		// One slot per monster of this difficulty: 1, 2 or 3 from config[2].
		guessMonsters = new byte[config[2][guessLevel]];
		fighterImages = null;
		fighterImages = new Image[config[2][guessLevel]];
		for (byte slot = 0; slot < guessMonsters.length; slot++)
			guessMonsters[slot] = -1;

		// draw until every slot holds a different monster
		for (byte slot = 0; slot < guessMonsters.length; slot++)
		{
			// The redraw ends only because no difficulty asks for more monsters than guessMonsterPool
			// holds (at most 3 of 3).
			guessMonsters[slot] = guessMonsterPool[GameCanvas.randomInt(guessMonsterPool.length)];
			byte earlier = 0;
			while (earlier < slot)
			{
				if (guessMonsters[earlier] == guessMonsters[slot])
				{
					guessMonsters[slot] = guessMonsterPool[GameCanvas.randomInt(guessMonsterPool.length)];
					earlier = 0;
					continue;
				}
				earlier++;
			}
		}

		// The pictures are loaded once per round, indexed like guessMonsters.
		for (byte slot = 0; slot < guessMonsters.length; slot++)
			fighterImages[slot] = getMonsterImage(guessMonsters[slot]);

	}
	private void resetGuessRound()
	{
		guessBoxes = new int[3][4];
		pickGuessMonsters();
		for (byte slot = 0; slot < 3; slot++)
		{
			// Boxes start at the top (y 0) at their column x; the drop animation lowers them to
			// 120.
			guessBoxes[slot][0] = slot;
			guessBoxes[slot][1] = -1;
			guessBoxes[slot][2] = config[0][slot] + 100;
			guessBoxes[slot][3] = 0;
		}

		// Harder settings get more swaps: the base is 2+guessLevel plus a random part of similar
		// size.
		swapTotal = (byte)(GameCanvas.randomInt(2 + guessLevel) + 2 + guessLevel);
		swapsDone = 0;
		selectedIndex = 0;
		bonusFlag = 0;
		animTick = 0;
		focusIndex = 0;
		bounceOffset = 0;
	}
	private void winGuessRound()
	{
		// The total win count lives big-endian in saveData[23] and saveData[24].
		short totalWins = readShortAt(player.saveData, 23, 24);
		writeShortAt((short)(totalWins + 1), player.saveData, 23, 24);
		winCount++;
		// Enough wins for this difficulty give the grand prize config[5 + level][2], 3, 2, 1 or 10
		// of it by difficulty, and the game then closes.
		if (winCount >= config[4][guessLevel])
		{
			int amount = 1;
			// The first clear of a difficulty is recorded in saveData[20].
			if (player.saveData[20] < guessLevel + 1)
			{
				player.saveData[20] = (byte)(guessLevel + 1);
				winCount--;
			}
			switch (guessLevel)
			{
			default:
				break;

			case 0:
				amount = 3;
				break;

			case 1:
				amount = 2;
				break;

			case 2:
				break;

			case 3:
				amount = 10;
				// Bit 1 of saveData[22] makes the hardest level's bonus pet a one-time gift.
				if ((player.saveData[22] & 1) == 0)
				{
					player.saveData[22] |= 1;
					showMessage(String.valueOf((new StringBuffer()).append("Bạn đánh bại chế độ Hardcore, điều này“lợn cướp biển”cho bạn").append(labels[91])), 0);
					game.refresh();
					setDelay(600);
					captureMonster(44, 1, 1);
					game.refresh();
					setDelay(600);
				}
				break;
			}

			if (addSkillLevel(config[5 + guessLevel][2], amount) != -1)
			{
				showMessage(String.valueOf((new StringBuffer()).append("bạn đã nhận được một giải thưởng").append(getItemName(config[5 + guessLevel][2])).append(amount).append("cá nhân").append(labels[91])), 0);
				game.refresh();
				setDelay(600);
			}
			resetMenu();
		} else
		{
			// A win short of the goal gives, at difficulties 2 and 3, one of the two small prizes
			// chosen at random, then a new round starts with the drop.
			if (config[5 + guessLevel][0] != -1)
			{
				byte pick = (byte)GameCanvas.randomInt(2);
				if (addSkillLevel(config[5 + guessLevel][pick], 1) != -1)
				{
					showMessage(String.valueOf((new StringBuffer()).append("bạn đã nhận được một giải thưởng").append(getItemName(config[5 + guessLevel][pick])).append("1cá nhân").append(labels[91])), 0);
					game.refresh();
					setDelay(600);
				}
			}
			mode = 1;
			swapPair = new byte[2];
			resetGuessRound();
		}
		// The 200th total win gives species 30 once, guarded by bit 2 of saveData[22].
		if (totalWins + 1 == 200 && (player.saveData[22] & 2) == 0)
		{
			player.saveData[22] |= 2;
			showMessage(String.valueOf((new StringBuffer()).append("Bạn đã thắng trò chơi200lần này“chim vương miện bằng đồng”cho bạn").append(labels[91])), 0);
			game.refresh();
			setDelay(600);
			captureMonster(30, 1, 2);
		}
	}
	private void handleGuessKeys()
	{
		// Keys are ignored while slots drop (mode 1) or shuffle (mode 2).
		if (mode == 1 || mode == 2)
			return;
		if ((keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) && choiceIndex == 0)
		{
			if (mode == 0)
			{
				// Mode 0: confirm starts the chosen difficulty with the drop animation.
				mode = 1;
				guessLevel = selectedIndex;
				resetGuessRound();
				return;
			}
			if (mode == 4 && bonusFlag > 0)
			{
				winGuessRound();
				return;
			}
			if (mode == 3)
			{
				mode = 4;
				// Mode 3: confirm reveals the chosen box; bonusFlag is 1 when it holds the asked
				// monster and -1 otherwise.
				bonusFlag = (byte)(focusIndex == guessBoxes[columnIndex][1] ? 1 : -1);
				return;
			}
			// After a wrong guess, confirm leaves the game.
			if (mode == 4 && bonusFlag == -1)
				resetMenu();
		} else
		if (keyCode == -3 || keyCode == -4)
		{
			if (mode == 3 && choiceIndex == 0)
			{
				// Mode 3: left and right move between boxes, wrapping at both ends.
				if (keyCode == -3)
				{
					columnIndex--;
					if (columnIndex < 0)
					{
						columnIndex = (byte)(guessBoxes.length - 1);
						return;
					}
				} else
				if (keyCode == -4)
				{
					columnIndex++;
					if (columnIndex >= guessBoxes.length)
					{
						columnIndex = 0;
						return;
					}
				}
			}
		} else
		if (mode == 0)
		{
			moveCursor(0, 4, pageSize);
		}
	}
	private void resetMenu()
	{
		// Releases the game's pictures and returns to the map with its music.
		menuItems = null;
		gameImages = null;
		fighterImages = null;
		enterLevel(game.sceneTrack, false);
		choiceIndex = -1;
	}
	private void updateGuessGame()
	{
		switch (mode)
		{
		case 1:
			// Mode 1 timeline: 20 ticks with the monsters shown, the boxes fall 20 pixels a frame
			// to y 120, 20 more ticks, then bounceOffset sinks the monsters 5 pixels a frame
			// behind the clip to 40, and the shuffle begins.
			if (animTick < 20)
			{
				animTick++;
				return;
			}
			if (guessBoxes[0][3] < 120)
			{
				for (byte slot = 0; slot < 3; slot++)
					guessBoxes[slot][3] += 20;

				return;
			}
			if (++animTick >= 40)
			{
				if (bounceOffset < 40)
				{
					bounceOffset += 5;
					return;
				}
				mode++;
				assignSlotMonsters();
				animTick = 0;
			}
			break;

		case 2:
			// Mode 2: each swap picks two different boxes and moves them along half circles over
			// about tickLimit frames; after swapTotal swaps, mode 3 asks for one monster.
			if (animTick <= 0)
			{
				if (swapsDone < swapTotal)
				{
					animTick = 1;
					swapsDone++;
					swapPair[0] = (byte)GameCanvas.randomInt(3);
					do
						swapPair[1] = (byte)GameCanvas.randomInt(3);
					while (swapPair[1] == swapPair[0]);
					// Orders the pair so swapPair[0] is the left slot. halfDistance only
					// holds the swapped value here and is recomputed next.
					if (guessBoxes[swapPair[1]][2] < guessBoxes[swapPair[0]][2])
					{
						halfDistance = swapPair[1];
						swapPair[1] = swapPair[0];
						swapPair[0] = halfDistance;
					}
					halfDistance = (byte)(GameCanvas.abs(guessBoxes[swapPair[1]][2] - guessBoxes[swapPair[0]][2]) / 2);
					// The smallest gap between fixed positions is 82 and the largest divisor is
					// 20. tickLimit therefore stays at least 4, and the divisions below never see
					// zero.
					tickLimit = (byte)(halfDistance * 2 / config[1][guessLevel]);
				} else
				{
					animTick = 0;
					// choiceIndex -1 blocks confirm input until mode 3 finishes lowering the
					// slots and sets it back to 0.
					mode = 3;
					focusIndex = GameCanvas.randomInt(guessMonsters.length);
					choiceIndex = -1;
				}
				break;
			}
			// A swap has finished: the rows are sorted by x (every pair is compared, ascending),
			// then snapped to exact column positions, so a row's index is its place on screen and
			// its monster index moves with it.
			if (animTick > tickLimit)
			{
				animTick = 0;
				int tmp[] = new int[4];
				// sort the slots by horizontal position
				for (byte slot = 0; slot < guessBoxes.length; slot++)
				{
					for (byte other = 0; other < guessBoxes.length; other++)
						if (guessBoxes[other][2] > guessBoxes[slot][2])
						{
							System.arraycopy(guessBoxes[slot], 0, tmp, 0, tmp.length);
							System.arraycopy(guessBoxes[other], 0, guessBoxes[slot], 0, guessBoxes[other].length);
							System.arraycopy(tmp, 0, guessBoxes[other], 0, tmp.length);
						}

				}

				for (byte slot = 0; slot < 3; slot++)
				{
					guessBoxes[slot][2] = config[0][slot] + 100;
					guessBoxes[slot][3] = 120;
				}

				return;
			}
			animTick++;
			// the two slots swap places along opposite half-circles
			guessBoxes[swapPair[0]][2] += (halfDistance * 2) / tickLimit;
			// offset runs from 0 to about 2*halfDistance, so the square root traces a half circle
			// of radius halfDistance: above the line for the left slot, below it for the right.
			// Example: slots at 20 and 104 on the easiest setting give halfDistance 42 and
			// tickLimit 84/8 = 10, so each moves 8 px a frame.
			int offset = (halfDistance * 2) / tickLimit * animTick;
			guessBoxes[swapPair[0]][3] = 120 - GameCanvas.isqrt(halfDistance * halfDistance - (offset - halfDistance) * (offset - halfDistance));
			guessBoxes[swapPair[1]][2] -= (halfDistance * 2) / tickLimit;
			guessBoxes[swapPair[1]][3] = 120 + GameCanvas.isqrt(halfDistance * halfDistance - (offset - halfDistance) * (offset - halfDistance));
			break;
		case 3:
			// Mode 3 lowers the boxes to 140 at 5 pixels a frame, then allows input.
			if (guessBoxes[0][3] < 140)
			{
				for (byte slot = 0; slot < 3; slot++)
					guessBoxes[slot][3] += 5;

				return;
			}
			choiceIndex = 0;
			break;

		case 4:
			// Mode 4: a chosen side box slides toward the middle column by a seventh of the gap
			// each frame, 12 pixels from the left or 11 from the right; the middle box stays.
			if (columnIndex == 2 && guessBoxes[columnIndex][2] > config[0][1] + 100 || columnIndex == 0 && guessBoxes[columnIndex][2] < config[0][1] + 100)
				guessBoxes[columnIndex][2] += (config[0][1] - config[0][columnIndex]) / 7;
			break;
		}
	}

    // hình ảnh chọn
    private void drawSelectMode() {
        graphics.setColor(11105297);
        graphics.fillRect(0, 0, 240, 320);
        drawPanelFrame(79);
        drawSprites(3, graphics);
        drawSideButtons(true, false);
        if (mode != 0) {
            // Clamps the counter so the shown "n/total" never goes past config[4][guessLevel].
            // With a total of 5, n stops at 5.
            if ((winCount + 1) > config[4][guessLevel])
                winCount = (byte) (config[4][guessLevel] - 1);
            graphics.setColor(0xfff1c3);
            graphics.drawString(String.valueOf(new StringBuffer().append(winCount + 1).append("/")
                            .append(config[4][guessLevel])),
                    120, 206, 17);
        }

        switch (mode) {
        // Mode 0: the difficulty picker, the description of the highlighted one and the total win
        // count.
        case 0: {
            drawBar(76, 20, 88);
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
            drawOutlinedText(String.valueOf(new StringBuffer().append("tổng số trận thắng")
                            .append(readShortAt(player.saveData, 23, 24))
                            .append("hạng hai")),
                    120, 206, 0x451c00, 0xfabd00,
                    17);
            break;
        }
        case 1: {
            graphics.setColor(0x00ff00);
            // Fighter j takes its x offset from config[3][offsetStart + j], with offsetStart = count - 1. Two
            // fighters read entries 1 and 2, and three read entries 2 to 4, so config[3] needs at
            // least 2 * count - 1 entries.
            byte offsetStart = (byte) (guessMonsters.length - 1);
            int halfWidth = gameImages[4].getWidth() / 2;
            int y = gameImages[5].getHeight();
            // Before tick 40 the monsters stand in full; after it they are clipped to the band
            // above the boxes, so bounceOffset lowers them out of sight.
            if (animTick < 40) {
                for (int j = 0; j < guessMonsters.length; j++) {
                    graphics.drawImage(fighterImages[j], config[3][offsetStart + j] + 100 + halfWidth, 80 + y - 2, 33);
                }
            } else {
                graphics.setClip(0, 35, 240, 85);
                for (int j = 0; j < guessMonsters.length; j++) {
                    graphics.drawImage(fighterImages[j], config[3][offsetStart + j] + 100 + halfWidth, 80 + y - 2 + bounceOffset,
                            33);
                }
                // Restore the full clip
                graphics.setClip(0, 0, 240, 320);
            }
            // The boxes appear from tick 20, when they start to fall.
            if (animTick >= 20) {
                for (int j = 0; j < guessBoxes.length; j++) {
                    graphics.drawImage(gameImages[4], guessBoxes[j][2], guessBoxes[j][3], 20);
                }
            }
            break;
        }
        case 2: {
            for (int j = 0; j < guessBoxes.length; j++) {
                graphics.drawImage(gameImages[4], guessBoxes[j][2], guessBoxes[j][3], 20);
            }
            break;
        }
        case 3: {
            for (int j = 0; j < guessBoxes.length; j++) {
                graphics.drawImage(gameImages[4], guessBoxes[j][2], guessBoxes[j][3], 20);
            }
            if (choiceIndex == -1)
                break;
            // animTick runs 0 to 3 here and drives both the flashing frame and the arrow picture
            // (gameImages 2 or 3).
            animTick++;
            // Flashing effect
            if (animTick % 4 <= 2) {
                if (animTick >= 4)
                    animTick = 0;
                graphics.drawImage(gameImages[1], guessBoxes[columnIndex][2] - 1, guessBoxes[columnIndex][3], 20);
            }
            graphics.drawImage(gameImages[6], 120, 40 + (gameImages[5].getHeight()), 33);
            graphics.drawImage(fighterImages[focusIndex], 120, 40 + (gameImages[5].getHeight() - 2), 33);
            /* Cursor arrow animation */
            graphics.drawImage(gameImages[2 + animTick / 2], guessBoxes[columnIndex][2] + 16,
                    guessBoxes[columnIndex][3] - (animTick / 2) + 10, 33);
            graphics.setColor(0xffffff);
            graphics.drawString(String.valueOf(new StringBuffer().append("vui lòng chỉ ra")
                            .append(getPetName(guessMonsters[focusIndex])).append("hộp ở đâu")),
                    120, 252, 17);
            break;
        }
        case 4: {
            /* Main Unit Image */
            graphics.drawImage(gameImages[6], 120, 40 + (gameImages[5].getHeight()), 33);
            graphics.drawImage(fighterImages[focusIndex], 120, 40 + (gameImages[5].getHeight() - 2), 33);
            // Mode 4: the opened box and the monster in it, if any.
            graphics.drawImage(gameImages[4], guessBoxes[columnIndex][2], guessBoxes[columnIndex][3], 20);
            if (guessBoxes[columnIndex][1] != -1)
                graphics.drawImage(fighterImages[guessBoxes[columnIndex][1]], guessBoxes[columnIndex][2],
                        guessBoxes[columnIndex][3], 20);

            graphics.setColor(0xffffff);
            if (bonusFlag > 0) {
                graphics.drawString(String.valueOf(new StringBuffer().append("bạn thật tuyệt").append(labels[91])),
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
        // The recipe screen (state 66), with its panel picture loaded by openPurchasePanel.
        graphics.drawImage(backgroundImage, 128, 30, 0);
        drawSprites(5, graphics);
        drawBar(134, 154, 94);
        drawBar(13, 19, 88);
        // With no recipes known only the message is drawn.
        if (knownRecipes == null) {
            drawWrappedText("Không có công thức, bạn không thể tạo ra một con quái vật", 13, 242,
                    0xffffff, 13);
            return;
        }
        itemCount = (byte) (knownRecipes.length);
        drawOutlinedText("Công thức", 57, 24, 0, 0xffffff,
                17);
        int dy = 0;
        for (byte j = scrollOffset; j < scrollOffset + pageSize && j < itemCount; j++) {
            byte typeIndex = recipeTable[knownRecipes[j]][0]; // Get the type index of the creature
            if (j == selectedIndex) {
                drawOutlinedText(getPetName(typeIndex), 56, 73 + (j - scrollOffset) * 20 - 2,
                        0x74b7, 0xffffff,
                        17);
            } else {
                graphics.setColor(0xfff1c3);
                graphics.drawString(getPetName(typeIndex), 53, 73 + (j - scrollOffset) * 20, 17);
            }
            // Mark caught creatures
            if (discovered[typeIndex] == 2) {
                graphics.drawImage(icons[2], 10 + (j == selectedIndex ? 3 : 0), 75 + (j - scrollOffset) * 20, 0);
            }
        }
        // selectedIndex must stay below knownRecipes.length, or this lookup throws.
        byte selectedType = recipeTable[knownRecipes[selectedIndex]][0];
        dy = 105;
        graphics.setColor(0x548266);
        // An ellipse as wide as the pet's picture serves as its shadow.
        graphics.fillArc(182 - (monsterImages[0].getWidth() >> 1), 94, monsterImages[0].getWidth(), 16, 0, 360);
        graphics.drawImage(monsterImages[0], 182, dy, 33);
        drawOutlinedText("Cần tài liệu", 182, dy + 55, 0, 0xffffff, 17);

        graphics.setColor(0xfff600);
        graphics.drawString(String.valueOf(new StringBuffer().append("Thuộc tính:")
                .append(elementNames[speciesTable[selectedType][6]])), 173, 5, 17);
        graphics.setColor(0xffffff);
        // Display materials
        byte recipeRow = knownRecipes[selectedIndex];
        // A recipe row is {species, item, amount, item, amount}; an item of -1 is an unused slot,
        // and the held count comes from the bag.
        for (byte j = 0; j < 2; j++) {
            if (recipeTable[recipeRow][1 + j * 2] != -1)
                graphics.drawString(
                        String.valueOf(new StringBuffer()
                                .append(getItemName(recipeTable[recipeRow][1 + j * 2])).append("(")
                                .append(getTableValue(recipeTable[recipeRow][1 + j * 2]))
                                .append("/").append(recipeTable[recipeRow][1 + j * 2 + 1]).append(")")),
                        178, 184 + j * 18, 17);
        }

        // speciesTable[..][5] is the star rank 0 to 3.
        drawStars(speciesTable[selectedType][5], 167, 140, 0);

        // Scroll arrows beside the list
        drawScrollArrows(53, 70, 3 + pageSize * 20);

        drawWrappedText(creatureDescriptions[recipeTable[knownRecipes[selectedIndex]][0]], 13, 242, 0xffffff, 13);
        // confirmFlag 1 asks before crafting; the key handler crafts on the second confirm.
        if (confirmFlag != 0)
            drawMessageBox("Có thể tinh chỉnh con vật cưng này?", 20, 285);
        drawSideButtons(true, true);
    }

    private void drawStars(byte stars, int x, int y, int anchor) {
        for (byte i = 0; i < 3; i++) {
            /* In ra sao */
            graphics.drawImage(stars > i ? starFilled : starBigImage, x + i * 25, y, anchor);
        }
    }

    // Campaign menu
    private void drawCampaignList() {
        graphics.setColor(0xfabd00);
        graphics.fillRect(0, 0, 240, 320);
        drawSprites(2, graphics);
        drawSideButtons(true, true);
        // menuItems is set by buildOptions for state 65; choiceIndex is the highlighted entry,
        // which gets a frame.
        for (byte i = 0; i < menuItems.length; i++) {
            if (i == choiceIndex) {
                /* Draw frame */
                graphics.drawImage(uiImages[3], 89, 62 + (i + 1) * 30 + 2, 20);
                drawOutlinedText(menuItems[i], 123, 62 + (i + 1) * 30, 0x74b7, 0xffffff, 17);
            } else {
                graphics.setColor(0xbd3601);
                graphics.drawString(menuItems[i], 120, 62 + (i + 1) * 30, 17);
            }
        }
        drawBar(76, 40, 88);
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
        // The left soft key shows only when the highlighted species has been seen.
        drawSideButtons(discovered[categoryStart + selectedIndex] != 0, true);

        // saveData[16] counts species seen out of 73 and is shown in tenths of a percent. Example:
        // 20 seen gives 20 * 1000 / 73 = 273, shown as 27.3.
        Object starImg = null;
        // Discovery
        drawOutlinedText(
                String.valueOf(new StringBuffer().append("Khám phá ")
                        .append(formatTenths(player.saveData[16] * 1000 / 73)).append("%")),
                120, 14, 0x451c00, 0xfabd00,
                17);
        // Draw rectangle bar
        drawBar(70, 40, 98);
        // Creature list
        drawOutlinedText(String.valueOf(new StringBuffer().append(elementNames[columnIndex]).append("vật nuôi")),
                120, 45, 0x561e00, 0xfff600, 17);

        // Entries of the current page
        for (byte j = scrollOffset; j < scrollOffset + pageSize && j < itemCount; j++) {
            String text;
            // Entry j stands for type categoryStart + j, and its shown number is one-based.
            if (discovered[categoryStart + j] == 0)
                text = "vật nuôi không rõ";
            else
                text = getPetName((byte) (categoryStart + j));
            if (j == selectedIndex) {
                drawOutlinedText(text, 128, 95 + 20 * (j - scrollOffset), 0x74b7, 0xffffff,
                        17);
                drawOutlinedText(String.valueOf(j + categoryStart + 1), 73,
                        95 + 20 * (j - scrollOffset), 0x74b7, 0xffffff, 0);
            } else {
                if (discovered[categoryStart + j] == 0)
                    graphics.setColor(0x561e00);
                else
                    graphics.setColor(0xfff1c3);
                graphics.drawString(text, 125, 97 + 20 * (j - scrollOffset), 17);
                graphics.drawString(String.valueOf(j + categoryStart + 1), 70,
                        97 + 20 * (j - scrollOffset), 0);
            }
            // Mark caught creatures
            if (discovered[categoryStart + j] == 2)
                graphics.drawImage(icons[2], 67 + (j == selectedIndex ? 3 : 0), 99 + 20 * (j - scrollOffset), 24);
        }

        drawArrows(82, 55, 76, true, false);

        // Draw rows arrows
        drawScrollArrows(120, 89, 169);

        // Caught count
        drawOutlinedText(String.valueOf(new StringBuffer().append("kiểu chụp ").append(player.saveData[17])
                        .append("/").append(73)), 120, 282, 0x451c00, 0xfabd00,
                17);
    }

    // Formats a value given in tenths as a decimal string
    public static String formatTenths(int total) {
        // Example: 273 gives 27.3 and 5 gives 0.5.
        return String.valueOf(new StringBuffer().append(total / 10).append(".").append(total % 10));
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
        graphics.fillArc(59 - ((monsterImages[0].getWidth()) / 2), 97, monsterImages[0].getWidth(), 16, 0, 360);
        graphics.drawImage(monsterImages[0], 59, dy, 33);
        graphics.setColor(0xfabd00);
        // draw name
        byte selectedType = (byte) (categoryStart + selectedIndex);
        graphics.drawString(getPetName(selectedType), 52, 178, 17);
        drawWrappedText(creatureDescriptions[selectedType], 13, 242, 0xffffff, 13);
        graphics.setColor(0xfff1c3);
        // Draw the element
        graphics.drawString(String.valueOf(new StringBuffer().append("Thuộc tính:")
                .append(elementNames[speciesTable[selectedType][6]])), 20, 202, 0);
        // Star rank
        drawStars(speciesTable[selectedType][5], 47, 140, 17);
        byte i;
        // Color bar level
        int dx = 42;
        // Example: rank 0 gives 100 / 26 + 1 = 4 marks, rank 3 gives 120 / 26 + 1 = 5.
        byte colorBar = (byte) (barThresholds[speciesTable[selectedType][5]] / 26 + 1);
        for (i = 0; i < colorBar; i++) {
            graphics.drawImage(arrowImages[10], dx + i * 13, 160, 0);
        }

        // Tinh chỉnh chất liệu
        if (speciesTable[selectedType][14] >= 1 && speciesTable[selectedType][14] <= 2) {
            // Find the recipe row of this creature
            byte recipeRow;
            // Every type that reaches this search needs a recipe row. Otherwise recipeRow ends
            // at recipeTable.length and the lookup below throws. As a byte, the index also limits
            // the table to 127 rows.
            for (recipeRow = 0; recipeRow < recipeTable.length; recipeRow++) {
                if (recipeTable[recipeRow][0] == selectedType) {
                    break;
                }
            }
            // A craftable species (column 14 of 1 or 2) lists its materials as item and amount
            // from its recipe row; an item of -1 marks an unused slot.
            for (byte j = 0; j < 2; j++) {
                if (recipeTable[recipeRow][1 + j * 2] != -1)
                    graphics.drawString(
                            String.valueOf(new StringBuffer()
                                    .append(getItemName(recipeTable[recipeRow][1 + j * 2])).append("×")
                                    .append(recipeTable[recipeRow][1 + j * 2 + 1])),
                            180, 171 + j * 20, 17);
            }
        } else
            graphics.drawString("không thể tinh chỉnh", 180, 143, 17);

        // Places where the creature is found
        if (speciesAreas[selectedType].length != 0) {
            for (i = 0; i < speciesAreas[selectedType].length; i++) {
                graphics.drawString(areaNames[speciesAreas[selectedType][i]], 180, 64 + i * 20, 17);
            }
        } else
            graphics.drawString("không xác định", 180, 64, 17);

        drawBar(139, 133, 88);
        drawOutlinedText("vật liệu tinh chế", 183, 139, 0x113355, 0xffffff, 17);

        drawBar(139, 30, 88);
        drawOutlinedText("vị trí tìm thấy", 183, 36, 0x113355, 0xffffff, 17);

        // Capture status
        drawOutlinedText(discovered[selectedType] == 2 ? "bị bắt" : "không bị bắt", 45, 6, 0x113355, 0xffffff, 17);
    }

    // Creature list with the stat panel
    private void drawCreatureList(Unit[] units) {
        drawStatBars();

        // The element and level of the pet on the current row, above its stats.
        drawOutlinedText(String.valueOf(new StringBuffer().append(elementNames[units[selectedIndex].stats[6]])
                        .append("Buộc")), 40,
                25, 0x451c00, 0xfabd00, 40);
        graphics.setColor(0xffffff);
        graphics.drawString(String.valueOf(new StringBuffer().append(labels[38]).append(" ")
                .append(units[selectedIndex].stats[2])), 47, 25, 36);

        // An empty list shows only the message.
        if (itemCount == 0) {
            drawMessageBox(String.valueOf(new StringBuffer().append(labels[39]).append("vật cưng")), 8, 270);
            return;
        }
        // Swap animation: on frame 0 the two pets' stats are swapped and the cursor follows to
        // savedIndex, which takes the other row. Both names stay highlighted until frameIndex
        // passes 6, then mode returns to 0.
        if (mode == 3) {
            if (frameIndex == 0) {
                swapPets(units[savedIndex], units[selectedIndex]);
                final byte other = selectedIndex;
                selectedIndex = savedIndex;
                savedIndex = other;
                activeCreature = units[selectedIndex];
            } else if (frameIndex > 6) {
                mode = 0;
            }
            frameIndex++;
        }

        Object unit = null;
        // Creature names of the current page
        String text;
        // Storage rows start higher than party rows.
        short cy = (short) (screenState == 45 ? 37 : 55);
        for (short j = (short) scrollOffset; j < scrollOffset + pageSize && j < itemCount; j++) {
            text = getPetName(units[j].stats[0]);
            if (mode == 3) {
                if (j == savedIndex || j == selectedIndex) {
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
        // In mode 1 (choosing where to move a pet) the prompt shows while the picked pet is on the
        // visible page.
        if (mode == 1 && savedIndex < scrollOffset + 5 && savedIndex >= scrollOffset) {
            drawMessageBox(String.valueOf(new StringBuffer().append(labels[60]).append("vật cưng")), 8, 270);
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
                    String.valueOf(new StringBuffer().append(selectedIndex + 1).append(labels[93])
                            .append(itemCount)),
                    236, 15, 24);
            // Side arrow hint
            drawScrollArrows(180, 36, 178);
        }
        if (mode != 14)
            // Description of the selected creature
            drawWrappedText(creatureDescriptions[units[selectedIndex].stats[0]], 13, 242, 0xffffff, 13);
        // With a popup open, confirmFlag 1 adds the sale prompt with the price from computePrice.
        if (choiceIndex >= 0) {
            drawChoices(39, 109, 3, true);
            if (confirmFlag == 1) {
                drawMessageBox(String.valueOf(new StringBuffer()
                                .append(getPetName(units[selectedIndex].stats[0])).append("gia ban")
                                .append(coinCount).append(", có bán không")),
                        15,
                        270);
            }
        }
        drawSideButtons(true, true);
    }

    // Stat panel of the selected creature
    private void drawStatBars() {
        // The stat side of the pet lists, drawn for activeCreature: HP and MP, mood, experience,
        // picture and stars.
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
        drawExpBar(activeCreature, 42, 160);
        graphics.setColor(0x27d06b);
        // HP and MP bars are 50 pixels at full, slanted by drawStepLines.
        drawStepLines(33, 187, activeCreature.vitals[0] * pos / activeCreature.vitals[2], 0x27d06b, 3);
        drawStepLines(33, 201, activeCreature.vitals[1] * pos / activeCreature.vitals[3], 0x5c94fa, 3);
        // Experience bar
        graphics.setColor(0x4f2e02);
        graphics.fillRect(10, 228, (100), 5);
        graphics.setColor(0x27d06b);
        // The experience strip fills vitals[4] * 100 / (273 * level / 10 - 2) pixels. Example:
        // level 10 gives 271, so 135 experience draws 49 pixels.
        graphics.fillRect(10, 228, activeCreature.vitals[4] * 100 / (273 * (activeCreature.stats[2]) / 10 - 2), 5);
        byte iconWidth = (byte) monsterImages[0].getWidth();
        int dy = 97;
        graphics.setColor(0x548266);
        graphics.fillArc(59 - (iconWidth >> 1), dy, iconWidth, 16, 0, 360);
        graphics.drawImage(monsterImages[0], 59, dy + 9, 33);
        // Draw a star above the icon
        drawStars(activeCreature.stats[7], 47, 156, 33);
    }

    // Key handling of the creature list
    private void handleSelection(Unit[] units) {
        // With no popup: confirm opens it or acts on the current sub-mode, back leaves the list
        // for where it was opened from, and up and down move the cursor.
        if (choiceIndex == -1) {
            if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
                if (mode != 0 || itemCount == 0) {
                    if (mode == 7) {// Select the supplies for use
                        // Equipping a pet that already holds an item asks first; the second
                        // confirm goes on.
                        if (party[selectedIndex].stats[8] != -1 && confirmFlag != 1) {
                            confirmFlag = 1;
                            message = String.valueOf(new StringBuffer().append("có nên thay xác không")
                                    .append(getItemName(party[selectedIndex].stats[8]))
                                    .append("vì")
                                    .append(getItemName(itemTable[itemCategory][itemRow][0]))
                                    .append("?"));
                            return;
                        }
                        // After the equip message the bag opens again (stateAfterMessage 25).
                        stateAfterMessage = 25;
                        savedIndex = selectedIndex;
                        toggleItemEffect(itemTable[itemCategory][itemRow][0], selectedIndex, true);
                        scrollOffset = cursorRow;
                        confirmFlag = 0;
                        return;
                    }
                    if (mode == 9) {
                        savedIndex = selectedIndex;
                        useTrainingItem();
                        return;
                    }
                    if (mode == 1) {
                        // Picking the same pet cancels the move; another pet starts the swap
                        // animation (mode 3).
                        if (selectedIndex != savedIndex) {
                            mode = 3;
                            frameIndex = 0;
                        } else {
                            mode = 0;
                            frameIndex = 0;
                        }
                        return;
                    }
                    if (mode == 13) {
                        mode = 14;
                        return;
                    } else if (mode == 14) {
                        savedIndex = selectedIndex;
                        learnSkill();
                        return;
                    }
                    return;
                }
                choiceIndex = 0;
                return;
            } else if (keyCode == -7) {// Back to the command primary menu
                if (mode == 7 || mode == 9) {
                    if (confirmFlag == 0) {
                        scrollOffset = cursorRow;
                        cursorRow = scrollOffset;
                        openItemList();
                    } else
                        confirmFlag = 0;
                    return;
                } else if (screenState == 35 && listMode == 1) {
                    // Back from a battle's pet list works only while the lead can fight;
                    // loadSkillIcon reloads the lead's picture.
                    if (party[0].vitals[0] > 0) {
                        selectedIndex = 0;// The lead creature is alive
                        mode = 0;
                        phase = 3;
                        loadSkillIcon();
                        enterScreenState();
                        columnIndex = 2;
                        return;
                    } else {
                        showMessage(String.valueOf(new StringBuffer()
                                .append(labels[124]).append(labels[52]).append(labels[10]).append("vật cưng")), 1);
                    }
                } else if (screenState == 35 && listMode == 0) {
                    returnToGameMenu();
                    selectedIndex = 1;
                    return;
                } else if (screenState == 35 && listMode == 2) {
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
            handleKey();
            return;
        }
        if (itemCount > 0) {
            byte oldIndex = selectedIndex;
            pageSize = 7;
            moveCursor(0, itemCount, pageSize);
            if (oldIndex != selectedIndex) { // Reload images only when the shown creature type changes
                boolean force = true;
                if (activeCreature != null
                        && activeCreature.stats[0] == units[selectedIndex].stats[0]) {
                    force = false;
                }
                activeCreature = units[selectedIndex];
                if (force)
                    resetImageCache();
            }
        }
    }

  private void computePrice(int level, int factor) {
    coinCount = 0;
    // Sale price: 150 + level * (rank * 3 + 5). Example: level 10 at rank 1 gives 150 + 10 * 8 =
    // 230.
    coinCount = 150 + level * (factor * 3 + 5);
  }

  private void releaseSelected() {
    if (screenState == 35) {
      // A party pet goes through removeFromParty, which refuses the last one; a stored pet is
      // removed and the rest shift up.
      if (removeFromParty(selectedIndex) == -1) {
        showMessage(String.valueOf(new StringBuffer().append(labels[96]).append(labels[54]).append("v\u1eadt c\u01b0ng")), 1);
      }
      itemCount = partySize;
    } else {
      storedPets[selectedIndex] = null;
      for (int slot = selectedIndex; slot < captureCount - 1; slot++) {
        storedPets[slot] = storedPets[slot + 1];
      }
      captureCount--;
      itemCount = captureCount;
    }
    clampSelection();
  }

  private void clampSelection() {
    // After removing the last row, the cursor steps back one row and the page follows it.
    if (selectedIndex == itemCount) {
      selectedIndex--;
      if (selectedIndex < scrollOffset) {
        scrollOffset = selectedIndex;
      }
    }
    // An empty list resets both cursors and loads no picture.
    if (itemCount == 0) {
      selectedIndex = 0;
      scrollOffset = 0;
      return;
    }
    updateList();
  }

  private void moveToStorage() {
    // Storage holds 70 at most.
    if (captureCount >= 70) {
      showMessage(String.valueOf(new StringBuffer().append(labels[43]).append("v\u1eadt c\u01b0ng").append(labels[44])), 0);
      return;
    }
    // Another living pet must stay in the party
    int found = 0;
    for (int slot = 0; slot < partySize; slot++) {
      if (slot != selectedIndex && party[slot].vitals[0] > 0) {
        found = 1;
        break;
      }
    }
    if (found == 1) {
      // A held item goes back to the inventory, its bonus is taken off and the slot is set to -1
      // before the pet is stored.
      if (party[selectedIndex].stats[8] != -1) {
        addSkillLevel(party[selectedIndex].stats[8], 1);
        removeItemBonus(selectedIndex);
        party[selectedIndex].stats[8] = -1;
      }
      // A stored pet is healed and its status cleared.
      resetMonsterStats(party[selectedIndex]);
      storedPets[captureCount] = party[selectedIndex];
      captureCount++;
      for (int slot = selectedIndex; slot < partySize - 1; slot++) {
        party[slot] = party[slot + 1];
      }
      partySize--;
      itemCount = partySize;
      if (selectedIndex == partySize) {
        selectedIndex--;
      }
      updateList();
      activeCreature = party[selectedIndex];
      return;
    }
    showMessage(String.valueOf(new StringBuffer().append(labels[96]).append(labels[54]).append("v\u1eadt c\u01b0ng")), 0);
  }

  private static void swapPets(Unit first, Unit second) {
    // The three arrays are swapped rather than the Unit objects, so every reference to a slot
    // (party[0], activeCreature, selectedUnit) now sees the other pet's data.
    Unit temp;
    (temp = new Unit()).stats = first.stats;
    temp.status = first.status;
    temp.vitals = first.vitals;
    first.stats = second.stats;
    first.status = second.status;
    first.vitals = second.vitals;
    second.stats = temp.stats;
    second.status = temp.status;
    second.vitals = temp.vitals;
  }

  private void moveToParty() {
    // The party holds five at most.
    if (partySize < 5) {
      party[partySize] = storedPets[selectedIndex];
      partySize++;
      // The pet leaves storage and the later ones shift up one.
      for (int slot = selectedIndex; slot < captureCount - 1; slot++) {
        storedPets[slot] = storedPets[slot + 1];
      }
      captureCount--;
      itemCount = captureCount;
      if (selectedIndex == captureCount) {
        selectedIndex--;
      }
      if (captureCount == 0) {
        selectedIndex = 0;
        return;
      }
      activeCreature = storedPets[selectedIndex];
      updateList();
      return;
    }
    showMessage(String.valueOf(new StringBuffer().append(labels[8]).append(labels[20]).append("v\u1eadt c\u01b0ng")), 1);
  }

  private void resetAnimation() {
    spriteOffsetX = 0;
    spriteOffsetY = 0;
    step = 0;
    defBonus = 0;
  }

  private void enterScreenState() {
    // Back from the bag, the pet picture saved in cachedImage when it opened is restored.
    if (screenState == 25) {
      columnIndex = 1;
      selectedIndex = 0;
      monsterImages[0] = cachedImage;
      cachedImage = null;
    } else if (screenState == 35) {
      columnIndex = 0;
      selectedIndex = 1;
    } else {
      columnIndex = 0;
      selectedIndex = 0;
    }
    scrollOffset = 0;
    // The five entries match columnIndex 0 to 4 in the -70 key handler: skills, bag, pets, escape
    // and shop.
    direction = 0;
    hudLayerCount = 5;
    screenState = -70;
    shopTab = 0;
    menuItems = new String[]{labels[54], labels[55], "v\u1eadt c\u01b0ng", labels[56], "c\u1eeda ti\u1ec7m"};
  }

  private void resolvePending() {
    // battleFlags 10 (the lead fainted): the first living pet after the lead opens the list to be
    // sent out; with none, a type 2 battle ends in defeat and other battles open the purchase
    // screen on category 3, phase 1.
    if (battleFlags == 10) {
      // Pick the next living pet to continue with
      for (byte slot = 1; slot < partySize; slot++) {
        if (party[slot].vitals[0] > 0) {
          battleFlags = 0;
          stage = 1;
          openPartyList();
          selectedIndex = slot;
          activeCreature = party[selectedIndex];
          return;
        }
      }
      if (battleType == 2) {
        endEncounter(false);
        return;
      }
      open(3, 1);
      return;
    }
    // 32: a foe fell and the next one stands in (onAllyDefeated); the turn goes back to the party.
    if ((battleFlags == 16 || battleFlags == 32) && phase == 1) {
      endAttack();
      return;
    }
    // In phase 3 the battle ends; with 32 and 48 a message is shown first.
    if (battleFlags == 16 && phase == 3) {
      finishBattle();
      return;
    }
    if (battleFlags == 32 && phase == 3) {
      drawMessageBox(String.valueOf(new StringBuffer().append(labels[40]).append(labels[41]).append("v\u1eadt c\u01b0ng")), 8, 252);
      setDelay(800);
      finishBattle();
      return;
    }
    if (battleFlags == 48 && phase == 3) {
      drawMessageBox(String.valueOf(new StringBuffer().append(labels[40]).append(labels[41]).append("v\u1eadt c\u01b0ng")), 8, 252);
      setDelay(800);
      stage = 1;
      finishBattle();
    }
  }

  private void openItemScreen(boolean reset) {
    // The encyclopedia (state 68). The species counts per element are 14, 14, 15, 14 and 16, 73 in
    // all.
    screenState = 68;
    loadSelectIcon(false);
    if (reset) {
      columnIndex = 0;
      categoryStart = 0;
      selectedIndex = 0;
      scrollOffset = 0;
      bonusFlag = 0;
    }
    itemCount = (new byte[]{14, 14, 15, 14, 16})[columnIndex];
    pageSize = 8;
    choiceIndex = -1;
  }

  private void openDetailPanel() {
    screenState = 67;
    // The detail and recipe screens both draw /12.png as their panel.
    backgroundImage = GameCanvas.loadImage("/12.png");
    pageSize = 9;
    choiceIndex = -1;
  }

  private void openPurchasePanel() {
    screenState = 66;
    backgroundImage = GameCanvas.loadImage("/12.png");
    selectedIndex = 0;
    scrollOffset = 0;
    pageSize = 7;
    choiceIndex = -1;
    confirmFlag = 0;
    // Loads the first recipe's pet picture and sets mode to 1 if its materials fall short.
    checkRequirements(selectedIndex);
    loadSelectIcon(false);
  }

  private void checkRequirements(byte entry) {
    // mode ends at 0 when every listed material is held in the needed amount and at 1 when one
    // falls short.
    mode = 0;
    if (null == knownRecipes) {
      return;
    }
    byte requirement = 0;
    byte row = knownRecipes[entry];
    monsterImages[0] = getMonsterImage(recipeTable[row][0]);
    // Each entry lists up to two required items with their amounts
    for (; requirement < 2; requirement++) {
      if (recipeTable[row][1 + requirement * 2] != -1 && getTableValue(recipeTable[row][1 + (requirement << 1)]) < recipeTable[row][2 + (requirement << 1)]) {
        mode = 1;
        return;
      }
    }
  }

  private void openPartyList() {
    // Modes 7, 9 and 13 carry an item action into the list and are kept; anything else starts at
    // 0.
    if (mode != 9 && mode != 7 && mode != 13) {
      mode = 0;
    }
    // listMode records where the list was opened: 1 from a battle, 2 from the storage menu, 0
    // otherwise. From the bag (25) it is kept, and back from the detail screen (55) the saved row
    // is restored and scrolled into view.
    if (screenState == -70) {
      listMode = 1;
      scrollOffset = 0;
      selectedIndex = 0;
    } else if (screenState == 65) {
      listMode = 2;
      scrollOffset = 0;
      selectedIndex = 0;
    } else if (screenState != 25) {
      if (screenState == 55) {
        selectedIndex = savedIndex;
        if (selectedIndex < pageSize) {
          scrollOffset = 0;
        } else {
          scrollOffset = (byte) (selectedIndex - pageSize + 1);
        }
      } else {
        scrollOffset = 0;
        listMode = 0;
        selectedIndex = 0;
      }
    }
    pageSize = 7;
    screenState = 35;
    activeCreature = party[selectedIndex];
    updateList();
    if (partySize <= 0) {
      phase = 3;
    }
    phase = 1;
    buildOptions();
    choiceIndex = -1;
  }

  private void openStorageList() {
    // Back from the detail screen the row is restored and scrolled into view.
    selectedIndex = 0;
    pageSize = 7;
    if (screenState == 55) {
      selectedIndex = savedIndex;
      if (selectedIndex < pageSize) {
        scrollOffset = 0;
      } else {
        scrollOffset = (byte) (selectedIndex - pageSize + 1);
      }
    }
    listMode = 3;
    screenState = 45;
    if (screenState == 45) {
      activeCreature = storedPets[selectedIndex];
    }
    buildOptions();
    if (captureCount == 0) {
      phase = 3;
    }
    choiceIndex = -1;
  }

  public final void openStorageMenu() {
    // The storage menu opens with choiceIndex 0 on its first entry.
    screenState = 65;
    refreshList();
    buildOptions();
    choiceIndex = 0;
  }

  private void showPetDetail(Unit[] pets) {
    // phase 1 marks that a pet is shown; drawDetail returns at once in phases 3 and 4.
    if (activeCreature != null) {
      phase = 1;
    }
    activeCreature = pets[selectedIndex];
    // savedIndex keeps the list row, so returnToList and openPartyList can come back to it.
    savedIndex = selectedIndex;
    screenState = 55;
    mode = 0;
    scrollOffset = 0;
    columnIndex = 0;
    selectedIndex = 0;
    choiceIndex = -1;
  }

  private void returnToList() {
    scrollOffset = 0;
    updateList();
    if (listMode == 3) {
      openStorageList();
      return;
    }
    openPartyList();
  }

  private void refreshList() {
    updateList();
  }

  private void closeMenu() {
    // Leaves a menu or battle through the fade of state -11 after releasing the battle pictures;
    // updateBattle enters the map when the fade is done.
    step = 0;
    resetAnimation();
    choiceIndex = -1;
    releaseImages();
    System.gc();
    screenState = -11;
  }

  private void openItemList() {
    // The bag: from a battle or the game menu it opens on the first tab at defaultSelect;
    // otherwise the tab and row saved in itemTab and itemCursor are used.
    pageSize = 6;
    if (screenState == 35) {
      if (mode != 6) {
        mode = 0;
      }
    } else if (screenState == -70) {
      listMode = 1;
      mode = 0;
      itemTab = 0;
      itemCursor = defaultSelect;
    } else if (screenState == 97) {
      itemTab = 0;
      itemCursor = defaultSelect;
    } else {
      mode = 0;
    }
    columnIndex = itemTab;
    selectedIndex = itemCursor;
    // The row is clamped to the tab's item count, and the page is scrolled so the row shows
    // without running past the end.
    if (selectedIndex >= categoryCounts[columnIndex] && categoryCounts[columnIndex] > 0) {
      selectedIndex = (byte) (categoryCounts[columnIndex] - 1);
    } else if (selectedIndex < 0) {
      selectedIndex = 0;
    }
    if (categoryCounts[columnIndex] > pageSize && selectedIndex > categoryCounts[columnIndex] - pageSize) {
      scrollOffset = (byte) (categoryCounts[columnIndex] - pageSize);
    } else {
      scrollOffset = selectedIndex;
    }
    actionText = null;
    screenState = 25;
    choiceIndex = -1;
  }

  private void buildOptions() {
    // Popup entries per screen; handleKey matches them by their text.
    if (screenState == 45) {
      menuItems = new String[]{labels[50], labels[57], "b\u00e1n"};
      return;
    }
    if (screenState == 35) {
      if (listMode == 1) {
        menuItems = new String[]{labels[10], labels[50], labels[49]};
        return;
      }
      if (listMode == 2) {
        menuItems = new String[]{labels[50], labels[59], "b\u00e1n"};
        return;
      }
      if (partySize > 1) {
        menuItems = new String[]{labels[50], labels[60], labels[36]};
        return;
      }
      menuItems = new String[]{labels[50], labels[36], labels[49]};
      return;
    }
    if (screenState == 25) {
      menuItems = new String[]{labels[59], labels[61], labels[49]};
      return;
    }
    if (screenState == 65) {
      menuItems = new String[]{labels[59], labels[61]};
    }
  }

  public final void handleKey() {
    // Up and down move the popup cursor unless a confirm prompt is open.
    if (confirmFlag == 0 && keyCode == -2 && choiceIndex < menuItems.length - 1) {
      choiceIndex++;
      return;
    }
    if (confirmFlag == 0 && keyCode == -1 && choiceIndex > 0) {
      choiceIndex--;
      return;
    }
    // KEY_NUM5, -6 and -5 confirm, and -7 backs out.
    if (keyCode != -6 && keyCode != Canvas.KEY_NUM5 && keyCode != -5) {
      if (keyCode == -7) {
        // Action 22 marks a map prompt; back clears it and returns to the map.
        if (player != null && player.actors[0].action == 22) {
          player.actors[0].action = 0;
          choiceIndex = -2;
          resumeScene();
        }
        if (screenState == 45 || screenState == 35) {
          if (confirmFlag != 0) {
            confirmFlag = 0;
          } else {
            choiceIndex = -1;
          }
        }
        if (screenState == 65) {
          closeMenu();
        }
        // mode 2 is the equip sub-popup; back returns to the pet's main popup.
        if (mode == 2) {
          mode = 0;
          buildOptions();
          choiceIndex = 0;
        }
      }
    } else {
      // Action 16 is the healer's fee prompt: yes pays coinCount when there is enough gold,
      // otherwise the purchase screen opens.
      if (player != null && player.actors[0].action == 16) {
        if (choiceIndex == 0) {
          if (!hasCoins(coinCount)) {
            open(1, 0);
            return;
          }
          gold -= coinCount;
          applyPurchase();
        } else {
          player.stage = 2;
        }
        player.actors[0].action = 11;
        choiceIndex = -1;
      } else if (player != null && player.actors[0].action == 22) {
        // For action 22 the chosen row is shifted by 2.
        choiceIndex += 2;
      }
      if (screenState == 35) {
        // Entries are compared with equals, so only the label text matters.
        if (menuItems[choiceIndex].equals(labels[50])) {
          showPetDetail(party);
          return;
        }
        if (menuItems[choiceIndex].equals(labels[60])) {
          mode = 1;
          savedIndex = selectedIndex;
          choiceIndex = -1;
          return;
        }
        if (menuItems[choiceIndex].equals(labels[36])) {
          mode = 2;
          savedIndex = selectedIndex;
          choiceIndex = 0;
          menuItems = new String[]{labels[62], labels[63], labels[49]};
          return;
        }
        if (menuItems[choiceIndex].equals(labels[59])) {
          moveToStorage();
          choiceIndex = -1;
          return;
        }
        if (menuItems[choiceIndex].equals(labels[62])) {
          mode = 6;
          itemTab = 1;
          itemCursor = 0;
          savedIndex = selectedIndex;
          pendingTarget = scrollOffset;
          choiceIndex = -1;
          openItemList();
          return;
        }
        if (menuItems[choiceIndex].equals(labels[63])) {
          if (party[selectedIndex].stats[8] != -1) {
            toggleItemEffect(itemTable[itemTab][itemCursor][0], selectedIndex, false);
            return;
          }
          showMessage(String.valueOf(new StringBuffer().append(getPetName(party[selectedIndex].stats[0])).append(labels[39]).append(labels[36])), 1);
          return;
        }
        if (menuItems[choiceIndex].equals("b\u00e1n")) {
          if (confirmFlag == 1) {
            // Second confirm: the sale is paid only while another pet remains; the pet is then
            // removed and the cursor clamped.
            confirmFlag = 0;
            if (partySize > 1) {
              gold += coinCount;
              showMessage(String.valueOf(new StringBuffer().append(labels[25]).append("v\u00e0ng").append(coinCount)), 0);
            } else {
              showMessage(String.valueOf(new StringBuffer().append(labels[96]).append(labels[54])
                  .append("v\u1eadt c\u01b0ng")), 0);
            }
            game.refresh();
            setDelay(600);
            removeFromParty(selectedIndex);
            itemCount = partySize;
            clampSelection();
            choiceIndex = -1;
            activeCreature = party[selectedIndex];
            return;
          }
          // First confirm: the pet is priced and the question shown.
          confirmFlag = 1;
          computePrice(party[selectedIndex].stats[2], speciesTable[party[selectedIndex].stats[0]][5]);
          return;
        }
        if (menuItems[choiceIndex].equals(labels[10])) {
          // A fainted pet cannot be sent out, nor can the pet already in front.
          if (party[selectedIndex].vitals[0] <= 0) {
            showMessage(String.valueOf(new StringBuffer().append(getPetName(party[selectedIndex].stats[0])).append(labels[8]).append(labels[10])), 1);
            choiceIndex = -1;
            return;
          }
          if (selectedIndex == 0) {
            showMessage(String.valueOf(new StringBuffer().append(getPetName(party[selectedIndex].stats[0])).append(labels[9]).append(labels[10])), 1);
            choiceIndex = -1;
            return;
          }
          swapFlag = 0;
          // The chosen pet swaps data with slot 0, then the turn passes as after an attack
          // (battleFlags 16).
          swapPets(party[0], party[selectedIndex]);
          choiceIndex = -1;
          updateList();
          // Record the new leader's kind if it has not been seen yet
          for (int index = 1; index <= participants[0] && participants[index] != party[0].stats[1]; index++) {
            if (index == participants[0]) {
              participants[0]++;
              participants[participants[0]] = party[0].stats[1];
              break;
            }
          }
          battleFlags = 16;
          enterScreenState();
          return;
        }
        if (menuItems[choiceIndex].equals(labels[49])) {
          if (mode == 2) {
            mode = 0;
            buildOptions();
            choiceIndex = 0;
            return;
          }
          choiceIndex = -1;
          return;
        }
      } else if (screenState == 45) {
        if (menuItems[choiceIndex].equals(labels[50])) {
          showPetDetail(storedPets);
          return;
        }
        if (menuItems[choiceIndex].equals(labels[57])) {
          moveToParty();
          choiceIndex = -1;
          if (captureCount < 1) {
            selectedIndex = 0;
            openStorageMenu();
            return;
          }
        } else {
          if (menuItems[choiceIndex].equals("b\u00e1n")) {
            if (confirmFlag == 1) {
              confirmFlag = 0;
              gold += coinCount;
              showMessage(String.valueOf(new StringBuffer().append(labels[25]).append("v\u00e0ng").append(coinCount)), 0);
              game.refresh();
              setDelay(600);
              releaseSelected();
              choiceIndex = -1;
              if (captureCount < 1) {
                selectedIndex = 0;
                openStorageMenu();
              }
              activeCreature = storedPets[selectedIndex];
              return;
            }
            confirmFlag = 1;
            computePrice(storedPets[selectedIndex].stats[2], speciesTable[storedPets[selectedIndex].stats[0]][5]);
            return;
          }
          if (menuItems[choiceIndex].equals(labels[49])) {
            choiceIndex = -1;
            return;
          }
        }
      } else if (screenState == 65) {
        if (menuItems[choiceIndex].equals(labels[59])) {
          openPartyList();
          return;
        }
        if (menuItems[choiceIndex].equals(labels[61])) {
          if (captureCount == 0) {
            showMessage("Hi\u1ec7n t\u1ea1i kh\u00f4ng c\u00f3 qu\u00e1i v\u1eadt n\u00e0o c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c tr\u00edch xu\u1ea5t\u3002",
                0);
            return;
          }
          openStorageList();
          scrollOffset = 0;
          selectedIndex = 0;
          return;
        }
        if (menuItems[choiceIndex].equals(labels[49])) {
          closeMenu();
          return;
        }
      } else if (screenState == -15) {
        if (menuItems[choiceIndex].equals(labels[113])) {
          addSkillTo(party[activeIndex], skillChoices[lastSelection]);
          choiceIndex = -1;
          lastSelection = -1;
          battleFlags = 3;
          return;
        }
        menuItems = new String[skillChoices.length];
        for (int index = 0; index < menuItems.length; index++) {
          menuItems[index] = getSkillName(skillChoices[index]);
        }
        choiceIndex = 0;
        lastSelection = -1;
        return;
      }
    }
  }

  private void drawExpBar(Unit pet, int x, int y) {
    byte segment = 0;
    byte tier = pet.stats[7];
    // Tier indexes moodCaps, so stats[7] must be 0 to 3; tier 0 gives 100 / 26 + 1 = 4 segments.
    byte segments = (byte) (moodCaps[tier] / 26 + 1);
    byte filled = (byte) (pet.stats[9] / 26);
    if (pet.stats[9] > moodCaps[0]) {
      filled++;
    }
    for (; segment < segments; segment++) {
      graphics.drawImage(arrowImages[segment > filled ? 12 : 10], x + segment * 13, y, 0);
    }
  }

  private void drawDetail() {
    // phase is 1 when the list that opened this screen had a pet (openPartyList, showPetDetail)
    // and 3 when it was empty: then there is no pet to draw.
    if (phase == 3 || phase == 4) {
      return;
    }
    drawBackground();
    drawBar(135, 20, 98);
    graphics.setColor(16777215);
    graphics.drawString(getPetName(activeCreature.stats[0]), 40, 25, 33);
    drawSideButtons(true, true);
    if (columnIndex == 0) {
      drawStats();
    } else if (columnIndex == 1) {
      drawSkillPanel();
    }
    drawArrows(147, 35, 76, true, false);
    drawArrows(180, 71, 142, false, true);
  }

  private void updateDetail() {
    if (mode == 0 && navigate(2, 16, 1, 0) != 0) {
      if (keyCode != -6 && keyCode != Canvas.KEY_NUM5 && keyCode != -5) {
        if (keyCode == -7) {
          mode = 0;
          cursorX = 120;
          actionText = null;
          returnToList();
          return;
        }
        moveCursor(0, 10 - columnIndex * (9 - activeCreature.stats[13]), pageSize);
      } else if (columnIndex == 1 && mode == 0) {
        cursorX = 120;
        actionText = null;
        return;
      }
    }
  }

  private void drawStats() {
    String[] labels;
    short[] values = new short[(labels = new String[]{"\u0111\u1eddi s\u1ed1ng", "\u0110i\u1ec3m k\u1ef9 n\u0103ng",
        "l\u1edbp", "nhanh nh\u1eb9n", "s\u1ee9c m\u1ea1nh", "ph\u00f2ng th\u1ee7",
        "thu\u1ed9c t\u00ednh ch\u00ednh", "Thu\u1ed9c t\u00ednh ph\u1ee5", "l\u1edbp",
        "Trang thi\u1ebft b\u1ecb"}).length];
    Object entry = null;
    for (byte index = 0; index < 2; index++) {
      values[index] = activeCreature.vitals[0 + index];
    }
    for (byte index = 0; index < labels.length - 2; index++) {
      values[index + 2] = (short) activeCreature.stats[2 + index];
    }
    // The sub-attribute is shown right after the main attribute
    for (byte index = (byte) (labels.length - 1); index > 7; index--) {
      values[index] = values[index - 1];
    }
    values[7] = (short) activeCreature.stats[10];
    for (byte row = scrollOffset; row < scrollOffset + pageSize && row < labels.length; row++) {
      String text;
      if (row == 6) {
        text = elementNames[activeCreature.stats[6]];
      } else if (row == 7) {
        if (activeCreature.stats[10] == 0) {
          text = this.labels[71];
        } else {
          text = elementNames[activeCreature.stats[10]];
        }
      } else {
        text = String.valueOf(values[row]);
      }
      if (row == selectedIndex) {
        drawOutlinedText(labels[row], 139, 70 + 20 * (row - scrollOffset), 29879, 16777215, 20);
        if (row != labels.length - 1) {
          drawOutlinedText(text, 224, 70 + 20 * (row - scrollOffset), 29879, 16777215, 24);
        } else if (activeCreature.stats[8] != -1) {
          drawItemIcon(activeCreature.stats[8], 208, 70 + 20 * (row - scrollOffset));
        } else {
          drawOutlinedText(this.labels[71], 224, 70 + 20 * (row - scrollOffset), 29879, 16777215, 24);
        }
      } else {
        graphics.setColor(16773571);
        graphics.drawString(labels[row], 136, 72 + 20 * (row - scrollOffset), 20);
        if (row < labels.length - 1) {
          graphics.drawString(text, 221, 72 + 20 * (row - scrollOffset), 24);
        } else if (activeCreature.stats[8] != -1) {
          drawItemIcon(activeCreature.stats[8], 205, 72 + 20 * (row - scrollOffset));
        } else {
          graphics.drawString(this.labels[71], 221, 72 + 20 * (row - scrollOffset), 24);
        }
      }
    }
    drawOutlinedText(String.valueOf(new StringBuffer().append(this.labels[72]).append(this.labels[75])), 185, 27, 0, 16777215, 17);
    drawWrappedText(statDescriptions[selectedIndex], 15, 252, 16773571, 13);
  }

    private void drawSkillPanel() {
        byte slotCount = (byte)(activeCreature.stats[13] + 1);
        for(byte slot = 0; slot < slotCount; slot++) {
            if(slot == selectedIndex) {
                drawSlotName(slot, 183, 70 + 24 * slot, 1);
            } else {
                drawSlotName(slot, 180, 72 + 24 * slot, 0);
            }
        }
        currentSkill = activeCreature.stats[14 + selectedIndex];
        if(selectedIndex != activeCreature.stats[13]) {
            actionText = String.valueOf(new StringBuffer().append(skillNames[currentSkill]).append("。"));
        } else if(activeCreature.stats[19] == 52) {
            actionText = "Kỹ năng phụ trợ có thể nhận được bằng cách sử dụng cuộn";
        } else {
            actionText = itemDescriptions[activeCreature.stats[19]];
        }
        drawWrappedText(actionText, 15, 245, 16773571, 13);
        drawOutlinedText(String.valueOf(new StringBuffer().append(labels[2]).append(labels[75])), 185, 27, 0, 16777215, 17);
    }

    private void drawSlotName(int slot, int x, int y, int outlined) {
        Object placeholder = null;
        currentSkill = activeCreature.stats[14 + slot];
        String label;
        if(slot == activeCreature.stats[13]) {
            label = activeCreature.stats[19] == 52 ? "kỹ năng phụ trợ" : getItemName(activeCreature.stats[19]);
        } else {
            label = String.valueOf(new StringBuffer().append(getSkillName(currentSkill))
                .append(slot != activeCreature.stats[13]?
                    String.valueOf(new StringBuffer().append(labels[94]).append(skillGroupNames[currentSkill / 5]).append(labels[95])):"")
            );
        }
        if(outlined == 1) {
            drawOutlinedText(label, x, y, 29879, 16777215, 17);
            return;
        }
        graphics.setColor(16773571);
        graphics.drawString(label, x, y, 17);
    }

    private void clearOnZero(int input) {
        if(input == 0) {
            selectedIndex = 0;
            scrollOffset = 0;
        }
    }

    public final byte wrapCursor(int cursor, int min, int max, int input) {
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
     * Keys -3 and -4 need mask bit 0x10 and change the tab in columnIndex. Keys -1 and -2 need
     * bit 1 and move selectedIndex. The same count bounds both. Returns -1 when the key matched
     * neither, else 0, even when an edge without wrap left nothing changed.
     */
    public final byte navigate(int count, int keyMask, int wrap, int input) {
        if(keyCode == -4 && (keyMask & 0x10) > 0) {
            if(columnIndex < count - 1) {
                columnIndex++;
                scrollOffset = 0;
                clearOnZero(input);
            } else if(wrap == 1) {
                columnIndex = 0;
                clearOnZero(input);
            }
        } else if(keyCode == -3 && (keyMask & 0x10) > 0) {
            if(columnIndex > 0) {
                columnIndex--;
                scrollOffset = 0;
                clearOnZero(input);
            } else if(wrap == 1) {
                columnIndex = (byte)(count - 1);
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
        if(key != -6 && key != Canvas.KEY_NUM5 && key != -5) {
            if(key == -7) {
                choiceIndex = -1;
                openMainMenu();
            } else {
                this.keyCode = key;
                handleKey();
            }
        } else if(choiceIndex == 1) {
            choiceIndex = -1;
            openMainMenu();
        } else if(choiceIndex == 0) {
            choiceIndex = -1;
            game.screenState = 21;
            game.refresh();
            if(!reopen) {
                loadSavedGame(true);
            } else {
                loadSavedGame(true);
            }
        }
        releaseKey();
    }

    // Keys -6, KEY_NUM5 and -5 confirm, -7 goes back.
    public final void handleKeyPress(int key) {
        this.keyCode = key;
        // State 98 listens only for KEY_NUM0. It then restores the menu and state saved in game and
        // restarts its music track.
        if(screenState == 98) {
            if(key == Canvas.KEY_NUM0) {
                menuItems = game.savedMenu;
                screenState = game.savedScreenState;
                game.playTrack(game.music.currentTrack, true);
            }
            releaseKey();
            return;
        }
        if(messageTimer > 0) {
            releaseKey();
            return;
        }
        switch(screenState) {
            case 18:
                if(game.checkCooldown()) return;
                itemCount = (byte)spawnTable[mode].length;
                short price = 0;
                if(itemCount != 0) price = priceOf(mode == 5 ? selectedIndex : spawnTable[mode][selectedIndex], true);
                if(stage == 0) {
                    if((key != -6 && key != Canvas.KEY_NUM5 && key != -5) || itemCount == 0) {
                        if(key == -7) {
                            icons[4] = null;
                            if(player.shopFromBattle != 0) {
                                enterScreenState();
                                columnIndex = 4;
                            } else enterLevel(game.sceneTrack, false);
                        } else {
                            moveCursor(0, spawnTable[mode].length, pageSize);
                            cursorX = 120;
                        }
                    } else if(mode != 0) {
                        if(getTableValue(spawnTable[mode][selectedIndex]) == 99) {
                            showMessage(String.valueOf(new StringBuffer().append(labels[8]).append(labels[20]).append(labels[30])), 0);
                        } else if((mode == 5 ? getTableValue(75) : gold) >= price) {
                            stage = 11;
                            savedIndex = 1;
                            choiceIndex = 0;
                            menuItems = null;
                            menuItems = new String[1];
                            menuItems[0] = String.valueOf(new StringBuffer().append(labels[76]).append(labels[97]).append(savedIndex));
                        } else {
                            showMessage(String.valueOf(new StringBuffer().append(labels[21]).append(mode == 5 ? "phù hiệu" : "vàng").append(labels[22]).append(labels[91])), 0);
                            game.refresh();
                            setDelay(500);
                            messageTimer = 0;
                            open(mode == 5 ? 2 : 1, 0);
                        }
                    } else {
                        stage = 12;
                        savedIndex = 1;
                        choiceIndex = 0;
                        menuItems = null;
                        menuItems = new String[1];
                        menuItems[0] = String.valueOf(new StringBuffer().append(labels[76]).append(labels[97]).append(savedIndex));
                    }
                } else if(confirmFlag == 0 && (key == -2 || key == -4)) {
                    if(mode == 0) {
                        if(savedIndex < getTableValue(spawnTable[mode][selectedIndex])) {
                            savedIndex++;
                            menuItems[0] = String.valueOf(new StringBuffer().append(labels[76]).append(labels[97]).append(savedIndex));
                        }
                    } else if(mode != 2 && savedIndex + getTableValue(spawnTable[mode][selectedIndex]) < 99) {
                        savedIndex++;
                        menuItems[0] = String.valueOf(new StringBuffer().append(labels[76]).append(labels[97]).append(savedIndex));
                    }
                } else if(confirmFlag == 0 && (key == -1 || key == -3)) {
                    if(savedIndex > 1) {
                        savedIndex--;
                        menuItems[0] = String.valueOf(new StringBuffer().append(labels[76]).append(labels[97]).append(savedIndex));
                    }
                } else if(key != -6 && key != Canvas.KEY_NUM5 && key != -5) {
                    if(key == -7) {
                        savedIndex = 0;
                        stage = 0;
                        choiceIndex = -1;
                        confirmFlag = 0;
                    }
                } else if(mode != 0) {
                    if(confirmFlag == 1) {
                        if(mode == 5 && coinCount > getTableValue(75)) {
                            showMessage("Bạn không có đủ huy hiệu!", 0);
                            game.refresh();
                            setDelay(600);
                            messageTimer = 0;
                            open(2, 0);
                            return;
                        }
                        if(mode != 5 && coinCount > gold) {
                            showMessage("Bạn đã hết tiền!", 0);
                            game.refresh();
                            setDelay(600);
                            messageTimer = 0;
                            open(1, 0);
                            return;
                        }
                        byte learnResult;
                        if(mode == 2) learnResult = learnRecipe(spawnTable[mode][selectedIndex]);
                        else if((learnResult = addSkillLevel(spawnTable[mode][selectedIndex], savedIndex)) == -1) showMessage(String.valueOf(new StringBuffer().append(labels[30]).append(labels[32]).append(labels[44])), 1);
                        else showMessage(String.valueOf(new StringBuffer().append(labels[85]).append(savedIndex).append(labels[101]).append(getItemName(spawnTable[mode][selectedIndex]))), 1);
                        if(learnResult == 1) {
                            if(mode == 5) reduceSkillLevel(75, savedIndex * price);
                            else gold -= savedIndex * price;
                        }
                        savedIndex = 0;
                        stage = 0;
                        choiceIndex = -1;
                        confirmFlag = 0;
                    } else {
                        confirmFlag = 1;
                        coinCount = savedIndex * price;
                    }
                } else if(spawnTable[mode].length > 0) {
                    short unitPrice = priceOf(spawnTable[mode][selectedIndex], false);
                    if(confirmFlag == 2) {
                        gold += savedIndex * unitPrice;
                        reduceSkillLevel(spawnTable[mode][selectedIndex], savedIndex);
                        // A row sold out leaves the list: it would sell again with none to take.
                        rebuildSpawnTable();
                        if(selectedIndex >= spawnTable[mode].length && selectedIndex > 0) selectedIndex--;
                        showMessage(String.valueOf(new StringBuffer().append("nhận tiền").append(savedIndex * unitPrice)), 1);
                        savedIndex = 0;
                        stage = 0;
                        choiceIndex = -1;
                        confirmFlag = 0;
                    } else {
                        // Selling uses confirmFlag 2 the same way. The second confirm adds
                        // savedIndex times the sell price to gold and removes the items.
                        confirmFlag = 2;
                        coinCount = savedIndex * unitPrice;
                    }
                }
                releaseKey();
                break;
            case 22:
                handleDebugKey();
                break;
            case 25:
                if(game.checkCooldown()) return;
                handleItemListKeys();
                releaseKey();
                break;
            case 35:
                if(game.checkCooldown()) return;
                handleSelection(party);
                releaseKey();
                break;
            case 45:
                if(game.checkCooldown()) return;
                handleSelection(storedPets);
                releaseKey();
                break;
            case 50:
                if(key == Canvas.KEY_NUM0) {
                    backgroundImages = null;
                    screenState = 0;
                    menuItems = null;
                    // the main menu's cursor; the ending scrolled it to -17
                    columnIndex = 0;
                    openMainMenu();
                    releaseKey();
                }
                break;
            case 51:
                if(key == Canvas.KEY_NUM0) {
                    player.actors[0].action = 0;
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
                if((key != -6 && key != Canvas.KEY_NUM5 && key != -5)) {
                    if(key == -7) {
                        enterScreenState();
                        matchupSkill = -1;
                    } else {
                        moveCursor(0, party[0].stats[13], 3);
                        savedSkillRow = selectedIndex;
                        selectSlot(party[0].stats[selectedIndex + 14]);
                    }
                } else if(party[0].vitals[1] - skillStats[party[0].stats[14 + selectedIndex]][1] >= 0) {
                    // The skill cost skillStats[id][1] is taken from resources[1] only when the
                    // result stays at or above zero.
                    party[0].vitals[1] -= skillStats[party[0].stats[14 + selectedIndex]][1];
                    nextTurn(0);
                    selectSlot(-1);
                } else showMessage("Giá trị kỹ năng không đủ, vui lòng sử dụng đạo cụ để trả lời。", 0);
                releaseKey();
                break;
            case -70:
                if(game.checkCooldown()) return;
                if(party[0].status[0][0] == 2) {
                    battleFlags = 16;
                    return;
                }
                if(bonusFlag == 0) {
                    bonusFlag = 1;
                    return;
                }
                if(battleFlags != 0) return;
                if(key != -6 && key != Canvas.KEY_NUM5 && key != -5) {
                    navigate(menuItems.length, 16, 1, 0);
                } else if(columnIndex == 0) {
                    openMenu();
                } else if(columnIndex == 1) {
                    listMode = 1;
                    cachedImage = monsterImages[0];
                    openItemList();
                } else if(columnIndex == 2) {
                    if(party[0].status[0][0] == 4) {
                        showMessage(String.valueOf(new StringBuffer()
                            .append("Trạng thái bị giam cầm, không thể trao đổi quái vật")
                            .append(labels[91])), 0);
                        return;
                    }
                    listMode = 0;
                    selectedIndex = 0;
                    scrollOffset = 0;
                    cachedImage = monsterImages[0];
                    openPartyList();
                } else if(columnIndex == 3) {
                    if(battleType == 2) {
                        short chance = (short)(party[0].stats[2] - selectedUnit.stats[2] + 60);
                        int escapeResult = 0;
                        if(GameCanvas.randomInt(100) >= chance) escapeResult = 1;
                        if(party[0].stats[19] == 70) escapeResult = 0;
                        else if(party[0].status[0][0] == 3 || party[0].status[0][0] == 4) escapeResult = 2;
                        if(escapeResult == 0) {
                            endBattle();
                            resetField();
                            closeMenu();
                        } else if(escapeResult == 1) {
                            battleFlags = 16;
                            showMessage(String.valueOf(new StringBuffer().append(labels[56]).append(labels[126])), 0);
                        } else {
                            showMessage(String.valueOf(new StringBuffer().append("bởi quái vật")
                                .append(party[0].status[0][0] == 4 ? "bỏ tù" : "quyến rũ mắt điện")
                                .append("không lối thoát")), 0);
                        }
                    } else showMessage(String.valueOf(new StringBuffer().append(labels[8]).append(labels[56])), 0);
                } else if(columnIndex == 4) {
                    player.shopFromBattle = 1;
                    openShop(1);
                }
                releaseKey();
                break;
            case -40:
                releaseKey();
                break;
            case 55:
                if(game.checkCooldown()) return;
                updateDetail();
                releaseKey();
                break;
            case -15:
                if(game.checkCooldown()) return;
                if(choiceIndex >= 0) {
                    if((key != -6 && key != Canvas.KEY_NUM5 && key != -5) || lastSelection != -1) {
                        if(key == -7) break;
                        handleKey();
                    } else {
                        menuItems = new String[]
                            {
                                labels[112], labels[113]
                            };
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
                handleKey();
                releaseKey();
                break;
            case 66:
                if(game.checkCooldown()) return;
                if(knownRecipes != null && (key == -6 || key == Canvas.KEY_NUM5 || key == -5)) {
                    byte[] recipe = recipeTable[knownRecipes[selectedIndex]];
                    byte recipeId = recipe[0];
                    checkRequirements(selectedIndex);
                    if(confirmFlag == 1) {
                        confirmFlag = 0;
                        if(mode == 0) {
                            byte row = selectedIndex, top = scrollOffset;
                            if(captureMonster(recipeId, 1, 1) != -1) for(int i = 0; i < 2; i++) {
                                reduceSkillLevel(recipe[1 + (i << 1)], recipe[2 + (i << 1)]);
                            }
                            // An emptied material stack moves the bag's cursor (refreshSkillList);
                            // the recipe row stays.
                            selectedIndex = row;
                            scrollOffset = top;
                        } else if(mode == 1) showMessage(String.valueOf(new StringBuffer().append("Nguyên liệu không đủ, không luyện được pet").append(labels[91])), 0);
                    } else confirmFlag = 1;
                } else if(key == -7) {
                    if(confirmFlag == 0) {
                        menuItems = null;
                        releaseKey();
                        returnToGameMenu();
                        selectedIndex = 4;
                    } else confirmFlag = 0;
                } else if(confirmFlag == 0 && knownRecipes != null) {
                    moveCursor(0, knownRecipes.length, pageSize);
                    checkRequirements(selectedIndex);
                    cursorX = 120;
                }
                releaseKey();
                break;
            case 67:
                if(key == -7) {
                    openItemScreen(false);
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
                handleGuessKeys();
                break;
            case 70:
                handleChallengeKey(key);
                break;
            case 71:
                handlePrizeBoardKey(key);
                break;
            case 97:
                if(game.checkCooldown()) return;
                handleCheatKey(key);
                if(key != -6 && key != Canvas.KEY_NUM5 && key != -5) {
                    if(key == -7) {
                        if(confirmFlag == 0) {
                            menuItems = null;
                            enterLevel(game.sceneTrack, true);
                        } else confirmFlag = 0;
                    } else if(confirmFlag == 0) {
                        if(key == -3 || key == -4) {
                            columnIndex ^= 1;
                            selectedIndex = 0;
                            setMenu(columnIndex);
                        } else selectedIndex = wrapCursor(selectedIndex, 0, menuItems.length - 2, key);
                    }
                } else if(columnIndex == 0) {
                    if(selectedIndex == 0) {
                        if(confirmFlag == 1) {
                            screenState = 100;
                            step = 0;
                            confirmFlag = 0;
                        } else confirmFlag = 1;
                    } else if(selectedIndex == 1) {
                        if(null == party[0]) {
                            showMessage(String.valueOf(new StringBuffer().append("hiện tại không có quái vật").append(labels[91])), 0);
                            return;
                        }
                        selectedIndex = 0;
                        openPartyList();
                    } else if(selectedIndex == 2) {
                        mode = 9;
                        openItemList();
                    } else if(selectedIndex == 3) openItemScreen(true);
                    else if(selectedIndex == 4) openPurchasePanel();
                    else if(selectedIndex == 5) {
                        enterLevel(game.sceneTrack, true);
                        menuItems = null;
                    } else if(selectedIndex == 6 && cheatEnabled) resetDebugState();
                } else if(selectedIndex == 0) {
                    if(confirmFlag == 2) {
                        game.screenState = 21;
                        game.refresh();
                        dropTable2 = null;
                        player = null;
                        loadSavedGame(true);
                        confirmFlag = 0;
                    } else confirmFlag = 2;
                } else if(selectedIndex == 1) game.openHelp(1);
                else if(selectedIndex == 2) game.adjustVolume(0);
                else if(selectedIndex == 3) {
                    if(confirmFlag == 3) {
                        screenState = 0;
                        menuItems = null;
                        openMainMenu();
                        confirmFlag = 0;
                    } else confirmFlag = 3;
                }
                releaseKey();
                break;
            case 99:
                overlay.handleKey(key);
                break;
            case 101:
                handlePurchaseKey(key);
                releaseKey();
                break;
            case 102:
                handleLearnKey(key);
                releaseKey();
                break;
            default:
                break;
        }
        if(key == -6 || key == Canvas.KEY_NUM5 || key == -5 || key == -7) releaseKey();
    }

    private void rebuildSpawnTable() {
        if(mode != 0) return;
        spawnTable[mode] = null;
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
            // Only discovered entries open. categoryStart is the offset of the current category's
            // first row.
            if((keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) && discovered[categoryStart + selectedIndex] != 0) {
                savedIndex = selectedIndex;
                monsterImages[0] = getMonsterImage(categoryStart + selectedIndex);
                openDetailPanel();
                return;
            }
            if(keyCode == -7) {
                menuItems = null;
                returnToGameMenu();
                selectedIndex = 3;
                restoreMenu(true);
                return;
            }
            if(keyCode == -3 || keyCode == -4) {
                byte[] levels =
                {
                    14, 14, 15, 14, 16
                };
                navigate(elementNames.length - 2, 17, 1, 0);
                scrollOffset = 0;
                // categoryStart becomes the first row whose column 6 equals the new category. With no
                // match it keeps its old value.
                for(byte k = 0; k < speciesTable.length; k++) if(speciesTable[k][6] == columnIndex) {
                    categoryStart = k;
                    break;
                }
                // levels has five entries, so the category index must stay below 5 and
                // elementNames.length - 2 at most 5.
                itemCount = levels[columnIndex];
                return;
            }
            pageSize = 8;
            moveCursor(0, itemCount, pageSize);
        } else handleKey();
    }

    private void addSkillTo(Unit target, int skill) {
        target.stats[14 + target.stats[13]] = (byte)skill;
        target.stats[13]++;
        showMessage(String.valueOf(new StringBuffer().append(getPetName(target.stats[0])).append(labels[127]).append(getSkillName((byte)skill))), 0);
    }

    // ══════════════════════════════════════════════════════════════════════════
    // Persistence (Record Store logic)
    // ══════════════════════════════════════════════════════════════════════════

    public final byte[] accessRecord(final int recordId, final byte[] data, final int mode) {
        game.phase = 99;

        try {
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
    private void initRecords(final boolean freshStore) throws Exception {
        // Create default data blocks
        final byte[] standardBlock = new byte[142];
        standardBlock[0] = (byte) 255;

        final byte[] largeBlock = new byte[284];
        largeBlock[0] = (byte) 255;

        // Initialize records 1-82; record 11 gets the larger block
        for (int i = 0; i < 82; i++) {
            if (i != 10) {
                if (freshStore) {
                    recordStore.addRecord(standardBlock, 0, standardBlock.length);
                } else {
                    recordStore.setRecord(i + 1, standardBlock, 0, standardBlock.length);
                }
            } else {
                if (freshStore) {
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
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            if (teamType == 0) {
                // Save enemy team
                baos.write(captureCount);
                for (int i = 0; i < captureCount; i++) {
                    writePet(baos, storedPets[i]);
                }
                accessRecord(8, baos.toByteArray(), 2);
            } else {
                // Save party team
                baos.write(partySize);
                for (int i = 0; i < partySize; i++) {
                    writePet(baos, party[i]);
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
        final byte[] data = accessRecord(8 + teamType, null, 1);

        if (teamType == 0) {
            // Load enemy team
            storedPets = new Unit[70];

            if (data[0] == -1) {
                captureCount = 0;
                return;
            }

            final ByteArrayInputStream bais = new ByteArrayInputStream(data);
            captureCount = (byte) bais.read();

            for (int i = 0; i < captureCount; i++) {
                storedPets[i] = new Unit();
                readPet(bais, storedPets[i]);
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
                readPet(bais, party[i]);
            }
        }
    }

    /**
     * Load extra data
     */
    private byte extraCount;

    private void loadExtra() {
        final byte[] data = accessRecord(5, null, 1);
        extraCount = data[0];

        if (data[0] == -1) {
            knownRecipes = null;
            return;
        }

        knownRecipes = new byte[extraCount];
        System.arraycopy(data, 1, knownRecipes, 0, extraCount);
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
        final byte[] data = accessRecord(6, null, 1);

        if (data[0] == -1) {
            // Initialize with default values (all zero)
            discovered = new byte[monsterNames.length];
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
        if (knownRecipes != null && extraCount != knownRecipes.length) {
            final byte[] data = new byte[knownRecipes.length + 1];
            extraCount = (byte) knownRecipes.length;
            data[0] = extraCount;
            System.arraycopy(knownRecipes, 0, data, 1, extraCount);
            accessRecord(5, data, 2);
        }
    }

    /**
     * Save the per-category item table
     */
    private void saveFormation() {
        int totalItems = categoryCounts[0] + categoryCounts[1] + categoryCounts[2] + categoryCounts[3];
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
        byte[] catSizes = {19, 12, 25, 46}; // Category max sizes

        categoryCounts = new byte[4];

        if (data[0] == -1) {
            categoryCounts[0] = 0;
        } else {
            categoryCounts[0] = data[0];
            categoryCounts[1] = data[1];
            categoryCounts[2] = data[2];
            categoryCounts[3] = data[3];
        }

        itemTable = new byte[categoryCounts.length][][];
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
        graphics.drawRoundRect(x, y, w - 1, h - 1, 3, 3);
    }

    private void drawHeroInfo() {
        if (direction == -2) {
            return;
        }

        final int textColor = 0xffffff;
        graphics.drawImage(arrowImages[6], 0, 0, 0);
        drawOutlinedText(getPetName(selectedUnit.stats[0]), 30, 34, 0, textColor, 17);
        drawOutlinedText(String.valueOf(new StringBuffer().append(selectedUnit.stats[2]).append(labels[77])), 6, 6, 0,
                textColor, 20);
        drawOutlinedText(elementNames[selectedUnit.stats[6]], 67, 34, 4529152, 16432384, 17);
        if (catchState < 20) {
            if (++catchState % 4 == 0 || catchState % 4 == 1) {
                graphics.setColor(0x8f6e43);
                graphics.fillArc(93, 26, 19, 18, 0, 360);
            }
        } else if (discovered[selectedUnit.stats[0]] == 2) {
            graphics.drawImage(icons[2], 103, 36, 3);
        }
        graphics.drawImage(arrowImages[10], 42, 8, 20);
        graphics.drawImage(arrowImages[8], 52, 9, 20);
        drawStepLines(60, 10, (short) (selectedUnit.vitals[0] * 50 / selectedUnit.vitals[2]), 0x27d06b, 3);
    }

    private void drawFoeInfo() {
        if (direction == 2) {
            return;
        }

        graphics.drawImage(arrowImages[7], 240, 235, 40);

        drawOutlinedText(getPetName(party[activeIndex].stats[0]), 172, 180, 0, 0xffffff, 17);
        drawOutlinedText(elementNames[party[activeIndex].stats[6]], 212, 180, 4529152, 16432384, 17);
        drawOutlinedText(String.valueOf(new StringBuffer().append(party[activeIndex].stats[2]).append(labels[77])), 140,
                213, 0, 0xffffff, 20);
        graphics.drawImage(arrowImages[10], 180, 212, 20);
        graphics.drawImage(arrowImages[11], 180, 223, 20);
        graphics.drawImage(arrowImages[9], 193, 213, 20);
        int hpRatio;
        if ((hpRatio = party[activeIndex].vitals[0] * 30 / party[activeIndex].vitals[2]) < 11
                && ++blinkCounter % 2 == 0) {
            drawStepLines(200, 214, hpRatio, 0xa44545, 2);
        } else {
            drawStepLines(200, 214, hpRatio, 0x27d06b, 2);
        }

        drawStepLines(200, 226, party[activeIndex].vitals[1] * 30 / party[activeIndex].vitals[3], 0x5c94fa, 2);
        final int maxBarWidth = 315 * party[activeIndex].stats[2] / 10 - 2;
        final int expPercent = party[activeIndex].vitals[4] * 100 / maxBarWidth;
        graphics.setColor(0x27d06b);
        graphics.fillRect(135, 205, expPercent - 1, 3);

    }

    private static void drawStepLines(int x, int y, int lineLength, int color, int extendWidth) {
        graphics.setColor(color);

        do {
            graphics.drawLine(x - extendWidth, y + extendWidth, (x - extendWidth) + lineLength, y + extendWidth);
        } while (--extendWidth != 0);
    }

    public static String readString(byte[] data, int offset, int length) {
        final StringBuffer text = new StringBuffer();

        // Two bytes per character, high byte first
        for (int i = 0; i < length; i++) {
            text.append((char) (data[offset + (i << 1)] << 8 | 0xff & data[offset + (i << 1) + 1]));
        }

        return String.valueOf(text);
    }

    private void drawBattleScreen() {
        drawBackground();
        drawCursorPanel();
        drawHeroInfo();
        tickFrame();
        drawBattleHud();
        drawFoeInfo();

        if (battleFlags == 32) {
            drawSlideIcon(5, 142, false);
        } else {
            drawSlideIcon(235, 72, true);
        }
    }

    private void drawSlideIcon(int x, int y, boolean faceLeft) {
        if (matchupSkill == -1) {
            return;
        }
        short ratio = matchupModifier((byte) (matchupSkill / 5), faceLeft ? selectedUnit : party[0], faceLeft ? party[0] : selectedUnit);
        int iconIndex = 15;
        // A matchupModifier ratio of exactly 100 shows icon 14, above 100 shows 13, and below 100
        // shows 15.
        if (ratio == 100) {
            iconIndex = 14;
        } else if (ratio > 100) {
            iconIndex = 13;
        }
        graphics.drawImage(arrowImages[iconIndex], x + slideOffset * (faceLeft ? 1 : -1), y, faceLeft ? 24 : 0);
        slideOffset = reduceTowardZero(slideOffset, 3);
    }

    private void selectSlot(int slot) {
        matchupSkill = (byte) slot;
        slideOffset = 50;
    }

    private static byte reduceTowardZero(byte value, int speed) {
        if (value / speed != 0) {
            value -= value / speed;
        } else if (value > 0) {
            value--;
        }
        return value;
    }

    private void runIntro() {
        drawBackground();
        tickFrame();
        drawBattleHud();
        drawFoeInfo();

        drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(attacker.stats[0])).append(labels[56])
                .append("lên。")), 8, 252);

        setDelay(500);
        step = 100;
        sortBySpeed();
    }

    private void runVictory() {
        drawBattleScreen();
        drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(attacker.stats[0])).append(labels[1])
                .append(labels[2]).append(getSkillName(currentSkill))), 8, 252);
        setDelay(200);
        updateOffsets();
        if (step == 100) {
            resetCounters();
            computeHitChance();
            screenState = -87;
            if (battleFlags == 32) {
                selectSlot(currentSkill);
            }
        }
    }

    private void runWait() {
        drawBattleScreen();
        applyItemEffect();
    }

    private void stepAttack(final int index) {
        if (battleFlags == 0) {
            final int baseDamage = this.readPos;
            int levelDiff = party[index].stats[2] - maxLevel;
            int damageBonus = 0;
            if (party[index].stats[19] == 67) {
                damageBonus = 100;
            }

            if (levelDiff < 0) {
                levelDiff = 0;
            } else if (levelDiff > 10) {
                levelDiff = 10;
            }

            final int perTurnDamage = baseDamage * (10 - levelDiff) * (100 + damageBonus) / 1000;
            if (party[index].stats[2] >= 60 || perTurnDamage == 0) {
                defBonus++;
                return;
            }

            battleFlags = 1;
            attackDelay = (short) (perTurnDamage > 0 ? perTurnDamage : 0);
            if (battleType == 0) {
                attackDelay = (short) (attackDelay * 3 / 2);
            }

            attackDelay *= expMultiplier;
            if (perTurnDamage != 0) {
                drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(party[index].stats[0]))
                        .append(labels[25]).append(attackDelay).append(labels[26])), 8, 252);
            }
            setDelay(500);
        } else if (battleFlags == 1) {
            if (party[index].stats[2] >= 60) {
                party[index].vitals[4] = 0;
                defBonus++;
                battleFlags = 0;
                return;
            }

            final int maxBarWidth = 315 * party[index].stats[2] / 10 - 2;
            final int nextTurnExp = party[index].vitals[4] + attackDelay;
            if (nextTurnExp < maxBarWidth) {
                party[index].vitals[4] += attackDelay;
                defBonus++;
                battleFlags = 0;
                return;
            }

            attackDelay = (short) (nextTurnExp - maxBarWidth);
            party[index].vitals[4] = 0;
            levelUp(index);
            battleFlags = 2;
        } else if (battleFlags == 2) {
            handleSkillChoice(index);
        } else if (battleFlags == 3 && messageTimer == 0) {
            battleFlags = 1;
        }
    }

    private void handleSkillChoice(int index) {
        if (choiceIndex == -1) {
            skillChoices = null;
            byte oldMonsterId = party[index].stats[0];
            assignSkills(party[index], 1);
            if (listMode == 0 && skillChoices != null) {
                choiceIndex = 0;
                menuItems = null;
                menuItems = new String[skillChoices.length];
                for (int i = 0; i < menuItems.length; i++) {
                    menuItems[i] = getSkillName(skillChoices[i]);
                }
                return;
            }

            if (listMode != 2) {
                battleFlags = 1;
                listMode = 0;
                return;
            }

            drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(oldMonsterId)).append(labels[128])
                    .append(getPetName(party[index].stats[0]))), 8, 252);
            selectedIndex = (byte) index;
            activeIndex = selectedIndex;
            loadSkillIcon();
            battleFlags = 1;
            listMode = 0;
            setDelay(800);
            return;
        }

        if (lastSelection == -1) {
            drawWrappedText(
                    String.valueOf(new StringBuffer().append(labels[129]).append(labels[2]).append(":")
                            .append(skillNames[skillChoices[choiceIndex]])),
                    16, 242, 0xffffff, 13);
        } else {
            drawWrappedText(
                    "Bạn có chắc chắn muốn học kỹ năng này?",
                    16, 242, 0xffffff, 13);
        }

        drawChoices(120, 90 - 14 * menuItems.length - 4 >> 1, 4, true);
    }

    private void levelUp(int index) {
        party[index].stats[2]++;
        byte level = party[index].stats[2];
        byte[] speciesRow = speciesTable[party[index].stats[0]];
        // Each stat is base + growth·level/10 from the type's speciesTable row, with a random
        // adjustment. Example: base 20, growth 15, level 10 gives 35 before the adjustment.
        // Results above 127 wrap in the byte cast.
        party[index].stats[3] = (byte) (speciesRow[2] + speciesRow[9] * level / 10 - GameCanvas.randomInt(3));
        party[index].stats[4] = (byte) (speciesRow[3] + speciesRow[10] * level / 10 - GameCanvas.randomInt(5));
        party[index].stats[5] = (byte) (speciesRow[4] + speciesRow[11] * level / 10 - GameCanvas.randomInt(4));
        party[index].vitals[2] = (short) (speciesRow[0] + speciesRow[7] * level / 10 + GameCanvas.randomInt(11));
        party[index].vitals[3] = (short) (speciesRow[1] + speciesRow[8] * level / 10 + GameCanvas.randomInt(11));
        resetMonsterStats(party[index]);
        final StringBuffer reward = new StringBuffer();
        reward.append(String.valueOf(new StringBuffer().append(getPetName(party[index].stats[0]))
                .append("đã tăng").append(party[index].stats[2]).append("lớp,tài sản nâng cao")));
        drawWrappedText(String.valueOf(reward), 8, 242, 0xffffff, 13);
        setDelay(700);
    }

    private void processTurnOrder() {
        // participants[0] is the count and entries start at index 1.
        if (defBonus < participants[0]) {
            if (battleFlags == 0) {
                activeIndex = participants[1 + defBonus];
                selectedIndex = participants[1 + defBonus];
                loadSkillIcon();
                drawBattleScreen();
                step--;
            }
            stepAttack(participants[1 + defBonus]);
            return;
        }

        int chance = party[0].stats[19] == 68 ? 60 : 40;
        if (GameCanvas.randomInt(100) < chance) {
            if (addSkillLevel(73, 1) != -1) {
                drawMessageBox("lấy rương kho báu1cá nhân", 8, 260);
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
                        swapPets(party[i], party[j]);
                    }
                }
            }
        }
    }

    public final void drawChoices(final int x, final int y, final int width, final boolean clipHalf) {
        final byte boxWidth = (byte) (19 * width + 10);
        for (byte index = 0; index < menuItems.length; index++) {
            drawBar(x - (boxWidth >> 1) + (index == choiceIndex ? clipHalf ? 3 : 0 : 0), y + 34 * index, boxWidth);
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
            for (byte i = 1; i <= participants[0];) {
                if (party[participants[i]].vitals[0] <= 0) {
                    System.arraycopy(participants, i + 1, participants, i, participants[0] - i);
                    participants[0]--;
                } else {
                    i++;
                }
            }

            readPos = 0;
            maxLevel = units[0].stats[2];
            for (byte i = 0; i < enemyCount; i++) {
                readPos += 3 * units[i].stats[2] + 80;
                if (units[i].stats[2] > maxLevel) {
                    maxLevel = units[i].stats[2];
                }
            }

            // The share falls as more members survive: 100% for one, 70% for two, 58% for three,
            // 52% for four, 47% for five. Example: 250 with two members gives 175. participants[0]
            // must be non-zero here.
            readPos = readPos * (56 / participants[0] - 2 * (participants[0] - 1) + 44) / 100;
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
                // no-damage message. At 15 the attack ends and 100 ends the phase.
                if (defBonus >= 40) {
                    if (defBonus < 46) {
                        spriteOffsetX = defBonus % 2 == 0 ? -3 : 0;
                    } else {
                        spriteOffsetX = 0;
                    }

                    drawSignedValue(-hitDamage, battleFlags == 16 ? 164 : 76, (battleFlags == 16 ? 112 : 169) - defBonus
                            + 30);
                    drainDamage();
                } else if (defBonus >= 2) {
                    spriteOffsetX = 0;
                    defBonus++;
                    drawSignedValue(0, battleFlags == 16 ? 164 : 76, (battleFlags == 16 ? 112 : 169) - defBonus);
                    drawMessageBox(String.valueOf(new StringBuffer().append(getPetName(attacker.stats[0]))
                            .append("Cuộc tấn công không gây thiệt hại").append(labels[91])),
                            8, 252);
                    if (defBonus == 15) {
                        endAttack();
                        defBonus = 100;
                        return;
                    }
                }

                if (defBonus == 100) {
                    step = 100;
                }
            }
        } else {
            spriteOffsetX = -8;
            if (defBonus >= 40) {
            }
        }

        if (step == 100) {
            resetCounters();
            screenState = -91;
        }
    }

    private void endAttack() {
        confirmFlag = 0;
        bonusFlag = 0;
        matchupSkill = -1;
        resetCounters();
        skillFrame = 0;
        if (stage == 0) {
            nextTurn(1);
            stage = 1;
            decrementCooldown(selectedUnit, 0);
        } else {
            decrementCooldown(party[0], 0);
            battleFlags = 0;
            stage = 0;
            enterScreenState();
        }
    }

    private void loadSkillIcon() {
        monsterImages[0] = null;
        monsterImages[0] = getMonsterImage(party[selectedIndex].stats[0]);
    }
    
    private void refreshLeadIcon()
    {
        monsterImages[0] = null;
        monsterImages[0] = getMonsterImage(activeCreature.stats[0]);
    }
    
    public final void loadTargetImage()
    {
        monsterImages[1] = null;
        monsterImages[1] = getMonsterImage(selectedUnit.stats[0]);
    }
    
    private void loadSelectIcon(boolean flag)
    {
        icons[2] = loadTileImage(flag ? 40 : 36);
    }
    
    private void drawStep(byte flags, int extra)
    {
        // cursorX moves by cursorDx and cursorY by cursorDy minus cursorDyBias. cursorDy then
        // changes by extra, which bends the path. Example: cursorDy 5 with cursorDyBias 2 moves
        // down 3; with extra -1 the next step moves down 2.
        cursorX += cursorDx;
        cursorY += (cursorDy - cursorDyBias);
        if ((flags & 1) == 0)
        {
            graphics.drawImage(icons[2], cursorX, cursorY, 20);
        } else
        {

            directGraphics.drawImage(icons[2], cursorX, cursorY, 20, 90);
        }
        cursorDy += extra;
    }

    public static void drawOutlinedText(String text, int x, int y, int outlineColor, int textColor, int anchor)
    {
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
            // Items form pairs: selectedIndex picks the pair and columnIndex the member, so
            // columnIndex must be 0 or 1. Example: selectedIndex 1 with columnIndex 1 highlights
            // item 3.
            if (((selectedIndex << 1) | columnIndex) == index)
            {
                drawOutlinedText(menuItems[index], 40 + 40 * index, 277, 29879, 16777215, 20);
                graphics.setColor(16777215);
                directGraphics.drawImage(arrowImages[3], 53 + 40 * index, 302, 17, DirectGraphics.FLIP_VERTICAL);
            } else
            {
                graphics.setColor(16773571);
                graphics.drawString(menuItems[index], 40 + 40 * index, 282, 20);
            }
        }
    }

    private void openMenu()
    {
        if (party[0].stats[9] < 75)
        {
            showMessage(String.valueOf(new StringBuffer().append("h\u1ee9ng th\u00fa v\u1eadt nu\u00f4i th\u1ea5p").append(labels[91]).append("S\u1ee9c m\u1ea1nh t\u1ea5n c\u00f4ng gi\u1ea3m \u0111i r\u1ea5t nhi\u1ec1u").append(labels[91])), 0);
        }
        screenState = -80;
        columnIndex = 0;
        // Selection and scroll both start at savedSkillRow.
        scrollOffset = selectedIndex = savedSkillRow;
        if (mode != 32)
        {
            selectSlot(party[0].stats[selectedIndex + 14]);
        }
        step = 0;
        pageSize = 7;
        menuItems = null;
        menuItems = new String[party[0].stats[13]];
        for (byte i = 0; i < menuItems.length; i++)
        {
            menuItems[i] = getSkillName(party[0].stats[i + 14]);
        }
    }

    private void drawPartyList()
    {
        short rowY = 268;
        itemCount = party[0].stats[13];
        // Shows up to three rows starting at the current scroll position
        for (byte row = scrollOffset;
                row < scrollOffset + 3 &&
                        row < party[0].stats[13];
                row++)
        {
            currentSkill = party[0].stats[14 + row];

            if (row == selectedIndex)
            {
                drawOutlinedText(menuItems[row], 32, rowY - 18, 29879, 16777215, 20);
                // skillGroupNames is indexed by skill id divided by 5, so ids 10 to 14 share
                // skillGroupNames[2].
                drawOutlinedText(String.valueOf(new StringBuffer().append(labels[94]).append(skillGroupNames[currentSkill / 5]).append(labels[95])), 115, rowY - 18 + 1, 29879, 16777215, 20);
                // A nonzero skillStats[id][1] is shown as an MP cost.
                if (skillStats[party[0].stats[14 + row]][1] != 0)
                {
                    drawOutlinedText(String.valueOf(new StringBuffer().append(skillStats[party[0].stats[14 + row]][1]).append("MP")), 160, rowY - 18 + 1, 29879, 16777215, 20);
                }
            } else
            {
                graphics.setColor(16773571);
                graphics.drawString(menuItems[row], 27, rowY, 68);
                graphics.drawString(String.valueOf(new StringBuffer().append(labels[94]).append(skillGroupNames[currentSkill / 5]).append(labels[95])), 110, rowY, 68);
                if (skillStats[party[0].stats[14 + row]][1] != 0)
                {
                    graphics.drawString(String.valueOf(new StringBuffer().append(skillStats[party[0].stats[14 + row]][1]).append("MP")), 155, rowY, 68);
                }
            }
            rowY += 20;
        }
        drawScrollArrows(10, 265, 15);
    }

    private void clearSelection()
    {
        activeIndex = 0;
        selectedUnit = null;
        units = null;
        monsterImages[1] = null;
        monsterImages[0] = null;
        direction = 0;
        participants = null;
    }
    
    public final javax.microedition.lcdui.Image getMonsterImage(int id)
    {
        icons[4] = null;
        return loadEntryImage("mon.i", id);
    }
    
    public final void loadEffectImages(int from, int to)
    {
        if (null == skillEffectImages)
        {
            skillEffectImages = new javax.microedition.lcdui.Image[170];
        }
        for (short index = (short) from; index < to; index++)
        {
            skillEffectImages[index] = GameCanvas.loadImage(String.valueOf(new StringBuffer().append("/magic/").append(index).append(".png")));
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
        byte kind = party[unit].stats[0];
        if (removeFromParty(unit) != -1)
        {
            showMessage(String.valueOf(new StringBuffer().append(labels[23]).append("v\u1eadt c\u01b0ng").append(getPetName(kind))), 0);
            return 1;
        } else
        {
            showMessage(String.valueOf(new StringBuffer().append(labels[96]).append(labels[54]).append("v\u1eadt c\u01b0ng")), 0);
            return -1;
        }
    }

    private byte removeFromParty(int unit)
    {
        byte index;
        if (partySize > 1)
        {
            if (party[unit].stats[8] != -1)
            {
                addSkillLevel(party[unit].stats[8], 1);
            }
            party[unit] = null;
            index = (byte) unit;
            while (index < partySize - 1)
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
        unit.status = null;
        unit.status = new byte[1][3];
        unit.status[0][0] = 6;
        unit.vitals[1] = unit.vitals[3];
        unit.vitals[0] = unit.vitals[2];
    }
    
    void finishTraining()
    {
        for (int index = 0; index < partySize; index++)
        {
            party[index].vitals[0] = party[index].vitals[2];
            resetMonsterStats(party[index]);
        }
        player.healedFlag = 1;
        showMessage("Th\u00fa c\u01b0ng b\u1ea1n \u0111ang mang \u0111\u00e3 tr\u1ea3 l\u1eddi\u3002", 0);
    }
    public final byte findMonster(int kind, int minLevel, int minHp)
    {
        int count = 0;
        byte index;
        for (index = 0; index < partySize; index++)
        {
            if (party[index].stats[0] == kind && party[index].stats[2] >= minLevel && party[index].stats[9] >= minHp)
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
        if (captureCount == 70 && partySize == 5)
        {
            showMessage(String.valueOf(new StringBuffer().append(labels[43]).append("v\u1eadt c\u01b0ng").append(labels[44])), 0);
            return -1;
        }
        if (addCapturedMonster() != 1)
        {
            showMessage(String.valueOf(new StringBuffer().append(labels[25]).append("v\u1eadt c\u01b0ng").append(getPetName((byte) kind))), 0);
        } else
        {
            showMessage(String.valueOf(new StringBuffer().append("mang \u0111\u1ea7y \u0111\u1ee7,").append(getPetName(selectedUnit.stats[0])).append("Chuy\u1ec3n sang l\u01b0u k\u00fd").append(labels[91])), 0);
        }
        return 1;
    }

    private byte addCapturedMonster()
    {
        if (discovered[selectedUnit.stats[0]] != 2)
        {
            discovered[selectedUnit.stats[0]] = 2;
            player.saveData[18]++;
            player.saveData[17]++;
            if (player.saveData[17] == 73)
            {
                showMessage(String.valueOf(new StringBuffer().append("Xin ch\u00fac m\u1eebng, b\u1ea1n \u0111\u00e3 thu th\u1eadp t\u1ea5t c\u1ea3 c\u00e1c v\u1eadt nu\u00f4i").append(labels[91])), 0);
                game.refresh();
                setDelay(600);
            }
        }
        if (partySize < 5)
        {
            party[partySize] = selectedUnit;
            Unit.setMode(party[partySize], 1);
            partySize++;
            return 0;
        }
        // Party is full: the new monster goes to storage
        if (captureCount < 70)
        {
            resetMonsterStats(selectedUnit);
            drawMessageBox(String.valueOf(new StringBuffer().append("mang \u0111\u1ea7y \u0111\u1ee7,").append(getPetName(selectedUnit.stats[0])).append("Chuy\u1ec3n sang l\u01b0u k\u00fd").append(labels[91])), 8, 252);
            storedPets[captureCount] = selectedUnit;
            Unit.setMode(storedPets[captureCount], 1);
            captureCount++;
            return 1;
        }
        return -1;
    }
    
    // Maps an item id to its inventory category
    private void classifyLevel(int level)
    {
        if (level == 51 || level >= 19 && level < 30)
        {
            itemCategory = 1;
            return;
        }
        if (level < 19)
        {
            itemCategory = 0;
            return;
        }
        if (level >= 52 && level <= 72)
        {
            itemCategory = 3;
            return;
        }
        else
        {
            itemCategory = 2;
            return;
        }
    }
    
    public final boolean hasSkill(int skill)
    {
        // Leaves itemCategory and itemRow set for the caller. itemRow is -1 when the item
        // is not held.
        classifyLevel(skill);
        for (byte index = 0; index < categoryCounts[itemCategory]; index++)
        {
            if (itemTable[itemCategory][index][0] == skill)
            {
                itemRow = index;
                return true;
            }
        }
        itemRow = -1;
        return false;
    }

    public final byte changeGold(int delta)
    {
        if (delta > 0 || gold + delta * 100 >= 0)
        {
            gold += delta * 100;
            if (delta * 100 > 0)
            {
                showMessage(String.valueOf(new StringBuffer().append(labels[25]).append("v\u00e0ng").append(delta * 100)), 0);
            } else
            {
                showMessage(String.valueOf(new StringBuffer().append("m\u1ea5t ti\u1ec1n").append(-delta * 100)), 0);
            }
            return 1;
        } else
        {
            showMessage(String.valueOf(new StringBuffer().append("kh\u00f4ng \u0111\u1ee7 ti\u1ec1n").append(labels[91])), 0);
            return 2;
        }
    }

    public final byte teachSkill(int skill, int level)
    {
        if (addSkillLevel(skill, level) == 1)
        {
            showMessage(String.valueOf(new StringBuffer().append(labels[25]).append("\u201c").append(getItemName((byte) skill)).append("\u201d").append(level).append(labels[101])), 0);
            return 1;
        } else
        {
            showMessage(String.valueOf(new StringBuffer().append(labels[30]).append(labels[32]).append(labels[44])), 0);
            return -1;
        }
    }

    public final byte addSkillLevel(int skill, int amount)
    {
        // hasSkill is called for its side effects. It sets itemCategory to the item's category and
        // itemRow to its row, or to -1 when the item is absent.
        hasSkill(skill);
        if (itemRow != -1)
        {
            if (itemTable[itemCategory][itemRow][1] + amount > 99)
            {
                itemTable[itemCategory][itemRow][1] = 99;
                showMessage(String.valueOf(new StringBuffer().append(getItemName(itemTable[itemCategory][itemRow][0])).append("  ").append(labels[44])), 1);
                return -1;
            }
            itemTable[itemCategory][itemRow][1] += amount;
        } else
        {
            itemTable[itemCategory][categoryCounts[itemCategory]][0] = (byte) skill;
            itemTable[itemCategory][categoryCounts[itemCategory]][1] = (byte) amount;
            itemRow = categoryCounts[itemCategory];
            categoryCounts[itemCategory]++;
        }
        return 1;
    }

    public final void reduceSkillLevel(int skill, int amount)
    {
        hasSkill(skill);
        if (itemRow != -1)
        {
            if (itemTable[itemCategory][itemRow][1] >= amount)
            {
                itemTable[itemCategory][itemRow][1] -= amount;
            }
            // removeSkill relies on itemRow still pointing at this entry.
            if (itemTable[itemCategory][itemRow][1] == 0)
            {
                removeSkill();
            }
        }
    }

    private void toggleItemEffect(int effect, int unit, boolean apply)
    {
        if (party[unit].stats[8] != -1)
        {
            // This message reads the item picked in the menu through itemCategory and itemRow.
            // It must run before addSkillLevel below, which points both fields at the returned
            // item instead.
            showMessage(String.valueOf(new StringBuffer().append(getPetName(party[unit].stats[0])).append(labels[63]).append(getItemName(party[unit].stats[8])).append(labels[97]).append(labels[36]).append(getItemName(itemTable[itemCategory][itemRow][0]))), 1);
            addSkillLevel(party[unit].stats[8], 1);
            removeItemBonus(unit);
            party[unit].stats[8] = -1;
            if (apply)
            {
                toggleItemEffect(effect, unit, false);
            }
        } else
        {
            showMessage(String.valueOf(new StringBuffer().append(getPetName(party[unit].stats[0])).append(labels[36]).append(getItemName(effect))), 1);
            party[unit].stats[8] = (byte) effect;
            if (effect >= 19 && effect <= 22)
            {
                switch (effect)
                {
                    case 19: // '\023'
                        party[unit].stats[20] = (byte) (party[unit].stats[4] * 15 / 100);
                        party[unit].stats[4] += party[unit].stats[20];
                        break;

                    case 20: // '\024'
                        party[unit].stats[20] = (byte) (party[unit].stats[3] * 15 / 100);
                        party[unit].stats[3] += party[unit].stats[20];
                        break;

                    case 21: // '\025'
                        party[unit].stats[20] = (byte) (party[unit].vitals[2] * 20 / 100);
                        party[unit].vitals[2] += party[unit].stats[20];
                        break;

                    case 22: // '\026'
                        party[unit].stats[20] = (byte) (party[unit].vitals[3] * 20 / 100);
                        party[unit].vitals[3] += party[unit].stats[20];
                        break;
                }
            }
            reduceSkillLevel(effect, 1);
        }
    }

    // Takes off the bonus that held items 19..22 gave (stats[20]); the item itself is not touched.
    private void removeItemBonus(int unit)
    {
            if (party[unit].stats[8] >= 19 && party[unit].stats[8] <= 22)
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
                        if (party[unit].vitals[0] > party[unit].vitals[2])
                        {
                            party[unit].vitals[0] = party[unit].vitals[2];
                        }
                        break;

                    case 22: // '\026'
                        party[unit].vitals[3] -= party[unit].stats[20];
                        if (party[unit].vitals[1] > party[unit].vitals[3])
                        {
                            party[unit].vitals[1] = party[unit].vitals[3];
                        }
                        break;
                }
            }
    }

    private void removeSkill()
    {
        for (int index = itemRow; index < categoryCounts[itemCategory] - 1; index++)
        {
            itemTable[itemCategory][index] = itemTable[itemCategory][index + 1];
        }
        itemTable[itemCategory][categoryCounts[itemCategory] - 1] = new byte[2];
        categoryCounts[itemCategory]--;
        refreshSkillList();
    }

    private void showPrompt(String text)
    {
        stateAfterMessage = 35;
        screenState = 16;
        messageTimer = 3;
        showMessage(text, 1);
        savedIndex = 0;
    }
    
    private void showChoiceMessage(String text)
    {
        if (listMode == 1)
        {
            stateAfterMessage = -70;
            mode = 16;
        } else
        {
            stateAfterMessage = 25;
            scrollOffset = pendingTarget;
        }
        screenState = 16;
        showMessage(text, 1);
        // Every successful item use passes through here and consumes one of the item, so
        // itemCategory and itemRow must still point at it. Failure paths use showPrompt and
        // keep the item.
        reduceSkillLevel(itemTable[itemCategory][itemRow][0], 1);
        savedIndex = 0;
    }
    
    private void attackWithMonster(int percent)
    {
        if (party[savedIndex].vitals[1] < party[savedIndex].vitals[3] && party[savedIndex].vitals[0] > 0)
        {
            int amount;
            raiseStat(amount = percent * party[savedIndex].vitals[3] / 100, party[savedIndex]);
            drawStepLines(33, 201, party[savedIndex].vitals[1] * 50 / party[savedIndex].vitals[3], 6067450, 3);
            showChoiceMessage(String.valueOf(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getPetName(party[savedIndex].stats[0])).append(labels[1]).append(getItemName(itemTable[itemCategory][itemRow][0]))));
            return;
        }
        if (party[savedIndex].vitals[0] == 0)
        {
            showPrompt(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append(labels[7]).append(labels[90]).append(labels[1]).append(labels[24])));
            return;
        } else
        {
            showPrompt(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append(labels[1]).append(labels[24])));
            return;
        }
    }
    
    private void restoreHp(int percent, int bonus)
    {
        if (party[savedIndex].vitals[0] < party[savedIndex].vitals[2] && party[savedIndex].vitals[0] > 0)
        {
            raiseHealth(bonus + percent * party[savedIndex].vitals[2] / 100, party[savedIndex]);
            drawStepLines(33, 187, party[savedIndex].vitals[0] * 50 / party[savedIndex].vitals[2], 2609259, 3);
            showChoiceMessage(String.valueOf(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getPetName(party[savedIndex].stats[0])).append(labels[1]).append(getItemName(itemTable[itemCategory][itemRow][0]))));
            return;
        }
        if (party[savedIndex].vitals[0] == 0)
        {
            showPrompt(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append(labels[7]).append(labels[90]).append(labels[1]).append(labels[24])));
            return;
        } else
        {
            showPrompt(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append(labels[1]).append(labels[24])));
            return;
        }
    }
    
    private void applyStatBoost()
    {
        party[savedIndex].status[0][0] = 6;
        party[savedIndex].status[0][1] = 0;
        showChoiceMessage(String.valueOf(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getPetName(party[savedIndex].stats[0])).append(labels[1]).append(getItemName(itemTable[itemCategory][itemRow][0]))));
    }

    private void reviveMonster(int percent)
    {
        if (party[savedIndex].vitals[0] < 1)
        {
            raiseStat(percent * party[savedIndex].vitals[3] / 100, party[savedIndex]);
            raiseHealth(percent * party[savedIndex].vitals[2] / 100, party[savedIndex]);
            party[savedIndex].status = new byte[1][3];
            party[savedIndex].status[0][0] = 6;
            showChoiceMessage(String.valueOf(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getPetName(party[savedIndex].stats[0])).append(labels[1]).append(getItemName(itemTable[itemCategory][itemRow][0]))));
            return;
        } else
        {
            showPrompt(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append(labels[39]).append("ch\u1ebft")));
            return;
        }
    }

    private void restoreStamina(int amount)
    {
        if (party[savedIndex].stats[9] < barThresholds[party[savedIndex].stats[7]] &&
                party[savedIndex].vitals[0] > 0)
        {
            if (amount == -1)
                party[savedIndex].stats[9] = barThresholds[party[savedIndex].stats[7]];
            else
            if (party[savedIndex].stats[9] + amount > barThresholds[party[savedIndex].stats[7]])
                party[savedIndex].stats[9] = barThresholds[party[savedIndex].stats[7]];
            else
                party[savedIndex].stats[9] += amount;
            drawExpBar(party[savedIndex], 42, 160);
            showChoiceMessage(String.valueOf(new StringBuffer().append("b\u00ean ph\u1ea3i").append(getPetName(party[savedIndex].stats[0])).append(labels[1]).append(getItemName(itemTable[itemCategory][itemRow][0]))));
            return;
        }
        if (party[savedIndex].vitals[0] > 0)
        {
            showPrompt(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append("\u0111\u1ea7y ph\u1ea5n kh\u00edch")));
            return;
        } else
        {
            showPrompt(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append(labels[7]).append(labels[90]).append(labels[1]).append(labels[24])));
            return;
        }
    }
    
    private void learnSkill()
    {
        if (itemTable[itemCategory][itemRow][0] != 71 && itemTable[itemCategory][itemRow][0] != 72)
        {
            party[savedIndex].stats[19] = itemTable[itemCategory][itemRow][0];
            showChoiceMessage(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append("\u0111\u00e3 h\u1ecdc").append(getItemName(itemTable[itemCategory][itemRow][0]))));
        } else
        {
            party[savedIndex].stats[10] = (byte) ((itemTable[itemCategory][itemRow][0] - 71) + 5);
            showChoiceMessage(String.valueOf(new StringBuffer().append(getPetName(party[savedIndex].stats[0])).append("th\u00e0nh th\u1ea1o").append(getItemName(itemTable[itemCategory][itemRow][0])).append("Cu\u1ed9n k\u1ef9 n\u0103ng\u3002")));
            return;
        }
    }

    private void useTrainingItem()
    {
        switch (itemTable[itemCategory][itemRow][0])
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
    
    public final void startEncounter()
    {
        selectedIndex = 0;
        columnIndex = 0;
        scrollOffset = 0;
        mode = 0;
        listMode = 0;
        player.actors[0].action = 15;
        System.gc();
        screenState = -30;
        resetImageCache();
    }
    
    private void setupEntrance()
    {
        screenState = -22;
        hudLayerCount = 3;
        phase = 1;
        cursorDy = -3;
        cursorX = 164 - icons[2].getWidth() / 2;
        cursorY = 10;
        cursorDx = 0;
        // With cursorDy 5 and cursorDyBias 2, the first drawStep moves cursorY down 3.
        cursorDy = 5;
        step = 0;
    }

    /**
     * The first pet with stats[0] above 0 is swapped into slot 0, and its former index is recorded
     * in participants[1]. If none is alive, nothing is swapped or recorded, but the message still
     * names playerPets[0].
     */
    private void startBattle() {
        animTick = 0;
        screenState = -60;
        byte index = 0;
        // bring the first pet that is still alive to the front
        while (index < partySize) {
            if (party[index].vitals[0] <= 0) {
                index++;
                continue;
            }
            swapPets(party[0], party[index]);
            activeIndex = 0;
            participants[0] = 1;
            participants[1] = index;
            break;
        }
        drawWrappedText(String.valueOf(new StringBuffer().append(labels[5]).append(labels[91])
                .append(getPetName(party[0].stats[0]))), 8, 260, 16777215, 14);
        currentSkill = 3;
        phase = 1;
        cursorDx = 2;
        cursorDy = -6;
        cursorX = -10;
        cursorY = 80;
        step = 0;
    }

    private void showEnemyMessage(int mode) {
        if (mode == 1) {
            screenState = -40;
            step = 0;
        }
        if (battleType == 2) {
            drawWrappedText(String.valueOf(new StringBuffer().append("\u201c").append(selectedUnit.stats[7])
                    .append("ng\u00f4i sao\u201dc\u1ee7a").append(getPetName(selectedUnit.stats[0]))
                    .append(labels[14]).append(labels[91])), 8, 260, 16777215, 14);
            return;
        }
        drawWrappedText(String.valueOf(new StringBuffer().append(labels[40]).append(labels[1])
                .append(getPetName(selectedUnit.stats[0]))), 8, 260, 16777215, 14);
    }

    private boolean rollEnemyChance() {
        if (party[0].stats[19] != 69 && selectedUnit.status[0][0] != 4 && selectedUnit.status[0][0] != 3) {
            byte rate;
            // chance grows with the enemy's lost health
            int chance = (rate = speciesTable[selectedUnit.stats[0]][13]) * (selectedUnit.vitals[2] - selectedUnit.vitals[0])
                    / selectedUnit.vitals[2];
            if (GameCanvas.randomInt(100) < chance) {
                return true;
            }
            return false;
        }
        return false;
    }

    private void nextTurn(int mode) {
        if (mode == 0) {
            chooseEnemySkill();
            if (battleFlags != 0) {
                if ((battleFlags & 0x20) == 32) {
                    monsterImages[1] = null;
                    phase = 1;
                    endTurn();
                }
                return;
            }
            if (party[0].stats[3] < selectedUnit.stats[3]) {
                battleFlags = 32;
            } else {
                battleFlags = 16;
            }
        } else if (battleFlags == 16) {
            chooseEnemySkill();
            battleFlags = 32;
        } else {
            battleFlags = 16;
        }
        if (battleFlags == 16) {
            currentSkill = party[0].stats[selectedIndex + 14];
            attacker = party[0];
            defender = selectedUnit;
            direction = -1;
        } else {
            attacker = selectedUnit;
            defender = party[0];
            currentSkill = enemySkill;
            direction = 1;
            if (battleType == 2 && rollEnemyChance()) {
                screenState = -86;
                return;
            }
        }
        if (attacker.status[0][0] != 6) {
            screenState = -93;
        } else {
            screenState = -85;
        }
        step = 0;
    }

    private void chooseEnemySkill() {
        enemySkill = 0;
        if (selectedUnit.stats[13] == 1) {
            enemySkill = selectedUnit.stats[14];
            return;
        }
        int roll = GameCanvas.randomInt(100);
        if (battleType == 2) {
            switch (selectedUnit.stats[13]) {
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
            switch (selectedUnit.stats[13]) {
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
        enemySkill = selectedUnit.stats[enemySkill + 14];
    }

    private void nextEnemyPet() {
        for (int index = 0; index < enemyCount; index++) {
            if (selectedUnit.stats[1] != units[index].stats[1] && units[index].vitals[0] > 0) {
                selectedUnit = units[index];
                return;
            }
        }
    }

    private void tickFrame() {
        if (step < 50) {
            step++;
        }
    }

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

    public static void drawPanel(int x, int y, int height, int width) {
        graphics.setColor(9989129);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(12622336);
        graphics.drawRect(x, y, width - 1, height - 1);
        graphics.drawLine(x, y + height - 5, x + 5, y + height);
        graphics.drawLine(x + width - 6, y + height, x + width, y + height - 6);
    }

    public final void drawMessageBox(String text, int x, int y) {
        if (player != null && (screenState <= -15 || player.actors[0].action == 15 || player.actors[0].action == 8)) {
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
        graphics.setClip(0, 0, 240, 320);
    }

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
                if (stateAfterMessage != 0) {
                    if (stateAfterMessage == 25) {
                        savedIndex = pendingTarget;
                        pendingTarget = 0;
                        enterState();
                    } else if (stateAfterMessage == -70) {
                        battleFlags = 16;
                        endAttack();
                        endTurn();
                    } else {
                        screenState = stateAfterMessage;
                    }
                    stateAfterMessage = 0;
                    return;
                }
            }
        } else if (longMessage != null) {
            drawLongMessage();
        }
    }

    public final void resetGame() {
        screenState = 97;
        columnIndex = 0;
        setMenu(0);
        game.clearHeldKey();
        messageTimer = 0;
        listMode = 0;
        battleFlags = 0;
        selectedIndex = 0;
        mode = 0;
        graphics = GameCanvas.currentGraphics;
        confirmFlag = 0;
        message = "L\u1eeda \u0111\u00e1nh b\u1ea1i b\u1ea1c, b\u0103ng \u0111\u00e1nh b\u1ea1i thi\u1ebfc, gi\u00f3 \u0111\u00e1nh b\u1ea1i s\u1eaft, \u0111\u1ea5t \u0111\u00e1nh b\u1ea1i v\u00e0ng, th\u00e1nh ch\u1ebf ng\u1ef1 \u0111\u1ed3ng, \u0111i\u1ec7n \u0111\u00e1nh b\u1ea1i v\u00e0ng v\u00e0 s\u1eaft, n\u01b0\u1edbc \u0111\u00e1nh b\u1ea1i b\u1ea1c v\u00e0 \u0111\u1ed3ng\u3002";
    }

    public final void setMenu(int type) {
        if (type == 0) {
            menuItems = new String[]{"Danh s\u00e1ch game", "l\u01b0u tr\u00f2 ch\u01a1i",
                    String.valueOf(new StringBuffer().append(labels[81]).append("v\u1eadt c\u01b0ng")),
                    String.valueOf(new StringBuffer().append(labels[1]).append(labels[30])),
                    "H\u00ecnh Minh H\u1ecda Th\u00fa C\u01b0ng", "thu\u1eadt gi\u1ea3 kim th\u00fa c\u01b0ng", labels[79], ""};
            return;
        }
        menuItems = new String[]{"menu h\u1ec7 th\u1ed1ng", "\u0111\u1ecdc ti\u1ebfn \u0111\u1ed9",
                "C\u1ee9u gi\u00fap   C\u1ee9u gi\u00fap", labels[104], labels[84]};
    }

    private void enterLevel(int track, boolean restart) {
        selectedIndex = 0;
        columnIndex = 0;
        savedIndex = 0;
        battleFlags = 0;
        listMode = 0;
        icons[4] = null;
        game.sleepMs = 30;
        player.actors[0].action = 0;
        game.playTrack(track, restart);
        screenState = -10;
        basePrices = null;
        phase = 0;
        mode = 0;
        if (battleMode == 2) {
            finishRound(true);
        }
    }

    private static String getString(String[] strings, int index) {
        return strings[index];
    }

    public final String getItemName(int index) {
        return itemNames[index];
    }

    private String getPetName(byte index) {
        return monsterNames[index];
    }

    private String getSkillName(byte index) {
        return skillNames[index];
    }

    private static void writePet(ByteArrayOutputStream stream, Unit pet) {
        try {
            stream.write(pet.stats);
            // stats are stored little-endian
            for (int index = 0; index < pet.vitals.length; index++) {
                short value = pet.vitals[index];
                stream.write((byte) (value & 0xff));
                stream.write((byte) (value >> 8 & 0xff));
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void readPet(ByteArrayInputStream stream, Unit pet) {
        pet.stats = new byte[22];
        pet.vitals = new short[5];
        try {
            stream.read(pet.stats);
            byte[] buffer = new byte[10];
            stream.read(buffer);
            for (int index = 0; index < 5; index++) {
                pet.vitals[index] = (short) ((buffer[1 + index * 2] & 0xff) << 8 | buffer[0 + index * 2] & 0xff);
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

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
        String[] strings = new String[100 + data[readPos++]];
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decodeString(data, readPos + 1, data[readPos]);
            readPos += 1 + data[readPos] * 2;
        }
        return strings;
    }

    public final byte[] loadResource(String name) {
        byte[] data = null;
        try {
            DataInputStream stream;
            data = new byte[(stream = new DataInputStream(getClass()
                    .getResourceAsStream(String.valueOf(new StringBuffer().append("/").append(name))))).readShort()];
            stream.read(data);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public final byte[] loadResourceEntry(String name, int entry) {
        byte skipped = 0;
        byte[] data = null;
        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass()
                    .getResourceAsStream(String.valueOf(new StringBuffer().append("/").append(name))))).readByte();
            // each entry is prefixed by its length
            for (; skipped < entry; skipped++) {
                stream.readFully(new byte[stream.readShort()]);
            }
            data = new byte[stream.readShort()];
            stream.readFully(data);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return data;
    }

    public final Image loadEntryImage(String name, int entry) {
        byte[] data;
        return Image.createImage(data = loadResourceEntry(name, entry), 0, data.length);
    }

    private String loadFirstString(String name) {
        readPos = 0;
        return readStrings(loadResource(name))[0];
    }

    public final byte[] loadDataEntry(int entry) {
        return loadResourceEntry("2.dat", entry);
    }

    public final Image loadTileImage(int index) {
        String[] names = {"01.png", "02.png", "03.png", "041.png", "042.png", "043.png", "051.png", "052.png",
                "053.png", "054.png", "055.png", "prison.png", "home.png", "new.png", "new2.png", "cartoon.png",
                "0.png", "1.png", "2.png", "3.png", "4.png", "5.png", "6.png", "7.png", "8.png", "9.png", "10.png",
                "11.png", "12.png", "13.png", "14.png", "15.png", "16.png", "17.png", "18.png", "item.png", "a.png",
                "xiangzi.png", "lupai.png", "paiban.png", "qiu.png"};
        Image image;
        return image = GameCanvas.loadImage(String.valueOf(new StringBuffer().append("/jinImage/").append(names[index])));
    }

    public final Image[] loadIcons(byte[] data, int count, int offset, boolean keepTransforms) {
        Image sheet = null;
        Image[] icons = new Image[count];
        if (keepTransforms && null == imageTransforms) {
            imageTransforms = new byte[count];
        }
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

    public final Image[] cutImages(String path, byte[][] rects, int from, int count) {
        Image[] parts = new Image[count];
        Image image = GameCanvas.loadImage(path);
        for (int index = from; index < count; index++) {
            parts[index] = cropImage(image, rects[index][0] + 100, rects[index][1] + 100, rects[index][2] + 100,
                    rects[index][3] + 100);
        }
        return parts;
    }

    public static Image cutTile(Image image, int tileIndex, int tileWidth, int tileHeight, int transform) {
        Image tile = cropImage(image, tileIndex % (image.getWidth() / tileWidth) * tileWidth,
                tileIndex / (image.getWidth() / tileWidth) * tileHeight, tileWidth, tileHeight);
        if (transform == 0) {
            return tile;
        }
        // Values 0–3 only rotate and 4–7 also flip, so 6 gives FLIP_HORIZONTAL | 180. The new image is
        // created with ARGB 0, which leaves uncovered pixels transparent. Anchor 20 is TOP | LEFT.
        Image transformed = DirectUtils.createImage(tileWidth, tileHeight, 0);
        // transform / 4 selects a horizontal flip, transform % 4 the rotation in quarter turns
        DirectUtils.getDirectGraphics(transformed.getGraphics()).drawImage(tile, 0, 0, 20,
                DirectGraphics.FLIP_HORIZONTAL * (transform / 4) | 90 * (transform % 4));
        return transformed;
    }

    public final void drawLongMessage() {
        if (messageTimer > 0) {
            drawMessageBox(longMessage, 8, 270);
            messageTimer++;
        }
        if (messageTimer >= longMessageFrames) {
            messageTimer = 0;
        }
    }

    public final void drawAreaTitle() {
        if (titleTimer > -30) {
            byte slide = (byte) (titleTimer < -15 ? titleTimer + 15 : 0);
            byte width = (byte) (19 * areaNames[player.areaIndex].length());
            graphics.setColor(11105297);
            graphics.fillRect(0, 0 + slide, width, 22);
            graphics.setColor(16774656);
            graphics.drawRect(1, 1 + slide, width - 1, 21);
            graphics.setColor(16777215);
            graphics.drawString(areaNames[player.areaIndex], width >> 1, 3 + slide, 17);
            titleTimer--;
        }
    }

    private void loadItemImage() {
        icons[4] = loadTileImage(35);
    }

    public final void loadData() {
        prepareLoad();
        byte[] data = loadResource("hello");
        readPos = 0;
        mapTiles = readByteArray3(data);
        recipeTable = readByteArray2(data);
        speciesTable = readByteArray2(data);
        skillStats = readByteArray2(data);
        npcData = readShortArray3(data);
        effectNames = readStrings(data);
        skillNames = readStrings(data);
        elementNames = readStrings(data);
        skillGroupNames = readStrings(data);
        monsterNames = readStrings(data);
        itemDescriptions = readStrings(data);
        itemNames = readStrings(data);
        speciesAreas = readByteArray2(data);
        skillAnimFrames = readByteArray4(data);
        itemStats = readByteArray2(data);
        warpPoints = readShortArray3(data);
        areaNames = readStrings(data);
        areaData = readByteArray2(data);
        creatureDescriptions = readStrings(data);
        statusTexts = readStrings(data);
        questTexts = readStrings(data);
        shopTable = readByteArray2(data);
    }

    private void releaseData() {
        recipeTable = null;
        speciesTable = null;
        skillStats = null;
        areaNames = null;
        effectNames = null;
        skillNames = null;
        skillGroupNames = null;
        monsterNames = null;
        itemDescriptions = null;
        itemNames = null;
    }

    private byte[][][][] readByteArray4(byte[] data) {
        byte size;
        byte[][][][] result = new byte[(size = data[readPos++]) + 100][][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readByteArray3(data);
        }
        return result;
    }

    public final byte[][][] readByteArray3(byte[] data) {
        byte[][][] result = new byte[data[readPos++] + 100][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readByteArray2(data);
        }
        return result;
    }

    public final short[][][] readShortArray3(byte[] data) {
        int size;
        short[][][] result = new short[size = data[readPos++] + 100][][];
        for (int index = 0; index < result.length; index++) {
            result[index] = readShortArray2(data);
        }
        return result;
    }

    public final short[][] readShortArray2(byte[] data) {
        int size;
        short[][] result = new short[size = data[readPos++] + 100][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new short[data[readPos++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                result[row][column] = (short) (data[readPos++] & 0xff | (data[readPos++] & 0xff) << 8);
            }
        }
        return result;
    }

    // array lengths are stored with an offset of -100
    private byte[][] readByteArray2(byte[] data) {
        byte[][] result = new byte[data[readPos++] + 100][];
        for (int row = 0; row < result.length; row++) {
            result[row] = new byte[data[readPos++] + 100];
            for (int column = 0; column < result[row].length; column++) {
                result[row][column] = data[readPos++];
            }
        }
        return result;
    }

    /**
     * Picks a drop from the table of the given size: row 1 holds the cumulative
     * chances, row 2 the item ids and row 3 the base levels.
     */
    public final void rollDrop(int size, byte[] out) {
        int j = 0;
        byte roll = (byte)GameCanvas.randomInt(100);
        while (roll > this.dropTable[size][1][j]) {
            ++j;
        }
        out[0] = this.dropTable[size][2][j];
        out[1] = (byte)(this.dropTable[size][3][j] + GameCanvas.randomInt(3) - 1);
        if (out[1] > 60) {
            out[1] = 60;
        }
    }

    private void buildSkillChoices(Unit creature, int tier) {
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
            this.skillChoices[next] = this.levelChoiceTable[tier][7];
        }
    }

    public final void assignSkills(Unit creature, int mode) {
        // level thresholds at which a new skill tier opens, per growth type
        byte[][] thresholds = {{0, 15, 35, 51, 51}, {0, 13, 30, 40, 51}, {0, 12, 25, 35, 45}, {0, 10, 20, 30, 40}};
        if (mode == 0) {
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
                // The pick itself is left to later; only the choices and listMode are prepared
                // here.
                this.listMode = 0;
                return;
            }
        }
    }

    /**
     * Each entry of uiLayouts[layer] is {sprite index, x, y, transform id}, drawn offset by 100 on
     * both axes. Transform id 0 is drawn through plain Graphics.
     */
    public final void drawSprites(int layer, Graphics graphics) {
        this.directGraphics = DirectUtils.getDirectGraphics(graphics);
        for (byte k = 0; k < this.uiLayouts[layer].length; k++) {
            if (this.uiLayouts[layer][k][3] == 0) {
                graphics.drawImage(this.uiImages[this.uiLayouts[layer][k][0]], this.uiLayouts[layer][k][1] + 100, this.uiLayouts[layer][k][2] + 100,
                        this.anchors[this.uiLayouts[layer][k][3]]);
            } else {
                this.directGraphics.drawImage(this.uiImages[this.uiLayouts[layer][k][0]], this.uiLayouts[layer][k][1] + 100, this.uiLayouts[layer][k][2] + 100,
                        this.anchors[this.uiLayouts[layer][k][3]], this.transforms[this.uiLayouts[layer][k][3]]);
            }
        }
    }

    public final byte learnRecipe(byte recipe) {
        byte index = 0;
        byte count = 0;
        if (this.knownRecipes != null) {
            count = (byte)this.knownRecipes.length;
            for (; index < count; index++) {
                if (recipe == this.knownRecipes[index]) {
                    this.showMessage(String.valueOf(new StringBuffer().append(this.getPetName(this.recipeTable[recipe][0]))
                            .append("C\u00f4ng th\u1ee9c \u0111\u00e3 \u0111\u01b0\u1ee3c h\u1ecdc")), 0);
                    return -1;
                }
            }
        }
        byte[] updated = new byte[count + 1];
        updated[0] = recipe;
        if (this.knownRecipes != null) {
            System.arraycopy(this.knownRecipes, 0, updated, 1, this.knownRecipes.length);
        }
        this.knownRecipes = null;
        this.knownRecipes = updated;
        this.showMessage(String.valueOf(new StringBuffer().append("\u0111\u00e3 h\u1ecdc").append(this.getPetName(this.recipeTable[recipe][0]))
                .append("c\u00f4ng th\u1ee9c\u3002")), 0);
        return 1;
    }

    public final short[] bytesToShorts(byte[] data) {
        this.readPos = 0;
        int count = data.length >> 1;
        short[] values = new short[count];
        for (int k = 0; k < count; k++) {
            values[k] = this.readNextShort(data);
        }
        return values;
    }

    public final byte[] shortsToBytes(short[] values) {
        this.readPos = 0;
        int length = values.length;
        byte[] data = new byte[length << 1];
        for (int k = 0; k < length; k++) {
            this.writeShort(data, values[k]);
        }
        return data;
    }

    private short readNextShort(byte[] data) {
        return (short)((data[this.readPos++] & 255) << 8 | data[this.readPos++] & 255);
    }

    private static short readShortAt(byte[] data, int highIndex, int lowIndex) {
        return (short)((data[highIndex] & 255) << 8 | data[lowIndex] & 255);
    }

    private static void writeShortAt(short value, byte[] dst, int highIndex, int lowIndex) {
        dst[highIndex] = (byte)(value >> 8 & 255);
        dst[lowIndex] = (byte)(value & 255);
    }

    private void writeShort(byte[] data, int value) {
        data[this.readPos++] = (byte)(value >> 8 & 255);
        data[this.readPos++] = (byte)(value >> 0 & 255);
    }

    private boolean hasCoins(int n) {
        return this.gold >= n;
    }

    public final void setPhase(int phase) {
        screenState = 71;
        if (phase == 0) {
            this.battleMode = -1;
            this.menuItems = new String[]{"danh s\u00e1ch gi\u1ea3i th\u01b0\u1edfng"};
            this.battleMode = -1;
            this.selectedIndex = 0;
            this.helpPageLines = 10;
            this.game.helpLines = null;
            this.game.helpLines = GameCanvas.wrapText(this.loadFirstString("gamb"), 202);
        } else if (phase == 1) {
            this.menuItems = null;
            this.game.helpLines = null;
            this.boardPrizes = new byte[20];
            // pairs of {prize id, number of board slots}
            byte[] prizeSlots = new byte[]{13, 1, 16, 2, 52, 2, 30, 3, 75, 1, 73, 11};
            this.armorRank = 0;
            this.step = 0;
            this.animTick = 1;
            this.tickLimit = 2;
            this.battleMode = 0;
            int i = 0;
            for (byte k = 0; k < prizeSlots.length; k += 2) {
                for (byte n = 0; n < prizeSlots[k + 1]; n++) {
                    byte slot;
                    do {
                        slot = (byte)GameCanvas.randomInt(this.boardPrizes.length);
                    } while (this.boardPrizes[slot] != 0);
                    this.boardPrizes[slot] = prizeSlots[k];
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
            // Shows helpPageLines lines from selectedIndex onward, 22 pixels apart. A line starting
            // with '@' carries an item id that is drawn as an icon.
            for (byte i = first = this.selectedIndex; i < first + this.helpPageLines && i < this.game.helpLines.length; i++) {
                if (String.valueOf(this.game.helpLines[i]).charAt(0) == '@') {
                    this.drawItemIcon((byte)Integer.parseInt(String.valueOf(this.game.helpLines[i]).substring(1, this.game.helpLines[i].length())), 19,
                            53 + (i - first) * 22);
                } else {
                    g.drawString(String.valueOf(this.game.helpLines[i]), 19, 53 + (i - first) * 22, 0);
                }
            }
            if (this.selectedIndex != 0) {
                g.drawImage(this.arrowImages[18], 120, 30 + GameCanvas.abs(this.arrowPhase), 17);
            }
            if (this.game.helpLines.length - this.helpPageLines > 0 && this.selectedIndex != this.game.helpLines.length - this.helpPageLines) {
                g.drawImage(this.arrowImages[19], 120, 290 - GameCanvas.abs(this.arrowPhase), 33);
            }
            this.drawSideButtons(true, true);
            if (++this.arrowPhase > 3) {
                this.arrowPhase = -3;
            }
        } else {
            g.setColor(11105297);
            g.fillRect(0, 0, 240, 320);
            drawPanelFrame(79);
            this.drawSprites(3, g);
            this.drawSideButtons(true, false);
            g.drawImage(this.uiImages[4], 90, 316, 40);
            g.setColor(16777215);
            g.drawString(String.valueOf(this.gold), 120, 318, 33);
            int i = 0;
            int x = 5;
            int y = 35;
            g.setColor(9064449);
            // the slots run clockwise around the board
            for (int slot = 0; slot < this.boardPrizes.length; ++slot) {
                if (slot < 6) {
                    x += 30;
                } else if (slot < 11) {
                    y += 30;
                } else if (slot < 16) {
                    x -= 30;
                } else {
                    y -= 30;
                }
                if (slot == this.armorRank) {
                    g.fillRect(x - 1, y, 18, 18);
                }
                if (this.battleMode != 3 || slot != this.armorRank) {
                    this.drawItemIcon(this.boardPrizes[slot] == 13 && this.animFrame > 2 ? 7 + this.animFrame / 3 : this.boardPrizes[slot], x, y);
                }
                if (slot == this.armorRank) {
                    g.setColor(16777215);
                    g.drawRect(x - 2, y - 1, 20, 20);
                }
            }
            if (++this.animFrame > 11) {
                this.animFrame = 0;
            }
            g.setColor(9064449);
            g.fillRect(111, y + 9 + 36, 18, 18);
            this.drawItemIcon(this.boardPrizes[this.armorRank], 112, y + 9 + 36);
            g.setColor(16777215);
            g.drawRect(110, y + 8 + 36, 20, 20);
            this.drawWrappedText(this.message, 20, 245, 16777215, 13);
        }
    }

    private void handlePrizeBoardKey(int key) {
        if (this.battleMode == -1) {
            if (key == -1) {
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
            } else if (key == -2 && this.game.helpLines.length > this.helpPageLines && ++this.selectedIndex > this.game.helpLines.length - this.helpPageLines) {
                this.selectedIndex = (byte)(this.game.helpLines.length - this.helpPageLines);
            }
        }
        if (key == -6 || key == Canvas.KEY_NUM5) {
            this.releaseKey();
            if (this.battleMode == -1) {
                if (this.hasCoins(500)) {
                    this.gold -= 500;
                    this.setPhase(1);
                } else {
                    this.showMessage(String.valueOf(new StringBuffer()
                            .append("kh\u00f4ng \u0111\u1ee7 ti\u1ec1n500, kh\u00f4ng th\u1ec3 tham gia").append(this.labels[91])), 0);
                    screenState = -10;
                    this.boardPrizes = null;
                    this.game.refresh();
                    this.setDelay(500);
                    this.messageTimer = 0;
                    this.open(1, 0);
                }
            } else if (this.battleMode == 0) {
                this.battleMode = 1;
                this.tickLimit = (byte)(GameCanvas.randomInt(20) + 10);
                this.message = "X\u1ed5 s\u1ed1 \u0111ang di\u1ec5n ra.....";
            } else if (this.battleMode > 2) {
                screenState = -10;
                this.boardPrizes = null;
                this.resetSession();
                this.game.refresh();
                this.setPhase(0);
            }
        } else if (key == -7) {
            this.releaseKey();
            if (this.battleMode == -1) {
                this.menuItems = null;
                this.game.helpLines = null;
                screenState = -10;
                this.boardPrizes = null;
            }
        }
    }

    private void updatePrizeBoard() {
        if (this.battleMode != -1 && this.animTick <= this.tickLimit && ++this.step % this.animTick == 0) {
            if (++this.armorRank > this.boardPrizes.length - 1) {
                this.armorRank = 0;
            }
        }
        // During the spin each move lengthens the interval by one step, so the cursor slows until
        // animTick passes tickLimit and it stops.
        if (this.battleMode == 1 && this.step % this.animTick == 0) {
            if (++this.animTick > this.tickLimit) {
                this.battleMode = 2;
                if (this.boardPrizes[this.armorRank] == 13 && GameCanvas.randomInt(100) < 50) {
                    this.battleMode = 1;
                    this.tickLimit += GameCanvas.randomInt(5) + 1;
                }
            }
        }
        if (this.battleMode == 2) {
            int r;
            this.message = "ch\u00fac m\u1eebng b\u1ea1n \u0111\u00e3 chi\u1ebfn th\u1eafng";
            switch (this.boardPrizes[this.armorRank]) {
                case 75: {
                    this.message = String.valueOf(new StringBuffer().append(this.message).append("2danh hi\u1ec7u"));
                    this.teachSkill(75, 2);
                    break;
                }
                case 13: {
                    byte[] petSpecies = new byte[]{0, 15, 29, 44, 57};
                    byte index = (byte)GameCanvas.randomInt(petSpecies.length);
                    this.captureMonster(petSpecies[index], 1, 0);
                    this.message = String.valueOf(new StringBuffer().append(this.message).append("v\u1eadt c\u01b0ng")
                            .append(this.getPetName(petSpecies[index])));
                    break;
                }
                case 16: {
                    r = GameCanvas.randomInt(100) < 50 ? 2 : 16;
                    this.teachSkill(r, 2);
                    this.message = String.valueOf(new StringBuffer().append(this.message).append("2c\u00e1 nh\u00e2n").append(this.getItemName(r)));
                    break;
                }
                case 73: {
                    r = (byte)(GameCanvas.randomInt(29) + 2);
                    this.message = String.valueOf(new StringBuffer().append(this.message).append(r * 10).append("v\u00e0ng\u3002"));
                    this.gold += r * 10;
                    break;
                }
                case 30: {
                    r = (byte)(GameCanvas.randomInt(5) + 40);
                    this.teachSkill(r, 2);
                    this.message = String.valueOf(new StringBuffer().append(this.message).append("2c\u00e1 nh\u00e2n").append(this.getItemName(r)));
                    break;
                }
                case 52: {
                    r = (byte)(GameCanvas.randomInt(13) + 53);
                    this.teachSkill(r, 1);
                    this.message = String.valueOf(new StringBuffer().append(this.message).append("cu\u1ed9n").append(this.getItemName(r)));
                    break;
                }
                default:
                    break;
            }
            this.battleMode = 3;
        }
        if (this.battleMode > 2 && ++this.battleMode > 4) {
            this.battleMode = 3;
        }
    }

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
            // (winCount).
            this.swapsDone = 0;
            this.winCount = 0;
            this.menuItems = new String[]{"lu\u1eadt ch\u01a1i", ""};
            this.columnIndex = 0;
            this.selectedIndex = 0;
            this.armorRank = 0;
            this.battleMode = -1;
            this.helpPageLines = 10;
            this.game.helpLines = null;
            this.game.helpLines = GameCanvas.wrapText(this.loadFirstString("amp"), 202);
        } else if (mode == 1) {
            this.battleMode = 1;
        } else if (mode == 2) {
            this.battleMode = -1;
            this.menuItems = new String[]{"", "x\u1ebfp h\u1ea1ng"};
            this.columnIndex = 1;
            this.helpPageLines = 10;
            this.game.helpLines = null;
            this.game.helpLines = new StringBuffer[5];
            byte i = 0;
            while (i < this.game.helpLines.length) {
                this.game.helpLines[i] = new StringBuffer(String.valueOf(new StringBuffer().append(i + 1)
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
            g.drawString(this.menuItems[this.columnIndex], 120, 4, 17);
            g.drawString(this.columnIndex == 0 ? "gi\u00e1 b\u00e1n:1000"
                    : String.valueOf(new StringBuffer().append("T\u1ed5ng s\u1ed1 chi\u1ebfn th\u1eafng:")
                    .append(GameView.readShortAt(this.player.saveData, 25, 26))), 120, 318, 33);
            if (this.selectedIndex != 0) {
                // Uses directGraphics as render set it for this paint.
                this.directGraphics.drawImage(this.arrowImages[18], 120, 30 + GameCanvas.abs(this.arrowPhase), 17, 180);
            }
            if (this.game.helpLines.length - this.helpPageLines > 0 && this.selectedIndex != this.game.helpLines.length - this.helpPageLines) {
                this.directGraphics.drawImage(this.arrowImages[19], 120, 290 - GameCanvas.abs(this.arrowPhase), 33, 0);
            }
            byte first;
            for (byte i = first = this.selectedIndex; i < first + this.helpPageLines && i < this.game.helpLines.length; i++) {
                g.drawString(String.valueOf(this.game.helpLines[i]), 19, 53 + (i - first) * (18 + (this.columnIndex == 0 ? 4 : 10)), 0);
            }
            this.drawSideButtons(this.columnIndex == 0, true);
            if (++this.arrowPhase > 3) {
                this.arrowPhase = -3;
            }
            return;
        }
        if (this.battleMode == 0) {
            this.drawChoices(120, 152, 4, false);
            drawPanel(0, 0, 34, 240);
            this.drawOutlinedText(String.valueOf(new StringBuffer().append("Chu\u1ed7i chi\u1ebfn th\u1eafng:").append(this.armorRank)), 120, 4, 102397,
                    16777215, 17);
        }
    }

    private void handleChallengeKey(int key) {
        if (this.battleMode == -1) {
            if (key == -1) {
                if (--this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                    return;
                }
            } else if (key == -2 && this.game.helpLines.length > this.helpPageLines) {
                if (++this.selectedIndex > this.game.helpLines.length - this.helpPageLines) {
                    this.selectedIndex = (byte)(this.game.helpLines.length - this.helpPageLines);
                    return;
                }
            } else if (key == -3 || key == -4) {
                this.selectedIndex = 0;
                this.switchMode(this.columnIndex == 0 ? 2 : 0);
            } else {
                if (key == -7) {
                    this.battleMode = -1;
                    this.game.helpLines = null;
                    screenState = -10;
                    return;
                }
                if (this.columnIndex == 0 && (key == -6 || key == Canvas.KEY_NUM5)) {
                    this.battleMode = 1;
                    this.game.helpLines = null;
                    screenState = -10;
                    return;
                }
            }
        } else if (this.battleMode == 0) {
            if (key == -1 || key == -2) {
                this.choiceIndex = this.wrapCursor(this.choiceIndex, 0, 1, key);
                this.releaseKey();
                return;
            }
            if (key == -6 || key == Canvas.KEY_NUM5) {
                if (this.choiceIndex == 0) {
                    this.battleMode = 1;
                } else {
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
            this.enemySpecs = new byte[this.enemyCount][2];
            byte[] speciesPool = new byte[]{0, 1, 2, 3, 4, 5, 6, 14, 15, 16, 17, 18, 19, 20, 28, 29, 30, 31, 32, 33, 34, 35, 43, 44, 45, 46, 47, 48, 49, 57, 58, 59, 60, 61, 62, 63, 64};
            for (byte i = 0; i < this.enemyCount; ++i) {
                this.enemySpecs[i][0] = speciesPool[GameCanvas.randomInt(speciesPool.length)];
                byte k = (byte)(57 + this.winCount);
                this.enemySpecs[i][1] = (byte)(k + (GameCanvas.randomInt(3) - 1));
            }
            this.clearPendingRetreat();
            this.startEncounter();
            this.game.playTrack(9, false);
        }
    }

    private void settle() {
        this.player.saveData[32] = this.armorRank;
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

    private void finishRound(boolean winner) {
        this.finishTraining();
        if (winner) {
            this.game.refresh();
            this.choiceIndex = 0;
            screenState = 70;
            this.battleMode = 0;
            this.menuItems = new String[]{"ti\u1ebfp t\u1ee5c", "r\u1eddi b\u1ecf"};
            ++this.armorRank;
            ++this.winCount;
        } else {
            this.battleMode = -1;
            this.menuItems = null;
            this.clearSelection();
            this.closeMenu();
            this.settle();
        }
    }

    public final void open(int kind, int page) {
        // The replaced screen is kept in returnState so it can be returned to.
        this.returnState = screenState;
        screenState = 101;
        this.purchaseState = -1;
        this.purchasePhase = (byte)page;
        this.shopSource = this.category = (byte)kind;
        this.purchaseType = (byte)(this.category - 1);
        this.shopItemIndex = 0;
        this.setMenuItems(this.category);
        this.shopTexts = null;
        this.readPos = 0;
        this.shopTexts = this.readTextTable(this.loadResource("sms_help"));
    }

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

	private void drawPurchaseConfirm() {
		graphics.setColor(0xA97411);
		graphics.fillRect(0, 0, 240, 320);

		drawSprites(7, graphics);
		// 19 pixels a character; 120 is half of the 240-pixel screen.
		int titleWidth = 19 * menuItems[0].length();
		drawBar(120 - (titleWidth >> 1) - 6, 10, titleWidth + 12);

		drawOutlinedText(menuItems[0], 120, 16, 0, 0xFFFFFF, 17);

		if (purchasePhase == 0 || purchasePhase == 2) {
			drawPanelFrame(150);
		}

		drawWrappedText(shopTexts[category][shopItemIndex], 20, purchasePhase != 0 && purchasePhase != 2 ? 50 : 180, 0xFFFFFF, 14 - (purchasePhase == 0 ? 1 : 2));

		for (byte i = 1; (purchasePhase == 0 || purchasePhase == 2) && i < menuItems.length; i++) {
			if (i == shopItemIndex + 1) {
				drawOutlinedText(menuItems[i], 120, 52 + (i - 1) * 22, 0x0074B7, 0xFFFFFF, 17);
			} else {
				graphics.setColor(0xFFF1C3);
				graphics.drawString(menuItems[i], 120, 50 + (i - 1) * 22, 17);
			}
		}
		// State 3 and the saved state hide only the left (confirm) button. Sending, the success
		// countdown and auto-save hide both.
		boolean showLeftButton = true;
		boolean showRightButton = true;
		if (purchaseState > -1) {
			String prompt = "X\u00e1c nh\u1eadn mua h\u00e0ng?";
			if (purchaseState != 0) {
				if (purchaseState != 1 && purchaseState != 2) {
					if (purchaseState == 3) {
						prompt = String.valueOf(new StringBuffer().append("Kh\u00f4ng th\u1ec3 g\u1eedi tin nh\u1eafn").append(labels[91]));
						showLeftButton = false;
					} else if (purchaseState > 3 && purchaseState < 15) {
						prompt = String.valueOf(new StringBuffer().append("Mua h\u00e0ng \u0111\u00e3 th\u00e0nh c\u00f4ng").append(labels[91]));
						showRightButton = false;
						showLeftButton = false;
					} else if (purchaseState == 15) {
						prompt = "t\u1ef1 \u0111\u1ed9ng l\u01b0u tr\u00f2 ch\u01a1i\u3002";
						showRightButton = false;
						showLeftButton = false;
					} else if (purchaseState > 15) {
						prompt = "l\u01b0u tr\u00f2 ch\u01a1i th\u00e0nh c\u00f4ng\u3002";
						showLeftButton = false;
					}
				} else {
					prompt = "g\u1eedi tin nh\u1eafn...";
					showRightButton = false;
					showLeftButton = false;
				}
			}
			drawMessageBar();
			drawOutlinedText(prompt, 120, 284, 0x451C00, 0xFABD00, 17);
		}
		drawSideButtons(showLeftButton, showRightButton);
	}

	private void advanceTransaction() {
		if (purchaseState == 1) {
			purchaseState = 2;
		} else if (purchaseState == 2) {
			purchaseCount = purchaseAmounts[category][shopItemIndex];
			// one message per unit; stops at the first failed send
			while (purchaseCount != 0 && ScoreUploader.forConnection(game.connection).upload((byte) 0, purchaseType, "0", 0)) {
				purchaseCount--;
			}
			purchaseState = purchaseCount == 0 ? (byte) 4 : (byte) 3;
		}
		if (purchaseState > 3 && purchaseState < 15) {
			if (purchaseState++ == 14) {
				switch (purchaseType) {
					case 0:
						if (shopItemIndex == 0) {
							gold += 20000;
							return;
						}
						if (shopItemIndex == 1) {
							gold += 7000;
							return;
						}
						break;
					case 1:
						if (shopItemIndex == 0) {
							purchaseCount = 30;
						} else if (shopItemIndex == 1) {
							purchaseCount = 12;
						}
						addSkillLevel(75, purchaseCount);
						return;
					case 2:
					case 5:
						screenState = 102;
						learnRounds = 1;
						learnStep = 0;
						memberIndex = (byte) (partySize - 1);
						choiceIndex = -1;
						previewImage = null;
						previewImage = getMonsterImage(party[memberIndex].stats[0]);
						return;
					case 3:
						game.saveData[2] = 2;
						return;
					case 4:
						game.saveData[3] = 1;
						game.saveData[1] = 1;
						player.actors[13].values[4] = 3;
						accessRecord(10, game.saveData, 2);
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

	private void handlePurchaseKey(int key) {
		refreshState();
		if (key != -1 && key != -2 || purchaseState != -1) {
			if (key == -6) {
				if (purchaseState != -1 && purchaseState != 0) {
					return;
				}
				if (shopItemIndex < 3) {
					if (category != 0 || purchasePhase != 0) {
						if (purchaseState != 0) {
							purchaseState = 0;
							return;
						}
						if (category == 2) {
							if (shopItemIndex == 0) {
								purchaseCount = 30;
							} else if (shopItemIndex == 1) {
								purchaseCount = 12;
							} else {
								purchaseCount = 5;
							}
							hasSkill(75);
							if (itemRow != -1 && itemTable[itemCategory][itemRow][1] + purchaseCount > 99) {
								showMessage(String.valueOf(new StringBuffer().append("Mua l\u1ea1i huy hi\u1ec7u th\u00fa c\u01b0ng s\u1ebd \u0111\u1ea1t \u0111\u1ebfn gi\u1edbi h\u1ea1n tr\u00ean").append(labels[91])), 0);
								purchaseState = -1;
								return;
							}
						}
						if (purchasePhase == 2 && shopItemIndex == 2 && category == 0) {
							purchaseType = 5;
							purchaseState = 1;
							return;
						}
						purchaseType = (byte) (category == 0 ? shopItemIndex : category - 1);
						purchaseState = 1;
						return;
					}
					if (shopItemIndex < 2) {
						category = (byte) (shopItemIndex + 1);
						setMenuItems(category);
						shopItemIndex = 0;
						return;
					}
					if (shopItemIndex == 2) {
						purchaseState = 0;
						purchasePhase = 2;
						return;
					}
				} else if (shopItemIndex == 3) {
					screenState = 99;
					if (overlay == null) {
						overlay = new ResultScreen(this);
						return;
					}
				}
			} else if (key == -7) {
				// While sending or counting down (1, 2, 4..15), the key does nothing here. In
				// states 0 and 16 it closes the prompt; after a refusal (3) it goes where it goes
				// from the menu.
				if (purchaseState == 3) {
					purchaseState = -1;
				}
				if (purchaseState != 0 && purchaseState != 16) {
					if (purchaseState == -1) {
						if (purchaseType == 2 && purchasePhase == 1) {
							shopTexts = null;
							purchaseState = -1;
							game.stopMusic();
							// A streak's loss is final once its revival is declined: banked as a leave.
							if (battleMode == 2) {
								finishRound(false);
							}
							endEncounter(false);
							return;
						}
						if (shopSource == 0 && category != 0) {
							if (category != 0) {
								shopItemIndex = 0;
								category = 0;
								setMenuItems(category);
								purchasePhase = 0;
							}
						} else {
							if (player.actors[0].action == 16) {
								menuItems = new String[]{"kh\u00f4ng tr\u1ea3 l\u1eddi", "\u0110\u00e1p l\u1ea1i"};
							}
							screenState = returnState;
							if (screenState == 18) {
								menuItems = new String[]{String.valueOf(new StringBuffer().append(labels[76]).append(labels[97]).append(savedIndex))};
							}
							shopTexts = null;
							purchaseState = -1;
						}
						if (purchaseType == 5) {
							shopTexts = null;
							screenState = -10;
							return;
						}
					}
				} else {
					if (purchaseState == 16) {
						if (purchaseType == 2 && purchasePhase == 1) {
							shopTexts = null;
							purchaseState = -1;
							battleFlags = 0;
							stage = 1;
							activeCreature = party[0];
							enterScreenState();
						} else if (purchaseType == 3 || purchaseType == 4) {
							screenState = returnState;
							shopTexts = null;
							purchaseState = -1;
						}
					}
					purchaseState = -1;
				}
				// The revival offer (phase 1) keeps its phase, so back from it ends at the defeat.
				if (purchasePhase == 2) {
					purchasePhase = 0;
				}
			}
			return;
		}
		shopItemIndex = wrapCursor(shopItemIndex, 0, shopTexts[category].length - 1, key);
	}

	public final boolean isEndingUnlocked() {
		if (game.saveData[3] == 1) {
			return true;
		}
		return false;
	}

	private String[][] readTextTable(byte[] data) {
		String[][] results = new String[100 + data[readPos++]][];
		for (int i = 0; i < results.length; i++) {
			results[i] = readStrings(data);
		}
		return results;
	}

	private void drawLearnSkill() {
		graphics.setColor(0xA97411);
		graphics.fillRect(0, 0, 240, 320);
		drawSprites(7, graphics);
		drawPanelFrame(100);
		graphics.drawImage(previewImage, 120, 130, 33);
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
			assignSkills(party[memberIndex], 1);
			if (screenPhase == 0 && tempIndices != null) {
				choiceIndex = 0;
				menuItems = null;
				menuItems = new String[tempIndices.length];
				for (int i = 0; i < menuItems.length; i++) {
					menuItems[i] = getSkillName(tempIndices[i]);
				}
				learnStep = 2;
				return;
			}
			learnStep = 0;
			screenPhase = 0;
			previewImage = null;
			if (--memberIndex == -1) {
				if (learnRounds == 0) {
					screenState = 101;
					setMenuItems(category);
					if (returnState != -10) {
						shopTexts[category][shopItemIndex] = "Mua th\u00e0nh c\u00f4ng, nh\u1ea5n n\u00fat b\u00ean ph\u1ea3i \u0111\u1ec3 ti\u1ebfp t\u1ee5c chi\u1ebfn \u0111\u1ea5u\u3002";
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
				drawWrappedText(String.valueOf(new StringBuffer().append(labels[129]).append(labels[2]).append(":").append(skillNames[tempIndices[choiceIndex]])), 16, 242, 0xFFFFFF, 13);
			} else {
				drawWrappedText("B\u1ea1n c\u00f3 ch\u1eafc ch\u1eafn mu\u1ed1n h\u1ecdc k\u1ef9 n\u0103ng n\u00e0y?", 16, 242, 0xFFFFFF, 13);
			}
			drawChoices(120, 140, 4, true);
		}
	}

	private void handleLearnKey(int key) {
		if (choiceIndex == -1) {
			return;
		}
		refreshState();
		if (key == -2 && choiceIndex < menuItems.length - 1) {
			choiceIndex++;
			return;
		}
		if (key == -1 && choiceIndex > 0) {
			choiceIndex--;
			return;
		}
		if (key == -6 || key == Canvas.KEY_NUM5 || key == -5) {
			if (learnStep == 2) {
				menuItems = new String[]{labels[112], labels[113]};
				chosenSkill = choiceIndex;
				choiceIndex = 0;
				learnStep = 3;
				return;
			}
			if (learnStep == 3) {
				if (menuItems[choiceIndex].equals(labels[113])) {
					addSkillTo(party[memberIndex], tempIndices[chosenSkill]);
					choiceIndex = -1;
					learnStep = 0;
					screenPhase = 0;
					previewImage = null;
					if (--memberIndex == -1) {
						if (learnRounds == 0) {
							screenState = 101;
							setMenuItems(category);
							if (returnState != -10) {
								shopTexts[category][shopItemIndex] = "Mua th\u00e0nh c\u00f4ng, nh\u1ea5n n\u00fat b\u00ean ph\u1ea3i \u0111\u1ec3 ti\u1ebfp t\u1ee5c chi\u1ebfn \u0111\u1ea5u\u3002";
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
					menuItems[i] = getSkillName(tempIndices[i]);
				}
				choiceIndex = 0;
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
		System.gc();
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(0x00FF00);
		graphics.drawString(String.valueOf(new StringBuffer().append("rState=").append(screenState).append(",M:")
				.append((Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024L).append("/")
				.append(Runtime.getRuntime().freeMemory() / 1024L)), 1, 1, 20);
		switch (debugMode) {
			case 1:
				graphics.drawString(String.valueOf(new StringBuffer().append("4<").append(debugIndex).append("  ").append(areaNames[debugIndex]).append(">6")), 20, 20, 20);
				graphics.drawString("m\u1eb7c \u0111\u1ecbnh l\u00e0 c\u1eeda \u0111\u1ea7u ti\u00ean", 20, 40, 20);
				return;
			case 2:
				graphics.drawString("qu\u00e1i v\u1eadt \u0111\u1ecba ph\u01b0\u01a1ng", 20, 20, 20);
				graphics.drawString(String.valueOf(new StringBuffer().append("4<").append(monsterNames[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 40, 20);
				graphics.drawString(String.valueOf(new StringBuffer().append("2   l\u1edbp").append(debugValue).append("   8")), 20, 60, 20);
				return;
			case 3:
				graphics.drawString(String.valueOf(new StringBuffer().append("4<").append(itemNames[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 20, 20);
				graphics.drawString(String.valueOf(new StringBuffer().append("2   s\u1ed1 l\u01b0\u1ee3ng").append(debugValue).append("   8")), 20, 40, 20);
				return;
			case 4:
				graphics.drawString(String.valueOf(new StringBuffer().append("4<").append(monsterNames[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 20, 20);
				graphics.drawString(String.valueOf(new StringBuffer().append("2   l\u1edbp").append(debugValue).append("   8")), 20, 40, 20);
				return;
			case 5:
				graphics.drawString(String.valueOf(new StringBuffer().append("4<").append(debugEntries[debugIndex]).append(":").append(debugIndex).append(">6")), 20, 20, 20);
				return;
			default:
				for (byte i = 1; i < debugMenu.length; i++) {
					graphics.drawString(debugMenu[i], 10, 20 + i * 18, 20);
				}
				if (noEncounterMode == 0) {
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
				case Canvas.KEY_NUM0:
					noEncounterMode ^= 1;
					break;
				case Canvas.KEY_NUM1:
					debugEntries = areaNames;
					debugMode = 1;
					break;
				case Canvas.KEY_NUM3:
					debugMode = 3;
					debugEntries = itemNames;
					break;
				case Canvas.KEY_NUM5:
					debugMode = 5;
					debugEntries = new String[recipeTable.length];
					for (int i = 0; i < debugEntries.length; i++) {
						debugEntries[i] = String.valueOf(new StringBuffer().append(getPetName(recipeTable[i][0])).append("c\u00f4ng th\u1ee9c"));
					}
					break;
				case Canvas.KEY_NUM7:
					startEnding();
					break;
				case Canvas.KEY_NUM9:
					addSkillLevel(51, 1);
					break;
				default:
					break;
			}
			if (keyCode == -7) {
				closeMenu();
				debugMode = -1;
				debugIndex = 0;
				debugValue = 0;
				return;
			}
		} else if (debugMode > 0) {
			// Keys -6, KEY_NUM5 and -5 apply the selected entry.
			if (keyCode == -6 || keyCode == Canvas.KEY_NUM5 || keyCode == -5) {
				switch (debugMode) {
					case 1:
						player.enterArea((byte) debugIndex, (byte) (debugValue % warpPoints[debugIndex].length));
						game.refresh();
						screenState = -10;
						return;
					case 2:
						enemySpecs = new byte[1][2];
						enemySpecs[0][0] = (byte) debugIndex;
						enemySpecs[0][1] = (byte) debugValue;
						game.playTrack(8, false);
						setPendingRetreat();
						startEncounter();
						return;
					case 3:
						teachSkill(debugIndex, debugValue);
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

	// jump to the ending sequence: the debug screen's key 7, and the last trainer beaten
	private void startEnding() {
		enemyCount = 10;
		player.textLines = GameCanvas.wrapText(creditsText, 221);
		player.lineOffset = 0;
		player.lineIndex = 0;
		backgroundImages = new Image[7];
		for (byte i = 0; i < backgroundImages.length; i++) {
			backgroundImages[i] = GameCanvas.loadImage(String.valueOf(new StringBuffer().append("/end/").append(i + 1).append(".png")));
		}
		menuItems = null;
		scrollOffset = 0;
		savedIndex = 0;
		selectedIndex = 0;
		columnIndex = 0;
		screenState = 51;
	}

	private void handleCheatKey(int key) {
		if (screenState != 97) return;

		if (cheatProgress < cheatCode.length) {
			if (cheatCode[cheatProgress] == key) //如果输入与当前步骤匹配，则推进到下一步。
				cheatProgress++;
			else cheatProgress = 0; //如果输入错误，则重置序列。
			return;
		}

		if (key == -6 && cheatProgress == cheatCode.length) {//检测到最终确认键
			cheatEnabled = !cheatEnabled; //切换作弊状态。

			cheatProgress = 0; //重置，以便能再次输入。
		} else {
			cheatProgress = 0; //错误的最终键，重置序列。
		}
	}

	/**
	 * Per-frame battle work, called from updateGame. battleLoadStage counts the battle loading stages:
	 * 0 builds the foes, 1 loads the images, 2 marks them ready, 3 is done (the -30, -50 and -60
	 * phases wait for 3). State -40 (foe shown) sends out the lead pet, -70 resolves what is
	 * pending, -86 (foe fled) and -15 (victory) end at step 100, and -11 goes back to the map
	 * once its fade is drawn.
	 */
	public final void updateBattle() {
		if (screenState == -30 || screenState == -50 || screenState == -60) {
			if (battleLoadStage == 0) {
				setupBattle();
				attacker = party[0];
				defender = selectedUnit;
				battleLoadStage = 1;
			} else if (battleLoadStage == 1) {
				selectedIndex = 0;
				loadSkillIcon();
				loadTargetImage();
				loadSelectIcon(true);
				battleLoadStage = 2;
			} else if (battleLoadStage == 2) {
				battleLoadStage = 3;
			}
		} else if (screenState == -40) {
			if (++step >= 10) {
				startBattle();
				battleLoadStage = 1;
			}
		} else if (screenState == -70) {
			resolvePending();
		} else if ((screenState == -86 || screenState == -15) && step == 100) {
			// The foe fled, or the victory's rewards are shared out: back to the map.
			finishBattle();
			// The last area's trainer beaten: the ending, or the purchase that unlocks it.
			if (player.selection > 0 && player.actors[player.selection].values[4] == 7
					&& player.areaIndex == areaData.length - 1) {
				if (isEndingUnlocked()) {
					startEnding();
				} else {
					open(5, 0);
				}
			}
		} else if (screenState == -11) {
			if (step >= 4) {
				// Back to the map with its music; a won streak fight goes on in finishRound.
				enterLevel(game.sceneTrack, true);
			}
		}
	}

	private void endTurn() {
		// The player's side has acted (an item from the bag, or a new foe): the lead and the foe
		// are shown again and the bag's list mode ends; the screen stays on the turn begun.
		listMode = 0;
		selectedIndex = 0;
		loadSkillIcon();
		loadTargetImage();
	}

	private void enterState() {
		openItemList();
	}

	private void returnToMap() {
		player.actors[0].action = 0;
		closeMenu();
	}

	private void clearBattle() {
		battleFlags = 0;
		mode = 0;
		phase = 0;
		battleType = 0;
		enemyCount = 0;
		units = null;
	}

	private void recordCapture() {
		// 2 marks the species as caught in the encyclopedia.
		discovered[selectedUnit.stats[0]] = 2;
	}

	private void resetCounters() {
		spriteOffsetX = 0;
		spriteOffsetY = 0;
		step = 0;
	}

	private void returnToGameMenu() {
		// Back to the in-game menu; the caller puts the cursor on the row it came from.
		monsterImages[0] = null;
		screenState = 97;
		columnIndex = 0;
		listMode = 0;
		choiceIndex = -1;
		setMenu(0);
	}

	private void endBattle() {
		player.actors[0].action = 0;
		clearBattle();
	}

	private void resetField() {
		resetCounters();
		direction = 0;
		matchupSkill = -1;
		confirmFlag = 0;
		bonusFlag = 0;
		for (int i = 0; i < partySize; i++) {
			party[i].status = new byte[1][3];
			party[i].status[0][0] = 6;
		}
	}

	private void endEncounter(boolean won) {
		endBattle();
		resetField();
		if (won) {
			closeMenu();
			return;
		}
		releaseImages();
		screenState = 60;
	}

	private void finishBattle() {
		endBattle();
		resetField();
		closeMenu();
	}

	private void resumeScene() {
		listMode = 0;
		choiceIndex = -1;
		screenState = -10;
	}

	private void refreshState() {
		game.refresh();
	}

	private void releaseImages() {
		monsterImages[0] = null;
		monsterImages[1] = null;
		cachedImage = null;
		icons[2] = null;
		battleLoadStage = 0;
	}

	private void resetImageCache() {
		// Only the pet's picture: in a battle the foe's (monsterImages[1]) stays on show.
		monsterImages[0] = null;
		battleLoadStage = 0;
		if (screenState == 35 || screenState == 45) {
			refreshLeadIcon();
		}
	}

	private void refreshSkillList() {
		// Keeps the cursor inside the shortened category after a row is removed.
		if (selectedIndex >= categoryCounts[itemCategory] && selectedIndex > 0) {
			selectedIndex--;
		}
		if (scrollOffset > selectedIndex) {
			scrollOffset = selectedIndex;
		}
	}

	// 2.dat entry 2: the item ids each shop kind (openShop 0..5) offers; row 0 (selling) is
	// rebuilt from the bag by rebuildSpawnTable.
	public byte[][] spawnTable;
	// 2.dat entry 3: prices; row 0 items 0..49, row 1 recipes, row 2 badges (rebuildPriceTable).
	public short[][] costTable;
	// 2.dat entry 4: the treasure chest; row 0 prize ids, row 1 their weights.
	public byte[][] skillTable;
	// Debug screen (state 22): [0] the key-0 line when noEncounterMode is 1, then the key list.
	private String[] debugMenu = {"0\u3001ch\u1ebf \u0111\u1ed9 kh\u00f4ng ch\u1ea1m tr\u00e1n",
			"1\u3001ch\u1ecdn b\u1ea3n \u0111\u1ed3", "3\u3001l\u1ea5y v\u1eadt ph\u1ea9m", "5\u3001c\u00f4ng th\u1ee9c",
			"7\u3001xem k\u1ebft th\u00fac", "\u2190\u3001b\u1eaft qu\u00e1i v\u1eadt", "\u2191\u3001qu\u00e1i v\u1eadt \u0111\u1ecba ph\u01b0\u01a1ng",
			"\u2192\u3001th\u00eam 1000 v\u00e0ng", "\u2193\u3001th\u00eam v\u1eadt ph\u1ea9m"};
	// Ending credits (state 51), wrapped by GameCanvas.wrapText.
	private String creditsText = "V\u01b0\u01a1ng qu\u1ed1c th\u00fa c\u01b0ng# #C\u1ea3m \u01a1n b\u1ea1n \u0111\u00e3 \u0111\u1ed3ng h\u00e0nh c\u00f9ng c\u00e1c th\u00fa c\u01b0ng \u0111\u1ebfn cu\u1ed1i cu\u1ed9c h\u00e0nh tr\u00ecnh. V\u01b0\u01a1ng qu\u1ed1c \u0111\u00e3 tr\u1edf l\u1ea1i b\u00ecnh y\u00ean.# #H\u1eb9n g\u1eb7p l\u1ea1i!";
	// Guess game difficulty picker (state 69, drawSelectMode): [0] names, [1] texts; one per
	// config[2] / config[4] column.
	private String[][] descriptions = {
			{"D\u1ec5", "Th\u01b0\u1eddng", "Kh\u00f3", "R\u1ea5t kh\u00f3"},
			{"M\u1ed9t qu\u00e1i v\u1eadt, th\u1eafng 5 l\u1ea7n li\u00ean ti\u1ebfp \u0111\u1ec3 nh\u1eadn th\u01b0\u1edfng.",
			 "Hai qu\u00e1i v\u1eadt, th\u1eafng 7 l\u1ea7n li\u00ean ti\u1ebfp \u0111\u1ec3 nh\u1eadn th\u01b0\u1edfng.",
			 "Ba qu\u00e1i v\u1eadt, th\u1eafng 10 l\u1ea7n li\u00ean ti\u1ebfp \u0111\u1ec3 nh\u1eadn th\u01b0\u1edfng.",
			 "Ba qu\u00e1i v\u1eadt, \u0111\u1ea3o nhanh h\u01a1n, th\u1eafng 10 l\u1ea7n li\u00ean ti\u1ebfp \u0111\u1ec3 nh\u1eadn th\u01b0\u1edfng."}};
	// Pet detail, stats tab (drawStats): one text per row.
	private String[] statDescriptions = {
			"M\u00e1u: h\u1ebft m\u00e1u th\u00ec th\u00fa c\u01b0ng kh\u00f4ng chi\u1ebfn \u0111\u1ea5u \u0111\u01b0\u1ee3c.",
			"\u0110i\u1ec3m k\u1ef9 n\u0103ng: t\u1ed1n khi d\u00f9ng k\u1ef9 n\u0103ng.",
			"L\u1edbp: t\u0103ng khi \u0111\u1ee7 kinh nghi\u1ec7m, c\u00e1c ch\u1ec9 s\u1ed1 t\u0103ng theo.",
			"Nhanh nh\u1eb9n: quy\u1ebft \u0111\u1ecbnh ai \u0111\u00e1nh tr\u01b0\u1edbc.",
			"S\u1ee9c m\u1ea1nh: c\u00e0ng cao s\u00e1t th\u01b0\u01a1ng c\u00e0ng l\u1edbn.",
			"Ph\u00f2ng th\u1ee7: gi\u1ea3m s\u00e1t th\u01b0\u01a1ng ph\u1ea3i nh\u1eadn.",
			"Thu\u1ed9c t\u00ednh ch\u00ednh: h\u1ec7 c\u1ee7a th\u00fa c\u01b0ng.",
			"Thu\u1ed9c t\u00ednh ph\u1ee5: h\u1ec7 th\u1ee9 hai, n\u1ebfu c\u00f3.",
			"H\u1ea1ng sao c\u1ee7a th\u00fa c\u01b0ng.",
			"Trang thi\u1ebft b\u1ecb \u0111ang mang."};

	// Reloads monsterImages[0], the picture of the pet on the current row of the party list or,
	// in list mode 3, the storage list; both lists draw only while it is loaded. Back from the
	// detail screen (55) the row is the one saved in savedIndex. A pet just sent into a battle
	// (list mode 1) is the lead, shown by the battle from here on.
	private void updateList() {
		Unit[] list = listMode == 3 ? storedPets : party;
		byte row = screenState == 55 ? savedIndex : listMode == 1 ? 0 : selectedIndex;
		if (row < 0 || list[row] == null) {
			row = 0;
		}
		if (list[row] != null) {
			monsterImages[0] = null;
			monsterImages[0] = getMonsterImage(list[row].stats[0]);
		}
	}

	// The healer's fee (coinCount) has been taken; the heal follows when the map scene sees the
	// answer (finishTraining), so this only reports the payment.
	private void applyPurchase() {
		showMessage(String.valueOf(new StringBuffer().append("m\u1ea5t ti\u1ec1n").append(coinCount)), 1);
	}

	// Called first by loadData: frees the old tables before "hello" is read again, then reads the
	// shop and chest tables of 2.dat (each entry is parsed from its own start).
	private void prepareLoad() {
		releaseData();
		System.gc();
		readPos = 0;
		spawnTable = readByteArray2(loadDataEntry(2));
		readPos = 0;
		costTable = readShortArray2(loadDataEntry(3));
		readPos = 0;
		skillTable = readByteArray2(loadDataEntry(4));
		// The skills a pet learns by tier and element (buildSkillChoices), needed by every new Unit.
		readPos = 0;
		levelChoiceTable = readByteArray2(loadDataEntry(7));
		readPos = 0;
		dropTable = readByteArray3(loadDataEntry(6));
	}

	// Back to page 0 of the in-game menu (state 97) from a screen it opened; reload true
	// rebuilds the entries, the row in selectedIndex is kept.
	private void restoreMenu(boolean reload) {
		screenState = 97;
		columnIndex = 0;
		confirmFlag = 0;
		choiceIndex = -1;
		if (reload) {
			setMenu(0);
		}
	}

	// Help pages of the title menu: lines shown per page (GameCanvas.openHelp sets 11).
	public byte linesPerPage = 11;
	// 0 while GameCanvas shows a two-choice prompt (music, new game), -1 otherwise.
	public byte promptIndex = -1;
	// Rectangles of /uiimage.png (2.dat entry 1), stored 100 below their pixel values.
	public byte[][] uiRects;
	// Set to 1 when the score screen should hand back to the map instead of the purchase menu.
	public byte pendingFlag = 0;

	public GameView(GameCanvas game) {
		this.game = game;
		// The title screens already use the labels (new game prompt, loading screen).
		readPos = 0;
		labels = readStrings(loadDataEntry(0));
		// The help pages of the title menu already draw title bars from the UI sheet.
		prepareUi();
		uiImages = cutImages("/uiimage.png", uiRects, 0, uiRects.length);
		icons = new Image[5];
		monsterImages = new Image[2];
		// The panel behind the pet picture of the lists and the encyclopedia; never released.
		backgroundImage = GameCanvas.loadImage("/12.png");
		// The star rank of drawStars: two of the /uiImage icons that no other code draws.
		starFilled = GameCanvas.loadImage("/uiImage/13.png");
		starBigImage = GameCanvas.loadImage("/uiImage/14.png");
	}

	/**
	 * Loads the skill effect images from to to, and the "hello" tables of the game.
	 */
	public final void setup(int from, int to) {
		loadEffectImages(from, to);
		loadData();
	}

	/**
	 * The per-frame update of the screens that move without a key. It runs before the frame is
	 * painted.
	 */
	public final void updateGame() {
		switch (screenState) {
		case 69:
			updateGuessGame();
			break;
		case -10:
		case 70:
			if (switchMode(-1)) {
				startRound();
			}
			break;
		case 71:
			updatePrizeBoard();
			break;
		case 99:
			overlay.update();
			break;
		case 100:
			// render sets step 1 once the saving message is on screen.
			if (step == 1) {
				resetSession();
				step = 0;
				screenState = 97;
				showMessage(String.valueOf(new StringBuffer().append(labels[87]).append(labels[126])), 0);
			}
			break;
		case 101:
			advanceTransaction();
			break;
		default:
			if (screenState <= -11) {
				updateBattle();
			}
			break;
		}
	}

	/**
	 * Back to the title menu (GameCanvas state 40). The title art is loaded again when it was
	 * released for the game.
	 */
	public final void openMainMenu() {
		if (game.flashImages == null) {
			game.loadResources();
		}
		screenState = 0;
		promptIndex = -1;
		menuItems = new String[] {"Ti\u1ebfp t\u1ee5c", "Tr\u00f2 ch\u01a1i m\u1edbi", "\u00c2m thanh", "Tr\u1ee3 gi\u00fap",
				"Gi\u1edbi thi\u1ec7u", "Tho\u00e1t", "\u0110i\u1ec3m tr\u00f2 ch\u01a1i", "Th\u00eam tr\u00f2 ch\u01a1i"};
		game.enterMenu();
	}

	/**
	 * Reopens the in-game menu (state 97) on page page, e.g. after the help pages.
	 */
	public final void openPauseMenu(int page) {
		screenState = 97;
		columnIndex = (byte) page;
		selectedIndex = 1;
		confirmFlag = 0;
		setMenu(page);
	}

	/**
	 * The canvas hands the frames back to the game after the help pages.
	 */
	public final void resumeGame() {
		game.screenState = 30;
		game.helpLines = null;
		releaseKey();
	}

	/**
	 * Reads the rectangles of the UI sheet and the layout of drawSprites, once.
	 */
	public final void prepareUi() {
		if (uiRects == null) {
			readPos = 0;
			uiRects = readByteArray2(loadDataEntry(1));
		}
		if (uiLayouts == null) {
			readPos = 0;
			uiLayouts = readShortArray3(loadDataEntry(8));
		}
	}

	/**
	 * A new game overwrites the saved one: every record slot is reset and the empty slots are
	 * read back, then the hero starts at the first entry of area 0.
	 */
	public final void startNewGame(boolean inGame) {
		accessRecord(0, null, 3);
		initBattle();
		gold = 1000;
		player = new Player(this);
		player.enterArea((byte) 0, (byte) 0);
		// The first pet is a gift (source 1), the first species of the first element group.
		captureMonster(0, 5, 1);
		enterGame();
	}

	/**
	 * Reads the saved game (records 4 to 9); with no saved game a new one starts.
	 */
	public final void loadSavedGame(boolean inGame) {
		byte[] data = accessRecord(7, null, 1);
		if (data[0] == -1) {
			startNewGame(inGame);
			return;
		}
		initBattle();
		player = new Player(this);
		System.arraycopy(data, 0, player.saveData, 0, player.saveData.length);
		int at = player.saveData.length;
		gold = (data[at] & 0xff) << 24 | (data[at + 1] & 0xff) << 16 | (data[at + 2] & 0xff) << 8 | data[at + 3] & 0xff;
		player.enterArea(player.saveData[0], (byte) -1);
		enterGame();
	}

	private void enterGame() {
		game.helpLines = null;
		menuItems = null;
		// No streak round or prize spin is pending in a game just loaded or begun.
		battleMode = -1;
		screenState = -10;
		game.screenState = 30;
	}

	/**
	 * Saves the game: storage, party, items, recipes, seen flags, and record 7 (the map save
	 * bytes, then the gold as a big-endian int).
	 */
	public final void resetSession() {
		saveTeam(0);
		saveTeam(1);
		saveFormation();
		saveExtra();
		saveFlags();
		int at = player.saveData.length;
		byte[] data = new byte[at + 4];
		System.arraycopy(player.saveData, 0, data, 0, at);
		for (int i = 0; i < 4; i++) {
			data[at + i] = (byte) (gold >> (24 - 8 * i));
		}
		accessRecord(7, data, 2);
	}

	/**
	 * The purchase menu as it is first shown: category cat, phase phase, idle.
	 */
	public final void resetPosition(int cat, int phase) {
		category = (byte) cat;
		purchasePhase = (byte) phase;
		purchaseState = -1;
		setMenuItems(cat);
	}

	/**
	 * n characters stored as two bytes each, low byte first.
	 */
	public static String decodeString(byte[] data, int offset, byte n) {
		char[] chars = new char[n];
		for (int i = 0; i < n; i++) {
			chars[i] = (char) (data[offset + 2 * i] & 0xff | (data[offset + 2 * i + 1] & 0xff) << 8);
		}
		return new String(chars);
	}

	public static Image cropImage(Image image, int x, int y, int width, int height) {
		return Image.createImage(image, x, y, width, height, 0);
	}

	/**
	 * A hint in the bottom right corner, e.g. the skip key of the title animation.
	 */
	public final void drawHint(String text, int y) {
		drawOutlinedText(String.valueOf(new StringBuffer().append("0 ").append(text)), 236, y, 0, 0xFFFFFF, 40);
	}

	/**
	 * One line of a short message in the colour already set, centred above the message area.
	 */
	public final void drawText(String text) {
		graphics.drawString(text, 120, 150, 17);
	}

	/**
	 * The backdrop of a message box outside battles: a translucent band over the bottom 84
	 * pixels.
	 */
	public final void drawMessageBackground() {
		directGraphics.setARGBColor(0xA0000000);
		graphics.fillRect(0, 236, 240, 84);
	}

	/**
	 * The one-line bar behind the prompt of the purchase menu (text at y 284).
	 */
	public final void drawMessageBar() {
		drawPanel(0, 278, 30, 240);
	}
}
