/*
 * Builds and caches the OkHttp clients used for relay requests, and reads the stored user
 * identifier from shared preferences. getClient and getLongTimeoutClient each lazily create one
 * shared client through createClient; the two differ only in read timeout, 20 versus 120 seconds.
 * Both lock on the class, so concurrent first calls build a single instance. getStoredToken does
 * not touch the clients.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelverex.ai.util.AppConstants;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

public abstract class RelayHttp {
    /**
     * Both fields are volatile so the double-checked locking in the getters publishes a fully
     * built client to other threads.
     */
    public static volatile OkHttpClient sHttpClient;
    public static volatile OkHttpClient longTimeoutClient;

    public static OkHttpClient getClient() {
        if (sHttpClient == null) {
            synchronized (RelayHttp.class) {
                if (sHttpClient == null) {
                    sHttpClient = createClient(20);
                }
            }
        }
        return sHttpClient;
    }

    public static OkHttpClient getLongTimeoutClient() {
        if (longTimeoutClient == null) {
            synchronized (RelayHttp.class) {
                if (longTimeoutClient == null) {
                    longTimeoutClient = createClient(120);
                }
            }
        }
        return longTimeoutClient;
    }

    /**
     * Connect and write timeouts are fixed at 15 seconds; only the read timeout varies. If TLS
     * setup throws, the method returns a client with the same timeouts but OkHttp's default socket
     * factory, so callers never get null.
     */
    public static OkHttpClient createClient(int readTimeoutSeconds) {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] managers = trustManagerFactory.getTrustManagers();
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, managers, new SecureRandom());
            SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
            return new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(readTimeoutSeconds, TimeUnit.SECONDS).writeTimeout(15L, TimeUnit.SECONDS).sslSocketFactory(sslSocketFactory, (X509TrustManager) managers[0]).build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            Log.e("Relay", "SSL初始化失败: " + e.getMessage());
            return new OkHttpClient.Builder().connectTimeout(15L, TimeUnit.SECONDS).readTimeout(readTimeoutSeconds, TimeUnit.SECONDS).writeTimeout(15L, TimeUnit.SECONDS).build();
        }
    }

    /** 当前登录用户的请求头 */
    public static java.util.Map<String, String> getRequestHeaders() {
        return headersFor(getStoredToken(null));
    }

    public static java.util.Map<String, String> headersFor(String token) {
        java.util.HashMap<String, String> headers = new java.util.HashMap<>();
        headers.put("Authorization", "Bearer " + (token != null ? token : ""));
        return headers;
    }

    /**
     * Prefers the given context and falls back to App.getInstance(); with neither, it returns an
     * empty string. The user id key wins when non-empty, otherwise the phone key is read, so the
     * result is never null.
     */
    public static String getStoredToken(Context context) {
        SharedPreferences prefs = null;
        if (context != null) {
            prefs = context.getSharedPreferences(AppConstants.prefsName, 0);
        } else {
            Context app = App.getInstance();
            if (app != null) {
                prefs = app.getSharedPreferences(AppConstants.prefsName, 0);
            }
        }
        if (prefs == null) {
            return "";
        }
        String userId = prefs.getString(AppConstants.userIdKey, null);
        if (userId == null || userId.isEmpty()) {
            userId = prefs.getString(AppConstants.userPhoneKey, "");
        }
        return userId != null ? userId : "";
    }
}
