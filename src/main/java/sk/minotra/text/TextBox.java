/*
 * Splits a string into lines that fit a pixel width, then paints them from a chosen first line.
 * Lines break at explicit newlines and at the last space before a word overflows. Painting either
 * centres the lines in an area or starts them at its top left. setText must run before getHeight
 * or paint reflect the new text.
 */
package sk.minotra.text;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import sk.minotra.util.Rect;

// word-wrapped text: anchor 3 centres it in an area, 20 puts it at the top left
public final class TextBox {

	private GameFont font;
	private Vector lines = new Vector();

	public TextBox(GameFont font) {
		this.font = font;
	}

	public final void setText(String text, int width) {
		lines.removeAllElements();
		char[] chars = text.toCharArray();
		int start = 0;
		int lastSpace = -1;
		// The loop runs one past the end, so the final line is flushed as if a newline followed
		// it.
		for (int i = 0; i <= chars.length; i++) {
			if (i == chars.length || chars[i] == '\n') {
				addLine(chars, start, i);
				start = i + 1;
				lastSpace = -1;
			} else {
				// A break happens only when a non-space character overflows and a space lies after
				// the line start. A single word wider than the width therefore stays whole on one
				// line.
				if (chars[i] != ' ' && font.substringWidth(chars, start, i + 1 - start) > width && lastSpace > start) {
					addLine(chars, start, lastSpace);
					start = lastSpace + 1;
				}
				if (chars[i] == ' ') {
					lastSpace = i;
				}
			}
		}
	}

	private void addLine(char[] chars, int start, int end) {
		char[] line = new char[end - start];
		System.arraycopy(chars, start, line, 0, line.length);
		lines.addElement(line);
	}

	public final int getHeight() {
		return lines.size() * font.getHeight();
	}

	public final void paint(Graphics g, Rect area, int firstLine, int anchor) {
		int lineHeight = font.getHeight();
		int y = area.y;
		if (anchor == 3) {
			// Only the lines from firstLine on are centred: 4 lines of 10 px in an area centred at
			// y 50 start at 30.
			y = area.getCenterY() - ((lines.size() - firstLine) * lineHeight >> 1);
		}
		for (int i = firstLine; i < lines.size(); i++) {
			if (anchor == 3) {
				font.drawChars(g, (char[]) lines.elementAt(i), area.getCenterX(), y, Graphics.TOP | Graphics.HCENTER);
			} else {
				font.drawChars(g, (char[]) lines.elementAt(i), area.x, y, Graphics.TOP | Graphics.LEFT);
			}
			y += lineHeight;
		}
	}
}
