package text;

public class TextTruncator {
}
