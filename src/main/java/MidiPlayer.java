/*
 * Plays bundled MIDI tracks for a GameCanvas, holding at most one Player at a time, and only while
 * the owner has sound enabled. initTracks must run before playTrack, because it fills the path
 * table. currentTrack is -1 when nothing is active. The player-listener callback restarts track 0
 * when it ends, and closes any other track. A device-available event resumes playback.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer implements PlayerListener {

	private GameCanvas owner;
	private Player player;
	public boolean loaded = false;
	public int currentTrack = -1;
	private String[] songPaths;

	public MidiPlayer(GameCanvas owner) {
		this.owner = owner;
	}

	public final void initTracks() {
		if (this.loaded) {
			return;
		}

		try {
			// Array index is the track number passed to playTrack.
			songPaths = new String[] { "/d0.mid", "/d1.mid", "/d2.mid" };
		} catch (Exception err) {
		}
		this.loaded = true;
	}

	public final void playTrack(final int track) {
		if (!this.owner.soundEnabled) {
			return;
		}

		try {
			// Any earlier player is closed before a new one is created.
			if (this.currentTrack != -1) {
				this.release();
			}

			try {
				this.player = Manager.createPlayer(getClass().getResourceAsStream(songPaths[track]), "audio/midi");
				this.player.addPlayerListener(this);
				this.player.realize();
				this.player.start();
			} catch (Exception err) {
			}

			// Set even if creating the player failed, so resume later sees a null player and calls
			// playTrack again for this track.
			this.currentTrack = track;
		} catch (Exception err) {
		}

	}

	public final void stopPlayback() {
		try {
			if (this.currentTrack != -1 && this.player != null) {
				this.player.stop();
			}
		} catch (Exception err) {
		}

	}

	public final void resume() {
		if (!this.owner.soundEnabled) {
			return;
		}

		try {
			if (this.currentTrack != -1) {
				if (this.player != null) {
					this.player.start();
				} else {
					this.playTrack(this.currentTrack);
				}
			}
		} catch (Exception err) {
		}

	}

	public final void release() {
		try {
			if (this.currentTrack == -1) {
				return;
			}

			try {
				if (this.player != null) {
					this.player.stop();
					this.player.deallocate();
					this.player.close();
					this.player = null;
					// currentTrack returns to -1 only when a player existed to close.
					this.currentTrack = -1;
				}
			} catch (Exception err) {
			}

		} catch (Exception err) {
		}

	}

	public final void playerUpdate(Player player, String event, Object eventData) {

		if (event.equals(PlayerListener.END_OF_MEDIA)) {
			// track 0 loops, the others play once
			if (this.currentTrack == 0) {
				// playTrack sees currentTrack is not -1 and releases the finished player before
				// creating a fresh one.
				this.playTrack(this.currentTrack);
				return;
			}

			this.player.deallocate();
			this.player.close();
			// The player field is left set, but with currentTrack at -1, stopPlayback, release and
			// resume all skip it.
			this.currentTrack = -1;
			return;
		}

		if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
			this.resume();
		}

	}
	
}
