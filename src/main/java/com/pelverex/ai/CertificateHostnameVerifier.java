/*
 * Hostname verifier that relies wholly on the platform's default HttpsURLConnection verifier. It
 * returns false when that verifier rejects the host and true otherwise.
 */
package com.pelverex.ai;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public final class CertificateHostnameVerifier implements HostnameVerifier {
    public final int mode;

    public CertificateHostnameVerifier(int i10) {
        this.mode = i10;
    }

    @Override // javax.net.ssl.HostnameVerifier
    public final boolean verify(String str, SSLSession sSLSession) {
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(str, sSLSession)) {
            return false;
        }
        // Every case, including the default, returns true, so mode never changes the result. The
        // outcome rests only on the default verifier check above.
        switch (this.mode) {
            case 0:
                return true;
            case 1:
                return true;
            case 2:
                return true;
            case 3:
                return true;
            case 4:
                return true;
            case 5:
                return true;
            case 6:
                return true;
            case 7:
                return true;
            case 8:
                return true;
            default:
                return true;
        }
    }
}
