/*
 * Receives a holder's key together with the flags built from its queue when MessageCallback
 * flushes it.
 */
package app.speech;

public interface ResultListener {
    void onResult(Object obj, ResultUpdateTask resultUpdateTask);
}
