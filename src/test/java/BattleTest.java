import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Wild battles from the map, played by keys (issues 11 and 12). Each test puts its pets in the
 * party by code before walking into the grass.
 */
public class BattleTest {
	private static GameView view;
	private static final Vector seen = new Vector();

	/**
	 * From the program's start to the map of a new game (once: the tests share one run, and each
	 * ends on the map); every screen state met from here on is recorded.
	 */
	private static void newGame() throws Exception {
		seen.removeAllElements();
		if (view != null) {
			until(-10);
			return;
		}
		view = Phone.newGame();
		Thread watch = new Thread() {
			public void run() {
				while (true) {
					Integer state = new Integer(GameView.screenState);
					if (!seen.contains(state)) {
						seen.addElement(state);
					}
					try {
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		watch.setDaemon(true);
		watch.start();
	}

	private static void until(final int state) throws InterruptedException {
		Phone.waitFor("state " + state, new Phone.Condition() {
			public boolean holds() {
				return GameView.screenState == state;
			}
		});
	}

	private static Unit pet(int species, int level) {
		Unit unit = new Unit(view, species, level, 1);
		// Badge 69: the foe can neither flee nor dodge a failed ball, so the battle runs to its end.
		unit.stats[19] = 69;
		return unit;
	}

	private static void party(Unit[] pets) {
		for (int i = 0; i < pets.length; i++) {
			view.party[i] = pets[i];
		}
		view.partySize = (byte) pets.length;
	}

	/** Through the east door of the town onto the field's grass (x 2..9), then up and down. */
	private static void walkToBattle() throws Exception {
		for (int i = 0; i < 20 && GameView.screenState == -10
				&& (view.player.areaIndex == 0 || view.player.actors[0].values[0] < 3); i++) {
			Phone.press(-4);
		}
		for (int i = 0; GameView.screenState == -10 && i < 400; i++) {
			Phone.press(i % 2 == 0 ? -2 : -1);
		}
		until(-70);
	}

	/** Command menu (-70): its first key only arms it; then the tab is chosen and confirmed. */
	private static void command(int tab) throws Exception {
		// Keys are dropped while a message shows.
		Phone.waitState("the command menu", -70);
		for (int i = 0; view.bonusFlag == 0 || view.columnIndex != tab; i++) {
			assertTrue("tab " + tab, i < 20);
			Phone.press(-4);
		}
		for (int i = 0; GameView.screenState == -70; i++) {
			assertTrue("command " + tab + " taken, flags " + Phone.get("battleFlags") + ", message " + Phone.get("messageTimer"), i < 20);
			Phone.press(-6);
		}
	}

	private static void attackUntil(int end) throws Exception {
		long stop = System.currentTimeMillis() + 120000;
		while (!seen.contains(new Integer(end)) && System.currentTimeMillis() < stop) {
			// Flags 10: the lead fell, and the next frame opens the party list instead.
			if (GameView.screenState == -70 && ((Number) Phone.get("battleFlags")).intValue() == 0) {
				command(0);
			} else if (GameView.screenState == -80 || GameView.screenState == 35) {
				// The first skill; or, when the lead fell, the next living pet of the party list.
				Phone.press(-6);
			}
			Thread.sleep(50);
		}
		assertTrue(seen.contains(new Integer(end)));
	}

	/** Item bag (25) from the command menu, then "use" on the given item. */
	private static void useItem(int id) throws Exception {
		command(1);
		until(25);
		byte[][][] items = (byte[][][]) Phone.get("itemTable");
		while (items[view.columnIndex][view.selectedIndex][0] != id) {
			Phone.press(-2);
		}
		Phone.press(-6);
		Phone.press(-6);
	}

	@Test
	public void wildBattleToVictoryWithLevelUpAndNewSkill() throws Exception {
		newGame();
		Unit lead = pet(13, 9);
		// One EXP short of level 10 (315 * 9 / 10 - 2 = 281), where star rank 3 opens a skill tier.
		lead.vitals[4] = 280;
		party(new Unit[] {lead});
		byte skills = lead.stats[13];
		walkToBattle();
		Unit foe = view.units[0];
		command(0);
		until(-80);
		short mp = lead.vitals[1];
		byte[][] skillTable = (byte[][]) Phone.get("skillStats");
		Phone.press(-6);
		assertEquals(mp - skillTable[lead.stats[14]][1], lead.vitals[1]);
		attackUntil(-15);
		assertEquals(0, foe.vitals[0]);
		Phone.waitFor("the new-skill choice", new Phone.Condition() {
			public boolean holds() {
				return view.choiceIndex >= 0;
			}
		});
		Phone.press(-6);
		Phone.press(-2);
		Phone.press(-6);
		until(-10);
		int pool = 3 * foe.stats[2] + 80;
		int gap = Math.max(0, 9 - foe.stats[2]);
		assertEquals(10, lead.stats[2]);
		assertEquals(pool * (10 - gap) / 10 - 1, lead.vitals[4]);
		assertEquals(skills + 1, lead.stats[13]);
		assertEquals(0, view.player.actors[0].action);
		// -91 (the side effect) follows only a hit that the foe survives.
		int[] phases = {-30, -50, -40, -60, -70, -80, -85, -87, -15, -11};
		for (int i = 0; i < phases.length; i++) {
			assertTrue("phase " + phases[i], seen.contains(new Integer(phases[i])));
		}
	}

	/** The chosen command tab and skill row are outlined in 0x0074b7 (drawMenuLabels, drawPartyList). */
	@Test
	public void commandTabsAndSkillRowsAreDrawn() throws Exception {
		newGame();
		party(new Unit[] {pet(13, 9)});
		walkToBattle();
		Phone.waitState("the command menu", -70);
		assertTrue(!Phone.shows(0x0074b7, 0, 270, 240, 30));
		Phone.press(-4);
		for (int tab = 0; tab < 5; tab++) {
			assertEquals(tab, view.columnIndex);
			Phone.waitShown("tab " + tab, 0x0074b7, 39 + 40 * tab, 276, 10, 20);
			assertTrue("tab " + tab, tab == 0 || !Phone.shows(0x0074b7, 39 + 40 * tab - 40, 276, 10, 20));
			Phone.press(-4);
		}
		command(0);
		until(-80);
		Phone.waitShown("the first skill's row", 0x0074b7, 31, 249, 10, 18);
		Phone.press(-7);
		view.party[0].stats[19] = 70;
		command(3);
		until(-10);
	}

	@Test
	public void defeatSendsTheNextPetThenAsksToContinue() throws Exception {
		newGame();
		Unit first = pet(0, 1);
		Unit second = pet(1, 1);
		first.vitals[0] = 1;
		second.vitals[0] = 1;
		party(new Unit[] {first, second});
		walkToBattle();
		// The foe outlasts both (a wild foe of level 2 may fall to their hits first).
		toughFoe();
		attackUntil(35);
		assertEquals(1, view.selectedIndex);
		attackUntil(60);
		assertTrue(seen.contains(new Integer(35)));
		assertEquals(0, view.party[0].vitals[0]);
		assertEquals(0, view.party[1].vitals[0]);
		if (GameView.screenState == 60) {
			Phone.press(-6);
		}
		until(61);
		Player before = view.player;
		// "Yes" loads the saved game; none was saved, so a new one starts on the map.
		Phone.press(-6);
		until(-10);
		assertTrue(before != view.player);
	}

	@Test
	public void ballsCatchIntoPartyThenStorageAndABallBreaksFree() throws Exception {
		newGame();
		party(new Unit[] {pet(13, 9)});
		view.addSkillLevel(13, 2);
		view.addSkillLevel(11, 1);
		walkToBattle();
		Unit foe = view.units[0];
		// Ball 13 always catches.
		useItem(13);
		until(-10);
		assertEquals(2, view.partySize);
		assertEquals(foe.stats[0], view.party[1].stats[0]);
		assertEquals(foe.stats[2], view.party[1].stats[2]);
		assertEquals(2, view.discovered[foe.stats[0]]);
		assertEquals(1, view.getTableValue(13));

		party(new Unit[] {view.party[0], view.party[1], pet(2, 3), pet(3, 3), pet(4, 3)});
		walkToBattle();
		foe = view.units[0];
		useItem(13);
		until(-10);
		assertEquals(5, view.partySize);
		assertEquals(1, view.captureCount);
		assertEquals(foe.stats[0], view.storedPets[0].stats[0]);

		walkToBattle();
		// At level 30 ball 11 has no chance: 40 - (60 + 3) < 0.
		view.units[0].stats[2] = 30;
		useItem(11);
		until(-19);
		// It broke free: the ball is gone, and the foe (bound to stay by badge 69) takes its turn
		// (-85; its side effect, -91, shows only after a hit that lands).
		until(-85);
		until(-70);
		assertEquals(0, view.getTableValue(11));
		assertEquals(5, view.partySize);
		assertEquals(1, view.captureCount);
		// Badge 70 always escapes.
		view.party[0].stats[19] = 70;
		command(3);
		until(-10);
	}
	/** The foe knows only skill 0, which has no side effect, and lasts (999 HP). */
	private static Unit toughFoe() {
		Unit foe = view.units[0];
		foe.vitals[0] = foe.vitals[2] = 999;
		foe.stats[13] = 1;
		foe.stats[14] = 0;
		return foe;
	}

	@Test
	public void aStatusHurtsItsBearerEachTurnUntilItWearsOff() throws Exception {
		newGame();
		Unit lead = pet(13, 20);
		lead.vitals[0] = lead.vitals[2] = 999;
		// Skill 9 burns (effect 1, 3 turns); its 30 % chance is raised to 100 here.
		lead.stats[14] = 9;
		((byte[][]) Phone.get("skillStats"))[9][3] = 100;
		party(new Unit[] {lead});
		walkToBattle();
		final Unit foe = toughFoe();
		int[] turns = {2, 1};
		for (int round = 0; round < 3; round++) {
			command(0);
			until(-80);
			Phone.press(-6);
			until(-93);
			assertTrue(foe == Phone.get("attacker"));
			int hp = foe.vitals[0];
			until(-85);
			if (round < 2) {
				// Counted down as its turn began, the burn takes 15 % of the foe's HP.
				assertEquals(1, foe.status[0][0]);
				assertEquals(turns[round], foe.status[0][1]);
				assertEquals(hp - hp * 15 / 100, foe.vitals[0]);
			} else {
				// Worn off as the third turn began: no tick.
				assertEquals(6, foe.status[0][0]);
				assertEquals(hp, foe.vitals[0]);
			}
		}
	}

	@Test
	public void aPotionASwitchAndAFailedEscapeEachGiveTheFoeItsTurn() throws Exception {
		newGame();
		Unit lead = pet(13, 9);
		lead.vitals[2] = 999;
		lead.vitals[0] = 10;
		Unit second = pet(1, 9);
		second.vitals[0] = second.vitals[2] = 999;
		short[] secondVitals = second.vitals;
		party(new Unit[] {lead, second});
		view.addSkillLevel(0, 1);
		walkToBattle();
		toughFoe();
		seen.removeAllElements();
		useItem(0);
		// Then the pet to use it on: the lead, first in the party list.
		until(35);
		Phone.press(-6);
		// Small potion: 20 + 30 % of 999.
		assertEquals(10 + 20 + 299, lead.vitals[0]);
		until(-85);
		until(-70);
		assertEquals(0, view.getTableValue(0));

		command(2);
		until(35);
		Phone.press(-2);
		Phone.press(-6);
		Phone.press(-6);
		// The two swap places (their contents), and the one sent in now shares the EXP.
		assertTrue(secondVitals == view.party[0].vitals);
		until(-85);
		until(-70);

		// At level 100 the foe cannot be escaped: 9 - 100 + 60 < 0.
		view.units[0].stats[2] = 100;
		command(3);
		until(-85);
		until(-70);
		assertTrue(view.units != null);
		// Badge 70 always escapes.
		view.party[0].stats[19] = 70;
		command(3);
		until(-10);
	}
}
