/*
 * Callbacks every screen receives: setup with a menu item, pause, dispose, a timed update,
 * painting, key input and pointer input.
 */
package sk.minotra.screen;

import javax.microedition.lcdui.Graphics;

public interface Screen {

	void init(int menuItem);

	void dispose();

	void pause();

	void update(long delta);

	void paint(Graphics g);

	void keyPressed(int key);

	void keyReleased(int key);

	void pointerPressed(int x, int y);

	void pointerDragged(int x, int y);

	void pointerReleased(int x, int y);
}
