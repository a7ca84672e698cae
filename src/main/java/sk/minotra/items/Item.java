package sk.minotra.items;

import javax.microedition.lcdui.Graphics;

import sk.minotra.Enemy;
import sk.minotra.GameCanvas;
import sk.minotra.GameScreen;
import sk.minotra.GameTimer;
import sk.minotra.ItemTypes;
import sk.minotra.Resources;
import sk.minotra.WeaponStats;

// a weapon the hero or a helper holds, or a pickup lying in the level until the hero reaches it
public class Item {

	// how near the hero must come to collect it
	private static final int REACH = 12;

	public int imageId = -1;
	public boolean active = false;
	// the weapon's level adds to its damage
	public int level = 0;
	public int ammo = 0;
	public int clip = 0;
	protected int type = 0;
	private int x = 0;
	private boolean collected = false;

	public Item() {
	}

	public Item(int type, int level) {
		this.type = type;
		this.level = level;
	}

	public final int getType() {
		return type;
	}

	public final void activate() {
		ammo = WeaponStats.ammo[type];
		clip = WeaponStats.clips[type];
	}

	// a weapon pickup lies there until the next one is due
	public final void spawn(int type, int x) {
		this.type = type;
		this.x = x;
		active = true;
		collected = false;
		if (type <= 8) {
			GameScreen.scheduleItemSpawn(20000);
		}
	}

	public final void update() {
		GameScreen screen = GameScreen.getInstance();
		if (active && Math.abs(screen.hero.x - x) <= REACH && screen.hero.health > 0) {
			active = false;
			collected = true;
			collect(screen);
		}
	}

	// a weapon pickup arms the hero and the next pickup is scheduled
	protected void collect(GameScreen screen) {
		screen.hero.arm(type);
		screen.updateAmmoText();
		GameScreen.scheduleItemSpawn(15000);
	}

	// an equipped item's kind takes effect
	protected final void apply(GameScreen screen) {
		GameCanvas.itemUsed = true;
		switch (type) {
		case ItemTypes.MEDIKIT:
			screen.hero.restoreHealth(50);
			break;
		case ItemTypes.REVIVE:
			screen.reviveTimer = new GameTimer(8000, screen, 10);
			screen.reviveTimer.start();
			screen.reviveBlink = 0;
			break;
		case ItemTypes.AMMO:
			screen.hero.weapon.activate();
			screen.updateAmmoText();
			break;
		case ItemTypes.LEVEL4_REWARD:
			Enemy.blast(x);
			break;
		default:
			break;
		}
	}

	public final void paint(Graphics g) {
		if (active && Resources.images[imageId] != null) {
			g.drawImage(Resources.images[imageId], x - GameScreen.getInstance().cameraX, GameCanvas.groundY,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	public final boolean isOnScreen() {
		int screenX = x - GameScreen.getInstance().cameraX;
		return screenX >= 0 && screenX <= GameCanvas.width;
	}

	public final boolean isCollected() {
		return collected;
	}

	public final boolean isActive() {
		return active;
	}

	public final int getX() {
		return x;
	}
}
