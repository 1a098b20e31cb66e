/*
 * Project section reader (the TS section reader in the project's form): registered for a PID, it
 * hands the table sections carried on that PID to its section payload reader a.
 */
package e1;

public final class z_2 {
    public final y_2 a;

    public z_2(y_2 reader) {
        a = reader;
    }
}
