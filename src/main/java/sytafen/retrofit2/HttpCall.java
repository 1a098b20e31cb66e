/*
 * Project HTTP call (Retrofit's Call in the project's form).
 */
package sytafen.retrofit2;

public interface HttpCall {

    /** Whether the call was canceled. */
    boolean isCanceled();

    /** The original HTTP request. */
    okhttp3.Request request();
}
