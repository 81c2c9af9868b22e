/*
 * Checks that the music prompt and the main menu's volume entry drive the phone's player. The test
 * waits for the prompt and swaps MusicPlayer's private player for a proxy that logs each call into
 * calls. It then presses keys and reads the log back through last. Only calls made after the swap
 * are logged, so the presses must follow it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/** The music prompt and the main menu's volume entry reach MusicPlayer and the phone's player. */
public class MusicTest {
	// What the phone's player and its volume control were handed, in order.
	private static final Vector calls = new Vector();

	/**
	 * Scans from the newest entry back and returns the latest one with the prefix, or null if none
	 * has it; "st" matches both start and stop, so after start then stop it gives "stop".
	 */
	private static String last(String prefix) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (((String) calls.elementAt(i)).startsWith(prefix)) {
				return (String) calls.elementAt(i);
			}
		}
		return null;
	}

	/** The title track stands loaded in a recording player (this machine has no sound device). */
	private static void recordTitleTrack(MusicPlayer music) throws Exception {
		Object recorder = Proxy.newProxyInstance(MusicTest.class.getClassLoader(),
				new Class[] { Player.class, VolumeControl.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						// Logs the method name and its first argument, so setLevel(30) is logged
						// as "setLevel 30".
						calls.addElement(method.getName() + (args == null ? "" : " " + args[0]));
						// Returning the proxy itself means the volume control's calls land in the
						// same log.
						if (method.getName().equals("getControl")) {
							return proxy;
						}
						Class type = method.getReturnType();
						// A primitive result needs a boxed zero or false, because returning null
						// there would throw.
						return type == int.class ? new Integer(0) : type == long.class ? new Long(0) : type == boolean.class ? Boolean.FALSE : null;
					}
				});
		Field player = MusicPlayer.class.getDeclaredField("player");
		player.setAccessible(true);
		player.set(music, recorder);
		music.currentTrack = 5;
	}

	@Test
	public void promptOnAndVolumeEntryReachThePlayer() throws Exception {
		final GameCanvas canvas = Phone.start();
		Phone.waitFor("the music prompt", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 12 && canvas.music != null;
			}
		});
		recordTitleTrack(canvas.music);
		Phone.press(-6);
		Phone.waitFor("the title", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 13;
			}
		});
		assertTrue(canvas.musicPlaying);
		assertEquals("start", last("st"));
		assertEquals("setLevel 30", last("setLevel"));
		Phone.press(48);
		Phone.waitFor("the main menu", new Phone.Condition() {
			public boolean holds() {
				return canvas.screenState == 40;
			}
		});
		// Two steps right from entry 0 reach entry 2, the one the confirm presses below act on.
		Phone.press(-4);
		Phone.press(-4);
		// Each confirm adds 30 to the 30 set at the prompt and wraps after 90, giving 60, 90, 0,
		// 30; at zero the music stops and musicOn goes false.
		int[] levels = { 60, 90, 0, 30 };
		for (int i = 0; i < levels.length; i++) {
			Phone.press(-6);
			assertEquals(levels[i], canvas.music.volume);
			assertEquals(levels[i] != 0, canvas.musicOn);
			if (levels[i] == 0) {
				assertEquals("stop", last("st"));
			}
			else {
				assertEquals("start", last("st"));
				assertEquals("setLevel " + levels[i], last("setLevel"));
			}
		}
		// A track that cannot be played leaves the game running.
		canvas.music.play(8, "/music/none.mid", false);
		Phone.press(-4);
		// Column 2 plus one step gives 3, so keys still reach the menu after the failed track.
		assertEquals(3, canvas.engine.columnIndex);
	}
}
