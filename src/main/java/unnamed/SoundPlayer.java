/*
 * Plays one sound at a time through MMAPI players kept in an array with a slot per stream index.
 * play releases the current player, opens the stream through openStream and builds a player whose
 * MIME type is fixed to MIDI for in-memory data or taken from the path otherwise. It then realizes
 * and prefetches the player, sets its volume and loop count, and starts it. playerIndex records
 * the slot in use, or -1 for none, and reset uses it to stop, deallocate, close and clear that
 * slot. Nothing plays while volume is 0 or below.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SoundPlayer extends SoundLoader {
    SoundPlayer(int maxStreams) {
        // sequenceIndex is set to the slot count, and playerIndex -1 means nothing is playing.
        this.sequenceIndex = maxStreams;
        this.playerIndex = -1;
        this.players = new Player[maxStreams];
    }

    /**
     * Stores the name only; no data is read here, and with inMemory set, play uses the MIDI type.
     */
    protected final boolean load(String resourceName) {
        this.mediaPath = resourceName;
        this.inMemory = true;
        return true;
    }

    public final void play(int streamIndex, int playCount) {
        if (super.volume <= 0) {
            return;
        }

        // Only one player runs at a time, so the current one is released before the new one is
        // built.
        if (this.playerIndex >= 0) {
            this.reset();
        }

        try {
            InputStream stream = this.openStream(streamIndex);
            String mediaPath = this.mediaPath;
            // Otherwise the type comes from the first of .mid, .wav, .amr and .mp3 found anywhere
            // in the path, so a.mid.wav is treated as MIDI.
            if (this.inMemory) {
                mediaPath = "audio/midi";
                this.players[streamIndex] = Manager.createPlayer(stream, mediaPath);
            } else {
                String mimeType;
                if (mediaPath.indexOf(".mid") >= 0) {
                    mimeType = "audio/midi";
                } else if (mediaPath.indexOf(".wav") >= 0) {
                    mimeType = "audio/x-wav";
                } else if (mediaPath.indexOf(".amr") >= 0) {
                    mimeType = "audio/amr";
                } else if (mediaPath.indexOf(".mp3") >= 0) {
                    mimeType = "audio/mpeg";
                } else {
                    mimeType = "audio/unknow";
                }

                this.players[streamIndex] = Manager.createPlayer(stream, mimeType);
            }

            stream.close();
            this.players[streamIndex].realize();
            this.players[streamIndex].prefetch();
            VolumeControl volumeCtrl = (VolumeControl) this.players[streamIndex]
                    .getControl("VolumeControl");
            // getControl returns null when the player has no volume control, and the level is then
            // left at its default.
            if (volumeCtrl != null) {
                volumeCtrl.setLevel(super.volume);
            }

            // Under MMAPI, -1 loops without end and 0 throws IllegalArgumentException, which the
            // catch below absorbs, releasing the unstarted player.
            this.players[streamIndex].setLoopCount(playCount);
            this.players[streamIndex].start();
            this.playerIndex = streamIndex;
        } catch (Exception e) {
            e.printStackTrace();
            // A player that did not start is released at once, as reset releases the current one.
            this.playerIndex = streamIndex;
            this.reset();
        }

    }

    public final void reset() {
        try {
            if (this.isReady()) {
                this.players[this.playerIndex].stop();

                // This spins until stop takes effect.
                while (this.players[this.playerIndex].getState() == Player.STARTED) {
                    System.out.println("wait..");
                }
            }

            // The slot is cleared after close so the next play builds a fresh player.
            if (this.playerIndex >= 0 && this.players[this.playerIndex] != null) {
                this.players[this.playerIndex].deallocate();
                this.players[this.playerIndex].close();
                this.players[this.playerIndex] = null;
            }

            // A MediaException from stop skips the rest, leaving playerIndex and the slot
            // unchanged; otherwise a second reset finds nothing to release.
            this.playerIndex = -1;
        } catch (MediaException e) {
            e.printStackTrace();
        }

    }
}
