/*
 * Receives the progress of an image recognition: its start, a failure or the recognised text.
 */
package app.recognition;

public interface ImageRecognitionCallback {
    void onResult(String text);

    void onError(String message);

    void onPartial(String text);
}
