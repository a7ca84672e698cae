/*
 * Shows one shop entry at a time on three tabs. Tabs 0 and 1 split profile.shop into weapons (slot
 * < 0) and items, and tab 2 shows profile.upgrades. The static selected, tab and message survive
 * between screens, so whoever opens screen 8 can preset them. Every change of entry or purchase
 * calls show, which loads the entry's image and rebuilds the labels. Pointer releases are replayed
 * as key releases so that one path handles both.
 */
package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import sk.minotra.screen.Screen;
import sk.minotra.text.TextBox;
import sk.minotra.ui.Panels;
import sk.minotra.util.Keys;
import sk.minotra.util.Rect;

// screens 7 (plain shop) and 8 (opened on a recommendation); tabs: 0 weapons, 1 items, 2 upgrades
public final class ShopScreen implements Screen {

	// an index into profile.shop for tabs 0 and 1, into profile.upgrades for tab 2
	public static int selected = 0;
	/**
	 * 0 weapons, 1 items, 2 upgrades.
	 */
	public static int tab = 0;
	/**
	 * A notice text that a caller can preset; it is cleared on each plain open and on dispose.
	 */
	public static String message = null;

	private GameCanvas canvas;
	private boolean recommended;
	private Rect noticeArea, entryPanel, imageArea, softkey;
	private TextBox notice;
	private char[] title, price, owned, money, nextLevel;
	private boolean pressed = false;
	private boolean softkeyDown = false;
	// ids of the item images this screen loaded
	private Vector loaded = new Vector();

	public ShopScreen(GameCanvas canvas, boolean recommended) {
		this.canvas = canvas;
		this.recommended = recommended;
	}

	public final void init(int menuItem) {
		Resources.loadSprites(new int[] { 0, 1, 5, 18 });
		// A plain open always starts on the first weapon. A recommended open keeps the preset tab
		// and selection, correcting them only when they do not fit.
		if (!recommended) {
			tab = 0;
			message = null;
			selectFirst();
		} else if (selected < 0 || selected >= entries().length) {
			// Flips between tabs 0 and 1 only. On tab 2, inTab is always true, so this branch is
			// never taken there.
			selectFirst();
		} else if (!inTab(selected)) {
			// a recommended shop entry is shown on its own tab
			tab = 1 - tab;
		}
		int fontHeight = canvas.font.getHeight();
		int pad = GameCanvas.padding;
		int margin = GameCanvas.margin;
		// The right soft key sits in the bottom-right corner, sized to one frame of sprite 0.
		softkey = new Rect(GameCanvas.width - margin - Resources.frameWidths[0], GameCanvas.height - margin
				- Resources.frameHeights[0], Resources.frameWidths[0], Resources.frameHeights[0]);
		// Three lines of notice text under the title.
		noticeArea = new Rect(margin, margin + fontHeight + pad, GameCanvas.width - (margin << 1), 3 * fontHeight);
		int top = noticeArea.getBottom() + pad;
		// Ends far enough above the soft key to leave one text line for the money label.
		entryPanel = new Rect(margin << 1, top, GameCanvas.width - (margin << 2), softkey.y - (pad << 1) - fontHeight
				- top);
		// Leaves two text lines plus padding at the bottom of the panel for the price and owned
		// labels.
		imageArea = new Rect(entryPanel.x, entryPanel.y, entryPanel.width, entryPanel.height - (fontHeight << 1) - pad);
		notice = new TextBox(canvas.font);
		setNotice(message);
		owned = text("SHOP_OWNED").toCharArray();
		nextLevel = text("SHOP_NEXT_LEVEL").toCharArray();
		pressed = false;
		softkeyDown = false;
		show();
	}

	public final void dispose() {
		message = null;
		// Unloads only the images this screen loaded, so images loaded elsewhere stay.
		for (int i = 0; i < loaded.size(); i++) {
			Resources.unload(((Integer) loaded.elementAt(i)).intValue());
		}
		loaded.removeAllElements();
		Resources.unloadSprites(new int[] { 0, 1, 5, 18 });
	}

	public final void pause() {
	}

	public final void update(long delta) {
	}

