package sk.minotra;

import javax.microedition.lcdui.Graphics;

import sk.minotra.ui.Panels;
import sk.minotra.util.Rect;

// the part SettingsPanel and HelpPanel share: a titled panel in the middle that slides in and the back soft key
abstract class Panel {

	public boolean visible = false;
	final GameCanvas canvas;
	int fromScreen;
	Rect panel, back;
	private boolean backDown = false;
	private char[] title;
	private Rect[] rects = new Rect[4];
	private int count = 0;

	Panel(GameCanvas canvas, String titleKey) {
		this.canvas = canvas;
		title = text(titleKey);
	}

	static char[] text(String key) {
		return Resources.texts[0].get(key).toCharArray();
	}

	// the content's height for a width
	abstract int measure(int width);

	// lays out the content area (final coordinates) with place()
	abstract void arrange(int x, int y, int width, int height);

	abstract void paintContent(Graphics g);

	abstract void key(int key);

	// a touch at x, y; released: the finger left there
	abstract void point(int x, int y, boolean released);

	public final void open(int fromScreen) {
		this.fromScreen = fromScreen;
		visible = true;
		backDown = false;
		count = 0;
		// GameScreen owns these while it runs: dispose leaves them loaded
		Resources.loadSprites(new int[] { 0, 1, 4, 5, 18 });
		back = new Rect(GameCanvas.width - GameCanvas.margin - Resources.frameWidths[0], GameCanvas.height
				- GameCanvas.margin - Resources.frameHeights[0], Resources.frameWidths[0], Resources.frameHeights[0]);
		int inset = GameCanvas.padding << 1;
		int top = inset + canvas.font.getHeight() + GameCanvas.padding;
		int width = GameCanvas.width - (GameCanvas.margin << 2);
		int height = Math.min(top + measure(width - (inset << 1)) + inset, GameCanvas.height
				- (GameCanvas.height - back.y << 1));
		int x = GameCanvas.centerX - (width >> 1);
		int y = GameCanvas.centerY - (height >> 1);
		panel = place(x, y, width, height);
		arrange(x + inset, y + top, width - (inset << 1), height - top - inset);
	}

	// a rect that slides in from the right to x, y
	final Rect place(int x, int y, int width, int height) {
		Rect r = new Rect(x + GameCanvas.width, y, width, height);
		r.setOrigin(x, y);
		rects[count++] = r;
		return r;
	}

	public final void close() {
		visible = false;
	}

	public final void dispose() {
		visible = false;
		count = 0;
	}

	public final void update(long delta) {
		GameCanvas.cursor.update();
		for (int i = 0; i < count; i++) {
			rects[i].animate();
		}
	}

	public final void paint(Graphics g) {
		Panels.drawPanel(g, Resources.sprites[5], panel);
		canvas.font.drawChars(g, title, panel.getCenterX(), panel.y + (GameCanvas.padding << 1), 17);
		paintContent(g);
		back.paintSoftkey(g, backDown ? 1 : 0, 4);
	}

	public final void keyReleased(int key) {
		backDown = false;
		key(key);
	}

	public final void backPressed() {
		backDown = true;
	}

	public final void pointerPressed(int x, int y) {
		pointerDragged(x, y);
	}

	public final void pointerDragged(int x, int y) {
		backDown = back.contains(x, y);
		point(x, y, false);
	}

	public final void pointerReleased(int x, int y) {
		backDown = false;
		if (back.contains(x, y)) {
			// GameScreen closes the panel on the right soft key
			canvas.keyReleased(-7);
		} else {
			point(x, y, true);
		}
	}
}
