/*
 * A listener registered with the player, together with the controller it belongs to (whose
 * analytics collector and state the player's events reach through it).
 */
package app.receiver;

public class ListenerHolder {
    public PlaybackController controller;
    public Object listener;

    public ListenerHolder() {
    }

    public ListenerHolder(PlaybackController controller, Object listener) {
        this.controller = controller;
        this.listener = listener;
    }
}
