package sk.minotra;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Assert;

import sk.minotra.screen.Screen;

/** Starts the real MIDlet in MicroEmulator once per JVM and drives it as a player would. */
final class Game {

	static GameCanvas canvas;

	static synchronized GameCanvas start() throws Exception {
		if (canvas == null) {
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
					"sk.minotra.GameMidlet" });
			canvas = GameCanvas.getInstance();
			waitFor("the main menu", () -> current() instanceof MainMenu);
		}
		return canvas;
	}

	static GameScreen screen() {
		return GameScreen.getInstance();
	}

	/** The screen shown, once no switch is pending. */
	static Screen current() throws Exception {
		return get(canvas, "next") == null ? (Screen) get(canvas, "current") : null;
	}

	static int state() throws Exception {
		return ((Integer) get(screen(), "state")).intValue();
	}

	static Object get(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	static void set(Object owner, String name, Object value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	/** A fresh profile with only the given coins: nothing owned or equipped. */
	static Profile newProfile(int money) throws Exception {
		start();
		Profile profile = new Profile();
		profile.money = money;
		locked(() -> canvas.profile = profile);
		return profile;
	}

	/** Runs a change between two ticks of the game loop. */
	static void locked(Runnable change) {
		synchronized (canvas) {
			change.run();
		}
	}

	static void key(int key) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(60);
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	static void hold(int key, int ms) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
		Thread.sleep(60);
	}

	/** Checks between two ticks, so what a tick does along with the condition is done too. */
	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!met(condition)) {
			if (System.currentTimeMillis() > end) {
				Assert.fail("waited in vain for " + what);
			}
			Thread.sleep(20);
		}
	}

	private static boolean met(Callable<Boolean> condition) throws Exception {
		synchronized (canvas) {
			return condition.call().booleanValue();
		}
	}

	/** Shows the game screen at a level (through the main menu's Play) and pages through the start brief. */
	static GameScreen play(int level) throws Exception {
		start();
		locked(() -> {
			Levels.current = level;
			canvas.showScreen(3, null);
		});
		waitFor("the main menu", () -> current() instanceof MainMenu);
		key(53);
		waitFor("the game screen", () -> current() instanceof GameScreen);
		while (state() == 5) {
			key(-6);
		}
		waitFor("play", () -> state() == 0);
		return screen();
	}
}
