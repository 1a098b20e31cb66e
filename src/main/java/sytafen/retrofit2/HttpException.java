/*
 * A call that completed with an HTTP error status (not 2xx); the response is kept for the caller.
 */
package sytafen.retrofit2;

public class HttpException extends RuntimeException {
    private final transient MultiCallbackHolder response;

    public HttpException(MultiCallbackHolder response) {
        super("HTTP request failed: " + (response != null ? response.b : "no response"));
        this.response = response;
    }

    /** The failed response; null when there was none. */
    public MultiCallbackHolder response() {
        return response;
    }
}
