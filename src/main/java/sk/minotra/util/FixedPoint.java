/*
 * Converts between ints and 16.16 fixed point. div widens to long so the shifted dividend cannot
 * overflow.
 */
package sk.minotra.util;

// 16.16 fixed point numbers
public final class FixedPoint {

	public static final int toFixed(int value) {
		return value << 16;
	}

	public static final int toInt(long value) {
		return (int) (value >> 16);
	}

	public static final int div(int a, int b) {
		return (int) (((long) a << 16) / b);
	}
}
