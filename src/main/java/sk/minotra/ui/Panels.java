/*
 * Tiles a nine-frame skin over a rect, choosing the corner, edge or centre frame by the tile's row
 * and column. drawFrame skips the centre frames.
 */
package sk.minotra.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.util.Rect;

// panels from a skin of nine frames: corners 0 2 6 8, edges 1 3 5 7, centre 4
public final class Panels {

	public static final void drawPanel(Graphics g, Sprite skin, Rect area) {
		paint(g, skin, area, true);
	}

	public static final void drawFrame(Graphics g, Sprite skin, Rect area) {
		paint(g, skin, area, false);
	}

	private static void paint(Graphics g, Sprite skin, Rect area, boolean filled) {
		int w = skin.getWidth();
		int h = skin.getHeight();
		for (int ty = area.y; ty < area.getBottom(); ty += h) {
			// A rect no taller than one tile gets only row 0.
			int row = ty == area.y ? 0 : ty + h >= area.getBottom() ? 2 : 1;
			for (int tx = area.x; tx < area.getRight(); tx += w) {
				int col = tx == area.x ? 0 : tx + w >= area.getRight() ? 2 : 1;
				if (filled || row != 1 || col != 1) {
					skin.setFrame(row * 3 + col);
					// Tiles in the last column or row are pulled flush to the right or bottom
					// edge, so odd sizes overlap the tile before them.
					skin.setPosition(col == 2 ? area.getRight() - w : tx, row == 2 ? area.getBottom() - h : ty);
					skin.paint(g);
				}
			}
		}
	}
}
