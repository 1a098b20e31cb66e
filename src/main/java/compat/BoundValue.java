/*
 * One end of a range; printed as is in a range's Bounds{lower=.. upper=..}.
 */
package compat;

public final class BoundValue {

    public final Comparable value;

    public BoundValue(Comparable value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
