/*
 * Project loader of a media period (ExoPlayer's SequenceableLoader in the project's form): C is
 * the buffered position, T the next load position, each Long.MIN_VALUE when loading has ended.
 */
package s1;

public interface Y_2 {

    long C();

    long T();

    /** Continues loading towards positionUs; true when it made progress. */
    boolean h0(long positionUs);

    /** Re-evaluates what is buffered at positionUs, possibly discarding the tail. */
    void i0(long positionUs);

    /** Whether a load is in progress. */
    boolean h();
}
