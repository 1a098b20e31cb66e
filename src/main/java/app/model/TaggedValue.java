/*
 * Holds an integer code paired with an arbitrary value object, both publicly mutable.
 */
package app.model;

import D0.BusEvent;

public final class TaggedValue extends BusEvent {
    public int code;
    public Object value;
}
