/*
 * Measures the screen into shared static layout values, builds fonts, sound, vibration, texts,
 * profile, achievements and the fixed screens, and runs the game thread. showScreen only records
 * the wanted screen; the thread then disposes the current one, shows the loading screen while the
 * next one's init runs, and swaps it in. Between switches, each pass updates the current screen
 * with the elapsed milliseconds, repaints, and sleeps to keep about 50 ms per pass. Key, pointer
 * and hide calls lock on the canvas, as update and paint do, so they never interleave with an
 * update.
 */
package sk.minotra;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import sk.minotra.screen.Screen;
import sk.minotra.text.GameFont;
import sk.minotra.text.Texts;
import sk.minotra.ui.Cursor;
import sk.minotra.util.Keys;

// holds the screens, runs the update and paint loop and hands keys and taps to the current screen
public final class GameCanvas extends Canvas implements Runnable {

	public static int width, height, centerX, centerY;
	public static int margin, padding, buttonHeight;
	public static int groundY;
	public static boolean touchScreen;
	public static volatile boolean loadingVisible = false;
	public static Cursor cursor;
	public static Sound sound;
	public static Feedback feedback;
	public static int winStreak = 0;
	public static boolean hitTaken = false;
	public static boolean itemUsed = false;
	/**
	 * Slots by screen number: 3 is the main menu, 7 and 8 are the two shop screens, and 4 gets a
	 * game screen built fresh on each showing.
	 */
	public static Screen[] screens = new Screen[9];

	private static GameCanvas instance = null;

	public GameFont font, digitFont, bigFont;
	public Profile profile;
	public Achievements achievements;

	private Screen current = null;
	private Screen next = null;
	private volatile boolean running = false;

	public GameCanvas(Display display) {
		instance = this;
		setFullScreenMode(true);
		width = getWidth();
		height = getHeight();
		centerX = width >> 1;
		centerY = height >> 1;
		// The ground line sits at four fifths of the height, for example 256 on a 320-pixel
		// screen.
		groundY = 4 * height / 5;
		touchScreen = hasPointerEvents();
		font = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL), 16777215);
		digitFont = new GameFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL), 16777215);
		bigFont = new GameFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), 16777215);
		// For example, a 240-pixel width gives a margin of 5.
		margin = width / 60 + 1;
		padding = font.getHeight() / 4;
		// One font line plus padding above and below.
		buttonHeight = font.getHeight() + (padding << 1);
		cursor = new Cursor();
		sound = new Sound();
		feedback = new Feedback(display);
		Resources.texts[0] = new Texts("/texts.txt");
		profile = new Profile();
		achievements = new Achievements();
		screens[3] = new MainMenu(this);
		screens[7] = new ShopScreen(this, false);
		screens[8] = new ShopScreen(this, true);
	}

	public static final GameCanvas getInstance() {
		return instance;
	}

	// the loop makes the switch: it disposes the current screen and shows the loading screen while the next one loads
	public final void showScreen(int index, Object arg) {
		if (index == 4) {
			// GameScreen.dispose drops its arrays: each showing needs a fresh one
			screens[4] = new GameScreen(this);
		}
		next = screens[index];
	}

	public final void start() {
		running = true;
		new Thread(this).start();
	}

	public final void stop() {
		running = false;
	}

	public final void run() {
		long last = System.currentTimeMillis();
		while (running) {
			long now = System.currentTimeMillis();
			// The current screen is dropped under the lock, so paint and input calls find no
			// screen while the next one loads.
			if (next != null) {
				synchronized (this) {
					if (current != null) {
						current.dispose();
					}
					current = null;
					LoadingScreen.instance.progress = 0;
					loadingVisible = true;
				}
				// init runs outside the lock, so paint can keep drawing the loading screen during
				// a long load.
				next.init(0);
				synchronized (this) {
					current = next;
					next = null;
					loadingVisible = false;
				}
				// the loading time is no time the new screen played
				now = last = System.currentTimeMillis();
			}
			synchronized (this) {
				current.update(now - last);
			}
			last = now;
			repaint();
			serviceRepaints();
			try {
				// Sleeps out the rest of a 50 ms pass, but at least 5 ms: a 32 ms pass sleeps 18
				// ms, and a 60 ms pass sleeps 5 ms.
				Thread.sleep(Math.max(5, 50 - (System.currentTimeMillis() - now)));
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		if (loadingVisible) {
			LoadingScreen.instance.paint(g);
			return;
		}
		synchronized (this) {
			if (current != null) {
				current.paint(g);
			}
		}
	}

	public synchronized final void keyPressed(int key) {
		if (current != null) {
			// Key state is set before the screen sees a press and cleared only after it sees the
			// release, so the screen can query the key during either call.
			Keys.pressed(key);
			current.keyPressed(key);
		}
	}

	public synchronized final void keyReleased(int key) {
		if (current != null) {
			current.keyReleased(key);
			Keys.released(key);
		}
	}

	protected synchronized final void pointerPressed(int x, int y) {
		if (current != null) {
			current.pointerPressed(x, y);
		}
	}

	protected synchronized final void pointerDragged(int x, int y) {
		if (current != null) {
			current.pointerDragged(x, y);
		}
	}

	protected synchronized final void pointerReleased(int x, int y) {
		if (current != null) {
			current.pointerReleased(x, y);
		}
	}

	/**
	 * Also called from GameMidlet.pauseApp, so a paused application pauses the current screen.
	 */
	protected synchronized final void hideNotify() {
		if (current != null) {
			current.pause();
		}
	}

	// a revive costs 600 in-game coins
	public final boolean purchase() {
		// When money is short, it returns false and leaves the money untouched.
		if (profile.money < 600) {
			return false;
		}
		profile.money -= 600;
		return true;
	}
}
