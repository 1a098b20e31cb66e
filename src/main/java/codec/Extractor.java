package codec;

public interface Extractor {
}
