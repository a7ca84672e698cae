/*
 * Parses a .anu text file into a SpriteData. Each "i" line appends an image, plus its mirror when
 * asked, in file order; each "a" line becomes one animation of int triplets that refer to those
 * images by position. Lines starting with anything else are ignored. Animation indices follow the
 * order of the "a" lines.
 */
package sk.minotra.anim;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

import sk.minotra.ImageCache;
import sk.minotra.util.Utils;

// reads a .anu file: "i <path>" lines list the images, "a ..." lines the animations, whose
// frames are separated by ';' and hold parts "image x y" separated by ','
public final class SpriteLoader {

	public static final SpriteData load(String path, boolean mirrors, ImageCache cache) throws IOException {
		String[] lines = Utils.readLines(path);
		SpriteData data = new SpriteData();
		Vector animations = new Vector();
		for (int l = 0; l < lines.length; l++) {
			String line = lines[l];
			if (line.startsWith("i ")) {
				// The image may be null; AnimatedSprite skips null parts when painting.
				Image image = ImageCache.load(line.substring(2).trim());
				data.frames.addElement(new Image[] { image,
						mirrors && image != null ? Utils.transformImage(image, 1) : null });
			} else if (line.startsWith("a ")) {
				String[] frames = Utils.split(line.substring(2), ';');
				int[][] animation = new int[frames.length][];
				for (int f = 0; f < frames.length; f++) {
					String[] parts = Utils.split(frames[f], ',');
					// "a 0 0 -10,1 4 -20;2 0 -10" gives frames [0,0,-10,1,4,-20] and [2,0,-10].
					animation[f] = new int[parts.length * 3];
					for (int p = 0; p < parts.length; p++) {
						String[] values = Utils.split(parts[p], ' ');
						for (int v = 0; v < 3; v++) {
							// A value that is not a number throws NumberFormatException out of
							// load.
							animation[f][p * 3 + v] = Integer.parseInt(values[v]);
						}
						// top starts at 0 and only falls, so it is never positive.
						data.top = Math.min(data.top, animation[f][p * 3 + 2]);
					}
				}
				animations.addElement(animation);
			}
		}
		data.animations = new int[animations.size()][][];
		animations.copyInto(data.animations);
		return data;
	}
}
