/*
 * A load that runs once and can be cancelled.
 */
package upstream;

import java.io.IOException;

public interface DataCallback {
    void initOnce() throws IOException;

    void cancel();
}
