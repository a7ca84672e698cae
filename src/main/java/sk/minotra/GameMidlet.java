/*
 * The first startApp builds the canvas, shows it, asks for the main menu and starts its thread;
 * later calls do nothing. Pausing pauses the current screen, and destroying ends the loop.
 */
package sk.minotra;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMidlet extends MIDlet {

	private GameCanvas canvas = null;

	protected void startApp() {
		if (canvas == null) {
			canvas = new GameCanvas(Display.getDisplay(this));
			Display.getDisplay(this).setCurrent(canvas);
			canvas.showScreen(3, null);
			canvas.start();
		}
	}

	protected void pauseApp() {
		canvas.hideNotify();
	}

	protected void destroyApp(boolean unconditional) {
		canvas.stop();
	}
}
