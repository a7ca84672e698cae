package sk.minotra.items;

import sk.minotra.GameScreen;

// the item equipped in slot 5, dropped by a killed enemy
public final class SlotFiveDrop extends Item {

	public static boolean used = false;

	protected void collect(GameScreen screen) {
		apply(screen);
		used = true;
	}
}
