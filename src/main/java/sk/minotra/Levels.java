package sk.minotra;

import java.util.Vector;

// the level table: 30 story levels, then levels that take turns at modes 4 and 5
public final class Levels {

	public static int current = 0;
	public static int[] lengths = new int[32];
	public static int shortLength = 0;
	public static int pendingX = -1;
	public static int pendingY = -1;

	// mode (0 story, 1 defend in the middle, 2 survive, 3 find, 4 time limit, 5 destroy the nest),
	// enemies of the five kinds (a first count of -1: no kill target, the level goes on),
	// time limit in seconds
	private static final int[][] TABLE = new int[][] { { 0, 4, 2, 0, 0, 0, 0 }, { 1, 4, 3, 1, 0, 0, 0 },
			{ 3, -1, 99, 99, 0, 0, 0 }, { 1, 4, 4, 3, 0, 0, 0 }, { 3, -1, 99, 99, 99, 0, 0 }, { 2, 5, 4, 4, 2, 0, 0 },
			{ 1, 4, 4, 4, 3, 0, 0 }, { 4, -1, 99, 99, 99, 0, 60 }, { 5, -1, 99, 99, 99, 99, 0 },
			{ 0, 5, 5, 4, 3, 2, 0 }, { 3, -1, 99, 99, 99, 99, 0 }, { 2, 6, 5, 5, 4, 2, 0 }, { 1, 6, 5, 5, 4, 3, 0 },
			{ 4, -1, 99, 99, 99, 99, 70 }, { 5, -1, 99, 99, 99, 99, 0 }, { 0, 6, 6, 5, 5, 3, 0 },
			{ 3, -1, 99, 99, 99, 99, 0 }, { 2, 7, 6, 6, 5, 3, 0 }, { 1, 7, 6, 6, 5, 4, 0 }, { 4, -1, 99, 99, 99, 99, 80 },
			{ 5, -1, 99, 99, 99, 99, 0 }, { 0, 7, 7, 6, 6, 4, 0 }, { 3, -1, 99, 99, 99, 99, 0 },
			{ 2, 8, 7, 7, 6, 4, 0 }, { 1, 8, 7, 7, 6, 5, 0 }, { 4, -1, 99, 99, 99, 99, 90 }, { 5, -1, 99, 99, 99, 99, 0 },
			{ 0, 8, 8, 7, 7, 5, 0 }, { 2, 9, 8, 8, 7, 5, 0 }, { 1, 9, 9, 8, 7, 6, 0 }, { 4, -1, 99, 99, 99, 99, 90 },
			{ 5, -1, 99, 99, 99, 99, 0 } };

	private static int row(int level) {
		return level < 30 ? level : 30 + level % 2;
	}

	public static final int getLength() {
		return lengths[row(current)];
	}

	public static final int getMode() {
		return TABLE[row(current)][0];
	}

	public static final int getEnemyCount(int level, int type) {
		return TABLE[row(level)][1 + type];
	}

	public static final int getKillTarget(int level) {
		int sum = 0;
		for (int type = 0; type < 5; type++) {
			sum += getEnemyCount(level, type);
		}
		return sum;
	}

	public static final int getTimeLimit(int level) {
		return TABLE[row(level)][6] * 1000;
	}

	// 0 won, 1 failed, 2 going on
	public static final int getOutcome() {
		GameScreen screen = GameScreen.getInstance();
		if (screen.hero.health <= 0) {
			return 1;
		}
		if (screen.targetImage != -1) {
			if (screen.objective == 1 && screen.targetHealth <= 0) {
				return 1;
			}
			if (screen.objective == 2 && screen.targetHealth <= 0
					|| screen.objective == 0 && Math.abs(screen.hero.x - screen.targetX) <= screen.targetRadius) {
				return 0;
			}
		}
		if (getEnemyCount(current, 0) != -1 && screen.getKillCount() >= getKillTarget(current)) {
			return 0;
		}
		return 2;
	}

	// the image beside the brief page shown: 90 for the start pages, 91 for the end pages
	public static final int getBriefImage(Vector start, Vector end) {
		if (start.size() > 0) {
			return 90;
		}
		return end.size() > 0 ? 91 : -1;
	}

	// weapon pickups: types 1 to 2, one more every fourth level, up to 8
	public static final int randomItemType() {
		return 1 + Rnd.nextInt(Math.min(8, 2 + current / 4));
	}

	public static final void advance() {
		current++;
	}
}
