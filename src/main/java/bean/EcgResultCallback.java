/*
 * Told the result of saving a static ECG recording, or null if writing failed.
 */
package bean;

public interface EcgResultCallback {
    void onDone(EcgResultBean bean);
}
