/*
 * Keeps six counters and per-weapon kill tallies, loads them from the "achievements" record store
 * when built, and writes them back on commit. report changes a counter, then scans every goal.
 * Each goal met for the first time is marked, its coins are paid through the profile, and its row
 * becomes the banner. update counts the banner down once per call, and paint draws a two-line
 * strip above the bottom margin until that count reaches zero.
 */
package sk.minotra;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import sk.minotra.items.Item;

// counters that GameScreen reports; reaching a goal unlocks an achievement, shown in a banner, with a coin reward
public final class Achievements {

	// the counter watched, the count that unlocks, the coins given
	private static final int[][] GOALS = new int[][] { { AchievementIds.KILLS, 25, 50 },
			{ AchievementIds.KILLS, 100, 150 }, { AchievementIds.WEAPON_KILLS, 20, 50 },
			{ AchievementIds.REVIVES_BOUGHT, 1, 30 }, { AchievementIds.LEVELS_COMPLETED, 3, 80 },
			{ AchievementIds.LEVELS_COMPLETED, 10, 200 } };
	/**
	 * Number of update calls a newly unlocked banner stays on screen.
	 */
	private static final int BANNER_TICKS = 60;

	/**
	 * Indexed by the AchievementIds constants, which run from 0 to 5.
	 */
	private int[] counters = new int[6];
	// kills by weapon type
	private int[] weaponKills = new int[9];
	/**
	 * One flag per GOALS row, in the same order; an unlocked goal is never checked again.
	 */
	private boolean[] unlocked = new boolean[GOALS.length];
	/**
	 * GOALS row whose banner is shown; paint looks up the text ACH_ followed by this index.
	 */
	private int banner = 0;
	private int bannerTicks = 0;

	public Achievements() {
		try {
			RecordStore store = RecordStore.openRecordStore("achievements", true);
			if (store.getNumRecords() > 0) {
				// The whole state lives in record 1, in the order commit writes it: counters,
				// weapon kills, then unlock flags.
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int i = 0; i < counters.length; i++) {
					counters[i] = in.readInt();
				}
				for (int i = 0; i < weaponKills.length; i++) {
					weaponKills[i] = in.readInt();
				}
				for (int i = 0; i < unlocked.length; i++) {
					unlocked[i] = in.readBoolean();
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			// On a read failure, fields read before it keep their values and the rest stay zero or
			// false.
			System.out.println("achievements not read: " + e);
		}
	}

	// add > 0 counts up; 0 sets the counter to the Integer value, or 0
	public final void report(int id, int add, Object value) {
		// The counter holds the best tally of any single weapon type. For example, 12 kills with
		// type 0 and 19 with type 3 give 19, so the 20-kill goal needs 20 kills with one type.
		if (id == AchievementIds.WEAPON_KILLS) {
			int type = ((Item) value).getType();
			weaponKills[type] += add;
			counters[id] = Math.max(counters[id], weaponKills[type]);
		} else if (add > 0) {
			counters[id] += add;
		} else {
			// An add of 0 or less replaces the counter instead of adding to it.
			counters[id] = value == null ? 0 : ((Integer) value).intValue();
		}
		// Several goals can unlock in one call; each pays its coins, and the banner shows the last
		// one. For example, a jump from 20 to 100 kills unlocks both kill goals and shows row 1.
		for (int i = 0; i < GOALS.length; i++) {
			if (!unlocked[i] && counters[GOALS[i][0]] >= GOALS[i][1]) {
				unlocked[i] = true;
				banner = i;
				bannerTicks = BANNER_TICKS;
				GameCanvas.getInstance().profile.addReward(GOALS[i][2], true, false);
			}
		}
	}

	/**
	 * Writes the state in the same order the constructor reads it; record 1 is added on the first
	 * save and overwritten after that.
	 */
	public final void commit() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for (int i = 0; i < counters.length; i++) {
				out.writeInt(counters[i]);
			}
			for (int i = 0; i < weaponKills.length; i++) {
				out.writeInt(weaponKills[i]);
			}
			for (int i = 0; i < unlocked.length; i++) {
				out.writeBoolean(unlocked[i]);
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("achievements", true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("achievements not saved: " + e);
		}
	}

	public final void update() {
		if (bannerTicks > 0) {
			bannerTicks--;
		}
	}

	public final void paint(Graphics g) {
		if (bannerTicks == 0) {
			return;
		}
		GameCanvas canvas = GameCanvas.getInstance();
		// Two font lines high, ending margin pixels above the screen bottom, with the heading on
		// the first line and the goal's text on the second.
		int height = canvas.font.getHeight() << 1;
		int top = GameCanvas.height - height - GameCanvas.margin;
		g.setColor(3158064);
		g.fillRect(0, top, GameCanvas.width, height);
		canvas.font.drawChars(g, Resources.texts[0].get("ACHIEVEMENT").toCharArray(), GameCanvas.centerX, top,
				Graphics.TOP | Graphics.HCENTER);
		canvas.font.drawChars(g, Resources.texts[0].get("ACH_" + banner).toCharArray(), GameCanvas.centerX, top
				+ canvas.font.getHeight(), Graphics.TOP | Graphics.HCENTER);
	}
}
