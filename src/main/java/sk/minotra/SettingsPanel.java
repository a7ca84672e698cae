/*
 * Panel content with a sound row and a vibration row. arrange places both rows through place so
 * they slide in with the panel. paintContent highlights the selected row and reads each switch's
 * state live from GameCanvas. Keys and touches move the selection and toggle the selected switch.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.ui.Panels;
import sk.minotra.util.Keys;
import sk.minotra.util.Rect;

// the sound and vibration switches
public final class SettingsPanel extends Panel {

	private Rect[] rows = new Rect[2];
	private char[][] labels;
	private char[] on, off;
	private int selected = 0;

	public SettingsPanel(GameCanvas canvas) {
		super(canvas, "SETTINGS");
		labels = new char[][] { text("SETTING_SOUND"), text("SETTING_VIBRATION") };
		on = text("ON");
		off = text("OFF");
	}

	final int measure(int width) {
		// Two button-height rows plus one padding gap between them.
		return (GameCanvas.buttonHeight << 1) + GameCanvas.padding;
	}

	final void arrange(int x, int y, int width, int height) {
		for (int i = 0; i < rows.length; i++) {
			// Row i starts i * (buttonHeight + padding) below the content top.
			rows[i] = place(x, y + i * (GameCanvas.buttonHeight + GameCanvas.padding), width, GameCanvas.buttonHeight);
		}
	}

	final void paintContent(Graphics g) {
		for (int i = 0; i < rows.length; i++) {
			Rect row = rows[i];
			Panels.drawPanel(g, Resources.sprites[i == selected ? 18 : 4], row);
			canvas.font.drawChars(g, labels[i], row.x + GameCanvas.padding, row.getCenterY(), 6);
			boolean enabled = i == 0 ? GameCanvas.sound.isEnabled() : GameCanvas.feedback.enabled;
			canvas.font.drawChars(g, enabled ? on : off, row.getRight() - GameCanvas.padding, row.getCenterY(), 10);
		}
	}

	final void key(int key) {
		if (Keys.isAction(1, key) || Keys.isAction(2, key)) {
			// With two rows, 1 - selected flips between 0 and 1, so up and down act the same.
			selected = 1 - selected;
		} else if (Keys.isAction(5, key)) {
			toggle();
		}
	}

	final void point(int x, int y, boolean released) {
		for (int i = 0; i < rows.length; i++) {
			if (rows[i].contains(x, y)) {
				selected = i;
				// Pressing or dragging only selects a row; lifting the finger inside it toggles.
				if (released) {
					toggle();
				}
			}
		}
	}

	private void toggle() {
		if (selected == 0) {
			GameCanvas.sound.setEnabled(!GameCanvas.sound.isEnabled());
			if (GameCanvas.sound.isEnabled()) {
				GameCanvas.sound.stop();
				// Turning sound on restarts the music: track 0 when the panel was opened from
				// screen 4, otherwise the menu's track.
				GameCanvas.sound.play(fromScreen == 4 ? 0 : MainMenu.music, -1);
			}
		} else {
			GameCanvas.feedback.enabled = !GameCanvas.feedback.enabled;
			// vibrates only when switched on
			GameCanvas.feedback.trigger();
		}
	}
}
