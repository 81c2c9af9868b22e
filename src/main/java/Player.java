import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map scene (state -10): the tiles of the current area, the hero and the people in it. The
 * hero steps one 24-pixel tile per arrow key; confirm talks to the person in front. Tables come
 * from GameView's "hello" data (mapTiles, areaData, npcData, warpPoints, questTexts).
 */
public final class Player {
	/**
	 * One person on the map. values is the person's npcData row (the hero gets its own):
	 * x, y, direction (0 down, 1 up, 2 left, 3 right), first sprite frame, kind, parameter, text,
	 * level. action is 0 while walking; 8 talking, 16 the healer's question, 11 answered,
	 * 15 in a battle. (GameView.handleKey shifts the cursor by 2 while it is 22: not the storage camp,
	 * whose two-entry menu it reads with the cursor as it is.)
	 */
	public static final class Actor {
		public byte action = 0;
		public short[] values;

		public Actor(short[] values) {
			this.values = values;
		}
	}

	public static Graphics graphics;
	public GameView view;
	public Actor[] actors;
	/**
	 * Saved with the game: [0] area, [1] x, [2] y, [3] direction, [4] area of the last healer.
	 * [16] to [32] are kept for GameView (catch, guess game and streak counters).
	 */
	public byte[] saveData = new byte[40];
	public byte areaIndex;
	/** 1 while a dialog is open, 2 when the hero walks. */
	public byte stage = 2;
	/** The person being talked to, -1 for none. */
	public byte selection = -1;
	/** 1 when the shop was opened from a battle, 0 from the map. */
	public byte shopFromBattle = 0;
	/** 1 while a repellent keeps wild pets away, until the area changes. */
	public byte dodgeState = 0;
	public byte priceLevel = 0;
	public byte healedFlag = 0;
	public byte secretFound = 0;
	public StringBuffer[] textLines;
	public int lineOffset;
	public int lineIndex;

	private Image[] tiles;
	private Image people;
	private int kindOffset;

	public Player(GameView view) {
		this.view = view;
		actors = new Actor[1];
		actors[0] = new Actor(new short[] { 0, 0, 0, 0, -1, 0, 0, 0 });
	}

	/**
	 * Enters area at entry point entry (warpPoints[area][entry]); entry -1 keeps the position
	 * stored in saveData (a loaded game).
	 */
	public final void enterArea(byte area, byte entry) {
		areaIndex = area;
		saveData[0] = area;
		byte[] data = view.areaData[area];
		kindOffset = 8 + data[6];
		tiles = null;
		tiles = view.loadIcons(data, data[7 + data[6]], kindOffset, false);
		if (people == null) {
			people = view.loadTileImage(15);
		}
		priceLevel = data[4];
		secretFound = data[5];
		dodgeState = 0;

		Actor hero = actors[0];
		hero.action = 0;
		short[][] npcs = view.npcData[area];
		actors = new Actor[npcs.length + 1];
		actors[0] = hero;
		for (int i = 0; i < npcs.length; i++) {
			actors[i + 1] = new Actor(npcs[i]);
		}
		if (entry >= 0) {
			hero.values[0] = view.warpPoints[area][entry][0];
			hero.values[1] = view.warpPoints[area][entry][1];
		} else {
			hero.values[0] = saveData[1];
			hero.values[1] = saveData[2];
			hero.values[2] = saveData[3];
		}
		savePosition();
		stage = 2;
		selection = -1;
		view.titleTimer = 0;
		view.game.sceneTrack = data[0];
		view.game.playTrack(data[0], false);
	}

	/** Item kind 1 is the repellent. */
	public final void applyItem(int kind, byte itemId) {
		if (kind == 1) {
			dodgeState = 1;
		}
	}

	/** Back to the first entry of the area of the last healer. */
	public final void returnToHealer() {
		enterArea(saveData[4], (byte) 0);
	}

	private void savePosition() {
		saveData[1] = (byte) actors[0].values[0];
		saveData[2] = (byte) actors[0].values[1];
		saveData[3] = (byte) actors[0].values[2];
	}

