/*
 * Tracks a cursor that eases toward a target. placeAt jumps there at once, moveTo only sets the
 * target, and each update halves the remaining distance. paint loads sprite 8 on first use and
 * shows frame 1 while pressed.
 */
package sk.minotra.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Resources;
import sk.minotra.util.Rect;

// the pointer that keypad phones see over buttons; it glides to where it is sent
public final class Cursor {

	private int x, y, targetX, targetY;
	private boolean pressed = false;

	public final void placeAt(Rect area) {
		placeAtPoint(area.getCenterX(), area.getCenterY());
	}

	public final void placeAtPoint(int px, int py) {
		x = targetX = px;
		y = targetY = py;
	}

	public final void moveTo(Rect area) {
		moveToPoint(area.getCenterX(), area.getCenterY());
	}

	public final void moveToPoint(int px, int py) {
		targetX = px;
		targetY = py;
	}

	public final void press() {
		pressed = true;
	}

	public final void release() {
		pressed = false;
	}

	public final void update() {
		// Truncating division makes the cursor land exactly: from x 0 toward 10 it goes 5, 8, 9,
		// 10.
		x = targetX - (targetX - x) / 2;
		y = targetY - (targetY - y) / 2;
	}

	public final void paint(Graphics g) {
		if (Resources.sprites[8] == null) {
			Resources.loadSprites(new int[] { 8 });
		}
		Sprite sprite = Resources.sprites[8];
		sprite.setFrame(pressed ? 1 : 0);
		sprite.setPosition(x, y);
		sprite.paint(g);
	}
}
