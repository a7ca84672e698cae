/*
 * Empties a Vector in place, keeping the same list object.
 */
package sk.minotra.util;

import java.util.Vector;

public final class ListUtil {

	public static final void clear(Vector list) {
		list.removeAllElements();
	}
}
