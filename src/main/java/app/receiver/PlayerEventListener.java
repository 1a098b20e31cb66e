package app.receiver;

public interface PlayerEventListener {
}
