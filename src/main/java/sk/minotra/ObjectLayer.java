package sk.minotra;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// the map's objects: each an object index placed at a level x and a screen y
public final class ObjectLayer {

	private Vector objects = new Vector();

	public final void clear() {
		objects.removeAllElements();
	}

	public final void add(int x, int y, int objectIndex) {
		objects.addElement(new int[] { x, y, objectIndex });
	}

	public final void paint(Graphics g) {
		int cameraX = GameScreen.getInstance().cameraX;
		for (int i = 0; i < objects.size(); i++) {
			int[] object = (int[]) objects.elementAt(i);
			Image image = Resources.images[Resources.imageIndexOf(object[2])];
			if (image != null) {
				g.drawImage(image, object[0] - cameraX, object[1], Graphics.TOP | Graphics.LEFT);
			}
		}
	}
}
