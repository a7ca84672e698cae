/*
 * Keeps up to eight held key codes, fed by pressed and released, and maps keys to the five
 * actions. A number key 2, 8, 4, 6 or 5 decides its action directly. Otherwise the canvas's game
 * action decides. Codes -6 and -7 are the soft keys, and they never count as an action.
 */
package sk.minotra.util;

import javax.microedition.lcdui.Canvas;

import sk.minotra.GameCanvas;

// actions: 1 up, 2 down, 3 left, 4 right, 5 fire
public final class Keys {

	private static int[] held = new int[8];
	private static int heldCount = 0;

	public static final void pressed(int key) {
		// A duplicate press is ignored, and a ninth held key is dropped.
		if (!isKeyHeld(key) && heldCount < held.length) {
			held[heldCount++] = key;
		}
	}

	public static final void released(int key) {
		for (int i = 0; i < heldCount; i++) {
			if (held[i] == key) {
				// The last held key fills the gap, so the held order is not kept.
				held[i] = held[--heldCount];
				return;
			}
		}
	}

	public static final void reset() {
		heldCount = 0;
	}

	public static final boolean isKeyHeld(int key) {
		for (int i = 0; i < heldCount; i++) {
			if (held[i] == key) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isHeld(int action) {
		for (int i = 0; i < heldCount; i++) {
			if (isAction(action, held[i])) {
				return true;
			}
		}
		return false;
	}

	public static final boolean isAction(int action, int key) {
		switch (key) {
		case Canvas.KEY_NUM2:
			return action == 1;
		case Canvas.KEY_NUM8:
			return action == 2;
		case Canvas.KEY_NUM4:
			return action == 3;
		case Canvas.KEY_NUM6:
			return action == 4;
		case Canvas.KEY_NUM5:
			return action == 5;
		case -6:
		case -7:
			return false;
		default:
			break;
		}
		int gameAction;
		// getGameAction throws for a code that is not a valid key; that case is read as no action.
		try {
			gameAction = GameCanvas.getInstance().getGameAction(key);
		} catch (IllegalArgumentException e) {
			return false;
		}
		switch (gameAction) {
		case Canvas.UP:
			return action == 1;
		case Canvas.DOWN:
			return action == 2;
		case Canvas.LEFT:
			return action == 3;
		case Canvas.RIGHT:
			return action == 4;
		case Canvas.FIRE:
			return action == 5;
		default:
			return false;
		}
	}

	public static final boolean isLeftSoft(int key) {
		return key == -6;
	}

	public static final boolean isRightSoft(int key) {
		return key == -7;
	}
}
