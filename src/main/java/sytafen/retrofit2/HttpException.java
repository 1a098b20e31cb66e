/*
 * A call that completed with an HTTP error status (not 2xx); the response is kept for the caller.
 */
package sytafen.retrofit2;

public class HttpException extends RuntimeException {
    private final transient M_2 response;

    public HttpException(M_2 response) {
        super("HTTP request failed: " + (response != null ? response.b : "no response"));
        this.response = response;
    }

    /** The failed response; null when there was none. */
    public M_2 response() {
        return response;
    }
}
