/*
 * A pending timeout kept per device address until the BLE system is torn down.
 */
package app.logging;

public final class TimeoutEntry {
}
