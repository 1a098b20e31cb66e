/*
 * The settings a new session starts with.
 */
package session;

public final class SessionDefaults {
    public static final SessionDefaults DEFAULT = new SessionDefaults();

    private SessionDefaults() {
    }
}
