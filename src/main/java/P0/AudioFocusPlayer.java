/*
 * Project player audio-focus side (ExoPlayer's player in the project's form): getPlayWhenReady() is
 * whether the player is asked to play, updatePlayWhenReady(command, reason, playWhenReady) applies
 * an audio-focus command to it.
 * Command 1 plays as asked, 0 holds playback back while focus is lost for a while, -1 stops it.
 */
package P0;

import com.google.android.exoplayer2.Player;

public class AudioFocusPlayer {

    public final Player player;
    /** Set while a transient focus loss holds a playing player back. */
    public boolean suppressed;

    public AudioFocusPlayer(Player player) {
        this.player = player;
    }

    /** Whether the player is asked to play, held back or not. */
    public boolean getPlayWhenReady() {
        return suppressed || player.getPlayWhenReady();
    }

    public void updatePlayWhenReady(int command, int reason, boolean playWhenReady) {
        if (command == 0 && playWhenReady) {
            // Transient loss: paused now, resumed when focus comes back.
            suppressed = true;
            player.setPlayWhenReady(false);
            return;
        }
        suppressed = false;
        player.setPlayWhenReady(playWhenReady && command != -1);
    }
}
