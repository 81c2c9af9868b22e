import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.sun.cdc.io.j2me.sms.Billing;

/** The purchase menu (101), the learn-skill screen (102) and the score screen (ResultScreen). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {
	private static GameCanvas canvas;

	private static void wait(String what, final int canvasState, final int viewState) throws Exception {
		Phone.waitFor(what, new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == canvasState && (viewState == 1000 || GameView.screenState == viewState);
			}
		});
	}

	/** From the start, music off, to the main menu; with newGame on to the map. */
	private static GameView start(boolean newGame) throws Exception {
		if (canvas == null) {
			canvas = Phone.start();
			wait("the music prompt", 12, 1000);
			Phone.press(-7);
			wait("the title", 13, 1000);
			Phone.press(48);
		}
		if (newGame) {
			wait("the main menu", 40, 1000);
			while (canvas.engine.columnIndex != 1) {
				Phone.press(-4);
			}
			Phone.press(-6);
			Phone.press(-6);
			wait("the map", 30, -10);
			quiet();
		}
		return canvas.engine;
	}

	/** Keys are dropped while a message shows. */
	private static void quiet() throws Exception {
		Phone.waitFor("the message to close", new Phone.Condition() {
			public boolean holds() {
				return canvas.engine.messageTimer == 0;
			}
		});
	}

	/** A key on a screen whose handler releases it: held until the frame loop took it. */
	private static void key(int code) throws Exception {
		canvas.keyPressed(code);
		Phone.waitFor("key " + code + " handled", new Phone.Condition() {
			public boolean holds() {
				return !GameCanvas.keyHeld;
			}
		});
		canvas.keyReleased(code);
		Thread.sleep(100);
	}

	private static Object field(Object of, String name) throws Exception {
		java.lang.reflect.Field f = of.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(of);
	}

	private static void waitPurchase(final GameView view, String what, final int state) throws Exception {
		Phone.waitFor(what, new Phone.Condition() {
			public boolean holds() {
				return view.purchaseState == state;
			}
		});
	}

	@Test
	public void b_shopWithoutGoldOffersAnUnpaidPurchaseAndBackReturnsToTheShop() throws Exception {
		GameView view = start(true);
		// The props shop keeper stands at (2, 2): talked to from (3, 2), facing left.
		EncyclopediaTest.view = MiniGameTest.view = view;
		MiniGameTest.talk(3, 2, -3, 18);
		// Row 7 (item 7, 300 gold) four times: 1200 is more than the 1000 gold of a new game.
		int owned = view.getTableValue(7);
		// 70 of item 0 in bag row 0 and no badges: the gold pack is still sent (the badge limit
		// reads the badges, and guards only the badge packs).
		view.addSkillLevel(0, 70);
		int[] keys = {-2, -2, -2, -2, -2, -2, -2, -6, -2, -2, -2, -6};
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
		}
		// The refusal leaves the key held (no releaseKey): a tap, as a player's, is let go at once.
		Thread.sleep(300);
		Phone.press(-6);
		assertEquals(101, GameView.screenState);
		assertEquals(-1, view.purchaseState);
		assertEquals("mua ti\u1ec1n xu", view.menuItems[0]);
		assertEquals("Nh\u1eadn 20000 v\u00e0ng.", ((String[][]) field(view, "shopTexts"))[1][0]);
		int gold = view.gold;
		key(-6);
		assertEquals(0, view.purchaseState);
		key(-6);
		waitPurchase(view, "the failed purchase", 3);
		Thread.sleep(800);
		assertEquals(3, view.purchaseState);
		assertEquals(gold, view.gold);
		assertEquals(owned, view.getTableValue(7));
		// Back after the refusal goes where back goes without one: to the shop.
		key(-7);
		assertEquals(-1, view.purchaseState);
		assertEquals(18, GameView.screenState);
		key(-7);
		key(-7);
		assertEquals(-10, GameView.screenState);
	}

	@Test
	public void c_topMenuSubMenusAndReviveBack() throws Exception {
		GameView view = start(false);
		view.open(0, 0);
		// sms_help: one row per entry of each menu, row 0 the first entry.
		String[][] texts = (String[][]) field(view, "shopTexts");
		int[] rows = {4, 2, 2, 1, 1, 1, 1};
		for (int i = 0; i < rows.length; i++) {
			assertEquals(rows[i], texts[i].length);
		}
		key(-6);
		assertEquals(1, view.category);
		assertEquals("mua ti\u1ec1n xu", view.menuItems[0]);
		// The cursor stays on the two packs that purchaseAmounts[1] has.
		key(-2);
		assertEquals(1, view.shopItemIndex);
		key(-2);
		assertEquals(0, view.shopItemIndex);
		// Back from a sub-menu opened from the top menu goes to the top menu.
		key(-7);
		assertEquals(0, view.category);
		assertEquals(101, GameView.screenState);
		// 80 badges and a pack of 30: refused by the limit, nothing sent.
		view.addSkillLevel(75, 80);
		key(-2);
		key(-6);
		assertEquals(2, view.category);
		key(-6);
		key(-6);
		assertEquals(-1, view.purchaseState);
		assertEquals(80, view.getTableValue(75));
		quiet();
		key(-7);
		// The revive offer after a defeat, sent and refused: back returns to the defeat screen.
		view.open(3, 1);
		assertEquals("mua h\u1ed3i sinh", view.menuItems[0]);
		key(-6);
		key(-6);
		waitPurchase(view, "the refused revival", 3);
		key(-7);
		assertEquals(60, GameView.screenState);
		// The prize board short of 500 leaves to the map before it opens the menu: back goes there.
		view.setPhase(0);
		view.gold = 499;
		key(-6);
		assertEquals(101, GameView.screenState);
		key(-7);
		assertEquals(-10, GameView.screenState);
		view.gold = 1000;
	}

	@Test
	public void d_paidUpgradeOpensLearnSkill() throws Exception {
		GameView view = start(false);
		view.captureMonster(0, 5, 1);
		quiet();
		view.open(0, 0);
		key(-2);
		key(-2);
		assertEquals(2, view.shopItemIndex);
		Billing.setPaid(true);
		try {
			key(-6);
			key(-6);
			Phone.waitFor("the learn-skill screen", new Phone.Condition() {
				public boolean holds() {
					return GameView.screenState == 102;
				}
			});
		}
		finally {
			Billing.setPaid(false);
		}
		assertEquals(5, view.purchaseType);
		// Each pass levels the member up, then offers skills or moves on; the last pass returns.
		for (int i = 0; i < 40 && GameView.screenState == 102; i++) {
			key(-6);
		}
		assertEquals(101, GameView.screenState);
		assertTrue(view.party[0].stats[2] > 5);
	}

	@Test
	public void a_scoreScreenUpload() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		start(false);
		while (canvas.engine.columnIndex != 6) {
			key(-3);
		}
		key(-6);
		wait("the score screen", 66, 1000);
		Phone.waitShown("the 13-character title's bar", 0xC09A00, 10, 30, 20, 6);
		ResultScreen screen = canvas.engine.overlay;
		assertTrue(screen.messages[0].indexOf("" + screen.score) > 0);
		key(-6);
		assertEquals(1, screen.screen);
		int[] keys = {49, -1, 51, -3, 53, -4, 55, -2, 57, 48, 49, -1, 51, -3};
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
		}
		assertEquals("1234567890123", canvas.engine.qqNumber);
		key(42);
		key(-8);
		assertEquals("12345678901", canvas.engine.qqNumber);
		System.setOut(new PrintStream(printed, true));
		try {
			key(-6);
			Phone.waitFor("the upload", new Phone.Condition() {
				public boolean holds() {
					return canvas.engine.overlay.uploadState == 3;
				}
			});
		}
		finally {
			System.setOut(out);
		}
		assertTrue(printed.toString(), printed.toString().indexOf("QQ 12345678901 score " + screen.score) >= 0);
		key(-7);
		assertEquals(0, screen.screen);
		key(-7);
		wait("the main menu", 40, 1000);
		assertEquals(null, canvas.engine.overlay);
	}

	@Test
	public void e_scoreScreenInGameBackAndRanking() throws Exception {
		GameView view = start(false);
		view.open(0, 0);
		for (int i = 0; i < 3; i++) {
			key(-2);
		}
		key(-6);
		assertEquals(99, GameView.screenState);
		key(-7);
		assertEquals(101, GameView.screenState);
		assertEquals(0, view.category);
		// Opened again, it is built anew; its last entry opens the ranking page and ends the game.
		key(-6);
		assertEquals(99, GameView.screenState);
		key(-2);
		key(-6);
		assertTrue(canvas.exitRequested);
	}
}
