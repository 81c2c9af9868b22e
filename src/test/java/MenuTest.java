import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The in-game menu (97), the party (35) and storage (45) lists with their action menu, pet details
 * (55), the storage camp (65), and save/load. The tests put the pets they need
 * into the party by code (new Unit(view, species, level, 1)).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	static GameCanvas canvas;
	static GameView view;

	@BeforeClass
	public static void toTheMap() throws Exception {
		view = Phone.newGame();
		canvas = Phone.canvas;
	}

	static int count(int item) {
		return view.getTableValue(item);
	}

	@Test
	public void a_menuPartyDetailsHeldItemSaveAndLoad() throws Exception {
		Phone.party(new int[] { 0, 1 });
		Phone.call("addSkillLevel", new int[] { 19, 1 });
		Phone.press(-6);
		Phone.waitState("the in-game menu", 97);
		Phone.waitShown("the 14-character title's bar", 0xC09A00, 10, 55, 20, 6);
		assertEquals(8, view.menuItems.length);
		Phone.keys(new int[] { -4 });
		assertEquals(5, view.menuItems.length);
		Phone.keys(new int[] { -3, -2, -6 });
		Phone.waitState("the party list", 35);
		// reorder: the action menu's second entry, then the other pet
		Phone.keys(new int[] { -6, -2, -6, -2, -6 });
		Phone.waitFor("the two pets swapped", new Phone.Condition() {
			public boolean holds() {
				try {
					return view.party[0].stats[0] == 1 && view.party[1].stats[0] == 0 && ((Byte) Phone.get("mode")).byteValue() == 0;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// details of the first pet: stats tab, skills tab (drawn: its first skill's text), back
		Phone.keys(new int[] { -6, -6 });
		Phone.waitState("the pet details", 55);
		assertSame(view.party[0], Phone.get("activeCreature"));
		Phone.keys(new int[] { -4 });
		assertEquals(1, view.columnIndex);
		final String skill = ((String[]) Phone.get("skillNames"))[view.party[0].stats[14]] + "\u3002";
		Phone.waitFor("the skills tab drawn", new Phone.Condition() {
			public boolean holds() {
				try {
					return skill.equals(Phone.get("actionText"));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		Phone.keys(new int[] { -7 });
		Phone.waitState("the party list again", 35);
		// give the equipment 19 to hold: action menu, item, give, the bag's equipment tab
		Phone.keys(new int[] { -6, -2, -2, -6, -6 });
		Phone.waitState("the bag", 25);
		Phone.keys(new int[] { -6, -6 });
		Phone.waitState("the party list after giving", 35);
		assertEquals(19, view.party[0].stats[8]);
		assertEquals(0, count(19));
		// save, change the gold, load: the order, the held item and the gold come back
		Phone.keys(new int[] { -7 });
		Phone.waitState("the in-game menu", 97);
		Phone.keys(new int[] { -1, -6, -6 });
		Phone.waitState("saved", 97);
		int gold = view.gold;
		view.gold = 3;
		Phone.keys(new int[] { -4 });
		Phone.keys(new int[] { -6 });
		Phone.keys(new int[] { -6 });
		Phone.waitState("the loaded map", -10);
		view = canvas.engine;
		assertEquals(gold, view.gold);
		assertEquals(1, view.party[0].stats[0]);
		assertEquals(19, view.party[0].stats[8]);
	}

	@Test
	public void b_storageCampDepositWithdrawSellAndLimits() throws Exception {
		Phone.waitState("the map", -10);
		Phone.party(new int[] { 0, 1 });
		view.storedPets[0] = new Unit(view, 2, 5, 1);
		view.storedPets[1] = new Unit(view, 3, 5, 1);
		view.captureCount = 2;
		// the pet to be stored holds a ring, whose attack bonus must leave with it
		Phone.call("addSkillLevel", new int[] { 19, 1 });
		int attack = view.party[0].stats[4];
		Phone.call("toggleItemEffect", new int[] { 19, 0, 0 });
		assertTrue(view.party[0].stats[4] > attack);
		int rings = count(19);
		Phone.waitState("the message to close", -10);
		// the storage camp: its person stands at (9, 10), the hero at the start (5, 7) walks to it and talks
		assertEquals(5, view.player.actors[0].values[0]);
		assertEquals(7, view.player.actors[0].values[1]);
		int[] walk = { -4, -4, -4, -4, -2, -2, -5 };
		for (int i = 0; i < walk.length; i++) {
			Phone.press(walk[i]);
		}
		Phone.waitState("the camp", 65);
		Phone.keys(new int[] { -6 });
		Phone.waitState("the camp's party list", 35);
		Phone.keys(new int[] { -6, -2, -6 });
		assertEquals(1, view.partySize);
		assertEquals(3, view.captureCount);
		assertEquals(0, view.storedPets[2].stats[0]);
		assertEquals(attack, view.storedPets[2].stats[4]);
		assertEquals(rings + 1, count(19));
		// the one living pet stays, and the last pet cannot be sold
		int gold = view.gold;
		Phone.keys(new int[] { -6, -2, -6 });
		Phone.keys(new int[] { -6, -2, -2, -6, -6 });
		assertEquals(1, view.partySize);
		assertEquals(gold, view.gold);
		Phone.keys(new int[] { -7 });
		Phone.waitState("the camp", 65);
		Phone.keys(new int[] { -2, -6 });
		Phone.waitState("the storage list", 45);
		Phone.keys(new int[] { -6, -2, -6 });
		assertEquals(2, view.partySize);
		assertEquals(2, view.party[1].stats[0]);
		assertEquals(2, view.captureCount);
		// selling from the storage: 150 + level * (price factor * 3 + 5)
		Unit sold = view.storedPets[0];
		Phone.keys(new int[] { -6, -2, -2, -6, -6 });
		assertEquals(gold + 150 + 5 * (view.speciesTable[sold.stats[0]][5] * 3 + 5), view.gold);
		assertEquals(1, view.captureCount);
		// the limits: 70 in the storage, 5 in the party
		Phone.keys(new int[] { -7 });
		Phone.waitState("the camp", 65);
		view.captureCount = 70;
		Phone.keys(new int[] { -1, -6 });
		Phone.waitState("the camp's party list", 35);
		Phone.keys(new int[] { -6, -2, -6 });
		assertEquals(2, view.partySize);
		Phone.keys(new int[] { -7 });
		Phone.waitState("the camp", 65);
		view.captureCount = 1;
		Phone.party(new int[] { 0, 1, 4, 5, 6 });
		Phone.keys(new int[] { -2, -6 });
		Phone.waitState("the storage list", 45);
		Phone.keys(new int[] { -6, -2, -6 });
		assertEquals(5, view.partySize);
		assertEquals(1, view.captureCount);
	}

	@Test
	public void c_partyListDrawsAsItOpensAndReordersOneSpecies() throws Exception {
		// from the storage list, back through the camp to the map
		for (int i = 0; i < 3 && GameView.screenState != -10; i++) {
			Phone.keys(new int[] { -7 });
		}
		Phone.waitState("the map", -10);
		Phone.party(new int[] { 0 });
		Phone.press(-6);
		Phone.waitState("the in-game menu", 97);
		Phone.keys(new int[] { -4, -3, -2, -6 });
		Phone.waitState("the party list", 35);
		// the chosen pet's name, outlined in 0x0074b7 at (185, 53)
		Phone.waitShown("the list", 0x0074b7, 150, 50, 80, 25);
		Phone.keys(new int[] { -7 });
		Phone.waitState("the in-game menu", 97);
		Phone.party(new int[] { 0, 0 });
		view.party[1].stats[2] = 9;
		Phone.keys(new int[] { -6 });
		Phone.waitState("the party list", 35);
		Phone.keys(new int[] { -6, -2, -6, -2, -6 });
		Phone.waitFor("the two pets swapped", new Phone.Condition() {
			public boolean holds() {
				return view.party[0].stats[2] == 9 && view.party[1].stats[2] == 5;
			}
		});
	}
}
