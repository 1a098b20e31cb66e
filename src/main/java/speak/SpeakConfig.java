/*
 * Holds process-wide mutable counters and shared lists for the speak package, plus fixed timing
 * values in milliseconds. Nothing here synchronizes access to them.
 */
package speak;

import java.util.ArrayList;

public abstract class SpeakConfig {
    public static int sentCount = 0;
    public static int receivedCount = 0;
    public static int retryCount = 0;

    public static final ArrayList pendingMessages = new ArrayList();
    public static final ArrayList messageQueue = new ArrayList();

    public static final int timeoutMillis = 55000;
    public static final ArrayList sessionList = new ArrayList();
    public static final int intervalMillis = 250;

}
