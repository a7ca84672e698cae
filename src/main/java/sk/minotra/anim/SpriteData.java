package sk.minotra.anim;

import java.util.Vector;

// the images of a sprite and its animations
public final class SpriteData {

	// Image[2]: the image and its mirror, made when first needed
	public Vector frames = new Vector();
	// per animation, per frame: the parts as image index, x and y from the feet
	int[][][] animations;
	// the highest part's y from the feet
	public int top = 0;
}
