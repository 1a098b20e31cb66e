/*
 * Iterates a stream's entries: next moves on and tells whether one is there; the peeks read the
 * current entry's values.
 */
package stream;

public interface StreamListener {
    boolean next();

    long peekLong();

    long peekValue();
}
