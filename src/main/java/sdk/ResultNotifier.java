/*
 * Tells the receiver a KangYun scan was started with (KangYunUI.listener) that the scan ended;
 * a receiver that is a Runnable is run, any other is left alone.
 */
package sdk;

public final class ResultNotifier {

    private ResultNotifier() {
    }

    public static void send(Object listener) {
        if (listener instanceof Runnable) {
            ((Runnable) listener).run();
        }
    }
}
