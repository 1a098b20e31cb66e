/*
 * Runnable that calls isAdded on the host fragment and discards the answer.
 */
package app.calibrate;

public final class AddedCheckRunnable implements Runnable {

    public final TakePicFragment host;

    public AddedCheckRunnable(TakePicFragment host) {
        this.host = host;
    }

    @Override
    public final void run() {
        host.isAdded();
    }
}
