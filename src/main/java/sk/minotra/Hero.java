/*
 * The player's figure: it walks between 0 and the level length, and it shoots, reloads, turns and
 * takes damage. update ticks those states down once per call and picks one animation by priority.
 * A shot hits the nearest enemy on the facing side, or the screen's target when that is nearer,
 * and spends ammo or clip. At zero health it either offers a revive or, after a final blow, starts
 * GameScreen's end delay timer.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.anim.AnimatedSprite;
import sk.minotra.anim.SpriteData;
import sk.minotra.items.Item;

public final class Hero {

	private static final int MAX_HEALTH = 100;
	private static final int SPEED = 4;
	// animations of hero.anu
	private static final int IDLE = 0, WALK = 1, FIRE = 2, HURT = 3, DIE = 4, TURN = 5;

	public int x, screenX, screenY;
	public int health = MAX_HEALTH;
	public int reloadTime = 1, reloadProgress = 0;
	public boolean reloading, firing, turning, idle, hurt, locked, flipped;
	public Item weapon = new Item(0, 0);

	private SpriteData data;
	private AnimatedSprite sprite;
	private int animation = -1;
	private int y;
	// 0 right, 1 left: the way the hero last walked
	private int direction = 0;
	private boolean moving, stepped;
	/**
	 * Countdowns for the short fire, turn and hurt states, one tick per update.
	 */
	private int fireTicks, turnTicks, hurtTicks;
	private int level = 0;
	/**
	 * Weapon type armed at level start; an emptied pickup falls back to it.
	 */
	private int startWeapon = 0;

	public Hero(SpriteData data) {
		this.data = data;
		sprite = new AnimatedSprite(data, 0, 0);
		reset();
	}

	public final void moveLeft() {
		move(1, -SPEED);
	}

	public final void moveRight() {
		move(0, SPEED);
	}

	private void move(int dir, int dx) {
		if (locked) {
			return;
		}
		direction = dir;
		moving = true;
		// stepped marks a move in this tick. update clears moving unless a move came since the
		// previous update, so a held key keeps the hero walking.
		stepped = true;
		idle = false;
		// Clamped at 0 here and at the level length by applyLevelLength.
		x = Math.max(0, x + dx);
		applyLevelLength();
	}

	public final void stop() {
		moving = false;
	}

	public final boolean isMoving() {
		return moving;
	}

	// faces the walking direction, or the other way when flip
	public final void turn(boolean flip) {
		flipped = flip;
		turning = true;
		turnTicks = 3;
	}

	public final void stopTurn() {
		turning = false;
	}

	public final int getDirection() {
		return direction;
	}

	// 0 right, 1 left: the way the hero looks and shoots
	final int facing() {
		return flipped ? 1 - direction : direction;
	}

	// shoots the nearest living enemy faced within the weapon's range, or the nest
	public final void fire(Enemy[] enemies) {
		GameScreen screen = GameScreen.getInstance();
		int type = weapon.getType();
		int range = WeaponStats.ranges[type];
		// Each weapon level adds one point to the type's base damage.
		int power = WeaponStats.damage[type] + weapon.level;
		Enemy target = Enemy.nearest(enemies, x, range, facing());
		// Signed distance to the target in the facing direction; a negative value means the target
		// is behind.
		int nestDistance = facing() == 0 ? screen.targetX - x : x - screen.targetX;
		// The target takes the shot only when objective is 2, it still has health, it lies ahead
		// within range, and no enemy is strictly nearer. With the target and an enemy both 50
		// ahead, the enemy is hit.
		if (screen.objective == 2 && screen.targetHealth > 0 && nestDistance >= 0 && nestDistance <= range
				&& (target == null || nestDistance < Math.abs(target.x - x))) {
			screen.targetHealth = Math.max(0, screen.targetHealth - power);
			screen.particles.add(screen.explosionSprite, screen.targetX, GameCanvas.groundY);
		} else if (target != null) {
			target.hit(power, weapon, x);
		}
		firing = true;
		idle = false;
		fireTicks = WeaponStats.fireDelays[type];
		// Adds a muzzle flash that HeroEffects draws on two paints.
		screen.heroEffects.effects.addElement(new int[] { 2 });
		// Limited ammo, when above 0, is spent first, and emptying it rearms the starting weapon.
		// With no ammo count the clip is spent, and an empty clip starts a reload.
		if (weapon.ammo > 0 && --weapon.ammo == 0) {
			arm(startWeapon);
		} else if (--weapon.clip <= 0) {
			reloading = true;
			reloadProgress = 0;
			reloadTime = WeaponStats.reloadTimes[type];
		}
		screen.updateAmmoText();
	}

	public final int getAmmo() {
		return weapon.ammo;
	}

	public final Item getWeapon() {
		return weapon;
	}

	// takes up a weapon: its look is the hero's look
	public final void arm(int type) {
		// A new Item replaces the held one at the hero's level, and any running reload is dropped.
		weapon = new Item(type, level);
		weapon.activate();
		reloading = false;
		// The second value groups types in threes, for example 1 for types 0 to 2 and 2 for types
		// 3 to 5.
		GameScreen.getInstance().loadHeroImages(type, 1 + type / 3);
	}

	public final void update() {
		if (!stepped) {
			moving = false;
		}
		stepped = false;
		if (firing && --fireTicks <= 0) {
			firing = false;
		}
		// Reload counts up one per update, so a reloadTime of 10 refills the clip on the tenth
		// update after the shot.
		if (reloading && ++reloadProgress >= reloadTime) {
			reloading = false;
			weapon.clip = WeaponStats.clips[weapon.getType()];
		}
		if (turning && --turnTicks <= 0) {
			turning = false;
		}
		if (hurt && --hurtTicks <= 0) {
			hurt = false;
		}
		// Priority runs death, hurt, fire, turn, walk, then idle. Only a change restarts the
		// animation, so a held state keeps playing.
		int next = IDLE;
		if (health <= 0) {
			next = DIE;
		} else if (hurt) {
			next = HURT;
		} else if (firing) {
			next = FIRE;
		} else if (turning) {
			next = TURN;
		} else if (moving) {
			next = WALK;
		}
		if (next != animation) {
			animation = next;
			sprite.setAnimation(next);
			// Death plays once; the other animations loop.
			sprite.setLoopMode(next == DIE ? -1 : 0);
		}
		idle = next == IDLE;
		sprite.setTransform((byte) facing());
		sprite.update();
	}

	public final void paint(Graphics g) {
		screenX = x - GameScreen.getInstance().cameraX;
		// screenY is offset by the sprite data's top, and the muzzle flash is placed from it.
		screenY = y + data.top;
		sprite.setX(screenX);
		sprite.setY(y);
		sprite.paint(g);
	}

	// at no health the revive is offered, unless this is the final blow
	public final void damage(int amount, boolean last) {
		GameScreen screen = GameScreen.getInstance();
		// Ordinary hits are ignored after death and while a revive is offered; a final blow always
		// gets through.
		if (!last && (health <= 0 || screen.reviveTimer != null)) {
			return;
		}
		health = Math.max(0, health - amount);
		hurt = true;
		hurtTicks = 4;
		GameCanvas.hitTaken = true;
		screen.updateHealthText();
		if (health == 0) {
			locked = true;
			moving = false;
			if (last) {
				// After a final blow the end comes two seconds later, with GameScreen as listener
				// and timer id 1.
				screen.endDelayTimer = new GameTimer(2000, screen, 1);
				screen.endDelayTimer.start();
			} else {
				screen.offerHeroRevive();
			}
		}
	}

	public final void restoreHealth(int amount) {
		health = Math.min(MAX_HEALTH, health + amount);
		GameScreen.getInstance().updateHealthText();
	}

	public final void reset() {
		health = MAX_HEALTH;
		// Clears every state flag and faces right before the hero is placed at the screen center
		// on the ground.
		reloading = firing = turning = hurt = locked = flipped = moving = false;
		idle = true;
		direction = 0;
		resetPosition();
		resetAnimation();
	}

	public final void resetPosition() {
		x = GameCanvas.centerX;
		y = GameCanvas.groundY;
	}

	public final void resetAnimation() {
		animation = IDLE;
		sprite.setAnimation(IDLE);
		sprite.setLoopMode(0);
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	// the hero starts a level with the best weapon owned
	public final void startLevel(int level) {
		this.level = level;
		startWeapon = GameCanvas.getInstance().profile.bestWeapon();
		arm(startWeapon);
	}

	// keeps the hero within the level
	public final void applyLevelLength() {
		x = Math.min(x, Levels.getLength());
	}
}
