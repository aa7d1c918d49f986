/*
 * Base for sound players that keep a Player array with one current index and read media either as
 * one entry of a packed archive or as a whole resource. createPlayer always builds a
 * SoundPlayer(5) and loads the given path into it.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public abstract class SoundLoader {
	protected String mediaPath;
	protected int volume = 80;
	protected int playerIndex;
	protected Player[] players;
	protected boolean inMemory;
	protected int sequenceIndex;

	/**
	 * musicIndex and sequenceIndex are unused, and the player is returned whatever load returns.
	 */
	public static final SoundLoader createPlayer(int musicIndex, String assetPath, int sequenceIndex) {
		SoundPlayer player = new SoundPlayer(5);
		player.load(assetPath);
		return player;
	}

	protected final InputStream openStream(int index) {
		InputStream in = null;
		try {
			if (inMemory) {
				byte[] data = ResourceReader.readEntryBytes(this.mediaPath, index);
				in = new ByteArrayInputStream(data);
				data = null;
			} else {
				in = GameCanvas.openResource(this.getClass(), this.mediaPath);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return in;
	}

	/**
	 * The level is always stored, but it is applied now only if the current player is started.
	 */
	public final void setVolume(int p) {
		this.volume = p;
		if (this.isReady()) {
			VolumeControl volumeControl = (VolumeControl) this.players[this.playerIndex].getControl("VolumeControl");
			if (volumeControl != null) {
				volumeControl.setLevel(volume);
			}
		}
	}

	public final boolean isReady() {
		// Only a playing player counts as ready. A negative playerIndex means there is none.
		if (this.playerIndex >= 0 && this.players[this.playerIndex] != null && this.players[this.playerIndex].getState() == Player.STARTED) {
			return true;
		}
		return false;
	}

	protected abstract boolean load(String path);

	public abstract void play(int first, int second);

	public abstract void reset();
}
