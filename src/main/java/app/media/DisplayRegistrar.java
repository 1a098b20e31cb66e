/*
 * Lets a caller start and stop receiving updates about the display through a BooleanCallback.
 */
package app.media;

import app.callback.BooleanCallback;

public interface DisplayRegistrar {
    void register(BooleanCallback callback);

    void unregister();
}
