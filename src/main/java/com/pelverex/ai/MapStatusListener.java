/*
 * Feeds the map's resting center back to MapLocationActivity. Only the finish callback acts, and
 * only while the activity's isLocating flag is set: it stores the new center as targetLatLng and
 * asks for its reverse geocode. Start and in-progress map events are ignored.
 */
package com.pelverex.ai;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;

public final class MapStatusListener implements BaiduMap.OnMapStatusChangeListener {
    public final MapLocationActivity activity;

    public MapStatusListener(MapLocationActivity mainactivity) {
        this.activity = mainactivity;
    }

    @Override
    public final void onMapStatusChangeStart(MapStatus mapstatus) {
    }

    @Override
    public final void onMapStatusChange(MapStatus mapstatus) {
    }

    @Override
    public final void onMapStatusChangeStart(MapStatus mapstatus, int i) {
    }

    @Override
    public final void onMapStatusChangeFinish(MapStatus mapstatus) {
        if (!this.activity.isLocating) {
            return;
        }
        this.activity.currentLatLng = mapstatus.target;
        this.activity.reverseGeocode(this.activity.currentLatLng);
    }
}
