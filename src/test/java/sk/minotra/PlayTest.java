/*
 * Plays the first levels with real key and pointer input and checks what the game screen does:
 * brief paging and the level title, hero and camera movement, the road drawn from the map,
 * shooting and reloading, enemy attacks and endless spawning. Private fields of GameScreen, Hero
 * and Enemy are read through Game.get. Fields are changed inside Game.locked blocks. Timing checks
 * measure wall-clock milliseconds around Game.waitFor and therefore accept wide windows.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import sk.minotra.anim.SpriteData;
import sk.minotra.util.Rect;

public class PlayTest {

	/** The road image i227.png: RGB 150,120,80. */
	private static final int ROAD = 0x967850;

	/**
	 * Looks texts up in Resources.texts[0], so the assertions compare against the loaded strings
	 * rather than literals.
	 */
	private static String text(String key) {
		return Resources.texts[0].get(key);
	}

	/**
	 * Press and release at the same point run together inside Game.locked.
	 */
	private static void tap(int x, int y) {
		Game.locked(() -> {
			Game.screen().pointerPressed(x, y);
			Game.screen().pointerReleased(x, y);
		});
	}

	/** Pixels of a colour in row y of the painted game. */
	private static int pixels(int y, int colour) throws Exception {
		// Paints the current screen into an offscreen image the size of the canvas, then counts
		// pixels in row y whose RGB equals colour.
		Image image = Image.createImage(GameCanvas.width, GameCanvas.height);
		Game.locked(() -> Game.screen().paint(image.getGraphics()));
		int[] row = new int[GameCanvas.width];
		image.getRGB(row, 0, row.length, 0, y, row.length, 1);
		int n = 0;
		for (int p : row) {
			// getRGB returns ARGB, so the alpha byte is masked off before the comparison.
			n += (p & 0xFFFFFF) == colour ? 1 : 0;
		}
		return n;
	}

	@Test
	public void tapsPageTheBriefThenTheTitleShowsTheObjectiveForThreeSeconds() throws Exception {
		Game.newProfile(0);
		Game.locked(() -> {
			Levels.current = 0;
			Game.canvas.showScreen(3, null);
		});
		Game.waitFor("the main menu", () -> Game.current() instanceof MainMenu);
		Game.key(53);
		Game.waitFor("the brief", () -> Game.current() instanceof GameScreen);
		GameScreen s = Game.screen();
		Vector brief = (Vector) Game.get(s, "briefStart");
		assertEquals(text("BRIEF_START_1_0"), brief.elementAt(0));
		assertNotNull(Resources.images[90]);
		Rect panel = (Rect) Game.get(s, "briefPanel");
		// A tap on the brief panel turns to the next brief page while state 5 holds; the second
		// tap ends the brief and starts play with the title shown.
		tap(panel.getCenterX(), panel.getCenterY());
		assertEquals(5, Game.state());
		assertEquals(text("BRIEF_START_1_1"), brief.elementAt(0));
		tap(panel.getCenterX(), panel.getCenterY());
		long shown = System.currentTimeMillis();
		assertEquals(0, Game.state());
		StringBuffer title = new StringBuffer();
		// The title is stored as wrapped char[] lines, which are rejoined with single spaces to
		// compare with level name, number 1 and objective text.
		for (Object line : (Vector) Game.get(Game.get(s, "titleText"), "lines")) {
			title.append(title.length() > 0 ? " " : "").append((char[]) line);
		}
		assertEquals(text("LEVEL_NAME") + ": 1 " + text("OBJ_DEF_VOZ"), title.toString());
		Game.waitFor("the title to go", () -> Game.get(s, "titleTimer") == null);
		long gone = System.currentTimeMillis() - shown;
		// The title is expected to last about three seconds, and the window of 2800 to 4000 ms
		// tolerates scheduling delays.
		assertTrue("title shown " + gone + " ms", gone > 2800 && gone < 4000);
	}

	@Test
	public void walkingMovesHeroAndCameraTogetherOverTheRoadFromTheMap() throws Exception {
		Game.newProfile(0);
		GameScreen s = Game.play(0);
		Hero h = s.hero;
		int x0 = h.x;
		// Holding 54 for 1.5 s must move the hero right by more than 40 px, and holding 52 for 0.8
		// s must move it left by more than 20 px; each time cameraX stays at hero x minus centerX.
		Game.hold(54, 1500);
		assertTrue(h.x > x0 + 40);
		assertEquals(h.x - GameCanvas.centerX, s.cameraX);
		int x1 = h.x;
		Game.hold(52, 800);
		assertTrue(h.x < x1 - 20);
		assertEquals(h.x - GameCanvas.centerX, s.cameraX);
		// The road is four map rows, each half the height of image 227, sitting flush on the
		// canvas bottom; for example, a 32 px image on a 320 px canvas gives a tile of 16 and a
		// roadY of 256.
		int tile = Resources.heights[227] / 2;
		int roadY = GameCanvas.height - 4 * tile;
		assertEquals(roadY, Game.get(s, "roadY"));
		// the road's first map row is empty: the mountains (RGB 110,100,120) show there
		assertEquals(0, pixels(roadY + tile / 2, ROAD));
		assertTrue(pixels(roadY + tile / 2, 0x6E6478) > 0);
		for (int r = 1; r < 4; r++) {
			// Rows 1 to 3 are sampled at their vertical centre, and more than half of each must be
			// road-coloured.
			int n = pixels(roadY + r * tile + tile / 2, ROAD);
			assertTrue("road row " + r + ": " + n, n > GameCanvas.width / 2);
		}
	}

	@Test
	public void turningFiringReloadingAndKillingAnEnemyInFront() throws Exception {
		Game.newProfile(0);
		GameScreen s = Game.play(0);
		Hero h = s.hero;
		// Key 49 flips the hero to facing 1 and 51 sets facing 0; after walking with 52,
		// getDirection reports 1 while facing stays 0, so the two are tracked apart.
		Game.key(49);
		assertTrue(h.flipped);
		assertEquals(1, h.facing());
		Game.key(51);
		assertEquals(0, h.facing());
		Game.hold(52, 200);
		Game.key(51);
		assertEquals(1, h.getDirection());
		assertEquals(0, h.facing());
		int kills = s.getKillCount();
		Game.locked(() -> {
			try {
				// The level's enemies are cleared, and one enemy built from the brain sprite is
				// placed on the ground half the range of weapon 0 from the hero, within reach of
				// its shots.
				Arrays.fill(s.enemies, null);
				Enemy e = new Enemy((SpriteData) Game.get(s, "brainSprite"), 0, h);
				e.setPosition(h.x + WeaponStats.ranges[0] / 2, GameCanvas.groundY);
				s.enemies[0] = e;
			} catch (Exception x) {
				throw new RuntimeException(x);
			}
		});
		// Key 53 is held through the canvas until the reload begins, so the clip is fired empty;
		// the kill must bring blood particles and a popup.
		Game.canvas.keyPressed(53);
		Game.waitFor("a kill with its popup and blood", () -> s.getKillCount() > kills
				&& !s.particles.particles.isEmpty() && popup(s));
		Game.waitFor("the reload", () -> h.reloading);
		Game.canvas.keyReleased(53);
		// After release the clip is 0 and getAmmo reports -1; the reload then ends with a clip of
		// 6.
		assertEquals(0, h.weapon.clip);
		assertEquals(-1, h.getAmmo());
		Game.waitFor("the reload to end", () -> !h.reloading && h.weapon.clip == 6);
	}

	private static boolean popup(GameScreen s) throws Exception {
		// True as soon as any popup slot is active.
		for (boolean b : (boolean[]) Game.get(s, "popupActive")) {
			if (b) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void enemiesOfTheLevelAttackTheWagonAndTheHeroWhoseHealthBlinks() throws Exception {
		Game.newProfile(0);
		GameScreen s = Game.play(0);
		Hero h = s.hero;
		// Putting the hero on the wagon's x brings it into the level's fight; targetHealth
		// dropping below 300 shows the wagon was hit.
		Game.locked(() -> h.setX(s.targetX));
		Game.waitFor("the wagon to be hit", () -> s.targetHealth < 300);
		Enemy attacker = null;
		for (Enemy e : s.enemies) {
			if (e != null) {
				// Only enemy types 0 and 1 may appear here, and the attacker is any enemy within
				// 20 px of the target.
				assertTrue(((Integer) Game.get(e, "type")).intValue() < 2);
				attacker = Math.abs(e.x - s.targetX) <= 20 ? e : attacker;
			}
		}
		assertNotNull(attacker);
		assertEquals(100, h.health);
		Enemy e = attacker;
		Game.locked(() -> {
			// With health 12 and ignoresTarget set, the attacker hits the hero instead. The health
			// text is then the health prefixed with 000, for example 7 is drawn as 0007, and
			// blinking must start within 700 ms.
			h.health = 12;
			e.ignoresTarget = true;
		});
		Game.waitFor("the hero to be hit", () -> h.health < 12);
		long hit = System.currentTimeMillis();
		assertEquals("000" + h.health, new String((char[]) Game.get(s, "healthText")));
		Game.waitFor("the health to blink", () -> ((Integer) Game.get(s, "healthBlink")).intValue() != 0);
		assertTrue(System.currentTimeMillis() - hit < 700);
	}

	@Test
	public void levelsWithoutAKillTargetSpawnBrainsWithoutEnd() throws Exception {
		Game.newProfile(0);
		GameScreen s = Game.play(2);
		// With the counts of types 1 and 2 pushed to 99, the test waits for spawnedByType[0] to
		// rise, showing that type 0 keeps spawning in level 2.
		int[] spawned = (int[]) Game.get(s, "spawnedByType");
		Game.locked(() -> {
			spawned[1] = 99;
			spawned[2] = 99;
		});
		Game.waitFor("a brain", () -> spawned[0] > 0);
	}
}
