/*
 * Interface for reading a frame, its timestamp, and pushing callbacks.
 */
package app.speech;

import app.receiver.PhotoCompleteCallback;

public interface FrameStream {
    PhotoCompleteCallback frame();

    long timestamp();

    void push(PhotoCompleteCallback callback);
}
