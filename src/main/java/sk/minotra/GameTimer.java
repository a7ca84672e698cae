/*
 * Measures elapsed milliseconds by the wall clock, added up in update and pause, so time passes
 * only while running. Each update call is what notices the end. When elapsed reaches a
 * non-negative duration, update stops the timer and calls the listener with the timer's id; resume
 * then refuses to restart a finished timer.
 */
package sk.minotra;

// tells its listener once when the duration has passed (a duration of -1 never ends)
public final class GameTimer {

	public long elapsed = 0;
	private int duration;
	private TimerListener listener;
	private int id;
	private boolean countDown;
	private boolean running = false;
	private long last;

	public GameTimer(int duration, TimerListener listener, int id) {
		this(duration, listener, id, false);
	}

	public GameTimer(int duration, TimerListener listener, int id, boolean countDown) {
		this.countDown = countDown;
		reset(duration, listener, id);
	}

	public final void start() {
		elapsed = 0;
		last = System.currentTimeMillis();
		running = true;
	}

	public final void pause() {
		if (running) {
			elapsed += System.currentTimeMillis() - last;
		}
		running = false;
	}

	public final void resume() {
		if (!running && (duration < 0 || elapsed < duration)) {
			last = System.currentTimeMillis();
			running = true;
		}
	}

	public final void update() {
		if (!running) {
			return;
		}
		long now = System.currentTimeMillis();
		elapsed += now - last;
		last = now;
		if (duration >= 0 && elapsed >= duration) {
			running = false;
			listener.onTimer(id);
		}
	}

	public final void restart(int duration, TimerListener listener, int id) {
		reset(duration, listener, id);
		start();
	}

	public final void reset(int duration, TimerListener listener, int id) {
		this.duration = duration;
		this.listener = listener;
		this.id = id;
		elapsed = 0;
		running = false;
	}

	public final void setDuration(int duration) {
		this.duration = duration;
	}

	// seconds left (begun seconds, as a countdown shows them) when counting down, else whole seconds gone
	public final int getSeconds() {
		// For example, counting down with 1500 ms left shows 2, with 1 ms left shows 1, and past
		// the end shows 0; counting up, 1999 ms shows 1.
		return (int) (countDown ? Math.max(0, getRemaining() + 999) / 1000 : elapsed / 1000);
	}

	public final long getRemaining() {
		return duration - elapsed;
	}
}
