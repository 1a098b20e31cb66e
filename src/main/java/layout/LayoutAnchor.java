/*
 * One edge (start, end, baseline) or the size of a layout node. items are the anchors and nodes
 * that depend on this one, dependents the anchors this one is placed against. Once resolved,
 * position holds the edge offset or the size; pending holds a size measured ahead of resolving.
 */
package layout;

import java.util.ArrayList;

public class LayoutAnchor implements LayoutItem {
    public final LayoutNode node;
    public final ArrayList<LayoutItem> items = new ArrayList<>();
    public final ArrayList<LayoutAnchor> dependents = new ArrayList<>();
    public int margin;
    public int position;
    public int pending;
    public boolean resolved;

    public LayoutAnchor(LayoutNode node) {
        this.node = node;
    }

    public void resolve(int value) {
        if (resolved) {
            return;
        }
        position = value;
        resolved = true;
    }

    // Places this anchor against target with the given margin.
    public void linkTo(LayoutAnchor target, int margin) {
        this.margin = margin;
        dependents.add(target);
        target.items.add(this);
    }

    public void clear() {
        items.clear();
        dependents.clear();
        margin = 0;
        position = 0;
        pending = 0;
        resolved = false;
    }
}
