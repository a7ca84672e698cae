/*
 * Pairs a font with a colour so text can be measured and drawn in one call. When drawing, a
 * vertically centred anchor is turned into a top anchor.
 */
package sk.minotra.text;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// a font and its colour; VCENTER anchors are honoured
public final class GameFont {

	private Font font;
	private int color;

	public GameFont(Font font, int color) {
		this.font = font;
		this.color = color;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(char[] text) {
		return font.charsWidth(text, 0, text.length);
	}

	public final int substringWidth(char[] text, int offset, int length) {
		return font.charsWidth(text, offset, length);
	}

	public final void drawChars(Graphics g, char[] text, int x, int y, int anchor) {
		// MIDP text drawing rejects VCENTER, so y moves up by half the font height: with height
		// 16, y 100 is drawn at 92 with TOP.
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() >> 1;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		g.setFont(font);
		g.setColor(color);
		g.drawChars(text, 0, text.length, x, y, anchor);
	}
}
