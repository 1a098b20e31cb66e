/*
 * Connection (OkHttp's RealConnection in the project's form): b the pool it belongs to
 * (also the lock its counters are changed under), c its route, h the HTTP/2 connection (null for
 * HTTP/1), k set once no new exchanges may use it, l the failures counted against it, m the
 * exchanges that succeeded on it, n_2 the refused streams.
 */
package W4;

import java.io.IOException;
import java.util.LinkedHashSet;

import okhttp3.Route;

public final class RealConnection {

    /** Pool of connections: a records a route whose connection failed, so it is tried last. */
    public static final class Pool {
        public final LinkedHashSet<Route> failedRoutes = new LinkedHashSet<>();

        public synchronized void a(Route route, IOException failure) {
            failedRoutes.add(route);
        }
    }

    public final Pool b;
    public final Route c;
    public Object h;
    public boolean k;
    public int l;
    public int m;
    public int n_2;

    public RealConnection(Pool pool, Route route) {
        this.b = pool;
        this.c = route;
    }
}
