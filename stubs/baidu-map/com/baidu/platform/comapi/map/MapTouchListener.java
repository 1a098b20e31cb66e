/*
 * Stand-in for the Baidu map engine's MapTouchListener (not served by any registry here): a
 * listener that may take an overlook (tilt) touch before the map applies it; returning true
 * consumes the touch.
 */
package com.baidu.platform.comapi.map;

import android.graphics.Point;

import com.baidu.mapsdkplatform.comapi.map.MapStatusInner;

public interface MapTouchListener {
    boolean onOverlookTouch(Point start, Point end, MapStatusInner status);
}
