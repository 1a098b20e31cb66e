/*
 * Stand-in for the Baidu map engine's GestureRecorder (not served by any registry here): adds up
 * how far each of two fingers has moved since the last clear, from the per-move deltas of a
 * MultiTouchDetector.
 */
package com.baidu.platform.comapi.map.gesture;

import android.util.Pair;

public class GestureRecorder {
    /** Distance in pixels that counts as a full swipe. */
    public int swipeDistance = 100;

    private double startX;
    private double startY;
    private double endX;
    private double endY;

    /** Adds one move: first is the first finger's movement, second the second finger's. */
    public void record(Pair<GestureMath.Vector2, GestureMath.Vector2> delta) {
        if (delta == null) {
            return;
        }
        if (delta.first != null) {
            startX += delta.first.x;
            startY += delta.first.y;
        }
        if (delta.second != null) {
            endX += delta.second.x;
            endY += delta.second.y;
        }
    }

    /** The total movement of the first and of the second finger. */
    public Pair<GestureMath.Vector2, GestureMath.Vector2> getEndpoints() {
        return new Pair<>(new GestureMath.Vector2(startX, startY), new GestureMath.Vector2(endX, endY));
    }

    public void clear() {
        startX = startY = endX = endY = 0;
    }

    public void reset() {
        clear();
    }
}
