/*
 * Project gesture listener type (not part of RecyclerView): the listener the touch helpers hand to
 * a GestureDetector; subclasses override the gestures they react to.
 */
package androidx.recyclerview.widget;

import android.view.GestureDetector;

public class x_2 extends GestureDetector.SimpleOnGestureListener {
}
