package extractor;

public interface DecoderListener {
}
