/*
 * Routes multi-touch events to a gesture handler and can swap the default handler for an overlook
 * handler partway through a touch sequence. A touch down resets all state and installs a
 * DefaultGestureOpt. The first five moves are stored and recorded. On the next move they are
 * checked once against direction and distance tests, and if they pass and overlook is enabled, the
 * default handler is ended and an OverlookGestureOpt takes over. Touch up passes the recorded
 * endpoints to whichever handler is active.
 */
package com.baidu.platform.comapi.map.gesture.opt;

import android.util.Pair;
import android.view.MotionEvent;

import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.gesture.GestureMath;
import com.baidu.platform.comapi.map.gesture.GestureRecorder;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchDetector;

import java.util.LinkedList;

public class GestureStateMachine implements MultiTouchDetector.Listener {

    private AbstractGestureOpt currentHandler;
    private LinkedList<GestureMath.TouchSample> touchPoints = new LinkedList<>();
    private GestureRecorder recorder = new GestureRecorder();
    /**
     * Set by isOverlookGesture, so the overlook check runs at most once per touch sequence.
     */
    private boolean analyzed = false;
    private MapController mapController;

    /**
     * Minimum vertical size of both recorded endpoints for an overlook; a third of
     * recorder.swipeDistance.
     */
    private int swipeThreshold;

    @Override
    public boolean onTouchMove(MultiTouchDetector detector, MotionEvent evt) {
        // Recording comes first, so on the first move of a sequence the list holds one sample and
        // onGestureBegin fires exactly once; later moves leave the size at five or more.
        recordTouch(detector);
        if (touchPoints.size() == 1) {
            currentHandler.onGestureBegin(detector);
        }
        currentHandler.onTouchMove(detector, evt);
        return true;
    }

    private boolean isOverlookGesture() {
        analyzed = true;
        // Any sample whose angle to the GestureOrigin vector is strictly between 45 and 135
        // degrees, in either sign, rules out an overlook at once.
        for (GestureMath.TouchSample touchSample : touchPoints) {
            double angle = GestureMath.Vector2.angleBetween(GestureMath.GestureOrigin.vector(),
                    touchSample.vector());
            if (Math.abs(angle) > 45
                    && Math.abs(angle) < 135) {
                return false;
            }
        }
        Pair<GestureMath.Vector2, GestureMath.Vector2> ans = recorder.getEndpoints();
        GestureMath.Vector2 lastStart = ans.first;
        GestureMath.Vector2 lastEnd = ans.second;
        boolean verticalEnough = false;

        // Both endpoint y values must exceed the threshold in magnitude; with a threshold of 30, y
        // values of 40 and -35 pass, but 40 and 20 fail.
        if (Math.abs(lastStart.y) > swipeThreshold && Math.abs(lastEnd.y) > swipeThreshold) {
            verticalEnough = true;
        }
        GestureMath.TouchSample first = touchPoints.getFirst();
        GestureMath.TouchSample last = touchPoints.getLast();
        // Builds one sample from the last and first start points and another from the last and
        // first end points, giving how each finger travelled over the five samples.
        GestureMath.TouchSample start = new GestureMath.TouchSample(last.start, first.start);
        GestureMath.TouchSample end = new GestureMath.TouchSample(last.end, first.end);

        int startV2vDelta, endV2vDelta;
        // Only when both endpoint y values are positive are the paths compared with the vertical
        // reference; otherwise the horizontal reference is used.
        if (lastStart.y > 0 && lastEnd.y > 0) {
            startV2vDelta = (int) GestureMath.Vector2.angleBetween(start.vector(),
                    GestureMath.verticalSample.vector());
            endV2vDelta = (int) GestureMath.Vector2.angleBetween(end.vector(),
                    GestureMath.verticalSample.vector());
        } else {
            startV2vDelta = (int) GestureMath.Vector2.angleBetween(
                    start.vector(), GestureMath.horizontalSample.vector());
            endV2vDelta = (int) GestureMath.Vector2.angleBetween(
                    end.vector(), GestureMath.horizontalSample.vector());
        }

        boolean parallel = false;
        // Both paths must lie within 40 degrees of the chosen reference; the angles are cut to int
        // before the test.
        if (Math.abs(startV2vDelta) < 40 && Math.abs(endV2vDelta) < 40) {
            parallel = true;
        }
        return verticalEnough && parallel;
    }

    public GestureStateMachine(MapController mapController) {
        this.mapController = mapController;
        // Integer division, so a swipeDistance of 100 gives a threshold of 33.
        swipeThreshold = recorder.swipeDistance / 3;
    }

    @Override
    public boolean onTouchDown(MultiTouchDetector detector) {
        touchPoints.clear();
        recorder.clear();
        // A fresh default handler for every sequence, so an overlook handler and its one-time
        // state never carry over to the next touch.
        currentHandler = new DefaultGestureOpt(mapController);
        analyzed = false;
        return true;
    }

    @Override
    public boolean onTouchUp(MultiTouchDetector detector) {
        // Endpoints must be read before reset clears the recorder.
        Pair<GestureMath.Vector2, GestureMath.Vector2> lastStartAndEnd = recorder.getEndpoints();
        recorder.reset();
        currentHandler.onFingersMoved(detector, lastStartAndEnd);
        return true;
    }

    private void startOverlook(MultiTouchDetector detector) {
        if (mapController.isOverlookGestureEnable()) {
            // The outgoing handler is ended with null endpoints before the overlook handler
            // starts, so it can finish its own work first.
            currentHandler.onFingersMoved(detector, null);
            currentHandler = new OverlookGestureOpt(mapController);
            currentHandler.onGestureBegin(detector);
        }
    }

    private void recordTouch(MultiTouchDetector detector) {
        // Only the first five moves are stored; the sixth move triggers the one-time analysis, and
        // later moves are neither stored nor analyzed.
        if (touchPoints.size() < 5) {
            touchPoints.addLast(detector.current);
            recorder.record(detector.delta);
        } else if (!analyzed && touchPoints.size() == 5) {
            if (isOverlookGesture()) {//judge if overlook
                startOverlook(detector);
            }
        }
    }
}
