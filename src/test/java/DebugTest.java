import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The debug screen (22), the cheat code of the in-game menu, the ending (51) and the summary (50). */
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
				return view.hintMode == 1;
			}
		});
		// "add item" gives item 100
		hold(-2, new Phone.Condition() {
			public boolean holds() {
				return view.getTableValue(100) > 0;
			}
		});
		final int pets = view.partySize;
		Phone.press(-3);
		Phone.press(-6);
		Phone.waitFor("a pet", new Phone.Condition() {
			public boolean holds() {
				return view.partySize > pets;
			}
		});
		Phone.waitFor("the message", new Phone.Condition() {
			public boolean holds() {
				return view.messageTimer == 0;
			}
		});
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
		assertEquals(2, view.actionState3);
		Thread.sleep(500);
		System.setErr(out);
		assertEquals("", err.toString());
		Phone.press(-7);
		Phone.press(-7);
		state("the map", -10);
	}

	@Test
	public void b_endingShowsAndLeaves() throws Exception {
		toMap();
		hiddenRow();
		state("the debug screen", 22);
		Phone.press(55);
		state("the ending", 51);
		// The credits break their lines at '#', the break of GameCanvas.wrapText.
		assertEquals("V\u01b0\u01a1ng qu\u1ed1c th\u00fa c\u01b0ng", view.player.textLines[0].toString());
		Thread.sleep(500);
		assertTrue(view.player.lineOffset > 0);
		Phone.press(48);
		assertEquals(-11, GameView.screenState);
		assertEquals(null, view.backgroundImages);
	}

	@Test
	public void c_summaryShowsAndLeaves() throws Exception {
		toMap();
		// No line leads here: 50 is set only by -6 in state 52, which nothing sets, and the ending
		// (51) scrolls on until 0 takes it back to the map. The summary's own state is set.
		GameView.screenState = 50;
		Phone.waitFor("the summary", new Phone.Condition() {
			public boolean holds() {
				return view.menuItems != null && view.menuItems[0].endsWith(" lo\u00e0i");
			}
		});
		Phone.press(48);
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 40;
			}
		});
	}

	@Test
	public void d_cheatCodeSwitchesTheDebugScreenOff() throws Exception {
		while (view.actionState3 != 1) {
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
