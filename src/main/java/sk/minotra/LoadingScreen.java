/*
 * Draws a loading bar over a black screen. Each step() call adds one to progress and repaints at
 * once through GameCanvas, and paint fills the bar in tenths of half the screen width.
 */
package sk.minotra;

import javax.microedition.lcdui.Graphics;

// the progress bar shown while a screen loads
public final class LoadingScreen {

	public static final LoadingScreen instance = new LoadingScreen();
	private static final int STEPS = 10;
	int progress = 0;

	public final void step() {
		progress++;
		GameCanvas.getInstance().repaint();
		GameCanvas.getInstance().serviceRepaints();
	}

	final void paint(Graphics g) {
		int barWidth = GameCanvas.width >> 1;
		int barHeight = GameCanvas.height / 40 + 2;
		int x = GameCanvas.centerX - (barWidth >> 1);
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		g.setColor(16777215);
		g.drawRect(x, GameCanvas.centerY, barWidth, barHeight);
		// Progress is capped at STEPS, so extra steps leave the bar full. For example, 3 steps on
		// a 120-pixel bar fill 3 * 120 / 10 = 36 pixels.
		g.fillRect(x, GameCanvas.centerY, Math.min(progress, STEPS) * barWidth / STEPS, barHeight);
	}
}
