import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** From the start: the intro, the music prompt, the title animation and the main menu. */
public class StartTest {
	@Test
	public void introMusicPromptTitleAndMainMenu() throws Exception {
		final GameCanvas canvas = Phone.start();
		Phone.waitFor("the music prompt", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 12;
			}
		});
		// Held until the prompt has taken it: the record store's phases, read at its first frames,
		// would end Phone.press's wait early.
		canvas.keyPressed(-6);
		Phone.waitFor("the prompt to take the key", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState != 12;
			}
		});
		canvas.keyReleased(-6);
		assertEquals(true, canvas.musicOn);
		assertEquals(13, canvas.screenState);
		Phone.press(48);
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 40;
			}
		});
		assertEquals(8, canvas.engine.menuItems.length);
		for (int entry = 1; entry <= 8; entry++) {
			Phone.press(-4);
			assertEquals(entry % 8, canvas.engine.columnIndex);
		}
		Phone.press(-3);
		assertEquals(7, canvas.engine.columnIndex);
	}
}
