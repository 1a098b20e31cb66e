/*
 * Vertical extent of a widget (top to bottom), with its baseline anchor and baseline distance.
 */
package layout;

import widget.LayoutWidget;

public class VerticalNode extends LayoutNode {
    public final LayoutAnchor baselineAnchor = new LayoutAnchor(this);
    public final ChainBaseline baseline = new ChainBaseline(this);

    public VerticalNode(LayoutWidget owner) {
        super(owner, 1);
    }

    @Override
    public void resetState() {
        super.resetState();
        baselineAnchor.clear();
        baseline.clear();
    }

    @Override
    public void resolve() {
        super.resolve();
        link(baselineAnchor, owner.baselineAnchor, 1);
    }
}
