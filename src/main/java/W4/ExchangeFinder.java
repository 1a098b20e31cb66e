/*
 * Exchange finder (OkHttp's ExchangeFinder in the project's form): connectionPool the connection
 * pool (and lock), hasStreamFailure set once a stream of an exchange failed.
 */
package W4;

public final class ExchangeFinder {

    public final RealConnection.Pool connectionPool;
    public boolean hasStreamFailure;

    public ExchangeFinder(RealConnection.Pool pool) {
        this.connectionPool = pool;
    }
}
