/*
 * Loads images and sprite strips from the jar by numeric id into static arrays indexed by that id.
 * A missing file is reported on the console and leaves its slot as it was. Callers load ids on
 * screen init and unload the same ids on dispose.
 */
package sk.minotra;

import java.io.IOException;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.text.Texts;

// images /i<id>.png and sprite strips /s<id>.png, by id
public final class Resources {

	/**
	 * 240 image ids and 20 sprite ids. Widths and heights are only written when a load succeeds.
	 */
	public static Image[] images = new Image[240];
	public static int[] widths = new int[240];
	public static int[] heights = new int[240];
	public static Sprite[] sprites = new Sprite[20];
	public static int[] frameWidths = new int[20];
	public static int[] frameHeights = new int[20];
	public static Texts[] texts = new Texts[1];

	// frames in each sprite strip
	private static final int[] FRAME_COUNTS = new int[] { 6, 6, 5, 1, 9, 9, 1, 1, 2, 1, 1, 4, 5, 9, 1, 1, 1, 1, 9, 1 };

	// image ids of the map files' object indices; 11 marks no image
	private static final int[] OBJECT_IMAGES = new int[] { 40, 41, 207, 208, 209, 210, 211, 212, 213, 214, 215, -1,
			216, 217, 218, 224, 225, 226 };

	public static final void load(int id) {
		try {
			images[id] = Image.createImage("/i" + id + ".png");
			widths[id] = images[id].getWidth();
			heights[id] = images[id].getHeight();
		} catch (IOException e) {
			// images[id] keeps its earlier value, which is null unless it was loaded before.
			System.out.println("no image " + id);
		}
	}

	public static final void unload(int id) {
		// Only the image reference is cleared; widths and heights keep their last values.
		images[id] = null;
	}

	public static final void loadAll(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			load(ids[i]);
		}
	}

	public static final void unloadAll(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			unload(ids[i]);
		}
	}

	public static final void loadSprites(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			int id = ids[i];
			try {
				Image strip = Image.createImage("/s" + id + ".png");
				// Frames sit side by side in the strip. A 540-pixel strip for sprite 0 with its 6
				// frames gives frames 90 pixels wide.
				frameWidths[id] = strip.getWidth() / FRAME_COUNTS[id];
				frameHeights[id] = strip.getHeight();
				sprites[id] = new Sprite(strip, frameWidths[id], frameHeights[id]);
			} catch (IOException e) {
				System.out.println("no sprite " + id);
			}
		}
	}

	public static final void unloadSprites(int[] ids) {
		for (int i = 0; i < ids.length; i++) {
			sprites[ids[i]] = null;
		}
	}

	public static final int imageIndexOf(int objectIndex) {
		// Object index 11 gives -1, and indices outside 0..17 throw
		// ArrayIndexOutOfBoundsException.
		return OBJECT_IMAGES[objectIndex];
	}
}
