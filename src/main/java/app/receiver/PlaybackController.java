package app.receiver;

public class PlaybackController {
}
