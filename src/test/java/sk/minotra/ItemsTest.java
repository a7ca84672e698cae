/*
 * Tests items inside the running game: a weapon pickup, a medikit dropped into slot 4, and the
 * revive offered on death. Each test starts from a fresh profile via reset and plays a level
 * through Game.play. It then checks screen and profile fields. Game state is changed only inside
 * Game.locked, so each change lands between two ticks.
 */
package sk.minotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import sk.minotra.items.Item;
import sk.minotra.items.SlotFourDrop;

public class ItemsTest {

	/** A fresh profile: only the given coins, nothing owned or equipped, level 1. */
	private static Profile reset(int money) throws Exception {
		Profile p = Game.newProfile(money);
		Game.locked(() -> Levels.current = 0);
		return p;
	}

	private static Object[] heroParts(GameScreen s) {
		Object[] parts = new Object[4];
		for (int i = 0; i < 4; i++) {
			// The first image of each of the hero sprite's first four frame sets stands for his
			// look, compared later with Arrays.equals.
			parts[i] = ((Image[]) s.heroSprite.frames.elementAt(i))[0];
		}
		return parts;
	}

	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		// Reads one ARGB pixel through getRGB.
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	private static int health() {
		return Game.screen().hero.health;
	}

	private static void killHero() {
		// 200 damage is used to bring health to zero. The tests then read state 8 or 0 to see
		// whether a revive is offered.
		Game.locked(() -> Game.screen().hero.damage(200, false));
	}

	private static void waitForFailure() throws Exception {
		Game.waitFor("the results", () -> Game.state() == 2);
		assertEquals(Boolean.FALSE, Game.get(Game.screen(), "levelWon"));
	}

	@Test
	public void collectingAWeaponPickupArmsTheHeroAndChangesHisLook() throws Exception {
		// weapon 2 owned: the pickup (type 1 or 2 on level 2) is always type 1, a look of its own
		Profile p = reset(450);
		assertTrue(p.buy(p.shop[1]));
		GameScreen s = Game.play(1);
		assertEquals(2, s.hero.getWeapon().getType());
		Game.waitFor("a pickup", () -> s.pickup != null && s.pickup.isActive());
		Item pickup = s.pickup;
		assertNotEquals(2, pickup.getType());
		// off screen, an arrow at the side of the pickup points to it
		boolean left = pickup.getX() < Levels.getLength() / 2;
		Game.locked(() -> s.hero.setX(pickup.getX() + (left ? 1 : -1) * GameCanvas.width));
		Game.waitFor("the pickup off screen", () -> !pickup.isOnScreen());
		Image arrow = Resources.images[68], shot = Image.createImage(GameCanvas.width, GameCanvas.height);
		int w = arrow.getWidth(), h = arrow.getHeight();
		Game.locked(() -> s.paint(shot.getGraphics()));
		// The expected arrow has its left at one arrow width on the left side, or width minus two
		// arrow widths on the right, with its top at centerY. The centre pixels of arrow and
		// screenshot must match.
		assertEquals(pixel(arrow, w / 2, h / 2), pixel(shot, (left ? w : GameCanvas.width - 2 * w) + w / 2,
				GameCanvas.centerY + h / 2));
		// A one-element array lets the lambda hand the parts out, because captured locals must be
		// effectively final.
		Object[][] before = new Object[1][];
		Game.locked(() -> {
			before[0] = heroParts(s);
			// The snapshot and the move share one lock, so no tick changes the look in between.
			s.hero.setX(pickup.getX());
		});
		Game.waitFor("the pickup collected", () -> pickup.isCollected());
		assertFalse(pickup.isActive());
		assertEquals(pickup.getType(), s.hero.getWeapon().getType());
		assertFalse(Arrays.equals(before[0], heroParts(s)));
	}

	@Test
	public void aDroppedMedikitHealsAndIsConsumedWhileUnusedItemsStay() throws Exception {
		Profile p = reset(550);
		ShopEntry medikit = p.shop[10], revive = p.shop[11];
		assertEquals(ItemTypes.MEDIKIT, medikit.item.kind);
		assertTrue(p.buy(medikit));
		assertTrue(p.buy(revive));
		GameScreen s = Game.play(0);
		Enemy enemy = new Enemy(s.heroSprite, 0, s.hero);
		// a new place for each kill, so a dropped revive lies apart from the medikit
		for (int i = 0; !((Item) Game.get(s, "slotFourDrop")).isActive(); i++) {
			int x = s.hero.x + 60 + 40 * i;
			Game.locked(() -> {
				enemy.x = x;
				s.onEnemyKilled(enemy);
			});
		}
		Item drop = (Item) Game.get(s, "slotFourDrop");
		Game.locked(() -> {
			s.hero.health = 20;
			s.hero.setX(drop.getX());
		});
		Game.waitFor("the medikit collected", () -> drop.isCollected());
		// Health set to 20 before collection reads 70 after, a heal of 50.
		assertEquals(70, health());
		assertTrue(SlotFourDrop.used);
		// Two right soft keys and then a left one are expected to quit to the main menu. After
		// that the used medikit leaves slot 4 and ownership, while the unused revive stays in slot
		// 5.
		Game.key(-7);
		Game.key(-7);
		Game.key(-6);
		Game.waitFor("the main menu", () -> Game.current() instanceof MainMenu);
		assertNull(p.equipped[4]);
		assertFalse(medikit.owned);
		assertSame(revive.item, p.equipped[5]);
		assertTrue(revive.owned);
	}

	@Test
	public void acceptingTheReviveCosts600AndProtectsTheHero() throws Exception {
		Profile p = reset(0);
		GameScreen s = Game.play(0);
		Game.locked(() -> {
			// the first revive's achievement reward given already
			Game.canvas.achievements.report(AchievementIds.REVIVES_BOUGHT, 0, Integer.valueOf(1));
			// With the reward already counted, the offer takes just the price: 1000 − 600 = 400.
			p.money = 1000;
		});
		killHero();
		// State 8 is the revive offer. Key 53 accepts it, and state 3 comes before play resumes.
		assertEquals(8, Game.state());
		Game.key(53);
		assertEquals(400, p.money);
		assertEquals(3, Game.state());
		Game.waitFor("play", () -> Game.state() == 0);
		Game.locked(() -> {
			assertNotNull(s.reviveTimer);
			// With the revive timer running, 30 damage leaves health at 100.
			s.hero.damage(30, false);
		});
		assertEquals(100, health());
	}

	@Test
	public void decliningTheReviveFailsTheLevel() throws Exception {
		Profile p = reset(1000);
		Game.play(0);
		killHero();
		assertEquals(8, Game.state());
		// Key 54 moves the choice off accept before 53 confirms, so no coins are taken and health
		// stays 0.
		Game.key(54);
		Game.key(53);
		assertEquals(0, health());
		assertEquals(1000, p.money);
		waitForFailure();
	}

	@Test
	public void underSixHundredCoinsTheReviveIsNeitherSoldNorOffered() throws Exception {
		Profile p = reset(599);
		// Refused at 599 and taking all coins at 600, the revive's price is exactly 600. With 0
		// left, death brings no offer: state stays 0.
		assertFalse(Game.canvas.purchase());
		assertEquals(599, p.money);
		p.money = 600;
		assertTrue(Game.canvas.purchase());
		assertEquals(0, p.money);
		Game.play(0);
		killHero();
		assertEquals(0, Game.state());
		assertEquals(0, health());
		waitForFailure();
	}
}
