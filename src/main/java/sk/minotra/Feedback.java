package sk.minotra;

import javax.microedition.lcdui.Display;

// vibration, when the vibration setting is on
public final class Feedback {

	public boolean enabled = true;
	private Display display;

	public Feedback(Display display) {
		this.display = display;
	}

	public final void trigger() {
		if (enabled) {
			display.vibrate(200);
		}
	}
}
