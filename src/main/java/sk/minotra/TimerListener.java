/*
 * One callback, onTimer, which receives an int id.
 */
package sk.minotra;

public interface TimerListener {

	void onTimer(int id);
}
