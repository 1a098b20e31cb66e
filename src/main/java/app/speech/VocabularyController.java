/*
 * Timestamp controller of a transport-stream program: holds the initial timestamp (in us) that
 * the PMT reader seeds each further program's controller with.
 */
package app.speech;

public final class VocabularyController {
    public final long initialValue;

    public VocabularyController(long initialValue) {
        this.initialValue = initialValue;
    }

    public long getInitialValue() {
        return initialValue;
    }
}
