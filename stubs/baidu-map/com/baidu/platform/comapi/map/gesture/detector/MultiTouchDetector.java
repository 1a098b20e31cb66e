/*
 * Stand-in for the Baidu map engine's MultiTouchDetector (not served by any registry here): the
 * two-finger touch state a gesture listener reads, the current and the previous sample (first
 * finger to second finger) and each finger's movement between them, and the listener it drives.
 */
package com.baidu.platform.comapi.map.gesture.detector;

import android.util.Pair;
import android.view.MotionEvent;

import com.baidu.platform.comapi.map.gesture.GestureMath;

public class MultiTouchDetector {
    public GestureMath.TouchSample current;
    public GestureMath.TouchSample previous;
    /** Movement of the first finger (first) and of the second finger (second). */
    public Pair<GestureMath.Vector2, GestureMath.Vector2> delta;

    public interface Listener {
        boolean onTouchDown(MultiTouchDetector detector);

        boolean onTouchMove(MultiTouchDetector detector, MotionEvent event);

        boolean onTouchUp(MultiTouchDetector detector);
    }
}
