/*
 * Receives the result of an asynchronous load.
 */
package callbacks;

public interface ResultCallback {
    void accept(Object result);
}
