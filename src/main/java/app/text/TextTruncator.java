package app.text;

public class TextTruncator {
}