	private void update() {
		Actor hero = actors[0];
		// A spoken line ends with its message.
		if (hero.action == 8 && view.messageTimer == 0) {
			hero.action = 0;
		}
		// The healer's question was answered. Stage 2 means no, so the party is healed only on yes.
		if (hero.action == 11) {
			if (stage != 2) {
				view.finishTraining();
			}
			view.menuItems = null;
			hero.action = 0;
		}
		if (hero.action == 0) {
			stage = 2;
			selection = -1;
		}
		if (healedFlag == 1) {
			saveData[4] = areaIndex;
			healedFlag = 0;
		}
	}

	public final void render(Graphics g) {
		graphics = g;
		update();
		drawMap();
		if (actors[0].action == 16) {
			GameView.drawPanel(0, 236, 84, 240);
			GameView.drawWrappedText(view.questTexts[actors[selection].values[6]], 8, 240, 0xFFFFFF, 13);
			// The two answers above the box; the cursor is the one GameView's menu key handler moves.
			GameView.drawPanel(60, 176, 56, 120);
			for (int i = 0; i < view.menuItems.length; i++) {
				graphics.setColor(i == view.choiceIndex ? 0xFFFF00 : 0xFFFFFF);
				graphics.drawString(view.menuItems[i], 120, 182 + 24 * i, 17);
			}
		}
		view.drawAreaTitle();
	}

	/**
	 * The ending's credits: textLines scroll up one pixel a call from the bottom to y top. With
	 * showMap the area is drawn behind them.
	 */
	public final void render(Graphics g, int top, boolean showMap) {
		graphics = g;
		if (showMap) {
			drawMap();
		}
		if (textLines == null) {
			return;
		}
		lineOffset++;
		if (300 - lineOffset < top - 20) {
			lineIndex++;
			lineOffset -= 20;
		}
		graphics.setClip(0, top, 240, 300 - top);
		graphics.setColor(0xFFFFFF);
		for (int i = lineIndex; i < textLines.length; i++) {
			int y = 300 - lineOffset + (i - lineIndex) * 20;
			if (y > 300) {
				break;
			}
			graphics.drawString(String.valueOf(textLines[i]), 120, y, 17);
		}
		graphics.setClip(0, 0, 240, 320);
	}

