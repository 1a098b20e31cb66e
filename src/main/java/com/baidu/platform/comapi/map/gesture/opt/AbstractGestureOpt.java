/*
 * Base class for a map gesture handler that GestureStateMachine drives over one touch sequence:
 * onGestureBegin once at the start, onTouchMove for each move, and onFingersMoved when fingers
 * lift or when the handler is replaced.
 */
package com.baidu.platform.comapi.map.gesture.opt;

import android.util.Pair;
import android.view.MotionEvent;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.gesture.GestureMath;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchDetector;

public abstract class AbstractGestureOpt {
    protected MapController mapController;

    public AbstractGestureOpt(MapController mapController) {
        this.mapController = mapController;
    }

    public abstract void onTouchMove(MultiTouchDetector detector, MotionEvent evt);

    /**
     * lastStartAndEnd holds the recorded endpoints when called on touch up, and is null when the
     * state machine hands over to another handler.
     */
    public abstract void onFingersMoved(MultiTouchDetector detector,
                                        Pair<GestureMath.Vector2, GestureMath.Vector2> lastStartAndEnd);

    public void onGestureBegin(MultiTouchDetector detector) {
    }
}
