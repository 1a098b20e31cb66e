/*
 * An input an extractor reads from: reads, skips and peeks at bytes, and reports its position,
 * length and remaining bytes.
 */
package extractor;

public interface ExtractorInput {
    int read(byte[] buffer, int offset, int length);

    void readFully(byte[] buffer, int offset, int length);

    boolean readOptional(byte[] buffer, int offset, int length, boolean allowEnd);

    void readExactly(int offset, int length, byte[] data);

    void skip(int length);

    boolean peekFully(byte[] buffer, int offset, int length, boolean allowEnd);

    void advancePeek(int length);

    void resetPeekPosition();

    long getPosition();

    long getLength();

    long getRemainingBytes();
}
