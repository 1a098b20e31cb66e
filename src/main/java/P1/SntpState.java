/*
 * Project holder of the SNTP lock and flag the DASH code reads.
 */
package P1;

public final class SntpState {

    /** Guards initialized. */
    public static final Object lock = new Object();
    /** Whether the SNTP time offset has been initialised. */
    public static boolean initialized;

    private SntpState() {
    }
}
