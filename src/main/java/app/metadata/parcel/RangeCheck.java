/*
 * A single-method interface, so a lambda can stand in for it, that judges five int arguments.
 */
package app.metadata.parcel;

public interface RangeCheck
{

    boolean check(int value1, int range, int value2, int range2, int value3);
}
