import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music on javax.microedition.media. One MIDI track plays at a time and loops. Track 5
 * is the title menu, 8 and 9 are battles. A track that cannot be played leaves the game running
 * silently: play answers false.
 */
public final class MusicPlayer {
	public String[] tracks = {"/music/0.mid", "/music/1.mid", "/music/2.mid", "/music/3.mid", "/music/4.mid",
			"/music/5.mid", "/music/6.mid", "/music/7.mid", "/music/8.mid", "/music/9.mid"};
	// The track last asked for, kept while stopped so that it can be resumed; -1 before any.
	public int currentTrack = -1;
	// 0, 30, 60 or 90, the level passed to the VolumeControl.
	public int volume;
	private GameCanvas canvas;
	// The class name Player is the map scene's, hence the full name here.
	private javax.microedition.media.Player player;

	public MusicPlayer(GameCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Another track replaces the current one. The same track resumes where it was stopped, or
	 * starts over when restart is set.
	 */
	public final boolean play(int index, String track, boolean restart) {
		try {
			if (player == null || index != currentTrack) {
				close();
				currentTrack = index;
				InputStream in = canvas.getClass().getResourceAsStream(track);
				player = Manager.createPlayer(in, "audio/midi");
				player.realize();
				player.setLoopCount(-1);
			}
			else if (restart) {
				player.stop();
				player.setMediaTime(0);
			}
			setLevel();
			player.start();
			return true;
		}
		catch (Exception e) {
			close();
			return false;
		}
	}

	/** Pauses the track; the answer is whether music still plays, which is never. */
	public final boolean stop() {
		try {
			if (player != null) {
				player.stop();
			}
		}
		catch (Exception e) {
		}
		return false;
	}

	/** Called every frame while music is on: a changed volume takes effect on the playing track. */
	public final void update(boolean playing) {
		if (playing && player != null) {
			try {
				setLevel();
			}
			catch (Exception e) {
			}
		}
	}

	private void setLevel() {
		VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
		if (control != null) {
			control.setLevel(volume);
		}
	}

	private void close() {
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
