import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The title menu's entries, in name order on one run; the last one ends the program. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
	static GameCanvas c;

	@Test
	public void a_continueWithoutSaveStartsNewGame() throws Exception {
		c = Phone.start();
		await("the music prompt", 12);
		Phone.press(-7);
		Phone.press(48);
		await("the main menu", 40);
		Phone.press(-6);
		Phone.waitFor("the map", new Phone.Condition() {
			public boolean holds() {
				return c.screenState == 30 && GameView.screenState == -10;
			}
		});
		assertEquals(0, c.engine.player.areaIndex);
		assertEquals(1, c.engine.partySize);
	}

	@Test
	public void b_entries() throws Exception {
		// Back to the title menu from the game menu: page 1, entry 3, confirmed twice.
		Phone.waitFor("the gift message to end", new Phone.Condition() {
			public boolean holds() {
				return c.engine.messageTimer == 0;
			}
		});
		keys("-6 -4 -2 -2 -2 -6 -6");
		await("the main menu", 40);
		tab(1);
		keys("-6");
		assertEquals(20, c.screenState);
		keys("-7");
		assertEquals(40, c.screenState);
		tab(2);
		int[] volumes = { 30, 60, 90, 0 };
		for (int i = 0; i < volumes.length; i++) {
			keys("-6");
			assertEquals(volumes[i], c.volume);
		}
		assertEquals(false, c.musicOn);
		tab(3);
		keys("-6");
		// The 12-character title's bar spans the screen (228 pixels overflowed a byte).
		Phone.waitShown("the help title's bar", 0xC09A00, 10, 30, 20, 6);
		keys("-2 -6");
		// Topic h1 takes two pages of 11 lines; right and left page through it.
		assertTrue(c.helpLines.length > 11 && c.helpLines.length <= 22);
		keys("-4");
		assertEquals(1, c.cursor);
		keys("-3 -7");
		assertEquals(null, c.helpLines);
		assertEquals(1, c.cursor);
		keys("-7");
		await("the main menu", 40);
		tab(4);
		keys("-6 -7");
		tab(5);
		keys("-6");
		assertEquals(101, c.screenState);
		keys("-7");
		assertEquals(40, c.screenState);
		tab(6);
		keys("-6");
		assertEquals(66, c.screenState);
		assertEquals("", c.errorText);
	}

	@Test
	public void c_moreGamesEndsTheProgram() throws Exception {
		keys("-7");
		await("the main menu", 40);
		tab(7);
		keys("-6");
		assertTrue(c.exitRequested);
	}

	private static void tab(int t) throws Exception {
		while (c.engine.columnIndex != t) {
			Phone.press(-4);
		}
	}

	private static void keys(String keys) throws Exception {
		String[] k = keys.split(" ");
		for (int i = 0; i < k.length; i++) {
			Phone.press(Integer.parseInt(k[i]));
		}
	}

	private static void await(String what, final int canvasState) throws Exception {
		Phone.waitFor(what, new Phone.Condition() {
			public boolean holds() {
				return c.screenState == canvasState;
			}
		});
	}
}
