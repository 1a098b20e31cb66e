/*
 * Told the outcome of a profile installation and that the installed profile is compressed.
 */
package com.google.android.material.button;

import java.io.Serializable;

public interface ProfileInstallListener {
    void onInstallResult(int code, Serializable data);

    void onDiagnosticCompressed();
}
