/*
 * Pool of idle connections. TaskRunner task 8 runs its cleanup loop while cleanupRunning is set,
 * evicting connections idle longer than keepAliveNanos or above maxIdleConnections.
 */
package pool;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.Iterator;

public class ConnectionRegistry {
    public final int maxIdleConnections;
    public final long keepAliveNanos;
    public final ArrayDeque<PooledConnection> connections = new ArrayDeque<>();
    public boolean cleanupRunning;

    public ConnectionRegistry(int maxIdleConnections, long keepAliveNanos) {
        this.maxIdleConnections = maxIdleConnections;
        this.keepAliveNanos = keepAliveNanos;
    }

    /** Drops allocations whose call was collected (leaked) and returns how many remain; a connection emptied by leaks counts as idle for keepAliveNanos already. */
    public int pruneAndCountAllocations(PooledConnection connection, long now) {
        Iterator<Reference<?>> it = connection.allocations.iterator();
        while (it.hasNext()) {
            if (it.next().get() != null) {
                continue;
            }
            it.remove();
            if (connection.allocations.isEmpty()) {
                connection.idleAtNanos = now - keepAliveNanos;
                return 0;
            }
        }
        return connection.allocations.size();
    }
}
