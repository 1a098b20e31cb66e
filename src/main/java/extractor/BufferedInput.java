package extractor;

public class BufferedInput {
}
