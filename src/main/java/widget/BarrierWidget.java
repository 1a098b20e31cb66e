/*
 * A barrier child: an edge along one orientation set by the widgets it refers to.
 */
package widget;

public class BarrierWidget extends LayoutWidget {
    public int orientation;
}
