/*
 * Shares one Random; nextInt gives 0 to bound - 1 and needs bound > 0.
 */
package sk.minotra;

import java.util.Random;

public final class Rnd {

	private static Random random = new Random();

	public static final int nextInt(int bound) {
		return random.nextInt(bound);
	}
}
