/*
 * A helper sprite that walks toward a point DISTANCE pixels behind the hero's walking direction,
 * at SPEED per update. It fires its weapon at the nearest living enemy within the weapon's range.
 * follow must be called before reset or update, since both read the hero. Each shot calls
 * Enemy.hit and sets a cooldown of fire delay plus reload time, counted down one per update.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.anim.AnimatedSprite;
import sk.minotra.anim.SpriteData;
import sk.minotra.items.Item;

// a bought helper that keeps behind the hero and shoots the nearest enemy in its weapon's range
public final class Companion {

	private static final int DISTANCE = 30;
	private static final int SPEED = 4;
	// animations of hero.anu
	private static final int IDLE = 0, WALK = 1, FIRE = 2;

	public Item weapon = null;

	private Hero hero;
	private AnimatedSprite sprite;
	private int animation = IDLE;
	private int x;
	private int cooldown = 0;

	public Companion(SpriteData data) {
		sprite = new AnimatedSprite(data, 0, GameCanvas.groundY);
	}

	public final void follow(Hero hero) {
		this.hero = hero;
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void reset() {
		x = hero.x - DISTANCE;
		cooldown = 0;
		animation = IDLE;
		sprite.setAnimation(IDLE);
		sprite.setLoopMode(0);
	}

	public final void update() {
		// Direction 0, walking right, puts the goal on the hero's left.
		int goal = hero.getDirection() == 0 ? hero.x - DISTANCE : hero.x + DISTANCE;
		int next = IDLE;
		// Within SPEED of the goal it stands still rather than stepping past and back.
		if (Math.abs(goal - x) > SPEED) {
			x += goal < x ? -SPEED : SPEED;
			sprite.setTransform((byte) (goal < x ? 1 : 0));
			next = WALK;
		}
		int type = weapon.getType();
		Enemy target = Enemy.nearest(GameScreen.getInstance().enemies, x, WeaponStats.ranges[type], -1);
		if (cooldown > 0) {
			cooldown--;
		} else if (target != null) {
			sprite.setTransform((byte) (target.x < x ? 1 : 0));
			target.hit(WeaponStats.damage[type], weapon, x);
			// For example, a fire delay of 3 and a reload of 10 give a cooldown of 13, so it
			// shoots every 14 updates.
			cooldown = WeaponStats.fireDelays[type] + WeaponStats.reloadTimes[type];
			next = FIRE;
		}
		// a shot plays out before the companion walks or idles again
		if (next == FIRE || (animation != FIRE || !sprite.isAnimating()) && next != animation) {
			animation = next;
			sprite.setAnimation(next);
			// Loop mode -1 plays the shot once, so isAnimating turns false when it ends; walk and
			// idle use 0.
			sprite.setLoopMode(next == FIRE ? -1 : 0);
		}
		sprite.update();
	}

	public final void paint(Graphics g) {
		sprite.setX(x - GameScreen.getInstance().cameraX);
		sprite.paint(g);
	}
}
