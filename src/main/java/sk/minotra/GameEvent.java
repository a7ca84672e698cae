package sk.minotra;

// an event that EventQueue hands on every interval
public final class GameEvent implements TimerListener {

	public int id;
	public int type;
	public GameTimer timer;
	boolean due = false;

	public GameEvent(int id, int type, int interval) {
		this.id = id;
		this.type = type;
		timer = new GameTimer(interval, this, id);
	}

	public final void onTimer(int timerId) {
		due = true;
	}
}
