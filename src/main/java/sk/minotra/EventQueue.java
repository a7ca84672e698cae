/*
 * A static list of repeating events driven by update. Each update call advances every event's
 * timer; a timer that fires marks its event due, and update then passes the event to the single
 * registered listener and restarts its timer. register must run before any event falls due.
 */
package sk.minotra;

import java.util.Vector;

// recurring events: an event with the id of a queued one takes its place
public final class EventQueue {

	private static Vector events = new Vector();
	private static GameEventListener listener = null;

	public static final void register(GameEventListener l) {
		listener = l;
	}

	public static final void post(GameEvent event) {
		event.timer.start();
		for (int i = 0; i < events.size(); i++) {
			if (((GameEvent) events.elementAt(i)).id == event.id) {
				events.setElementAt(event, i);
				return;
			}
		}
		events.addElement(event);
	}

	public static final void update() {
		for (int i = 0; i < events.size(); i++) {
			GameEvent event = (GameEvent) events.elementAt(i);
			event.timer.update();
			if (event.due) {
				event.due = false;
				listener.onEvent(event);
				event.timer.start();
			}
		}
	}

	public static final void clear() {
		events.removeAllElements();
	}
}
