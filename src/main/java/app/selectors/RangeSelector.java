/*
 * Picks the preview frame-rate range with the highest maximum (then the highest minimum) from the
 * camera's supported int[] {min, max} ranges; null from an empty collection.
 */
package app.selectors;

import app.filters.ParameterSelector;

import java.util.Collection;

public final class RangeSelector implements ParameterSelector {
    public final int mode;

    public RangeSelector(int mode) {
        this.mode = mode;
    }

    @Override
    public Object select(Object candidates) {
        int[] best = null;
        for (Object item : (Collection) candidates) {
            int[] range = (int[]) item;
            if (best == null || range[1] > best[1] || (range[1] == best[1] && range[0] > best[0])) {
                best = range;
            }
        }
        return best;
    }
}
