/*
 * Plays one MIDI track at a time. play closes any current player before opening /m<track>.mid, and
 * switching sound off closes it. Any exception leaves no player, and play itself ignores enabled.
 */
package sk.minotra;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// music: track n is /m<n>.mid
public final class Sound {

	private boolean enabled = true;
	private Player player = null;

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(boolean enabled) {
		this.enabled = enabled;
		if (!enabled) {
			stop();
		}
	}

	public final void stop() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	public final void play(int track, int loops) {
		stop();
		try {
			player = Manager.createPlayer(getClass().getResourceAsStream("/m" + track + ".mid"), "audio/midi");
			player.setLoopCount(loops);
			player.start();
		} catch (Exception e) {
			player = null;
		}
	}
}
