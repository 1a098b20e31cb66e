/*
 * Measures one widget with the modes and sizes of the request and writes the results into it.
 */
package measure;

import layout.MeasureRequest;
import widget.LayoutWidget;

public interface ConstraintMeasurer {
    void measure(LayoutWidget widget, MeasureRequest request);
}
