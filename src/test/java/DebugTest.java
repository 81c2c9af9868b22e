import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.cdc.io.j2me.sms.Billing;

/**
 * The debug screen (22), the cheat code of the in-game menu, and the story's end: the last trainer,
 * the genuine-verification purchase, the ending (51, 52) and the summary (50).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DebugTest {
	private static GameCanvas canvas;
	private static GameView view;

	private static void state(String what, final int state) throws Exception {
		Phone.waitFor(what, new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 30 && GameView.screenState == state;
			}
		});
	}

	/** Holds the key until the condition holds (the debug keys act while held), then lets go. */
	private static void hold(int key, Phone.Condition until) throws Exception {
		canvas.keyPressed(key);
		try {
			Phone.waitFor("key " + key, until);
		}
		finally {
			canvas.keyReleased(key);
		}
		Thread.sleep(150);
	}

	private static void toMap() throws Exception {
		if (canvas == null) {
			view = Phone.newGame();
			canvas = Phone.canvas;
		}
		else if (canvas.screenState == 30) {
			GameView.screenState = -10;
		}
		state("the map", -10);
		Phone.waitFor("the area title", new Phone.Condition() {
			public boolean holds() {
				return view.messageTimer == 0;
			}
		});
	}

	/** The in-game menu, then its hidden last row (flipping the page back and forth, then up from the top). */
	private static void hiddenRow() throws Exception {
		Phone.press(-6);
		state("the in-game menu", 97);
		Phone.press(-4);
		Phone.press(-4);
		Phone.press(-1);
		assertEquals(6, view.selectedIndex);
		Phone.press(-6);
	}

	@Test
	public void a_debugScreenEntries() throws Exception {
		toMap();
		hiddenRow();
		state("the debug screen", 22);
		final int gold = view.gold;
		hold(-4, new Phone.Condition() {
			public boolean holds() {
				return view.gold > gold;
			}
		});
		assertEquals(0, (view.gold - gold) % 1000);
		hold(48, new Phone.Condition() {
			public boolean holds() {
				return view.noEncounterMode == 1;
			}
		});
		// "add item" gives item 100
		hold(-2, new Phone.Condition() {
			public boolean holds() {
				return view.getTableValue(100) > 0;
			}
		});
		// the item key: 70 of item 0 twice stops at 99, with the full stack's message
		Phone.press(51);
		Phone.press(-1);
		for (int i = 0; i < 2; i++) {
			Phone.press(-6);
			closed();
		}
		assertEquals(99, view.getTableValue(0));
		String[] labels = (String[]) Phone.get("labels");
		assertEquals(labels[30] + labels[32] + labels[44], Phone.get("longMessage"));
		Phone.press(-7);
		final int pets = view.partySize;
		Phone.press(-3);
		Phone.press(-6);
		Phone.waitFor("a pet", new Phone.Condition() {
			public boolean holds() {
				return view.partySize > pets;
			}
		});
		closed();
		Phone.press(-7);
		// Warp: area 1, entry 0.
		Phone.press(49);
		Phone.press(-4);
		Phone.press(-6);
		state("the map", -10);
		assertEquals(1, view.player.areaIndex);
		// the bag's third tab shows item 100; a paint that fails is only printed, so stderr is read
		toMap();
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		PrintStream out = System.err;
		System.setErr(new PrintStream(err, true));
		Phone.press(-6);
		state("the in-game menu", 97);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-6);
		state("the bag", 25);
		Phone.press(-4);
		Phone.press(-4);
		assertEquals(2, view.columnIndex);
		Thread.sleep(500);
		System.setErr(out);
		assertEquals("", err.toString());
		// the empty badge tab offers only back: four presses teach nothing and take no potion
		Phone.press(-4);
		assertEquals(3, view.columnIndex);
		int skill = view.party[0].stats[19];
		for (int i = 0; i < 4; i++) {
			Phone.press(-6);
		}
		assertEquals(99, view.getTableValue(0));
		assertEquals(skill, view.party[0].stats[19]);
		Phone.press(-7);
		Phone.press(-7);
		state("the map", -10);
	}

	private static void closed() throws Exception {
		Phone.waitFor("the message", new Phone.Condition() {
			public boolean holds() {
				return view.messageTimer == 0;
			}
		});
	}

	/** Holds a debug key until the private field reaches the value. */
	private static void step(int key, final String field, final int value) throws Exception {
		hold(key, new Phone.Condition() {
			public boolean holds() {
				try {
					return ((Integer) Phone.get(field)).intValue() == value;
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
	}

	/** Talks to the trainer in front and fights with the first skill until the state is reached. */
	private static void fight(final int until) throws Exception {
		Phone.press(-5);
		long stop = System.currentTimeMillis() + 120000;
		while (GameView.screenState != until) {
			assertTrue("state " + until + " reached", System.currentTimeMillis() < stop);
			int state = GameView.screenState;
			if (view.messageTimer == 0 && (state == -80 || state == 35
					|| state == -70 && ((Number) Phone.get("battleFlags")).intValue() == 0)) {
				Phone.press(-6);
			}
			Thread.sleep(50);
		}
	}

	@Test
	public void b_lastTrainerOffersThePurchaseThenTheEndingSummaryAndMainMenu() throws Exception {
		toMap();
		hiddenRow();
		state("the debug screen", 22);
		// a level-70 pet of the last species, 72 (left and up once wrap to it and to 70), no wild
		// pets, a warp to area 5 with entry 70, which takes the entries that area has (70 % 2)
		Phone.press(-3);
		step(-3, "debugIndex", 72);
		step(-1, "debugValue", 70);
		Phone.press(-6);
		Phone.waitFor("the strong pet", new Phone.Condition() {
			public boolean holds() {
				return view.party[view.partySize - 1].stats[2] == 70 && view.messageTimer == 0;
			}
		});
		Phone.press(-7);
		if (view.noEncounterMode == 0) {
			Phone.press(48);
		}
		Phone.press(49);
		step(-4, "debugIndex", 5);
		step(-1, "debugValue", 70);
		Phone.press(-6);
		state("area 5", -10);
		assertEquals(5, view.player.areaIndex);
		assertEquals(0, view.player.actors[0].values[0]);
		// the trainer stands at (9, 12): along row 7 and column 10, then face him
		int[] walk = {-4, -4, -4, -4, -4, -4, -4, -4, -4, -4, -2, -2, -2, -2, -2, -3};
		for (int i = 0; i < walk.length; i++) {
			Phone.press(walk[i]);
		}
		// unpaid: the genuine-verification purchase is refused, the map comes back, still locked
		fight(101);
		assertEquals(5, view.category);
		Phone.press(-6);
		Phone.press(-6);
		Phone.waitFor("the refusal", new Phone.Condition() {
			public boolean holds() {
				return view.purchaseState == 3;
			}
		});
		Phone.press(-7);
		state("the map", -10);
		assertTrue(!view.isEndingUnlocked());
		// paid (the test's switch): unlocked and kept in record 10, then the ending
		Billing.setPaid(true);
		try {
			fight(101);
			Phone.press(-6);
			Phone.press(-6);
			Phone.waitFor("the reward", new Phone.Condition() {
				public boolean holds() {
					return view.purchaseState == 16;
				}
			});
		}
		finally {
			Billing.setPaid(false);
		}
		assertEquals(1, view.accessRecord(10, null, 1)[3]);
		assertEquals(3, view.player.actors[13].values[4]);
		Phone.press(-7);
		state("the map", -10);
		fight(51);
		// The credits break their lines at '#', the break of GameCanvas.wrapText.
		assertEquals("V\u01b0\u01a1ng qu\u1ed1c th\u00fa c\u01b0ng", view.player.textLines[0].toString());
		for (int i = 0; i < 6 && GameView.screenState != 52; i++) {
			Thread.sleep(10000);
		}
		state("the credits' end", 52);
		Phone.press(-6);
		Phone.waitFor("the summary", new Phone.Condition() {
			public boolean holds() {
				return GameView.screenState == 50 && view.menuItems != null && view.menuItems[0].endsWith(" lo\u00e0i");
			}
		});
		Phone.press(48);
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 40;
			}
		});
		Phone.press(-4);
		assertEquals(1, view.columnIndex);
		assertEquals("", canvas.errorText);
	}

	@Test
	public void d_cheatCodeSwitchesTheDebugScreenOff() throws Exception {
		for (int i = 0; view.columnIndex != 1; i++) {
			assertTrue("the main menu's cursor moves", i < 20);
			Phone.press(-4);
		}
		Phone.press(-6);
		Phone.press(-6);
		toMap();
		Phone.press(-6);
		state("the in-game menu", 97);
		int[] code = {-3, -3, -4, -4, 48, 49, 51, -6};
		for (int i = 0; i < code.length; i++) {
			Phone.press(code[i]);
		}
		assertEquals(false, view.cheatEnabled);
		// The code's last key also armed the menu's save prompt: back clears it, back leaves.
		Phone.press(-7);
		Phone.press(-7);
		state("the map", -10);
		hiddenRow();
		assertEquals(97, GameView.screenState);
	}
}
