/*
 * Told when the format of the samples arriving in a sample queue has changed.
 */
package sample;

public interface FormatChangeListener {
    void onPause();
}
