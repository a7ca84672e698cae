package sk.minotra;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

// images shared by the sprites of a screen, by path
public final class ImageCache {

	// how far sprites are drawn above their feet
	public static int offset = 0;
	private static ImageCache instance = new ImageCache();
	private Hashtable images = new Hashtable();

	public static final ImageCache getInstance() {
		return instance;
	}

	// a screen starts with an empty cache
	public final void prepare() {
		release();
	}

	public final void release() {
		images.clear();
	}

	public static final Image load(String path) {
		Image image = (Image) instance.images.get(path);
		if (image == null) {
			try {
				image = Image.createImage(path);
				instance.images.put(path, image);
			} catch (IOException e) {
				System.out.println("no image " + path);
			}
		}
		return image;
	}
}
