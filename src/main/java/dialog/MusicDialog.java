package dialog;

public class MusicDialog {
}
