/*
 * Tests what follows a level's end: the brief, the result rows, the payout, the loss penalty, the
 * shops that continuing opens, and kill achievements that persist. reset builds a fresh
 * Achievements and swaps in a new profile, then sets the level and win streak under the lock. win
 * kills the level's target count and skips to the full results.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class LevelEndTest {

	private static Profile profile() {
		return Game.canvas.profile;
	}

	private static String text(String key) {
		return Resources.texts[0].get(key);
	}

	private static void reset(int level, int money) throws Exception {
		Game.start();
		Achievements fresh = new Achievements();
		// Counters, weapon kills and unlock flags are zeroed through reflection, so values the
		// constructor reads in do not leak into the test.
		Arrays.fill((int[]) Game.get(fresh, "counters"), 0);
		Arrays.fill((int[]) Game.get(fresh, "weaponKills"), 0);
		Arrays.fill((boolean[]) Game.get(fresh, "unlocked"), false);
		Game.newProfile(money);
		Game.locked(() -> {
			GameCanvas.winStreak = 0;
			Levels.current = level;
			Game.canvas.achievements = fresh;
		});
	}

	private static GameScreen play(int level, int money) throws Exception {
		reset(level, money);
		return Game.play(level);
	}

	private static void kill(int n) {
		for (int i = 0; i < n; i++) {
			// Each call registers one kill, credited to the hero's weapon.
			Game.screen().registerKill(Game.screen().hero.weapon);
		}
	}

	private static int rows() throws Exception {
		return ((Integer) Game.get(Game.screen(), "resultRowsShown")).intValue();
	}

	/** Waits for the second row; 5 then shows the rest at once. */
	private static void skipRows() throws Exception {
		Game.waitFor("two rows", () -> rows() > 1);
		long start = System.currentTimeMillis();
		Game.key(53);
		Game.waitFor("all rows", () -> rows() == 7);
		// The one-second bound separates the skip from rows appearing one by one.
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	private static void win(int level) throws Exception {
		play(level, 0);
		Game.locked(() -> kill(Levels.getKillTarget(level)));
		Game.waitFor("the level's end", () -> Game.state() != 0);
		// State 6 is the end brief. Left soft pages through it until the results show.
		while (Game.state() == 6) {
			Game.key(-6);
		}
		skipRows();
	}

	/** Continue on the results, with Rnd.nextInt answering chance. */
	private static void continueWith(int chance) throws Exception {
		Field field = Rnd.class.getDeclaredField("random");
		field.setAccessible(true);
		Object random = field.get(null);
		// Rnd's static random is swapped for a stub and then restored, all inside the canvas lock.
		// No tick draws from the stub, and only the continuing release of 5 sees it.
		synchronized (Game.canvas) {
			field.set(null, new Random() {
				public int nextInt(int bound) {
					return chance;
				}
			});
			Game.canvas.keyReleased(53);
			field.set(null, random);
		}
	}

	@Test
	public void wonFirstLevelPaysShowsBriefAndResultsAndGoesStraightOn() throws Exception {
		GameScreen s = play(0, 0);
		Game.locked(() -> kill(Levels.getKillTarget(0)));
		Game.waitFor("the end brief", () -> Game.state() == 6);
		int killScore = ((Integer) Game.get(s, "killScore")).intValue();
		// Payout is health×10 + target health×5 + kill score + 5. For example, 100, 200 and 60
		// give 1000 + 1000 + 60 + 5 = 2065.
		assertEquals(s.hero.health * 10 + s.targetHealth * 5 + killScore + 5, profile().money);
		Game.key(-6);
		assertEquals(2, Game.state());
		// Just after the brief at most one row shows, and the first row shows alone before the
		// second.
		assertTrue(rows() < 2);
		Game.waitFor("the first row alone", () -> rows() == 1);
		skipRows();
		// Continuing after level index 0 moves straight to index 1 on the same GameScreen object,
		// either in its brief (state 5) or playing (state 0).
		Game.key(53);
		assertEquals(1, Levels.current);
		assertTrue(Game.state() == 5 || Game.state() == 0);
		assertSame(s, Game.current());
	}

	@Test
	public void continuingAfterLevelsTwoAndFourOpensTheShop() throws Exception {
		win(1);
		int money = profile().money;
		// Continuing after index 1 adds 50 coins and opens screens[8] on tab 0. After index 3, the
		// shop opens on tab 1 with the level 4 reward selected.
		Game.key(53);
		Game.waitFor("the shop", () -> Game.current() == GameCanvas.screens[8]);
		assertEquals(money + 50, profile().money);
		assertEquals(0, ShopScreen.tab);
		win(3);
		Game.key(53);
		Game.waitFor("the shop", () -> Game.current() == GameCanvas.screens[8]);
		assertEquals(1, ShopScreen.tab);
		assertEquals(profile().shopIndex(profile().findItem(ItemTypes.LEVEL4_REWARD)), ShopScreen.selected);
	}

	@Test
	public void deathTakesTwoPercentEndsTheStreakAndRecommendsWhatHelps() throws Exception {
		// The stubbed random answers 0 and then 1, to reach both recommendation paths.
		for (int chance = 0; chance < 2; chance++) {
			GameScreen s = play(1, 250);
			Game.locked(() -> {
				GameCanvas.winStreak = 3;
				s.hero.damage(9999, false);
			});
			Game.waitFor("the results", () -> Game.state() == 2);
			assertFalse(((Boolean) Game.get(s, "levelWon")).booleanValue());
			// A loss with 250 coins leaves 245, since 2% of 250 is 5. The streak of 3 is reset to
			// 0.
			assertEquals(245, profile().money);
			assertEquals(0, GameCanvas.winStreak);
			skipRows();
			continueWith(chance);
			Game.waitFor("a shop", () -> Game.current() instanceof ShopScreen);
			if (chance == 0) {
				assertSame(GameCanvas.screens[8], Game.current());
				assertEquals(text("TROUBLE_MEDIKIT"), ShopScreen.message);
				assertEquals(1, ShopScreen.tab);
				assertEquals(profile().shopIndex(profile().findItem(ItemTypes.MEDIKIT)), ShopScreen.selected);
			} else if (Game.current() == GameCanvas.screens[8]) {
				// a recommended weapon must be one the coins left can buy
				assertEquals(text("RECOMMEND_WEAPONS"), ShopScreen.message);
				assertTrue(profile().shop[ShopScreen.selected].item.price <= 245);
			}
		}
	}

	@Test
	public void fallenTargetWithoutUpgradesRecommendsACompanionOrAGunner() throws Exception {
		GameScreen s = play(1, 0);
		// With no upgrades bought, a destroyed target leads to tab 2. There the companion or the
		// wagon gunner is selected, with the matching message.
		Game.locked(() -> s.damageTarget(9999, false));
		Game.waitFor("the results", () -> Game.state() == 2);
		skipRows();
		Game.key(53);
		Game.waitFor("the shop", () -> Game.current() == GameCanvas.screens[8]);
		assertEquals(0, profile().money);
		assertEquals(2, ShopScreen.tab);
		int companion = profile().upgradeIndex(profile().findUpgrade(ItemTypes.COMPANION_WEAPON5));
		int gunner = profile().upgradeIndex(profile().findUpgrade(ItemTypes.WAGON_WEAPON5));
		assertTrue(text("TROUBLE_COMPANION").equals(ShopScreen.message) && ShopScreen.selected == companion
				|| text("TROUBLE_DEFENSE").equals(ShopScreen.message) && ShopScreen.selected == gunner);
	}

	@Test
	public void shopBuysOnlyWhatIsAffordableAndGoesOnToTheLevel() throws Exception {
		reset(2, 120);
		// Screen 7 is opened directly, without finishing a level.
		Game.locked(() -> Game.canvas.showScreen(7, null));
		Game.waitFor("the shop", () -> Game.current() == GameCanvas.screens[7]);
		// Key 8 moves to tab 1 and key 6 to an entry dearer than 120; buying that entry changes
		// nothing. The entry reached by key 4 is then bought and equipped.
		Game.key(56);
		assertEquals(1, ShopScreen.tab);
		Game.key(54);
		ShopEntry dear = profile().shop[ShopScreen.selected];
		assertTrue(dear.item.price > 120);
		Game.key(53);
		assertEquals(120, profile().money);
		assertFalse(dear.owned);
		assertNull(profile().equipped[dear.item.slot]);
		Game.key(52);
		ShopEntry cheap = profile().shop[ShopScreen.selected];
		Game.key(53);
		assertEquals(120 - cheap.item.price, profile().money);
		assertSame(cheap.item, profile().equipped[cheap.item.slot]);
		// Right soft leaves the shop for the level.
		Game.key(-7);
		Game.waitFor("the level", () -> Game.current() instanceof GameScreen);
	}

	@Test
	public void killsUnlockAPaidBannerAndSurviveARestart() throws Exception {
		play(0, 0);
		Achievements a = Game.canvas.achievements;
		int[] seen = new int[4];
		Game.locked(() -> {
			// 24 kills and then a 25th. The 25th alone adds 50 coins and raises banner 0 with its
			// ticks running.
			kill(24);
			seen[0] = profile().money;
			kill(1);
			seen[1] = profile().money;
			try {
				seen[2] = ((Integer) Game.get(a, "banner")).intValue();
				seen[3] = ((Integer) Game.get(a, "bannerTicks")).intValue();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertEquals(seen[0] + 50, seen[1]);
		assertEquals(0, seen[2]);
		assertTrue(seen[3] > 0);
		// commit stores the counters, and a new Achievements reads back 25 kills and the first
		// unlock.
		a.commit();
		Achievements restarted = new Achievements();
		assertEquals(25, ((int[]) Game.get(restarted, "counters"))[AchievementIds.KILLS]);
		assertTrue(((boolean[]) Game.get(restarted, "unlocked"))[0]);
	}
}
