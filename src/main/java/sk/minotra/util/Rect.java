/*
 * A mutable rectangle with an origin point that animate eases it back to, plus helpers that paint
 * shared sprites and images at its corner or centre. The origin starts at the constructed
 * position, and setOrigin moves that return point.
 */
package sk.minotra.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.Resources;

public final class Rect {

	public int x, y, width, height;
	private int originX, originY;

	public Rect(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		originX = x;
		originY = y;
	}

	public Rect(Rect r) {
		this(r.x, r.y, r.width, r.height);
	}

	public Rect(Rect r, int dx, int dy) {
		this(r.x + dx, r.y + dy, r.width, r.height);
	}

	public final boolean contains(int px, int py) {
		// Left and top edges are inside, right and bottom are not: at x 0 with width 10, x 9 is
		// inside and x 10 is not.
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	public final int getLeft() {
		return x;
	}

	public final int getRight() {
		return x + width;
	}

	public final int getBottom() {
		return y + height;
	}

	public final int getCenterX() {
		return x + (width >> 1);
	}

	public final int getCenterY() {
		return y + (height >> 1);
	}

	public final void setOrigin(int ox, int oy) {
		originX = ox;
		originY = oy;
	}

	// eases the rect back to its origin, half the way each call
	public final void animate() {
		// From x 9 toward origin 0, truncation gives the steps 4, 2, 1, 0.
		x = originX - (originX - x) / 2;
		y = originY - (originY - y) / 2;
	}

	public final void paintSoftkey(Graphics g, int pressed, int frame) {
		// pressed is used as the index into Resources.sprites, and that sprite is drawn with its
		// top left at the rect's corner.
		Sprite icon = Resources.sprites[pressed];
		icon.setFrame(frame);
		icon.setPosition(x, y);
		icon.paint(g);
	}

	public final void paintLabel(Graphics g, int spriteId, int frame) {
		Sprite label = Resources.sprites[spriteId];
		label.setFrame(frame);
		// A 20-wide frame in a rect centred at x 60 is placed at x 50.
		label.setPosition(getCenterX() - (label.getWidth() >> 1), getCenterY() - (label.getHeight() >> 1));
		label.paint(g);
	}

	public final void paintImage(Graphics g, int imageId) {
		g.drawImage(Resources.images[imageId], getCenterX(), getCenterY(), Graphics.HCENTER | Graphics.VCENTER);
	}
}
