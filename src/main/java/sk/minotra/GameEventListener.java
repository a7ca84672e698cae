/*
 * Receives each due event from EventQueue.update.
 */
package sk.minotra;

public interface GameEventListener {

	void onEvent(GameEvent event);
}
