package result;

public class PlaybackHolder {
}
