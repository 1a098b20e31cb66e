/*
 * Project loader of a media period (ExoPlayer's SequenceableLoader in the project's form): C is
 * the buffered position, T the next load position, each Long.MIN_VALUE when loading has ended.
 */
package s1;

public interface Y_2 {

    long C();

    long T();
}
