/*
 * Told the outcome of a profile installation and its diagnostics.
 */
package profile;

import java.io.Serializable;

public interface DiagnosticsCallback {
    void onInstallResult(int code, Serializable details);

    void logCompressed();
}
