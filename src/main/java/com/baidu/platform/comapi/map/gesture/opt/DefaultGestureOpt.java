/*
 * The handler GestureStateMachine installs at each touch down, before any overlook is recognised:
 * it leaves the MapStatus as it is, so the moves of an ordinary gesture change no tilt, and it has
 * nothing to spring back when the fingers lift or when an OverlookGestureOpt takes over.
 */
package com.baidu.platform.comapi.map.gesture.opt;

import android.util.Pair;
import android.view.MotionEvent;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.gesture.GestureMath;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchDetector;

public class DefaultGestureOpt extends AbstractGestureOpt {

    public DefaultGestureOpt(MapController mapController) {
        super(mapController);
    }

    @Override
    public void onTouchMove(MultiTouchDetector detector, MotionEvent evt) {
    }

    @Override
    public void onFingersMoved(MultiTouchDetector detector,
                               Pair<GestureMath.Vector2, GestureMath.Vector2> lastStartAndEnd) {
    }
}
