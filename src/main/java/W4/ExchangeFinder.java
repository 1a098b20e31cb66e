/*
 * Exchange finder (OkHttp's ExchangeFinder in the project's form): c the connection pool
 * (and lock), h set once a stream of an exchange failed.
 */
package W4;

public final class ExchangeFinder {

    public final RealConnection.Pool c;
    public boolean h;

    public ExchangeFinder(RealConnection.Pool pool) {
        this.c = pool;
    }
}
