package sk.minotra;

// item kinds; kinds 0 to 8 are the shop's weapons, the kind being the weapon type
public final class ItemTypes {

	public static final int COMPANION_WEAPON0 = 9;
	public static final int COMPANION_WEAPON3 = 10;
	public static final int COMPANION_WEAPON5 = 11;
	public static final int WAGON_WEAPON2 = 12;
	public static final int WAGON_WEAPON5 = 13;
	public static final int REVIVE = 14;
	public static final int MEDIKIT = 15;
	public static final int LEVEL4_REWARD = 16;
	public static final int AMMO = 17;
}
