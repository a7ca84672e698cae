/*
 * Drives the pause menu of level 0 through simulated key presses and checks which state the game
 * screen reaches. Each test starts from state 1, which the setup reaches with key -7 and asserts.
 * The sound and vibration flags read before pausing are written back afterwards, so a toggle made
 * by one test does not carry into the next. A pause button is chosen by pressing key 54 once per
 * step from the first button and then pressing 53.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import sk.minotra.util.Rect;

public class PauseTest {

	private boolean sound, vibration;

	@Before
	public void pauseTheLevel() throws Exception {
		Game.play(0);
		sound = GameCanvas.sound.isEnabled();
		vibration = GameCanvas.feedback.enabled;
		// Key -7 during play must land in state 1, and every test below relies on starting there.
		Game.key(-7);
		assertEquals(1, Game.state());
	}

	@After
	public void restoreSettings() {
		GameCanvas.sound.setEnabled(sound);
		GameCanvas.feedback.enabled = vibration;
	}

	private static GameTimer levelTimer() throws Exception {
		return (GameTimer) Game.get(Game.screen(), "levelTimer");
	}

	/** Moves to pause button i and presses it. */
	private static void press(int button) throws Exception {
		// Button 0 is pressed without any move, while button 2 takes two presses of 54 before the
		// 53.
		for (int i = 0; i < button; i++) {
			Game.key(54);
		}
		Game.key(53);
	}

	@Test
	public void resumeCountsDownThreeSecondsWhileTheLevelTimerStands() throws Exception {
		// elapsed must stay frozen while paused and also through the countdown; it may only grow
		// once state 0 is back.
		long stopped = levelTimer().elapsed;
		Thread.sleep(300);
		assertEquals(stopped, levelTimer().elapsed);
		long resumed = System.currentTimeMillis();
		press(0);
		assertEquals(3, Game.state());
		assertNotNull(Game.get(Game.screen(), "countdownTimer"));
		Thread.sleep(500);
		assertEquals(stopped, levelTimer().elapsed);
		Game.waitFor("play", () -> Game.state() == 0);
		long took = System.currentTimeMillis() - resumed;
		// The three-second countdown is given 2900 to 4500 ms to tolerate scheduling delays in the
		// test thread.
		assertTrue("countdown took " + took, took >= 2900 && took < 4500);
		Game.waitFor("the level timer to run", () -> levelTimer().elapsed > stopped);
	}

	@Test
	public void leftSoftKeyTogglesTheSound() throws Exception {
		// Two presses of -6 turn the sound over and back, and the screen stays paused throughout.
		Game.key(-6);
		assertEquals(!sound, GameCanvas.sound.isEnabled());
		Game.key(-6);
		assertEquals(sound, GameCanvas.sound.isEnabled());
		assertEquals(1, Game.state());
	}

	@Test
	public void settingsToggleVibrationByKeyAndTap() throws Exception {
		press(1);
		assertEquals(7, Game.state());
		SettingsPanel panel = (SettingsPanel) Game.get(Game.screen(), "settingsPanel");
		assertTrue(panel.visible);
		// Key 56 moves to the second settings row, which flips vibration and leaves sound alone;
		// the tap on the centre of rows[1] below flips it back, so key and pointer act on the same
		// row.
		Game.key(56);
		Game.key(53);
		assertEquals(!vibration, GameCanvas.feedback.enabled);
		assertEquals(sound, GameCanvas.sound.isEnabled());
		Rect row = ((Rect[]) Game.get(panel, "rows"))[1];
		Game.locked(() -> Game.screen().pointerReleased(row.getCenterX(), row.getCenterY()));
		assertEquals(vibration, GameCanvas.feedback.enabled);
		Game.key(-7);
		assertEquals(1, Game.state());
	}

	@Test
	public void helpPagesTurnWithDownAndUp() throws Exception {
		press(2);
		assertEquals(9, Game.state());
		HelpPanel panel = (HelpPanel) Game.get(Game.screen(), "helpPanel");
		assertEquals(0, Game.get(panel, "page"));
		// Key 56 turns to the next help page and 50 turns back; -7 then returns to state 1.
		Game.key(56);
		assertEquals(1, Game.get(panel, "page"));
		Game.key(50);
		assertEquals(0, Game.get(panel, "page"));
		Game.key(-7);
		assertEquals(1, Game.state());
	}

	@Test
	public void quitAsksFirstThenGoesToTheMainMenu() throws Exception {
		// The first -7 opens a prompt in state 4 and a second -7 cancels it; -7 followed by -6
		// confirms and leaves for the main menu.
		Game.key(-7);
		assertEquals(4, Game.state());
		Game.key(-7);
		assertEquals(1, Game.state());
		Game.key(-7);
		Game.key(-6);
		Game.waitFor("the main menu", () -> Game.current() instanceof MainMenu);
		Game.key(53);
		Game.waitFor("the game screen", () -> Game.current() instanceof GameScreen);
		// After 53 in the main menu the level may reopen at its brief (5) or go straight to play
		// (0), so both are accepted.
		assertTrue(Game.state() == 5 || Game.state() == 0);
	}
}
