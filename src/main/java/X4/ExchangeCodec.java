/*
 * Exchange codec (OkHttp's ExchangeCodec in the project's form): the connection it
 * carries, and the response headers read from it.
 */
package X4;

import java.io.IOException;

public interface ExchangeCodec {

    W4.RealConnection connection();

    /** The builder of the response whose headers were read; null for a 100-continue to wait on. */
    T4.ResponseBuilder readResponseHeaders(boolean expectContinue) throws IOException;
}
