/*
 * Callback told when a request failed, with the reason.
 */
package T0;

public interface FailureCallback {
    void onFailure(String error);
}
