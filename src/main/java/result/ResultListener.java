/*
 * Receives the result of a request, or its error message.
 */
package result;

public interface ResultListener {
    void onSuccess(Object result);

    void onError(String message);
}
