package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// muzzle flashes at the hero's gun: each effect holds the ticks it still shows
public final class HeroEffects {

	public Vector effects = new Vector();

	// facing left, the gun hand is behind the body
	public final boolean drawsBehind(Hero hero) {
		return hero.facing() == 1;
	}

	public final void paint(Graphics g, Hero hero) {
		for (int i = effects.size() - 1; i >= 0; i--) {
			int[] ticks = (int[]) effects.elementAt(i);
			int gunX = hero.facing() == 0 ? hero.screenX + 14 : hero.screenX - 20;
			g.setColor(16770560);
			g.fillArc(gunX, hero.screenY + 6, 6, 6, 0, 360);
			if (--ticks[0] <= 0) {
				effects.removeElementAt(i);
			}
		}
	}
}
