import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet in MicroEmulator without a window, as the phone would, and
 * presses its keys. Each test class runs in a JVM of its own (see pom.xml), so each starts anew.
 */
final class Phone {
	static GameCanvas canvas;

	static GameCanvas start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--resizableDevice", "240", "320", "--rms", "memory",
						"--appclassloader", "system", "XConnection", "--propertiesjad", "XConnection.jad" });
			}
		}).start();
		long end = System.currentTimeMillis() + 20000;
		while (canvas == null && System.currentTimeMillis() < end) {
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() != null
					&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas) {
				canvas = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
			}
		}
		if (canvas == null) {
			throw new AssertionError("the game canvas never showed");
		}
		// The prompt shows before initGame has read the record store, whose phases a key would race.
		waitFor("the music prompt", new Condition() {
			public boolean holds() {
				return canvas.screenState == 12 && GameCanvas.backBuffer != null;
			}
		});
		Thread.sleep(500);
		return canvas;
	}

	/** Presses a key and holds it until the frame loop has taken it, then lets go. */
	static void press(int key) throws InterruptedException {
		canvas.phase = 0;
		canvas.keyPressed(key);
		waitFor("the key " + key, new Condition() {
			public boolean holds() {
				return canvas.phase != 0;
			}
		});
		canvas.keyReleased(key);
		Thread.sleep(150);
	}

	/** From the start to the map of a new game: music off, the title skipped, "new game", yes. */
	static GameView newGame() throws Exception {
		start();
		press(-7);
		press(48);
		waitState("the main menu", 0);
		press(-4);
		press(-6);
		press(-6);
		waitState("the map", -10);
		return canvas.engine;
	}

	/** Waits for the game's state with no message showing. */
	static void waitState(String what, final int state) throws InterruptedException {
		waitFor(what, new Condition() {
			public boolean holds() {
				return GameView.screenState == state && canvas.engine.messageTimer == 0;
			}
		});
	}

	static void keys(int[] keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			waitFor("the message to close", new Condition() {
				public boolean holds() {
					return canvas.engine.messageTimer == 0 && canvas.keyRepeatTimer == 0;
				}
			});
			// held until the frame loop has taken it: a slow frame must not miss it
			canvas.keyPressed(keys[i]);
			waitFor("the key taken", new Condition() {
				public boolean holds() {
					return canvas.keyRepeatTimer != 0 || !GameCanvas.keyHeld;
				}
			});
			canvas.keyReleased(keys[i]);
			Thread.sleep(100);
		}
	}

	/** A private field or method of the game's GameView, reached by reflection. */
	static Object get(String name) throws Exception {
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas.engine);
	}

	static void set(String name, Object value) throws Exception {
		Field f = GameView.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(canvas.engine, value);
	}

	static Object call(String name, int[] args) throws Exception {
		Method[] all = GameView.class.getDeclaredMethods();
		for (int i = 0; i < all.length; i++) {
			if (all[i].getName().equals(name) && all[i].getParameterTypes().length == args.length) {
				all[i].setAccessible(true);
				Object[] a = new Object[args.length];
				for (int j = 0; j < a.length; j++) {
					Class type = all[i].getParameterTypes()[j];
					a[j] = type == byte.class ? (Object) (byte) args[j] : type == boolean.class ? (Object) (args[j] != 0) : (Object) args[j];
				}
				return all[i].invoke(canvas.engine, a);
			}
		}
		throw new AssertionError(name);
	}

	static void party(int[] species) {
		for (int i = 0; i < species.length; i++) {
			canvas.engine.party[i] = new Unit(canvas.engine, species[i], 5, 1);
		}
		canvas.engine.partySize = (byte) species.length;
	}

	/** Whether the phone's screen shows the colour anywhere in the rectangle. */
	static boolean shows(int color, int x, int y, int w, int h) {
		BufferedImage screen;
		try {
			Object display = DeviceFactory.getDevice().getDeviceDisplay();
			Field context = display.getClass().getDeclaredField("context");
			context.setAccessible(true);
			screen = (BufferedImage) ((J2SEMutableImage) ((EmulatorContext) context.get(display))
					.getDisplayComponent().getDisplayImage()).getImage();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (int i = x; i < x + w; i++) {
			for (int j = y; j < y + h; j++) {
				if ((screen.getRGB(i, j) & 0xffffff) == color) {
					return true;
				}
			}
		}
		return false;
	}

	/** Waits until the screen shows the colour in the rectangle. */
	static void waitShown(String what, final int color, final int x, final int y, final int w, final int h)
			throws InterruptedException {
		waitFor(what, new Condition() {
			public boolean holds() {
				return shows(color, x, y, w, h);
			}
		});
	}

	interface Condition {
		boolean holds();
	}

	/** Waits up to ten seconds for the condition; fails with what was awaited. */
	static void waitFor(String what, Condition condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + " (GameCanvas state "
						+ canvas.screenState + ", GameView state " + GameView.screenState + ", error "
						+ canvas.errorText + ")");
			}
			Thread.sleep(30);
		}
	}
}
