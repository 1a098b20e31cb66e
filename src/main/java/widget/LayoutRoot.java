/*
 * The constraint layout itself: a widget holding the children LayoutSolver measures.
 */
package widget;

import java.util.ArrayList;

public class LayoutRoot extends LayoutWidget {
    public final ArrayList<LayoutWidget> children = new ArrayList<>();
}
