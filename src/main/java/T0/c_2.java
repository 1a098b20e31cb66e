/*
 * Project callback: told when a request failed, with the reason.
 */
package T0;

public interface c_2 {
    void onFailure(String error);
}
