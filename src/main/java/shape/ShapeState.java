/*
 * The shape appearance of a card or button background: the treatment of each of its four corners.
 */
package shape;

import kotlin.reflect.d_2;

public class ShapeState {
    public d_2 topLeftCorner;
    public d_2 topRightCorner;
    public d_2 bottomRightCorner;
    public d_2 bottomLeftCorner;

    public ShapeState() {
    }

    public ShapeState(d_2 topLeft, d_2 topRight, d_2 bottomRight, d_2 bottomLeft) {
        this.topLeftCorner = topLeft;
        this.topRightCorner = topRight;
        this.bottomRightCorner = bottomRight;
        this.bottomLeftCorner = bottomLeft;
    }
}
