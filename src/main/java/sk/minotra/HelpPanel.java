/*
 * A Panel that lists the help texts and pages through them by key or tap. measure collects the
 * consecutive HELP_n texts up to the first missing one and sizes the panel for the tallest.
 * arrange places the text area above a page-counter line and shows page 0. turn moves one page and
 * ignores moves past either end.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import sk.minotra.text.TextBox;
import sk.minotra.util.Keys;
import sk.minotra.util.Rect;
import sk.minotra.util.Utils;

// the help pages HELP_0, HELP_1, ... one at a time
public final class HelpPanel extends Panel {

	private Vector pages = new Vector();
	private TextBox box;
	private Rect area;
	private int page = 0;
	private char[] counter;

	public HelpPanel(GameCanvas canvas) {
		super(canvas, "HELP");
		box = new TextBox(canvas.font);
	}

	// room for the longest page and the n/total line
	final int measure(int width) {
		pages.removeAllElements();
		String s;
		// Collection stops at the first missing number, so a gap hides every later page.
		while ((s = Resources.texts[0].get("HELP_" + pages.size())) != null) {
			pages.addElement(s);
		}
		int tallest = 0;
		for (int i = 0; i < pages.size(); i++) {
			box.setText((String) pages.elementAt(i), width);
			tallest = Math.max(tallest, box.getHeight());
		}
		// For example, a tallest page of 90 pixels, padding 3 and a 14-pixel font need 107.
		return tallest + GameCanvas.padding + canvas.font.getHeight();
	}

	final void arrange(int x, int y, int width, int height) {
		area = place(x, y, width, height - GameCanvas.padding - canvas.font.getHeight());
		page = 0;
		show();
	}

	final void paintContent(Graphics g) {
		g.setClip(area.x, area.y, area.width, area.height);
		box.paint(g, area, 0, 20);
		Utils.resetClip(g);
		// 17 is TOP | HCENTER, so the counter is centered just below the text area.
		canvas.font.drawChars(g, counter, area.getCenterX(), area.getBottom() + GameCanvas.padding, 17);
	}

	final void key(int key) {
		if (Keys.isAction(1, key)) {
			turn(-1);
		} else if (Keys.isAction(2, key)) {
			turn(1);
		}
	}

	// upper half of the panel: back, lower half: forward
	final void point(int x, int y, boolean released) {
		if (released && panel.contains(x, y)) {
			turn(y < panel.getCenterY() ? -1 : 1);
		}
	}

	private void turn(int direction) {
		int next = page + direction;
		if (next >= 0 && next < pages.size()) {
			page = next;
			show();
		}
	}

	private void show() {
		box.setText(pages.isEmpty() ? "" : (String) pages.elementAt(page), area.width);
		counter = ((page + 1) + "/" + pages.size()).toCharArray();
	}
}
