/*
 * Turns vertical two-finger movement into changes of the map's overlook (tilt) and springs the
 * tilt back when the fingers lift. Each move picks one y delta from the two fingers' movement,
 * adjusts a copied MapStatus by a fixed step, and lets registered touch listeners take the event
 * before the status is applied. The gesture monitor is told once, on the first applied move, that
 * overlooking has started.
 */
package com.baidu.platform.comapi.map.gesture.opt;

import android.graphics.Point;
import android.util.Pair;
import android.view.MotionEvent;

import com.baidu.mapsdkplatform.comapi.map.MapStatusInner;
import com.baidu.platform.comapi.map.MapController;
import com.baidu.platform.comapi.map.MapStatus;
import com.baidu.platform.comapi.map.MapTouchListener;
import com.baidu.platform.comapi.map.gesture.GestureMath;
import com.baidu.platform.comapi.map.gesture.detector.MultiTouchDetector;

import java.util.List;

public class OverlookGestureOpt extends AbstractGestureOpt {

    private MapController mapController2;

    /**
     * Per-instance flag, so onOverlookStarted fires once for each overlook handler that
     * GestureStateMachine creates.
     */
    private boolean firstGesture = true;
    private long lastTimeMillis;


    public OverlookGestureOpt(MapController mapController) {
        super(mapController);
        this.mapController2 = mapController;
    }

    @Override
    public void onTouchMove(MultiTouchDetector detector, MotionEvent evt) {
        GestureMath.TouchSample lastTouch = detector.previous;
        GestureMath.TouchSample currentTouch = detector.current;
        MapStatus mapStatus = mapController2.getMapStatus();
        double deltaStart = (currentTouch.start.y - lastTouch.start.y);
        double deltaEnd = (currentTouch.end.y - lastTouch.end.y);
        // The sign of the product tells whether both fingers moved the same way. Same sign uses
        // the start delta; one zero uses whichever is nonzero; opposite signs use the larger
        // magnitude. For example, 6 and -2 give -12, so 6 is applied.
        double quantity = deltaStart * deltaEnd;
        if (quantity > 0) {
            applyOverlookDelta(deltaStart, mapStatus);
        } else if (quantity == 0) {
            if (deltaStart != 0) {
                applyOverlookDelta(deltaStart, mapStatus);
            } else if (deltaEnd != 0) {
                applyOverlookDelta(deltaEnd, mapStatus);
            }
        } else {
            //take the greater
            if (Math.abs(deltaStart) > Math.abs(deltaEnd)) {
                applyOverlookDelta(deltaStart, mapStatus);
            } else {
                applyOverlookDelta(deltaEnd, mapStatus);
            }
        }
        // Reads pointer index 1, so this handler assumes at least two pointers are down.
        float touch0x = evt.getX(0);
        float touch0y = evt.getY(0);
        float touch1x = evt.getX(1);
        float touch1y = evt.getY(1);
        float dx = touch1x - touch0x;
        float dy = touch1y - touch0y;
        Point startPt = new Point((int) evt.getRawX(), (int) evt.getRawY());
        // getRawX and getRawY refer to the first pointer, so adding the offset between the two
        // pointers estimates the second pointer's screen position.
        Point endPt = new Point((int) (evt.getRawX() + dx), (int) (evt.getRawY() + dy));
        List<MapTouchListener> listeners = mapController2.getListeners();
        if (listeners != null) {
            MapStatusInner mapStatusInner = mapController2.getMapStatusInner();
            for (int i = 0; i < listeners.size(); i++) {
                MapTouchListener listener = listeners.get(i);
                // The first listener returning true consumes the move: the adjusted status is not
                // applied and the started notice is not sent.
                if (listener != null && listener.onOverlookTouch(startPt, endPt, mapStatusInner)) {
                    return;
                }
            }
        }

        mapController2.setMapStatus(mapStatus);//update

        if (firstGesture) {
            firstGesture = false;
            mapController2.getGestureMonitor().onOverlookStarted();
        }
    }

    @Override
    public void onFingersMoved(MultiTouchDetector detector, Pair<GestureMath.Vector2, GestureMath.Vector2> ans) {
        MapStatus status = mapController2.getMapStatus();
        // With springback on, a positive tilt snaps back to 0 and a tilt below minOverlooking
        // goes to minOverlooking, animated over 200 ms; the endpoints argument is not used.
        if (status.bOverlookSpringback) {//spring back
            if (status.overlooking > 0) {
                status.overlooking = 0;
            } else if (status.overlooking < status.minOverlooking) {
                status.overlooking = status.minOverlooking;
            }
            mapController2.setMapStatusWithAnimation(status, 200);
        }
    }

    private void applyOverlookDelta(double delta, MapStatus mapStatus) {
        long timeDelta;
        if (lastTimeMillis == 0) {
            lastTimeMillis = System.currentTimeMillis();
        }
        lastTimeMillis = System.currentTimeMillis();
        timeDelta = 0;
        if (timeDelta > 50) {
            return;
        }
        // Moves under 4 pixels change nothing. Above that, the step is fixed whatever the size: a
        // delta of 6 lowers overlooking by 4, a delta of -6 raises it by 2.
        if (Math.abs(delta) < 4) {
            return;
        }
        if (delta > 0) {
            mapStatus.overlooking -= 4;
        } else {
            mapStatus.overlooking += 2;
        }
    }
}
