/*
 * Picks the first mode the camera supports (its default), or null when it offers none.
 */
package app.modes;

import app.filters.ParameterSelector;

import java.util.Collection;
import java.util.Iterator;

public final class ModeSelector implements ParameterSelector {
    public final int mode;

    public ModeSelector(int mode) {
        this.mode = mode;
    }

    @Override
    public Object select(Object candidates) {
        Iterator iterator = ((Collection) candidates).iterator();
        return iterator.hasNext() ? iterator.next() : null;
    }
}