	public final void paint(Graphics g) {
		int fontHeight = canvas.font.getHeight();
		g.setColor(1054752);
		g.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		canvas.font.drawChars(g, title, GameCanvas.centerX, GameCanvas.margin, 17);
		notice.paint(g, noticeArea, 0, 3);
		// Sprite 18 draws the pressed panel here and sprite 5 the normal one.
		Panels.drawPanel(g, Resources.sprites[pressed ? 18 : 5], entryPanel);
		ShopEntry entry = entry();
		if (Resources.images[entry.item.imageId] != null) {
			imageArea.paintImage(g, entry.item.imageId);
		}
		canvas.font.drawChars(g, price, GameCanvas.centerX, imageArea.getBottom(), 17);
		if (entry.owned) {
			canvas.font.drawChars(g, owned, GameCanvas.centerX, imageArea.getBottom() + fontHeight, 17);
		}
		canvas.font.drawChars(g, money, GameCanvas.centerX, entryPanel.getBottom() + GameCanvas.padding, 17);
		canvas.font.drawChars(g, nextLevel, softkey.x - GameCanvas.padding, softkey.getCenterY(), 10);
		softkey.paintSoftkey(g, softkeyDown ? 1 : 0, 4);
	}

	public final void keyPressed(int key) {
		softkeyDown = Keys.isRightSoft(key);
		pressed = Keys.isAction(5, key);
	}

	public final void keyReleased(int key) {
		pressed = false;
		softkeyDown = false;
		// a too-expensive notice lasts until the next key
		setNotice(message);
		if (Keys.isRightSoft(key)) {
			canvas.showScreen(4, null);
		} else if (Keys.isAction(3, key) || Keys.isAction(4, key)) {
			step(Keys.isAction(3, key) ? -1 : 1);
			show();
		} else if (Keys.isAction(1, key) || Keys.isAction(2, key)) {
			// up: the previous tab, down: the next one
			tab = (tab + (Keys.isAction(1, key) ? 2 : 1)) % 3;
			selectFirst();
			show();
		} else if (Keys.isAction(5, key)) {
			// On success the money label changes too, so show rebuilds the labels.
			if (canvas.profile.buy(entry())) {
				GameCanvas.feedback.trigger();
				show();
			} else {
				setNotice(text("SHOP_TOO_EXPENSIVE"));
			}
		}
	}

	public final void pointerPressed(int x, int y) {
		pointerDragged(x, y);
	}

	public final void pointerDragged(int x, int y) {
		softkeyDown = softkey.contains(x, y);
		pressed = entryPanel.contains(x, y);
	}

	public final void pointerReleased(int x, int y) {
		if (softkey.contains(x, y)) {
			// -7 is handled as the right soft key and KEY_NUM5 as the buy action, assuming Keys
			// maps them so.
			keyReleased(-7);
		} else if (entryPanel.contains(x, y)) {
			keyReleased(Canvas.KEY_NUM5);
		} else {
			pressed = false;
			softkeyDown = false;
		}
	}

	private static String text(String key) {
		return Resources.texts[0].get(key);
	}

	private ShopEntry[] entries() {
		// Index 0 is the same array position in either list, which is why tab changes reset the
		// selection.
		return tab == 2 ? canvas.profile.upgrades : canvas.profile.shop;
	}

	private ShopEntry entry() {
		return entries()[selected];
	}

	private boolean inTab(int i) {
		// Tab 2 accepts every upgrade. Otherwise weapons (slot < 0) belong to tab 0 and items to
		// tab 1.
		return tab == 2 || (canvas.profile.shop[i].item.slot < 0) == (tab == 0);
	}

	private void selectFirst() {
		selected = 0;
		// Entry 0 is a weapon, so on tab 1 this moves on to the first item, index 8.
		if (!inTab(0)) {
			step(1);
		}
	}

	// the previous (-1) or next (1) entry of the tab, wrapping
	private void step(int direction) {
		int n = entries().length;
		int i = selected;
		do {
			// Adding n keeps the modulo non-negative when stepping back. For example, on tab 1
			// from index 8, stepping -1 skips weapons 7..0 and wraps to item 11.
			i = (i + direction + n) % n;
		} while (!inTab(i) && i != selected);
		selected = i;
	}

	private void setNotice(String text) {
		notice.setText(text == null ? "" : text, noticeArea.width);
	}

	// loads the selected item's image and makes its labels
	private void show() {
		ItemDef item = entry().item;
		// Records only images loaded here, so dispose leaves preloaded ones alone.
		if (Resources.images[item.imageId] == null) {
			Resources.load(item.imageId);
			loaded.addElement(new Integer(item.imageId));
		}
		// Rebuilt on every change so the money label reflects each purchase.
		title = text("SHOP_TAB_" + tab).toCharArray();
		price = (text("SHOP_PRICE") + " " + item.price).toCharArray();
		money = (text("SHOP_MONEY") + " " + canvas.profile.money).toCharArray();
	}
}
