package sk.minotra.util;

import javax.microedition.lcdui.Graphics;

import sk.minotra.GameCanvas;

// a ring that spreads from the centre over the results table
public final class ResultEffect {

	private static final int FRAMES = 20;
	private static int frame = FRAMES;

	public static final void reset() {
		frame = 0;
	}

	public static final void paint(Graphics g) {
		if (frame >= FRAMES) {
			return;
		}
		int radius = frame * GameCanvas.width / FRAMES;
		g.setColor(16768112);
		g.drawArc(GameCanvas.centerX - radius, GameCanvas.centerY - radius, radius << 1, radius << 1, 0, 360);
		frame++;
	}
}
