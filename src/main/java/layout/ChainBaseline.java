/*
 * Baseline distance of a vertical node: resolving it places the node's baseline anchor that far
 * below its start once the start is known.
 */
package layout;

public class ChainBaseline extends LayoutAnchor {

    public ChainBaseline(VerticalNode node) {
        super(node);
    }

    @Override
    public void resolve(int value) {
        super.resolve(value);
        LayoutAnchor start = node.startAnchor;
        if (start.resolved) {
            ((VerticalNode) node).baselineAnchor.resolve(start.position + value);
        }
    }
}
