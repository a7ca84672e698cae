package sk.minotra;

// the nine weapon types
public final class WeaponStats {

	public static final int[] ranges = new int[] { 70, 110, 90, 50, 100, 120, 80, 130, 100 };
	public static final int[] damage = new int[] { 10, 20, 8, 30, 15, 50, 25, 35, 40 };
	// rounds a weapon comes with, -1 unlimited
	public static final int[] ammo = new int[] { -1, 30, 60, 20, 40, 10, 30, 20, 15 };
	// rounds between reloads
	public static final int[] clips = new int[] { 6, 5, 20, 2, 8, 1, 6, 4, 3 };
	// ticks a reload takes
	public static final int[] reloadTimes = new int[] { 10, 12, 16, 12, 10, 20, 10, 14, 16 };
	// ticks between shots
	public static final int[] fireDelays = new int[] { 4, 6, 1, 8, 3, 10, 4, 6, 6 };
}
