/*
 * Listens to a player's events (state changes, errors).
 */
package app.receiver;

import com.google.android.exoplayer2.Player;

public interface PlayerEventListener extends Player.Listener {
}
