/*
 * Holds an integer code paired with an arbitrary value object, both publicly mutable.
 */
package app.model;

import D0.a_2;

public final class TaggedValue extends a_2 {
    public int code;
    public Object value;
}
