/*
 * A connected group of layout nodes collected by LayoutSolver.buildChain; head is the node reached
 * first. startOf and endOf give the farthest extent reached from an anchor, walking forward
 * through the anchors placed against it (startOf) or back through the anchors it is placed
 * against (endOf, negative towards the start).
 */
package layout;

import java.util.ArrayList;

public class ChainGroup {
    public LayoutNode head;
    public ArrayList<LayoutNode> nodes = new ArrayList<>();

    public static long startOf(LayoutAnchor anchor, long offset) {
        LayoutNode node = anchor.node;
        long max = offset;
        for (LayoutItem item : anchor.items) {
            if (item instanceof LayoutAnchor && ((LayoutAnchor) item).node != node) {
                LayoutAnchor next = (LayoutAnchor) item;
                max = Math.max(max, startOf(next, offset + next.margin));
            }
        }
        if (node != null && anchor == node.startAnchor) {
            long size = node.getSize();
            max = Math.max(max, startOf(node.endAnchor, offset + size));
            max = Math.max(max, offset + size - node.endAnchor.margin);
        }
        return max;
    }

    public static long endOf(LayoutAnchor anchor, long offset) {
        LayoutNode node = anchor.node;
        long min = offset;
        for (LayoutItem item : anchor.items) {
            if (item instanceof LayoutAnchor && ((LayoutAnchor) item).node != node) {
                LayoutAnchor next = (LayoutAnchor) item;
                min = Math.min(min, endOf(next, offset + next.margin));
            }
        }
        if (node != null && anchor == node.endAnchor) {
            long size = node.getSize();
            min = Math.min(min, endOf(node.startAnchor, offset - size));
            min = Math.min(min, offset - size - node.startAnchor.margin);
        }
        return min;
    }
}
