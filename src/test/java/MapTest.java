import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map scene from a new game, as a player goes: the first pet, walking, talking, the healer, a
 * warp with its title, saving and "continue", the pause on leaving the window, a wild encounter.
 * The tests run in name order on one running game (area 0: start (5,7), a talker at (7,9), the
 * healer at (9,5), the east door at (11,7); area 1: grass from (2,8)).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
	static GameCanvas c;
	static GameView v;

	@Test
	public void a_newGameWalkTalkHealAndWarp() throws Exception {
		c = Phone.start();
		await("the music prompt", 12, GameView.screenState);
		Phone.press(-7);
		Phone.press(48);
		await("the main menu", 40, 0);
		Phone.press(-4);
		assertEquals(1, c.engine.columnIndex);
		Phone.press(-6);
		await("the new game prompt", 20, 0);
		Phone.press(-6);
		await("the map", 30, -10);
		v = c.engine;
		// The first pet is a gift (source 1).
		assertEquals(1, v.partySize);
		assertEquals(0, v.party[0].stats[0]);
		assertEquals(1, v.party[0].stats[21]);
		quiet();
		walk("-4 -4 -2", 7, 8);
		// The talker at (7,9) blocks the step; the hero turns to him and talks.
		walk("-2", 7, 8);
		Phone.press(53);
		assertEquals(8, hero().action);
		assertTrue(v.messageTimer > 0);
		quiet();
		assertEquals(0, hero().action);

		v.party[0].vitals[0] = 1;
		walk("-1 -4 -1 -1 -4", 8, 5);
		// The healer asks; "no" (the second answer) leaves the pet hurt, "yes" heals it.
		Phone.press(53);
		assertEquals(16, hero().action);
		Phone.press(-2);
		Phone.press(-6);
		quiet();
		assertEquals(1, v.party[0].vitals[0]);
		Phone.press(53);
		Phone.press(-6);
		quiet();
		assertEquals(v.party[0].vitals[2], v.party[0].vitals[0]);
		assertEquals(0, v.player.saveData[4]);

		walk("-2 -2 -4 -4", 10, 7);
		Phone.press(-4);
		assertEquals(1, v.player.areaIndex);
		assertEquals(0, hero().values[0]);
		// The area title shows for 30 frames after the area is entered.
		assertTrue(v.titleTimer > -30);
	}

	@Test
	public void b_saveQuitAndContinue() throws Exception {
		walk("-4", 1, 7);
		// Items and gold to be saved (set up by code: no key path gives them cheaply).
		v.addSkillLevel(11, 3);
		v.gold = 777;
		Phone.press(-6);
		await("the game menu", 30, 97);
		Phone.press(-6);
		assertEquals(1, v.confirmFlag);
		Phone.press(-6);
		Phone.waitFor("the save", new Phone.Condition() {
			public boolean holds() {
				return GameView.screenState == 97 && v.messageTimer > 0;
			}
		});
		quiet();
		// Page 1, entry 3 (main menu), confirmed twice.
		Phone.press(-4);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-6);
		assertEquals(3, v.confirmFlag);
		Phone.press(-6);
		await("the main menu", 40, 0);
		byte level = v.party[0].stats[2];
		short maxHp = v.party[0].vitals[2];
		v.gold = 5;
		v.partySize = 0;
		while (v.columnIndex != 0) {
			Phone.press(-3);
		}
		Phone.press(-6);
		await("the saved map", 30, -10);
		assertEquals(1, v.player.areaIndex);
		assertEquals(1, hero().values[0]);
		assertEquals(7, hero().values[1]);
		assertEquals(777, v.gold);
		assertEquals(1, v.partySize);
		assertEquals(level, v.party[0].stats[2]);
		assertEquals(maxHp, v.party[0].vitals[2]);
		assertEquals(3, v.getTableValue(11));
	}

	@Test
	public void c_leavingTheWindowPauses() throws Exception {
		c.hideNotify();
		assertEquals(100, c.screenState);
		c.showNotify();
		assertEquals(98, GameView.screenState);
		assertEquals("T\u1ea1m d\u1eebng tr\u00f2 ch\u01a1i", v.menuItems[0]);
		// Only '0' resumes.
		Phone.press(-6);
		assertEquals(98, GameView.screenState);
		Phone.press(48);
		assertEquals(-10, GameView.screenState);
	}

	@Test
	public void d_noWildPetsUnderRepellentOrDebug() throws Exception {
		v.player.applyItem(1, (byte) 17);
		walk("-4 -2", 2, 8);
		grass(40);
		v.player.dodgeState = 0;
		v.noEncounterMode = 1;
		grass(40);
		v.noEncounterMode = 0;
		assertEquals(-10, GameView.screenState);
	}

	@Test
	public void e_wildPetStartsBattle() throws Exception {
		for (int i = 0; i < 200 && GameView.screenState == -10; i++) {
			Phone.press(i % 2 == 0 ? -2 : -1);
		}
		assertEquals(-30, GameView.screenState);
		assertEquals(15, hero().action);
		// The foe handed to the battle: rolled by rollDrop from the area's row of 2.dat entry 6,
		// a wild species of the area at its base level, give or take one.
		byte[][] drop = ((byte[][][]) Phone.get("dropTable"))[1];
		int j = 0;
		while (j < drop[2].length && drop[2][j] != v.enemySpecs[0][0]) {
			j++;
		}
		assertTrue(j < drop[2].length);
		assertTrue(Math.abs(v.enemySpecs[0][1] - drop[3][j]) <= 1);
		assertEquals("", c.errorText);
	}

	private static Player.Actor hero() {
		return v.player.actors[0];
	}

	/** Grass steps between (2,8) and (2,9) that must not start a battle. */
	private static void grass(int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			Phone.press(i % 2 == 0 ? -2 : -1);
			assertEquals(-10, GameView.screenState);
		}
	}

	private static void walk(String keys, int x, int y) throws Exception {
		String[] k = keys.split(" ");
		for (int i = 0; i < k.length; i++) {
			Phone.press(Integer.parseInt(k[i]));
		}
		assertEquals(x, hero().values[0]);
		assertEquals(y, hero().values[1]);
	}

	/** Waits until no message is shown (keys are dropped while one is) and the hero is free. */
	private static void quiet() throws Exception {
		Phone.waitFor("the message to end", new Phone.Condition() {
			public boolean holds() {
				return c.engine.messageTimer == 0 && (v == null || hero().action != 8 && hero().action != 11);
			}
		});
	}

	private static void await(String what, final int canvasState, final int viewState) throws Exception {
		Phone.waitFor(what, new Phone.Condition() {
			public boolean holds() {
				return c.screenState == canvasState && GameView.screenState == viewState;
			}
		});
	}
}
