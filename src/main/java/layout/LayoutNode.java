/*
 * The horizontal (orientation 0) or vertical (orientation 1) extent of a widget: start and end
 * anchors, a size anchor, the behavior and match type copied from the widget, and the chain group
 * it was collected into.
 */
package layout;

import widget.LayoutWidget;
import widget.WidgetAnchor;

public abstract class LayoutNode implements LayoutItem {
    public final LayoutWidget owner;
    public int orientation;
    public final LayoutAnchor startAnchor = new LayoutAnchor(this);
    public final LayoutAnchor endAnchor = new LayoutAnchor(this);
    public final LayoutAnchor sizeAnchor = new LayoutAnchor(this);
    public int dimensionBehavior;
    public int matchType;
    public ChainGroup chain;

    protected LayoutNode(LayoutWidget owner, int orientation) {
        this.owner = owner;
        this.orientation = orientation;
    }

    public void resetState() {
        chain = null;
        startAnchor.clear();
        endAnchor.clear();
        sizeAnchor.clear();
    }

    // Links the start and end anchors to the nodes the widget's anchors are constrained to.
    public void resolve() {
        link(startAnchor, startOf(owner), 1);
        link(endAnchor, endOf(owner), -1);
    }

    public long getSize() {
        return sizeAnchor.resolved ? sizeAnchor.position : sizeAnchor.pending;
    }

    protected WidgetAnchor startOf(LayoutWidget widget) {
        return orientation == 0 ? widget.left : widget.top;
    }

    protected WidgetAnchor endOf(LayoutWidget widget) {
        return orientation == 0 ? widget.right : widget.bottom;
    }

    protected static void link(LayoutAnchor anchor, WidgetAnchor widgetAnchor, int sign) {
        if (widgetAnchor == null || widgetAnchor.target == null) {
            return;
        }
        LayoutAnchor target = widgetAnchor.target.layoutAnchor();
        if (target != null) {
            anchor.linkTo(target, sign * widgetAnchor.margin);
        }
    }
}