	private void drawMap() {
		byte[][] cells = view.mapTiles[areaIndex];
		int width = cells[0].length * 24;
		int height = cells.length * 24;
		// The view follows the hero and stops at the edges; a small area is centred.
		int left = width <= 240 ? width - 240 >> 1 : clamp(actors[0].values[0] * 24 + 12 - 120, width - 240);
		int top = height <= 320 ? height - 320 >> 1 : clamp(actors[0].values[1] * 24 + 12 - 160, height - 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		for (int row = 0; row < cells.length; row++) {
			for (int col = 0; col < cells[row].length; col++) {
				int x = col * 24 - left;
				int y = row * 24 - top;
				if (x > -24 && x < 240 && y > -24 && y < 320) {
					graphics.drawImage(tiles[cells[row][col]], x, y, 20);
				}
			}
		}
		int columns = people.getWidth() / 24;
		for (int i = 0; i < actors.length; i++) {
			short[] v = actors[i].values;
			int frame = v[3] + v[2];
			int x = v[0] * 24 - left;
			int y = v[1] * 24 - top;
			graphics.setClip(x, y, 24, 24);
			graphics.drawImage(people, x - frame % columns * 24, y - frame / columns * 24, 20);
			graphics.setClip(0, 0, 240, 320);
		}
	}

	private static int clamp(int value, int max) {
		return value < 0 ? 0 : value > max ? max : value;
	}

	private int actorAt(int x, int y) {
		for (int i = 1; i < actors.length; i++) {
			if (actors[i].values[0] == x && actors[i].values[1] == y) {
				return i;
			}
		}
		return -1;
	}

	// Arrows walk, -5 and KEY_NUM5 talk, the soft keys open the game menu.
	public final void handleKey(int key) {
		Actor hero = actors[0];
		if (hero.action == 16) {
			view.handleKey();
			return;
		}
		if (hero.action != 0) {
			return;
		}
		if (key == -6 || key == -7) {
			view.resetGame();
			return;
		}
		if (key == -5 || key == Canvas.KEY_NUM5) {
			talk();
			return;
		}
		// One step per three frames while an arrow is held.
		if (key > -1 || key < -4 || view.game.checkCooldown()) {
			return;
		}
		// Keys -1 up, -2 down, -3 left, -4 right give directions 1, 0, 2, 3.
		byte dir = (byte) (key == -1 ? 1 : key == -2 ? 0 : -key - 1);
		hero.values[2] = dir;
		int x = hero.values[0] + (dir == 2 ? -1 : dir == 3 ? 1 : 0);
		int y = hero.values[1] + (dir == 1 ? -1 : dir == 0 ? 1 : 0);
		byte[][] cells = view.mapTiles[areaIndex];
		byte[] data = view.areaData[areaIndex];
		if (x < 0 || y < 0 || y >= cells.length || x >= cells[y].length || data[kindOffset + cells[y][x]] == 1
				|| actorAt(x, y) != -1) {
			savePosition();
			return;
		}
		hero.values[0] = (short) x;
		hero.values[1] = (short) y;
		savePosition();
		short[][] warps = view.warpPoints[areaIndex];
		for (int i = 0; i < warps.length; i++) {
			if (warps[i][0] == x && warps[i][1] == y && warps[i][2] >= 0) {
				enterArea((byte) warps[i][2], (byte) warps[i][3]);
				return;
			}
		}
		// Grass: a wild pet of the area may attack, unless a repellent works or debug mode is set.
		if (data[kindOffset + cells[y][x]] == 2 && view.noEncounterMode == 0 && dodgeState == 0
				&& GameCanvas.randomInt(100) < data[1]) {
			view.enemySpecs = new byte[1][2];
			view.rollDrop(areaIndex, view.enemySpecs[0]);
			view.game.playTrack(8, false);
			view.setPendingRetreat();
			view.startEncounter();
		}
	}

	private void talk() {
		Actor hero = actors[0];
		short[] v = hero.values;
		int i = actorAt(v[0] + (v[2] == 2 ? -1 : v[2] == 3 ? 1 : 0), v[1] + (v[2] == 1 ? -1 : v[2] == 0 ? 1 : 0));
		if (i == -1) {
			return;
		}
		selection = (byte) i;
		short[] npc = actors[i].values;
		// The person turns to face the hero.
		npc[2] = (short) (v[2] == 0 ? 1 : v[2] == 1 ? 0 : v[2] == 2 ? 3 : 2);
		switch (npc[4]) {
		case 0:
			stage = 1;
			hero.action = 8;
			view.showMessage(view.questTexts[npc[6]], 0);
			break;
		case 1:
			shopFromBattle = 0;
			view.openShop(npc[5]);
			break;
		case 2:
			stage = 1;
			hero.action = 16;
			view.coinCount = npc[5];
			// Cursor 0 pays and heals (GameView.handleKey): yes first, as in the new game prompt.
			view.menuItems = new String[] { view.labels[113], view.labels[112] };
			view.choiceIndex = 0;
			break;
		case 3:
			view.openStorageMenu();
			break;
		case 4:
			view.startGuessGame(0);
			break;
		case 5:
			view.setPhase(0);
			break;
		case 6:
			view.switchMode(0);
			break;
		case 7:
			view.enemySpecs = new byte[1][2];
			view.enemySpecs[0][0] = (byte) npc[5];
			view.enemySpecs[0][1] = (byte) npc[7];
			view.game.playTrack(9, false);
			view.clearPendingRetreat();
			view.startEncounter();
			break;
		default:
			break;
		}
	}
}
