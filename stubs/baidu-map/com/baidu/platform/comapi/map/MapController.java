/*
 * Stand-in for the Baidu map engine's MapController (not served by any registry here): the map
 * state behind the gesture handlers, for a map that draws nothing. It hands out copies of its
 * MapStatus and takes new ones at once (there is no animation to run), keeps the touch listeners
 * and a gesture monitor that nothing watches.
 */
package com.baidu.platform.comapi.map;

import com.baidu.mapsdkplatform.comapi.map.MapStatusInner;

import java.util.ArrayList;
import java.util.List;

public class MapController {
    private MapStatus mapStatus = new MapStatus();
    private final List<MapTouchListener> listeners = new ArrayList<>();
    private final GestureMonitor gestureMonitor = new GestureMonitor();

    public MapStatus getMapStatus() {
        return new MapStatus(mapStatus);
    }

    public void setMapStatus(MapStatus status) {
        if (status != null) {
            mapStatus = new MapStatus(status);
        }
    }

    public void setMapStatusWithAnimation(MapStatus status, int durationMs) {
        setMapStatus(status);
    }

    public MapStatusInner getMapStatusInner() {
        return new MapStatusInner();
    }

    public List<MapTouchListener> getListeners() {
        return listeners;
    }

    public GestureMonitor getGestureMonitor() {
        return gestureMonitor;
    }

    public boolean isOverlookGestureEnable() {
        return true;
    }

    /** Told when a gesture starts; without a map engine there is nobody to tell. */
    public static class GestureMonitor {
        public void onOverlookStarted() {
        }
    }
}
