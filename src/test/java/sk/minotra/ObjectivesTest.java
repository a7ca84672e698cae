/*
 * Tests each level objective and the bought helpers: reaching the lady, defending a target,
 * shooting a nest, a time limit, a kill count, the wagon gunner and the companion. play resets the
 * profile and, for an upgrade index, buys that upgrade with coins given and then taken back. enemy
 * puts a brain at a chosen x in the last enemy slot.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import sk.minotra.anim.SpriteData;

public class ObjectivesTest {

	/** Resets the profile, buys the upgrade (-1: none) and plays the level. */
	private static GameScreen play(int level, int upgrade) throws Exception {
		Profile p = Game.newProfile(0);
		Game.locked(() -> {
			if (upgrade >= 0) {
				// Coins exist only for the purchase and are zeroed, so none carry into play.
				p.money = 1000;
				p.buy(p.upgrades[upgrade]);
				p.money = 0;
			}
		});
		return Game.play(level);
	}

	/** A brain placed at x in the last enemy slot. */
	private static Enemy enemy(GameScreen s, int x, boolean ignoresTarget) throws Exception {
		Enemy e = new Enemy((SpriteData) Game.get(s, "brainSprite"), 0, s.hero);
		e.setPosition(x, GameCanvas.groundY);
		e.ignoresTarget = ignoresTarget;
		// The enemy is stored under the lock, so the next tick sees it whole.
		Game.locked(() -> s.enemies[s.maxEnemies - 1] = e);
		return e;
	}

	private static void ends(GameScreen s, boolean won) throws Exception {
		// State 2 (results) and state 6 (end brief) both mark the end, and levelWon tells which.
		Game.waitFor("the results", () -> Game.state() == 2 || Game.state() == 6);
		assertEquals(won, Game.get(s, "levelWon"));
	}

	private static String text(GameScreen s, String name) throws Exception {
		return new String((char[]) Game.get(s, name));
	}

	private static void fireAtTarget(GameScreen s, int distance) throws Exception {
		Game.locked(() -> s.hero.setX(s.targetX - distance));
		// The fire key stays pressed until the caller's finally releases it, so the hero keeps
		// shooting.
		Game.canvas.keyPressed(53);
	}

	@Test
	public void reachingTheLadyWinsTheFindLevel() throws Exception {
		GameScreen s = play(2, -1);
		assertEquals(0, s.objective);
		assertTrue(Math.abs(s.hero.x - s.targetX) > s.targetRadius);
		// Half the target radius away puts the hero within reach.
		Game.locked(() -> s.hero.setX(s.targetX - s.targetRadius / 2));
		ends(s, true);
	}

	@Test
	public void enemiesHittingTheDefendedTargetFailTheLevelWithoutARevive() throws Exception {
		GameScreen s = play(1, -1);
		assertEquals(1, s.objective);
		enemy(s, s.targetX, false);
		Game.waitFor("a hit on the target", () -> s.targetHealth < 200);
		// Health is set to 1 so the next hit ends the level. With no revive bought, it must then
		// read 0.
		Game.locked(() -> s.targetHealth = 1);
		ends(s, false);
		assertEquals(0, s.targetHealth);
	}

	@Test
	public void shootingTheNestDownWinsTheLevel() throws Exception {
		GameScreen s = play(8, -1);
		assertEquals(2, s.objective);
		fireAtTarget(s, 20);
		try {
			Game.waitFor("a hit on the nest", () -> s.targetHealth < 500);
			// Health 30 lets the held fire finish the nest quickly.
			Game.locked(() -> s.targetHealth = 30);
			ends(s, true);
		} finally {
			Game.canvas.keyReleased(53);
		}
	}

	@Test
	public void theTimeLimitCountsDownAndWinsAtItsEnd() throws Exception {
		GameScreen s = play(7, -1);
		assertEquals("01:00", text(s, "timeText"));
		Game.waitFor("the clock to tick", () -> !text(s, "timeText").equals("01:00"));
		assertEquals("00:59", text(s, "timeText"));
		assertEquals(0, Game.state());
		GameTimer t = (GameTimer) Game.get(s, "levelTimer");
		// The duration is set 500 past what has elapsed, so the clock runs out soon.
		Game.locked(() -> t.setDuration((int) t.elapsed + 500));
		ends(s, true);
	}

	@Test
	public void theKillsLeftCountDownToAWin() throws Exception {
		GameScreen s = play(0, -1);
		// Kills left show as four digits, from 0006 down to 0000.
		assertEquals("0006", text(s, "killsText"));
		fireAtTarget(s, 30);
		try {
			for (int i = 0; i < 6; i++) {
				Enemy e = enemy(s, s.targetX, false);
				Game.waitFor("a kill", () -> e.dying || !e.alive);
			}
			ends(s, true);
		} finally {
			Game.canvas.keyReleased(53);
		}
		assertEquals("0000", text(s, "killsText"));
	}

	@Test
	public void theBoughtWagonGunnerShootsEnemiesNearTheWagon() throws Exception {
		GameScreen s = play(0, 3);
		assertNotNull(Game.get(s, "wagonAnim"));
		// Right soft pauses, and the enemy must stay unshot while paused. Pressing 5 is expected
		// to resume.
		Game.key(-7);
		Enemy e = enemy(s, s.targetX + 40, false);
		Thread.sleep(1500);
		assertEquals("no shot in the pause", s.targetX + 40, e.x);
		Game.key(53);
		Game.waitFor("the gunner's kill", () -> e.dying || !e.alive);
		// killsByWeapon index 2 counts the gunner's kills.
		assertTrue(((int[]) Game.get(s, "killsByWeapon"))[2] > 0);
	}

	@Test
	public void theCompanionFollowsShootsAndIsConsumedAtTheEnd() throws Exception {
		GameScreen s = play(0, 0);
		Companion c = (Companion) Game.get(s, "companion");
		int x = ((Integer) Game.get(c, "x")).intValue();
		// Holding 6 for 600 ms walks the hero right, and the companion must then move more than 20
		// px.
		Game.hold(54, 600);
		Game.waitFor("the companion to follow", () -> ((Integer) Game.get(c, "x")).intValue() > x + 20);
		Enemy e = enemy(s, s.hero.x, true);
		Game.waitFor("the companion's kill", () -> e.dying || !e.alive);
		Game.key(-7);
		Game.key(-7);
		Game.key(-6);
		Game.waitFor("the main menu", () -> Game.current() instanceof MainMenu);
		// After quitting, the companion is gone from equipped slot 0.
		assertNull(Game.canvas.profile.equipped[0]);
	}
}
