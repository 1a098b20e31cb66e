/*
 * Project audio-focus player command listener (ExoPlayer's player component listener in the
 * project's form): player is the player the focus commands go to.
 */
package P0;

public class AudioFocusPlayerControl {

    public final AudioFocusPlayer player;

    public AudioFocusPlayerControl(AudioFocusPlayer player) {
        this.player = player;
    }
}
