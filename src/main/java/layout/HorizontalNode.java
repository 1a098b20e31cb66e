/*
 * Horizontal extent of a widget (left to right).
 */
package layout;

import widget.LayoutWidget;

public class HorizontalNode extends LayoutNode {

    public HorizontalNode(LayoutWidget owner) {
        super(owner, 0);
    }
}
