/*
 * Sliding analysis window of filtered samples: a is the last analysis result, b the samples
 * pending since it, c the samples collected so far, d the pending block, e the history and f the
 * analyzer run over the history.
 */
package androidx.emoji2.text;

public class SampleWindow {
    public int a;
    public int b;
    public int c;
    public Object d;
    public Object e;
    public Object f;
}
