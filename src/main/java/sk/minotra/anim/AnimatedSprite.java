/*
 * Plays one animation of a SpriteData. update advances the frame, wrapping or stopping by loop
 * mode, and paint draws the frame's parts relative to the sprite's feet, optionally mirrored.
 * Mirror images are created on first use and stored back into the shared SpriteData, so every
 * sprite using that data reuses them.
 */
package sk.minotra.anim;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import sk.minotra.ImageCache;
import sk.minotra.util.Utils;

// plays one animation of a SpriteData at a point (the feet)
public final class AnimatedSprite {

	private SpriteData data;
	private int x, y;
	private int animation = 0;
	private int frame = 0;
	// 0 loops, -1 plays once
	private int loopMode = 0;
	private byte transform = 0;
	private boolean animating = true;

	public AnimatedSprite(SpriteData data, int x, int y) {
		this.data = data;
		this.x = x;
		this.y = y;
	}

	/**
	 * Restarts from frame 0, even for a sprite that had finished playing once.
	 */
	public final void setAnimation(int animation) {
		this.animation = animation;
		frame = 0;
		animating = true;
	}

	public final void setLoopMode(int loopMode) {
		this.loopMode = loopMode;
	}

	public final void update() {
		if (!animating) {
			return;
		}
		// At the last frame, loop mode 0 wraps to 0. Any other mode stops, and the last frame
		// keeps being painted.
		if (frame + 1 < data.animations[animation].length) {
			frame++;
		} else if (loopMode == 0) {
			frame = 0;
		} else {
			animating = false;
		}
	}

	public final void paint(Graphics g) {
		// Triplets: image index, x offset and y offset from the feet.
		int[] parts = data.animations[animation][frame];
		for (int p = 0; p < parts.length; p += 3) {
			Image[] images = (Image[]) data.frames.elementAt(parts[p]);
			if (images[0] == null) {
				continue;
			}
			// Shifted up by ImageCache.offset.
			int top = y + parts[p + 2] - ImageCache.offset;
			if (transform == 1) {
				if (images[1] == null) {
					images[1] = Utils.transformImage(images[0], 1);
				}
				// Mirrors around the feet. With x 100, part x 5 and width 20, the part spans
				// 75..95 instead of 105..125.
				g.drawImage(images[1], x - parts[p + 1] - images[0].getWidth(), top, Graphics.TOP | Graphics.LEFT);
			} else {
				g.drawImage(images[0], x + parts[p + 1], top, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final void setX(int x) {
		this.x = x;
	}

	public final void setY(int y) {
		this.y = y;
	}

	// 1 mirrors the sprite
	public final void setTransform(byte transform) {
		this.transform = transform;
	}

	public final boolean isAnimating() {
		return animating;
	}
}
