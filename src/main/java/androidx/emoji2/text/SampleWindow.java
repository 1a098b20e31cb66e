/*
 * Sliding analysis window of filtered samples: lastResult is the last analysis result,
 * pendingCount the samples pending since it, filledCount the samples collected so far; pending
 * holds the pending block, history the window analysed, and analyzer is run over the history.
 */
package androidx.emoji2.text;

public class SampleWindow {
    public int lastResult;
    public int pendingCount;
    public int filledCount;
    public Object pending;
    public Object history;
    public Object analyzer;
}
