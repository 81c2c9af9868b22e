import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sun.cdc.io.j2me.sms.Billing;

/**
 * The guess game (69), the prize board (71) and the streak challenge (70), each reached by talking
 * to its person on the map of a new game. The tests share one run of the MIDlet, each from the map.
 */
public class MiniGameTest {
	static GameView view;

	static void toMap() throws Exception {
		if (view == null) {
			EncyclopediaTest.newGame();
			view = EncyclopediaTest.view;
		}
		EncyclopediaTest.waitState(-10);
		Thread.sleep(1500);
	}

	static int num(String name) throws Exception {
		return ((Number) Phone.get(name)).intValue();
	}

	static void until(String what, final String name, final int value) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (num(name) != value) {
			assertTrue("waiting for " + what + ": " + name + " " + num(name) + ", state " + GameView.screenState, System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
	}

	static int count(int item) {
		return view.getTableValue(item);
	}

	/** Walks by row 7 to (x, y) next to a person, faces it with face and talks. */
	static void talk(int x, int y, int face, int state) throws Exception {
		short[] hero = view.player.actors[0].values;
		if (hero[1] != 7) {
			EncyclopediaTest.walk(hero[1] > 7 ? -1 : -2, hero[0], 7);
		}
		if (hero[0] != x) {
			EncyclopediaTest.walk(x < hero[0] ? -3 : -4, x, 7);
		}
		EncyclopediaTest.walk(y < 7 ? -1 : -2, x, y);
		Phone.press(face);
		EncyclopediaTest.pressUntil(-5, state);
	}

	/** Waits for the guess, then picks the box that hides the asked pet, or another one. */
	static void guess(boolean right) throws Exception {
		until("the guess", "mode", 3);
		until("the boxes lowered", "choiceIndex", 0);
		int[][] boxes = (int[][]) Phone.get("guessBoxes");
		int pick = 0;
		while ((boxes[pick][1] == num("focusIndex")) != right) {
			pick++;
		}
		while (view.columnIndex != pick) {
			Phone.press(-4);
		}
		while (num("mode") == 3) {
			Phone.press(-6);
		}
		assertEquals(right ? 1 : -1, num("bonusFlag"));
	}

	@Test
	public void guessGameWinPaysThenLossEndsOnTheMap() throws Exception {
		toMap();
		talk(2, 6, -1, 69);
		// Difficulty 2 pays item 0 or 14 for each win.
		Phone.press(-2);
		Phone.press(-2);
		assertEquals(2, view.selectedIndex);
		Phone.press(-6);
		// The screen draws each step: the drop, the shuffle, then the guess and its result.
		until("the drop", "mode", 1);
		until("the shuffle", "mode", 2);
		guess(true);
		int before = count(0) + count(14);
		while (num("mode") == 4) {
			Phone.press(-6);
		}
		assertEquals(before + 1, count(0) + count(14));
		assertEquals(1, view.player.saveData[24]);
		assertEquals(1, num("winCount"));
		// Difficulty 2 counts to 10 wins: the drawn count is not cut at 5.
		Phone.set("winCount", Byte.valueOf((byte) 6));
		until("the shuffle", "mode", 2);
		assertEquals(6, num("winCount"));
		guess(false);
		EncyclopediaTest.pressUntil(-6, -10);
	}

	@Test
	public void prizeBoardCostsFiveHundredSpinsToAPrizeAndRefusesWhenShort() throws Exception {
		toMap();
		talk(2, 8, -2, 71);
		assertEquals(-1, num("battleMode"));
		int gold = view.gold;
		int pets = view.partySize;
		Phone.press(-6);
		assertEquals(gold - 500, view.gold);
		byte[] board = (byte[]) Phone.get("boardPrizes");
		int[] kinds = new int[76];
		for (int i = 0; i < 20; i++) {
			kinds[board[i]]++;
		}
		assertEquals("1 2 2 3 1 11", kinds[13] + " " + kinds[16] + " " + kinds[52] + " " + kinds[30] + " " + kinds[75] + " " + kinds[73]);
		int[] items = new int[76];
		for (int i = 0; i < 76; i++) {
			items[i] = count(i);
		}
		Phone.press(-6);
		long end = System.currentTimeMillis() + 20000;
		while (num("battleMode") < 3) {
			assertTrue(System.currentTimeMillis() < end);
			Thread.sleep(50);
		}
		// The spin stopped once its interval passed the bound: it slowed down to a stop.
		assertTrue(num("animTick") > num("tickLimit"));
		int prize = board[num("armorRank")];
		int got = 0;
		for (int i = 0; i < 76; i++) {
			got += count(i) - items[i];
		}
		int won = view.gold - (gold - 500);
		if (prize == 73) {
			assertTrue(won >= 20 && won <= 300 && won % 10 == 0);
		} else if (prize == 13) {
			assertEquals(pets + 1, view.partySize);
		} else {
			assertEquals(prize == 52 ? 1 : 2, got);
		}
		// Again: back to the rules, the game saved.
		while (num("battleMode") > 2) {
			Phone.press(-6);
		}
		assertEquals(-1, num("battleMode"));
		assertEquals(71, GameView.screenState);
		// Short of 500: refused, the purchase menu (101) offers gold instead.
		view.gold = 499;
		Phone.press(-6);
		assertEquals(499, view.gold);
		assertEquals(101, GameView.screenState);
		// The purchase menu is another job's; the next test starts from the map.
		GameView.screenState = -10;
	}

	/** Attacks with the first skill, confirming what the battle asks, until the state shows. */
	static void fight(int end) throws Exception {
		long stop = System.currentTimeMillis() + 120000;
		while (GameView.screenState != end) {
			assertTrue("fighting, state " + GameView.screenState, System.currentTimeMillis() < stop);
			int state = GameView.screenState;
			// Flags 10 at -70: the lead fell, and the next frame opens the party list instead.
			if (state == -70 && num("battleFlags") == 0 || state == -80 || state == 60 || state == -15 && view.choiceIndex >= 0) {
				Phone.press(-6);
			} else if (state == 101) {
				// A streak's defeat offers a revival for sale; back declines it.
				Phone.press(-7);
			}
			Thread.sleep(50);
		}
	}

	/** From the rules page or "continue", a round of three foes about 57 + wins. */
	static void startFight(int wins) throws Exception {
		// A key pressed while a message shows is not taken.
		for (int i = 0; i < 20 && num("battleMode") < 1; i++) {
			Phone.press(-6);
		}
		until("the fight", "battleMode", 2);
		assertEquals(3, view.enemySpecs.length);
		for (int i = 0; i < 3; i++) {
			assertTrue(Math.abs(view.enemySpecs[i][1] - 57 - wins) <= 1);
		}
	}

	/** How many of the best five streaks (saveData 27..31) are the streak. */
	static int ranked(int streak) {
		int n = 0;
		for (int i = 27; i < 32; i++) {
			n += view.player.saveData[i] == streak ? 1 : 0;
		}
		return n;
	}

	/** A strong lead given by code wins the fights. */
	static void strongLead() {
		Unit lead = new Unit(view, 0, 60, 1);
		lead.stats[3] = lead.stats[4] = lead.stats[5] = 127;
		lead.vitals[0] = lead.vitals[2] = 30000;
		lead.vitals[1] = lead.vitals[3] = 30000;
		view.party[0] = lead;
	}

	@Test
	public void streakFightsGeneratedFoesAndBanksTheStreakInTheTopFive() throws Exception {
		toMap();
		strongLead();
		int total = view.player.saveData[26];
		talk(5, 6, -1, 70);
		for (int fight = 0; fight < 2; fight++) {
			startFight(fight);
			// Won: back on the map, finishRound offers to go on.
			fight(70);
			assertEquals(0, num("battleMode"));
			assertEquals(fight + 1, num("armorRank"));
		}
		while (num("choiceIndex") != 1) {
			Phone.press(-2);
		}
		EncyclopediaTest.pressUntil(-6, -10);
		assertEquals(2, view.player.saveData[27]);
		assertEquals(total + 2, view.player.saveData[26]);
		// Right on the rules page opens the ranking, left goes back to the rules.
		talk(5, 6, -1, 70);
		Phone.press(-4);
		assertEquals(1, view.columnIndex);
		assertEquals("1\u3001Chu\u1ed7i chi\u1ebfn th\u1eafng:2", view.game.helpLines[0].toString());
		Phone.press(-3);
		assertEquals(0, view.columnIndex);
		EncyclopediaTest.pressUntil(-7, -10);
	}

	@Test
	public void streakDefeatBanksTheStreakAndContinuesFromThatSaveWithNoRoundPending() throws Exception {
		toMap();
		strongLead();
		view.partySize = 1;
		int total = view.player.saveData[26];
		talk(5, 6, -1, 70);
		startFight(0);
		fight(70);
		// One win, then "continue" with a weak lead: the round is lost.
		view.party[0] = new Unit(view, 0, 1, 1);
		startFight(1);
		// The revival offer: its prompt cancelled, then back: the loss is final and banked once.
		fight(101);
		Phone.press(-6);
		Phone.press(-7);
		Phone.press(-7);
		fight(61);
		// "Yes" loads the game saved at the defeat: its weak lead healed, the streak of 1 banked in
		// the total and the best five, and no streak round left pending.
		EncyclopediaTest.pressUntil(-6, -10);
		assertEquals(1, view.party[0].stats[2]);
		assertEquals(view.party[0].vitals[2], view.party[0].vitals[0]);
		// The lost battle was ended: the next fight does not open on its defeat (battleFlags 10).
		assertEquals(0, num("battleFlags"));
		assertEquals(total + 1, view.player.saveData[26]);
		assertTrue(view.player.saveData[27] == 1 || view.player.saveData[28] == 1);
		assertEquals(-1, num("battleMode"));
	}

	@Test
	public void streakRevivalBoughtGoesOnAndBanksTheWholeStreakOnce() throws Exception {
		toMap();
		strongLead();
		view.partySize = 1;
		int total = view.player.saveData[26];
		int twos = ranked(2);
		talk(5, 6, -1, 70);
		for (int fight = 0; fight < 2; fight++) {
			startFight(fight);
			fight(70);
		}
		view.party[0] = new Unit(view, 0, 1, 1);
		startFight(2);
		fight(101);
		// Bought: the party is raised and healed, and back goes on with the round, now won.
		Billing.setPaid(true);
		try {
			Phone.press(-6);
			Phone.press(-6);
			until("the revival", "purchaseState", 16);
		}
		finally {
			Billing.setPaid(false);
		}
		assertEquals(view.party[0].vitals[2], view.party[0].vitals[0]);
		strongLead();
		Phone.press(-7);
		fight(70);
		assertEquals(3, num("armorRank"));
		while (num("choiceIndex") != 1) {
			Phone.press(-2);
		}
		EncyclopediaTest.pressUntil(-6, -10);
		assertEquals(total + 3, view.player.saveData[26]);
		assertEquals(3, view.player.saveData[27]);
		assertEquals(twos, ranked(2));
	}
}
