/*
 * Started once, then maps timestamps in microseconds.
 */
package decoder;

public interface DecoderCallback {
    void start();

    long identity(long timeUs);
}
