import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The recipes (state 66) and the encyclopedia (68, page 67), from the start: a recipe learned in
 * the recipe shop, its materials bought, the pet made; it shows as caught, foes met as seen.
 */
public class EncyclopediaTest {
	static GameView view;

	/** Walks along one line to (x, y); a held key may take two steps, so it steps back then. */
	static void walk(int key, int x, int y) throws InterruptedException {
		short[] hero = view.player.actors[0].values;
		int back = key == -1 ? -2 : key == -2 ? -1 : key == -3 ? -4 : -3;
		int along = key == -1 || key == -2 ? 1 : 0;
		int sign = key == -2 || key == -4 ? 1 : -1;
		for (int i = 0; i < 20 && (hero[0] != x || hero[1] != y); i++) {
			Phone.press(sign * ((along == 1 ? y : x) - hero[along]) > 0 ? key : back);
		}
		assertEquals(x + "," + y, hero[0] + "," + hero[1]);
	}

	static void waitState(final int state) throws InterruptedException {
		Phone.waitFor("GameView state " + state, new Phone.Condition() {
			public boolean holds() {
				return GameView.screenState == state;
			}
		});
	}

	/** From the start to the map of a new game (continue with no save starts one). */
	static void newGame() throws Exception {
		final GameCanvas canvas = Phone.start();
		view = canvas.engine;
		Phone.waitFor("the music prompt", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 12;
			}
		});
		for (int i = 0; i < 20 && canvas.screenState != 40; i++) {
			Phone.press(canvas.screenState == 12 ? -7 : 48);
		}
		assertEquals(40, canvas.screenState);
		Phone.press(-6);
		waitState(-10);
		Thread.sleep(500);
	}

	/** Buys count of the shop row at index (quantity up with -2), confirming until it is paid. */
	static void buy(int index, int count) throws Exception {
		for (int i = 0; i < index; i++) {
			Phone.press(-2);
		}
		int before = view.gold;
		Phone.press(-6);
		for (int i = 1; i < count; i++) {
			Phone.press(-2);
		}
		for (int i = 0; i < 3 && view.gold == before; i++) {
			Phone.press(-6);
		}
		Thread.sleep(1200);
	}

	/** Presses key until the state shows; a key pressed while a message shows is not taken. */
	static void pressUntil(int key, int state) throws InterruptedException {
		for (int i = 0; i < 8 && GameView.screenState != state; i++) {
			Phone.press(key);
			Thread.sleep(300);
		}
		waitState(state);
	}

	@Test
	public void recipeLearnedMakesItsPetThatShowsCaughtAndFoesShowSeen() throws Exception {
		newGame();
		// The recipe shop keeper stands at (2, 11), the ore seller at (5, 11).
		walk(-2, 5, 10);
		walk(-3, 2, 10);
		Phone.press(-2);
		pressUntil(-5, 18);
		buy(0, 1);
		assertEquals(0, ((byte[]) Phone.get("knownRecipes"))[0]);
		assertEquals(500, view.gold);
		// Recipe 1 (600) as well: the list shows the newest first, so recipe 0 moves to row 1.
		view.gold = 1100;
		Phone.waitState("the message to close", 18);
		buy(1, 1);
		assertEquals(1, ((byte[]) Phone.get("knownRecipes"))[0]);
		pressUntil(-7, -10);
		walk(-4, 5, 10);
		Phone.press(-2);
		pressUntil(-5, 18);
		// Recipe 0 makes species 5 from 3 of item 30 and 2 of item 40 (rows 0 and 10 here).
		buy(0, 3);
		buy(10, 2);
		assertEquals(3, view.getTableValue(30));
		assertEquals(2, view.getTableValue(40));
		pressUntil(-7, -10);

		// In-game menu, row 4: the recipes; on row 1, confirm twice makes the pet, both materials taken.
		pressUntil(-6, 97);
		for (int i = 0; i < 4; i++) {
			Phone.press(-2);
		}
		pressUntil(-6, 66);
		Phone.press(-2);
		assertEquals(1, view.selectedIndex);
		Phone.press(-6);
		// The party holds the new game's first pet.
		assertEquals(1, view.partySize);
		Phone.press(-6);
		Thread.sleep(500);
		assertEquals(2, view.partySize);
		assertEquals(5, view.party[1].stats[0]);
		assertEquals(0, view.getTableValue(30));
		assertEquals(0, view.getTableValue(40));
		// the emptied stacks leave the bag, and the cursor stays on the recipe made
		assertEquals(1, view.selectedIndex);
		assertEquals(2, view.discovered[5]);
		assertEquals(2, view.player.saveData[17]);
		// Again, with the materials spent: refused, nothing made (keys are dropped while the message of the new pet shows).
		Phone.waitFor("the message to close", new Phone.Condition() {
			public boolean holds() {
				return view.messageTimer == 0;
			}
		});
		for (int i = 0; i < 8 && !String.valueOf(Phone.get("longMessage")).startsWith("Nguyên liệu không đủ"); i++) {
			Phone.press(-6);
		}
		assertTrue(String.valueOf(Phone.get("longMessage")).startsWith("Nguyên liệu không đủ"));
		assertEquals(2, view.partySize);

		// Back, row 3: the encyclopedia, element 0 holds species 0..; row 5 opens its page.
		pressUntil(-7, 97);
		Phone.press(-1);
		pressUntil(-6, 68);
		for (int i = 0; i < 5; i++) {
			Phone.press(-2);
		}
		pressUntil(-6, 67);
		Thread.sleep(300);
		assertEquals("", Phone.canvas.errorText);
		pressUntil(-7, 68);
		// Right cycles the five element categories: the fifth, earth, lists species 57 on.
		for (int i = 0; i < 4; i++) {
			Phone.press(-4);
		}
		assertEquals(4, view.columnIndex);
		assertEquals(57, ((Byte) Phone.get("categoryStart")).byteValue());
		// Left there, closed and opened again: the rows are category 0's, as the header.
		pressUntil(-7, 97);
		pressUntil(-6, 68);
		assertEquals("0 0", view.columnIndex + " " + Phone.get("categoryStart"));
		pressUntil(-7, 97);
		// Row 0 saves (confirmed twice); the known recipes are kept in record 5.
		for (int i = 0; i < 3; i++) {
			Phone.press(-1);
		}
		for (int i = 0; i < 8 && view.accessRecord(5, null, 1)[0] != 1; i++) {
			Phone.press(-6);
			Thread.sleep(300);
		}
		waitState(97);
		assertEquals("2 1", view.accessRecord(5, null, 1)[0] + " " + view.accessRecord(5, null, 1)[1]);
		assertEquals(-1, view.learnRecipe((byte) 0));
		pressUntil(-7, -10);

		// The streak person at (5, 5): its first fight shows three foes, each then seen.
		walk(-1, 5, 6);
		Phone.press(-1);
		pressUntil(-5, 70);
		Phone.press(-6);
		Phone.waitFor("the foes", new Phone.Condition() {
			public boolean holds() {
				return view.units != null && view.units.length == 3;
			}
		});
		Thread.sleep(300);
		int seen = 0;
		for (int i = 0; i < view.discovered.length; i++) {
			if (view.discovered[i] == 1) {
				seen++;
			}
		}
		assertTrue(seen > 0);
		assertEquals(seen, view.player.saveData[16]);
		for (int i = 0; i < 3; i++) {
			assertTrue(view.discovered[view.units[i].stats[0]] != 0);
		}
	}
}
