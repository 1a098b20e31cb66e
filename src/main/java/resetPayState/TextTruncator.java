package resetPayState;

public class TextTruncator {
}
