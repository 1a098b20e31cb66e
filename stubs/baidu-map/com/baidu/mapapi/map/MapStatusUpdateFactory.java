/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory (not served by any registry here):
 * makes the camera change the app asks for, centring on a point at a zoom level.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdateFactory {
    private MapStatusUpdateFactory() {
    }

    public static MapStatusUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new MapStatusUpdate(latLng, zoom);
    }
}
