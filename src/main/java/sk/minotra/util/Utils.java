package sk.minotra.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import sk.minotra.GameCanvas;

public final class Utils {

	// value out of max, as a length out of width
	public static final int scale(int max, int value, int width) {
		return value * width / max;
	}

	public static final String replace(String what, String with, String in) {
		StringBuffer sb = new StringBuffer();
		int from = 0;
		int at;
		while ((at = in.indexOf(what, from)) >= 0) {
			sb.append(in.substring(from, at));
			sb.append(with);
			from = at + what.length();
		}
		sb.append(in.substring(from));
		return sb.toString();
	}

	// mode 1 mirrors the image left to right, mode 4 turns it a quarter clockwise
	public static final Image transformImage(Image image, int mode) {
		return createImage(image, mode == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_ROT90);
	}

	// an immutable copy with one of Sprite's transforms
	public static final Image createImage(Image image, int transform) {
		return Image.createImage(image, 0, 0, image.getWidth(), image.getHeight(), transform);
	}

	public static final void resetClip(Graphics g) {
		g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
	}

	// the trimmed lines of a UTF-8 text resource, blank lines left out
	public static final String[] readLines(String path) throws IOException {
		InputStream is = Utils.class.getResourceAsStream(path);
		if (is == null) {
			throw new IOException(path);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = is.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		is.close();
		return split(new String(bytes.toByteArray(), "UTF-8"), '\n');
	}

	// the trimmed pieces of a text between separators, empty pieces left out
	public static final String[] split(String text, char separator) {
		Vector pieces = new Vector();
		int from = 0;
		while (from <= text.length()) {
			int end = text.indexOf(separator, from);
			if (end < 0) {
				end = text.length();
			}
			String piece = text.substring(from, end).trim();
			if (piece.length() > 0) {
				pieces.addElement(piece);
			}
			from = end + 1;
		}
		String[] result = new String[pieces.size()];
		pieces.copyInto(result);
		return result;
	}
}
