/*
 * Picks from the camera's supported picture or preview sizes: the largest Size2 by area ; null from an empty collection.
 */
package app.sizes;

import app.filters.ParameterSelector;
import camera.params.Size2;

import java.util.Collection;

public final class SizeSelector implements ParameterSelector {
    public final int mode;

    public SizeSelector(int mode) {
        this.mode = mode;
    }

    @Override
    public Object select(Object candidates) {
        Size2 best = null;
        for (Object item : (Collection) candidates) {
            Size2 size = (Size2) item;
            if (best == null || (long) size.width * size.height > (long) best.width * best.height) {
                best = size;
            }
        }
        return best;
    }
}
