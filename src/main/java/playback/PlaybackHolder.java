package playback;

public class PlaybackHolder {
}
