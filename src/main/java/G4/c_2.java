/*
 * A closed range of values: F() the lower bound, G() the upper bound.
 */
package G4;

public final class c_2 {

    public final Comparable a;
    public final Comparable b;

    public c_2(Comparable lower, Comparable upper) {
        a = lower;
        b = upper;
    }

    public Comparable F() {
        return a;
    }

    public Comparable G() {
        return b;
    }
}
