/*
 * A listener registered with a session; the session keeps a set of them and drops one on
 * removeListener.
 */
package session;

public interface SessionListener {
}
