import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shops (18) and the item bag (25). The tests put the pets they need into the party by code
 * (new Unit(view, species, level, 1)).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
	static GameCanvas canvas;
	static GameView view;

	@BeforeClass
	public static void toTheMap() throws Exception {
		view = Phone.newGame();
		canvas = Phone.canvas;
	}

	/** One step of the hero: the key is let go as soon as the frame loop has moved him. */
	static void walk(int key, int steps) throws Exception {
		for (int i = 0; i < steps; i++) {
			final short[] hero = view.player.actors[0].values;
			final int at = hero[0] * 100 + hero[1] + hero[2] * 10000;
			canvas.keyPressed(key);
			Phone.waitFor("a step", new Phone.Condition() {
				public boolean holds() {
					return hero[0] * 100 + hero[1] + hero[2] * 10000 != at || GameView.screenState != -10;
				}
			});
			canvas.keyReleased(key);
			Thread.sleep(100);
		}
	}

	static int count(int item) {
		return view.getTableValue(item);
	}

	static short price(int item, boolean buying) throws Exception {
		Method m = GameView.class.getDeclaredMethod("priceOf", new Class[] { int.class, boolean.class });
		m.setAccessible(true);
		return ((Short) m.invoke(view, new Object[] { new Integer(item), Boolean.valueOf(buying) })).shortValue();
	}

	static void useFromBag(int tab, int row) throws Exception {
		Phone.keys(new int[] { -6 });
		Phone.waitState("the in-game menu", 97);
		Phone.keys(new int[] { -2, -2, -6 });
		Phone.waitState("the bag", 25);
		for (int i = 0; i < tab; i++) {
			Phone.keys(new int[] { -4 });
		}
		for (int i = 0; i < row; i++) {
			Phone.keys(new int[] { -2 });
		}
		Phone.keys(new int[] { -6, -6 });
	}

	static void backToMap() throws Exception {
		while (GameView.screenState != -10) {
			Phone.keys(new int[] { -7 });
		}
	}

	@Test
	public void a_buyWithGoldThenHealAndEquipAPet() throws Exception {
		Phone.party(new int[] { 0 });
		// the props shop keeper stands at (2, 2); the hero starts at (5, 7) and talks to him from (3, 2)
		walk(-3, 2);
		walk(-1, 5);
		walk(-3, 1);
		walk(-5, 1);
		Phone.waitState("the props shop", 18);
		int gold = view.gold;
		// item 0, quantity 2, confirm twice
		Phone.keys(new int[] { -6, -2, -6, -6 });
		assertEquals(2, count(0));
		assertEquals(gold - 2 * price(0, true), view.gold);
		// the key for chests (item 74), the last row: up from the first wraps to it
		gold = view.gold;
		Phone.keys(new int[] { -1, -6, -6, -6 });
		assertEquals(1, count(74));
		assertEquals(gold - price(74, true), view.gold);
		Phone.keys(new int[] { -7 });
		Phone.waitState("the map again", -10);
		Unit pet = view.party[0];
		pet.vitals[0] = 1;
		useFromBag(0, 0);
		Phone.waitState("the pet list in its picking mode", 35);
		Phone.keys(new int[] { -6 });
		Phone.waitFor("the heal", new Phone.Condition() {
			public boolean holds() {
				return count(0) == 1;
			}
		});
		assertEquals(Math.min(pet.vitals[2], 1 + 20 + 30 * pet.vitals[2] / 100), pet.vitals[0]);
		backToMap();
		// equipment 19 (attack +15 %), given by code
		Phone.call("addSkillLevel", new int[] { 19, 1 });
		int attack = pet.stats[4];
		useFromBag(1, 0);
		Phone.waitState("the pet list for equipping", 35);
		Phone.keys(new int[] { -6 });
		Phone.waitFor("equipped", new Phone.Condition() {
			public boolean holds() {
				return view.party[0].stats[8] == 19;
			}
		});
		assertEquals(attack + attack * 15 / 100, pet.stats[4]);
		assertEquals(0, count(19));
		backToMap();
	}

	@Test
	public void b_sellBadgeShopRefusalsAndItemKinds() throws Exception {
		Phone.waitState("the map", -10);
		Unit pet = view.party[0];
		// the seller stands at (6, 5): from (3, 2) down to row 7, right, up, and talk to him
		Phone.call("addSkillLevel", new int[] { 3, 5 });
		Phone.call("addSkillLevel", new int[] { 30, 1 });
		walk(-2, 5);
		walk(-4, 3);
		walk(-1, 1);
		walk(-5, 1);
		Phone.waitState("the sell shop", 18);
		// the bag's items 0, 3, key 74 and 30: rows 1 and 3 are sold at a fifth of their price
		byte[] list = ((byte[][]) Phone.get("spawnTable"))[0];
		assertEquals("0 3 74 30", list[0] + " " + list[1] + " " + list[2] + " " + list[3]);
		int gold = view.gold;
		Phone.keys(new int[] { -2, -6, -6, -6, -2, -2, -6, -6, -6 });
		assertEquals(4, count(3));
		assertEquals(0, count(30));
		assertEquals(gold + price(3, false) + price(30, false), view.gold);
		// the sold-out row leaves the list, and the cursor steps back onto the last row
		assertEquals(3, ((byte[][]) Phone.get("spawnTable"))[0].length);
		assertEquals(2, view.selectedIndex);
		Phone.keys(new int[] { -7 });
		Phone.waitState("the map", -10);
		// the badge shop keeper at (8, 2), talked to from (7, 2); it takes badge coins (item 75)
		// and its row 0 sells badge 53
		Phone.call("addSkillLevel", new int[] { 75, 99 });
		walk(-4, 1);
		walk(-1, 4);
		walk(-4, 1);
		walk(-5, 1);
		Phone.waitState("the badge shop", 18);
		int coins = count(75);
		Phone.keys(new int[] { -6, -6, -6 });
		assertEquals(1, count(53));
		assertEquals(coins - price(0, true), count(75));
		Phone.keys(new int[] { -7 });
		Phone.waitState("the map", -10);
		// the badge scroll is learnt: the bag's fourth tab, the pet, confirm the overwrite
		useFromBag(3, 0);
		Phone.waitState("the pet list for learning", 35);
		Phone.keys(new int[] { -6, -6 });
		Phone.waitFor("learnt", new Phone.Condition() {
			public boolean holds() {
				return count(53) == 0;
			}
		});
		assertEquals(53, pet.stats[19]);
		backToMap();
		// a healing item on a pet at full HP is refused and kept
		pet.vitals[0] = pet.vitals[2];
		useFromBag(0, 0);
		Phone.waitState("the pet list", 35);
		int heal = ((byte[][][]) Phone.get("itemTable"))[0][0][0];
		int n = count(heal);
		Phone.keys(new int[] { -6 });
		Phone.waitState("the pet list after the refusal", 35);
		assertEquals(n, count(heal));
		backToMap();
		// a repel works on the map
		Phone.call("addSkillLevel", new int[] { 17, 1 });
		useFromBag(0, indexOf(17));
		Phone.waitFor("the repel", new Phone.Condition() {
			public boolean holds() {
				return count(17) == 0;
			}
		});
		assertEquals(1, view.player.dodgeState);
		backToMap();
		// the chest 73 (won in a battle, given here) opens with the key bought: both are used up
		Phone.call("addSkillLevel", new int[] { 73, 1 });
		useFromBag(2, indexOf(73));
		Phone.waitFor("the chest opened", new Phone.Condition() {
			public boolean holds() {
				return count(73) == 0 && count(74) == 0;
			}
		});
		backToMap();
		// buying without the gold is refused and opens the purchase menu
		view.gold = 0;
		int before = count(0);
		Phone.call("openShop", new int[] { 1 });
		Phone.keys(new int[] { -6 });
		Phone.waitFor("the purchase menu", new Phone.Condition() {
			public boolean holds() {
				return GameView.screenState == 101;
			}
		});
		assertEquals(before, count(0));
	}

	static int indexOf(int item) throws Exception {
		Phone.call("classifyLevel", new int[] { item });
		byte[][][] table = (byte[][][]) Phone.get("itemTable");
		int tab = ((Byte) Phone.get("itemCategory")).byteValue();
		for (int i = 0; i < table[tab].length; i++) {
			if (table[tab][i][0] == item) {
				return i;
			}
		}
		return -1;
	}
}
