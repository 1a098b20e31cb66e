/*
 * Closes without throwing.
 */
package util;

import java.io.Closeable;

public final class Closeables {
    /**
     * Null is a no-op; checked exceptions thrown by close are dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (RuntimeException e) {
            // This catch must stay before the Exception catch, because RuntimeException is a
            // subclass and would otherwise be swallowed.
            throw e;
        } catch (Exception ignored) {
        }
    }
}
