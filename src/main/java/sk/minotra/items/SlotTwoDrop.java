package sk.minotra.items;

import sk.minotra.GameScreen;

// the item equipped in slot 2, dropped by a killed enemy
public final class SlotTwoDrop extends Item {

	public static boolean used = false;

	protected void collect(GameScreen screen) {
		apply(screen);
		used = true;
	}
}
