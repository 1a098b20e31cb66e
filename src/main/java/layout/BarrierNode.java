/*
 * Node of a barrier: its edge follows the widgets the barrier refers to, so it has no size.
 */
package layout;

import widget.BarrierWidget;
import widget.LayoutWidget;

public class BarrierNode extends LayoutNode {

    public BarrierNode(LayoutWidget owner) {
        super(owner, ((BarrierWidget) owner).orientation);
    }

    @Override
    public long getSize() {
        return 0L;
    }
}
