/*
 * Checks TLS certificate chains by delegating every client and server check to the platform's
 * default X509 trust manager. That manager is looked up afresh on each call from a
 * TrustManagerFactory initialised with the system trust store. Every failure surfaces as a
 * CertificateException, including a factory error or the lack of a default manager, so a chain is
 * accepted only when the default manager accepts it. The integer mode chosen at construction
 * selects a branch in getAcceptedIssuers.
 */
package com.pelverex.ai;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class NoOpTrustManager implements X509TrustManager {
    /**
     * Set once by the constructor and read when choosing the accepted-issuers branch.
     */
    public final int mode;

    public NoOpTrustManager(int i) {
        this.mode = i;
    }

    // Certificates are validated against the platform's default trust store
    private static X509TrustManager defaultTrustManager() throws CertificateException {
        // Any GeneralSecurityException from creating or initialising the factory, such as an
        // unavailable default algorithm, is wrapped below, so callers only ever see
        // CertificateException.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Passing a null KeyStore makes the factory load the platform's default trust anchors.
            factory.init((KeyStore) null);
            // The first X509TrustManager the factory offers is returned; other trust manager types
            // are skipped.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        // Reached only when the factory offers no X509TrustManager, so the check fails rather than
        // passing without validation.
        throw new CertificateException("No default X509TrustManager available");
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        int mode = this.mode;
        // A new factory and manager are built on every check. If the client chain does not
        // validate, the default manager's CertificateException propagates unchanged.
        defaultTrustManager().checkClientTrusted(chain, authType);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        int mode = this.mode;
        // Same delegation for server chains: a chain the default manager rejects throws here,
        // which fails the TLS handshake.
        defaultTrustManager().checkServerTrusted(chain, authType);
    }

    @Override // javax.net.ssl.X509TrustManager
    public final X509Certificate[] getAcceptedIssuers() {
        // Every mode, including values outside 0 to 11, yields a new empty array, so no accepted
        // issuers are ever reported.
        switch (this.mode) {
            case 0: return new X509Certificate[0];
            case 1: return new X509Certificate[0];
            case 2: return new X509Certificate[0];
            case 3: return new X509Certificate[0];
            case 4: return new X509Certificate[0];
            case 5: return new X509Certificate[0];
            case 6: return new X509Certificate[0];
            case 7: return new X509Certificate[0];
            case 8: return new X509Certificate[0];
            case 9: return new X509Certificate[0];
            case 10: return new X509Certificate[0];
            case 11: return new X509Certificate[0];
            default:
                return new X509Certificate[0];
        }
    }
}
