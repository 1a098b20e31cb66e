/*
 * Stands in for a guideline's two nodes: one extent along the guideline's orientation.
 */
package layout;

import widget.LayoutWidget;

public class GuidelineNode extends LayoutNode {

    public GuidelineNode(LayoutWidget owner) {
        super(owner, 0);
    }

    @Override
    public long getSize() {
        return 0L;
    }
}
