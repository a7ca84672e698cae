/*
 * Keeps one-shot sprite animations in level coordinates. add starts each one with loop mode -1,
 * and paint both draws and advances every particle, so particles move only as often as paint runs.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import sk.minotra.anim.AnimatedSprite;
import sk.minotra.anim.SpriteData;

// blood and explosions, placed in the level and played once
public final class ParticleLayer {

	public Vector particles = new Vector();

	public final void add(SpriteData data, int x, int y) {
		AnimatedSprite particle = new AnimatedSprite(data, x, y);
		particle.setLoopMode(-1);
		particles.addElement(particle);
	}

	public final void paint(Graphics g) {
		int cameraX = GameScreen.getInstance().cameraX;
		g.translate(-cameraX, 0);
		// Walks from the end so that removing a finished particle does not skip the next one.
		for (int i = particles.size() - 1; i >= 0; i--) {
			AnimatedSprite particle = (AnimatedSprite) particles.elementAt(i);
			particle.paint(g);
			particle.update();
			if (!particle.isAnimating()) {
				particles.removeElementAt(i);
			}
		}
		g.translate(cameraX, 0);
	}
}
