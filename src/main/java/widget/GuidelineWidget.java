/*
 * A guideline child: a line at a fixed orientation that other widgets are constrained to.
 */
package widget;

public class GuidelineWidget extends LayoutWidget {
    public int orientation;
}
