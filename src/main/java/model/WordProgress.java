/*
 * Review state of one vocabulary word: its spaced-repetition box and how often it was seen.
 */
package model;

public final class WordProgress {
    public int box;
    public int seen;

    public WordProgress(int box, int seen) {
        this.box = box;
        this.seen = seen;
    }
}
