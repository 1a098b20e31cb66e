/*
 * Connection (OkHttp's RealConnection in the project's form): connectionPool the pool it
 * belongs to (also the lock its counters are changed under), route its route, http2Connection the
 * HTTP/2 connection (null for HTTP/1), noNewExchanges set once no new exchanges may use it,
 * routeFailureCount the failures counted against it, successCount the exchanges that succeeded on
 * it, refusedStreamCount the refused streams.
 */
package W4;

import java.io.IOException;
import java.util.LinkedHashSet;

import okhttp3.Route;

public final class RealConnection {

    /** Pool of connections: connectFailed records a route whose connection failed, so it is tried last. */
    public static final class Pool {
        public final LinkedHashSet<Route> failedRoutes = new LinkedHashSet<>();

        public synchronized void connectFailed(Route route, IOException failure) {
            failedRoutes.add(route);
        }
    }

    public final Pool connectionPool;
    public final Route route;
    public Object http2Connection;
    public boolean noNewExchanges;
    public int routeFailureCount;
    public int successCount;
    public int refusedStreamCount;

    public RealConnection(Pool pool, Route route) {
        this.connectionPool = pool;
        this.route = route;
    }
}
