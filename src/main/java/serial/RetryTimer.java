/*
 * Runs on the SDK dispatcher when a connect got no frame back in time: asks the reader to connect
 * again. The read loop removes it as soon as a frame arrives.
 */
package serial;

public final class RetryTimer implements Runnable {
    public final BleSerialReader reader;

    public RetryTimer(BleSerialReader reader) {
        this.reader = reader;
    }

    @Override
    public void run() {
        if (reader.running) {
            reader.connect();
        }
    }
}
