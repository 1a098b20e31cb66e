/*
 * Wakes the player's playback thread: a renderer that can take more data again sends message 2
 * (do some work) to the handler of player.
 */
package app.receiver;

public class PlaybackUi {
    public HandlerOwner player;
}
