/*
 * An enemy walks toward the hero or a given x. Once in reach, it attacks each time the attack
 * delay has passed, and when its health runs out it plays a one-shot death animation. Per-kind
 * stats come from the arrays indexed by type. hit is the only place health drops: it knocks the
 * enemy back and spawns particles, and on a kill it reports to GameScreen for the kill count,
 * score, popup and kill handler. alive stays true while the death animation plays, and dying
 * enemies are skipped by nearest, blast and hit.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.anim.AnimatedSprite;
import sk.minotra.anim.SpriteData;
import sk.minotra.items.Item;

// the five kinds: brain, woman, indian, lumberjack, preacher
public final class Enemy {

	private static final int[] HEALTH = new int[] { 20, 30, 40, 60, 50 };
	private static final int[] SPEED = new int[] { 2, 3, 4, 2, 3 };
	private static final int[] DAMAGE = new int[] { 5, 4, 6, 10, 8 };
	// how near it comes before it attacks
	private static final int[] REACH = new int[] { 14, 14, 16, 18, 40 };
	// coins for a kill
	private static final int[] REWARD = new int[] { 10, 15, 20, 30, 25 };
	private static final int KNOCKBACK = 4;
	// animations of the enemies' .anu files
	private static final int WALK = 0, ATTACK = 1, DIE = 2;

	public int x;
	public boolean alive = true;
	public boolean dying = false;
	public boolean ignoresTarget = false;

	private int y;
	private int type;
	private int health;
	private Hero hero;
	private AnimatedSprite sprite;
	/**
	 * Milliseconds gathered while in reach; reset whenever the enemy has to walk.
	 */
	private long sinceAttack = 0;

	public Enemy(SpriteData data, int type, Hero hero) {
		this.type = type;
		this.hero = hero;
		health = HEALTH[type];
		sprite = new AnimatedSprite(data, 0, 0);
	}

	// the shadow under the enemies
	public static final void loadResources() {
		// paintShadow draws nothing until this image slot is filled.
		Resources.load(228);
	}

	// the nearest living enemy within range of fromX: on its right (side 0), its left (1) or either (-1)
	static Enemy nearest(Enemy[] enemies, int fromX, int range, int side) {
		Enemy found = null;
		for (int i = 0; i < enemies.length; i++) {
			Enemy e = enemies[i];
			// Ties keep the earlier enemy, since only a strictly nearer one replaces it; with side
			// 0, an enemy exactly at fromX counts as on the right.
			if (e != null && e.alive && !e.dying && Math.abs(e.x - fromX) <= range
					&& (side == -1 || (side == 0) == (e.x >= fromX))
					&& (found == null || Math.abs(e.x - fromX) < Math.abs(found.x - fromX))) {
				found = e;
			}
		}
		return found;
	}

	// an item's blast: every living enemy on screen takes a heavy hit
	public static final void blast(int x) {
		GameScreen screen = GameScreen.getInstance();
		// Only the first maxEnemies slots are checked, and only those within one screen width of x
		// either way.
		for (int i = 0; i < screen.maxEnemies; i++) {
			Enemy e = screen.enemies[i];
			if (e != null && e.alive && !e.dying && Math.abs(e.x - x) <= GameCanvas.width) {
				screen.particles.add(screen.explosionSprite, e.x, e.y);
				// A damage of 100 exceeds every HEALTH value, the highest being 60, so each enemy
				// reached dies.
				e.hit(100, screen.hero.weapon, x);
			}
		}
	}

	// -1: goes for the hero, else for the target at targetX
	public final void update(int targetX, long delta) {
		sprite.update();
		// A dying enemy stays alive until its death animation ends, and only then stops being
		// drawn.
		if (dying) {
			alive = sprite.isAnimating();
			return;
		}
		if (!alive) {
			return;
		}
		// When an attack animation has ended, the looping walk takes over again.
		if (!sprite.isAnimating()) {
			sprite.setAnimation(WALK);
			sprite.setLoopMode(0);
		}
		int goal = targetX == -1 ? hero.x : targetX;
		sprite.setTransform((byte) (goal < x ? 1 : 0));
		// For example, a preacher (REACH 40, SPEED 3) at x 107, with the goal at 150, steps to
		// 110. At 110 the gap is 40, so it stops and starts counting toward an attack.
		if (Math.abs(goal - x) > REACH[type]) {
			x += goal < x ? -SPEED[type] : SPEED[type];
			// The first attack lands one full delay after the enemy arrives.
			sinceAttack = 0;
			return;
		}
		sinceAttack += delta;
		if (sinceAttack >= GameScreen.getAttackDelay()) {
			sinceAttack = 0;
			sprite.setAnimation(ATTACK);
			sprite.setLoopMode(-1);
			if (targetX == -1) {
				hero.damage(DAMAGE[type], false);
			} else {
				GameScreen.getInstance().damageTarget(DAMAGE[type], false);
			}
		}
	}

	public final void hit(int damage, Item weapon, int fromX) {
		// Hits on dead or dying enemies do nothing, so each kill is reported only once.
		if (!alive || dying) {
			return;
		}
		GameScreen screen = GameScreen.getInstance();
		health -= damage;
		// Weapon type 5 spawns an explosion and other types spawn blood, 20 pixels above y.
		screen.particles.add(weapon.getType() == 5 ? screen.explosionSprite : screen.bloodSprite, x, y - 20);
		// Pushed KNOCKBACK pixels away from the shooter's x.
		x += fromX < x ? KNOCKBACK : -KNOCKBACK;
		if (health <= 0) {
			dying = true;
			sprite.setAnimation(DIE);
			sprite.setLoopMode(-1);
			screen.registerKill(weapon);
			screen.addScore(REWARD[type], REWARD[type]);
			screen.addPopup(x, y - 40);
			screen.onEnemyKilled(this);
		}
	}

	public final void paint(Graphics g) {
		if (alive) {
			sprite.setX(x - GameScreen.getInstance().cameraX);
			sprite.setY(y);
			sprite.paint(g);
		}
	}

	public final void paintShadow(Graphics g) {
		if (alive && Resources.images[228] != null) {
			g.drawImage(Resources.images[228], x - GameScreen.getInstance().cameraX, y, Graphics.VCENTER
					| Graphics.HCENTER);
		}
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
