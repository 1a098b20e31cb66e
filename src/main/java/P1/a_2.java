/*
 * Project holder of the SNTP lock and flag the DASH code reads.
 */
package P1;

public final class a_2 {

    /** Guards j. */
    public static final Object i = new Object();
    /** Whether the SNTP time offset has been initialised. */
    public static boolean j;

    private a_2() {
    }
}
