/*
 * Goes from the main menu into level 0 and checks that loading finished at progress 10 and the
 * brief opened in state 5; it takes two presses of -6 to leave the brief, after which play starts
 * with a title timer that later clears.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

	@Test
	public void playOpensTheLevelBriefAfterTheLoadingScreen() throws Exception {
		Game.start();
		Game.locked(() -> {
			Levels.current = 0;
			Game.canvas.showScreen(3, null);
		});
		Game.waitFor("the main menu", () -> Game.current() instanceof MainMenu);
		Game.key(53);
		Game.waitFor("the game screen", () -> Game.current() instanceof GameScreen);
		assertEquals(10, LoadingScreen.instance.progress);
		assertEquals(5, Game.state());
		Game.key(-6);
		assertEquals(5, Game.state());
		Game.key(-6);
		assertEquals(0, Game.state());
		assertTrue(Game.get(Game.screen(), "titleTimer") != null);
		Game.waitFor("the title to go", () -> Game.get(Game.screen(), "titleTimer") == null);
	}
}
