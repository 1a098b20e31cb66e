/*
 * A child of a constraint layout as LayoutSolver sees it: its anchors, size, dimension behaviors
 * (per side: 1 fixed, 2 wrap content, 3 match constraint, 4 match parent), match types, ratio,
 * bias, baseline and the layout nodes that carry its horizontal and vertical extent.
 */
package widget;

import layout.ChainNode;
import layout.HorizontalNode;
import layout.VerticalNode;

public class LayoutWidget {
    public final WidgetAnchor left = new WidgetAnchor(this, 0);
    public final WidgetAnchor right = new WidgetAnchor(this, 1);
    public final WidgetAnchor top = new WidgetAnchor(this, 2);
    public final WidgetAnchor bottom = new WidgetAnchor(this, 3);
    public final WidgetAnchor baselineAnchor = new WidgetAnchor(this, 4);
    public final WidgetAnchor[] anchors = {left, right, top, bottom, baselineAnchor};
    public final int[] dimBehaviors = {1, 1};
    public final HorizontalNode horizontal = new HorizontalNode(this);
    public final VerticalNode vertical = new VerticalNode(this);
    public ChainNode horizontalChain;
    public ChainNode verticalChain;
    public int visibility;
    public boolean done;
    public float matchPercentWidth = 1.0f;
    public float matchPercentHeight = 1.0f;
    public int hMatch;
    public int vMatch;
    public float dimensionRatio;
    public int dimensionRatioSide;
    public float horizontalBias = 0.5f;
    public float verticalBias = 0.5f;
    public boolean hasBaseline;
    public int baseline;
    private int width;
    private int height;

    public int getWidth() {
        return visibility == 8 ? 0 : width;
    }

    public int getHeight() {
        return visibility == 8 ? 0 : height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    // In a chain when a side is linked both ways with a neighbour.
    public boolean hasHorizontalChain() {
        return linkedBack(left) || linkedBack(right);
    }

    public boolean hasVerticalChain() {
        return linkedBack(top) || linkedBack(bottom);
    }

    private static boolean linkedBack(WidgetAnchor anchor) {
        return anchor.target != null && anchor.target.target == anchor;
    }
}
