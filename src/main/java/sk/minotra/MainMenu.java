/*
 * Shows the start menu. init loads sprites 5 and 18, builds the Play label and the level label
 * ("LEVEL_NAME" plus Levels.current + 1), centres the button, parks the cursor on it and restarts
 * the music; dispose unloads the same sprites. The key and pointer handlers only track whether the
 * button looks pressed. A release of action 5, or a touch released inside the button, calls play.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.screen.Screen;
import sk.minotra.ui.Panels;
import sk.minotra.util.Keys;
import sk.minotra.util.Rect;

// screen 3: one Play button that starts the game at Levels.current
public final class MainMenu implements Screen {

	/**
	 * The menu's music track, also used by SettingsPanel when sound is switched back on outside
	 * screen 4.
	 */
	public static int music = 1;

	private GameCanvas canvas;
	private Rect button;
	private char[] playLabel;
	private char[] levelLabel;
	private boolean pressed = false;

	public MainMenu(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void init(int menuItem) {
		Resources.loadSprites(new int[] { 5, 18 });
		playLabel = Resources.texts[0].get("MENU_PLAY").toCharArray();
		levelLabel = (Resources.texts[0].get("LEVEL_NAME") + " " + (Levels.current + 1)).toCharArray();
		int w = GameCanvas.width >> 1;
		// The button is half the screen wide and buttonHeight tall, centred on the screen.
		button = new Rect(GameCanvas.centerX - (w >> 1), GameCanvas.centerY - (GameCanvas.buttonHeight >> 1), w,
				GameCanvas.buttonHeight);
		GameCanvas.cursor.placeAt(button);
		pressed = false;
		// Music restarts only if sound is on; the loop count -1 makes the MIDI player repeat the
		// track indefinitely.
		if (GameCanvas.sound.isEnabled()) {
			GameCanvas.sound.stop();
			GameCanvas.sound.play(music, -1);
		}
	}

	public final void dispose() {
		Resources.unloadSprites(new int[] { 5, 18 });
	}

	public final void pause() {
	}

	public final void update(long delta) {
		GameCanvas.cursor.update();
	}

	public final void paint(Graphics g) {
		g.setColor(1054752);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		// Sprite 5 draws the pressed look and sprite 18 the normal one.
		Panels.drawPanel(g, Resources.sprites[pressed ? 5 : 18], button);
		canvas.font.drawChars(g, playLabel, button.getCenterX(), button.getCenterY(), 3);
		canvas.font.drawChars(g, levelLabel, GameCanvas.centerX, button.getBottom() + GameCanvas.padding, 17);
		if (!GameCanvas.touchScreen) {
			GameCanvas.cursor.paint(g);
		}
	}

	public final void keyPressed(int key) {
		if (Keys.isAction(5, key)) {
			pressed = true;
			GameCanvas.cursor.press();
		}
	}

	public final void keyReleased(int key) {
		// Any key release clears the pressed look, but only action 5 starts the game.
		pressed = false;
		GameCanvas.cursor.release();
		if (Keys.isAction(5, key)) {
			play();
		}
	}

	public final void pointerPressed(int x, int y) {
		// Dragging off the button un-presses it, so lifting the finger elsewhere does nothing.
		pressed = button.contains(x, y);
	}

	public final void pointerDragged(int x, int y) {
		pressed = button.contains(x, y);
	}

	public final void pointerReleased(int x, int y) {
		pressed = false;
		if (button.contains(x, y)) {
			play();
		}
	}

	/**
	 * Stops the menu music before switching, then shows screen 4.
	 */
	private void play() {
		GameCanvas.sound.stop();
		canvas.showScreen(4, null);
	}
}
