/*
 * One node for a whole chain of widgets along one orientation. Built from any member, it walks to
 * the head of the chain, collects the members in order and is cached on each of them, so every
 * member of a chain yields the same node.
 */
package layout;

import java.util.ArrayList;

import widget.LayoutWidget;
import widget.WidgetAnchor;

public class ChainNode extends LayoutNode {
    public final ArrayList<LayoutWidget> widgets = new ArrayList<>();

    public ChainNode(LayoutWidget widget, int orientation) {
        super(head(widget, orientation), orientation);
        LayoutWidget current = owner;
        while (current != null && !widgets.contains(current)) {
            widgets.add(current);
            if (orientation == 0) {
                current.horizontalChain = this;
            } else {
                current.verticalChain = this;
            }
            current = next(current, orientation);
        }
    }

    private static LayoutWidget head(LayoutWidget widget, int orientation) {
        LayoutWidget head = widget;
        ArrayList<LayoutWidget> seen = new ArrayList<>();
        while (!seen.contains(head)) {
            seen.add(head);
            WidgetAnchor start = orientation == 0 ? head.left : head.top;
            if (start.target == null || start.target.target != start) {
                break;
            }
            head = start.target.owner;
        }
        return head;
    }

    private static LayoutWidget next(LayoutWidget widget, int orientation) {
        WidgetAnchor end = orientation == 0 ? widget.right : widget.bottom;
        if (end.target == null || end.target.target != end) {
            return null;
        }
        return end.target.owner;
    }

    // The chain's start is the head's start, its end the last member's end.
    @Override
    public void resolve() {
        link(startAnchor, startOf(owner), 1);
        link(endAnchor, endOf(widgets.get(widgets.size() - 1)), -1);
    }

    @Override
    public long getSize() {
        long size = 0L;
        for (LayoutWidget widget : widgets) {
            size += (orientation == 0 ? widget.horizontal : widget.vertical).getSize();
        }
        return size;
    }
}
