/*
 * One side of a layout widget (0 left, 1 right, 2 top, 3 bottom, 4 baseline): the anchor it is
 * constrained to, if any, and the margin kept from it.
 */
package widget;

import layout.LayoutAnchor;

public class WidgetAnchor {
    public final LayoutWidget owner;
    public final int side;
    public WidgetAnchor target;
    public int margin;

    public WidgetAnchor(LayoutWidget owner, int side) {
        this.owner = owner;
        this.side = side;
    }

    // The node anchor that stands for this side.
    public LayoutAnchor layoutAnchor() {
        switch (side) {
            case 0:
                return owner.horizontal.startAnchor;
            case 1:
                return owner.horizontal.endAnchor;
            case 2:
                return owner.vertical.startAnchor;
            case 3:
                return owner.vertical.endAnchor;
            default:
                return owner.vertical.baselineAnchor;
        }
    }
}
