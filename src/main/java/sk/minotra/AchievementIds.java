/*
 * Index constants for the counters that Achievements keeps and that its goal table watches.
 */
package sk.minotra;

public final class AchievementIds {

	public static final int KILLS = 0;
	public static final int WEAPON_KILLS = 1;
	public static final int REVIVES_BOUGHT = 2;
	public static final int FAIL_STREAK = 3;
	public static final int LEVELS_COMPLETED = 4;
	public static final int RETRY_STREAK = 5;
}
