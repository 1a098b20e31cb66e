/*
 * Project exchange codec (OkHttp's ExchangeCodec in the project's form): the connection it
 * carries, and the response headers read from it.
 */
package X4;

import java.io.IOException;

public interface b_2 {

    W4.e_2 connection();

    /** The builder of the response whose headers were read; null for a 100-continue to wait on. */
    T4.F readResponseHeaders(boolean expectContinue) throws IOException;
}
