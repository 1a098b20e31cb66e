/*
 * Receives location fixes from the location SDK and feeds them to MapLocationActivity. Every fix
 * updates the map's own-location data. The first fix after autoLocate is set also centres the map
 * at zoom 17 and fills in the region fields and the address labels. Later fixes only record
 * lastLatLng.
 */
package com.pelverex.ai;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;

public final class MapLocationReceiver implements BDLocationListener {
    public final MapLocationActivity activity;

    public MapLocationReceiver(MapLocationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceiveLocation(BDLocation bdLocation) {
        // A missing fix, or a map view that is already gone, ends the call with an error log.
        if (bdLocation == null || this.activity.mapView == null) {
            Log.e("MapLocationActivity", "定位失败: location is null");
            return;
        }
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(bdLocation.getRadius())
                .direction(bdLocation.getDirection())
                .latitude(bdLocation.getLatitude())
                .longitude(bdLocation.getLongitude())
                .build();
        activity.baiduMap.setMyLocationData(locData);

        // autoLocate is cleared at once, so the camera move and the label filling happen only once
        // each time the flag is set.
        if (activity.autoLocate) {
            activity.autoLocate = false;
            activity.isLocating = true;
            LatLng latLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
            activity.lastLatLng = latLng;
            // lastLatLng and targetLatLng start out as the same point.
            activity.currentLatLng = latLng;
            activity.baiduMap.animateMapStatus(MapStatusUpdateFactory.newLatLngZoom(latLng, 17));
            activity.province = bdLocation.getProvince();
            activity.city = bdLocation.getCity();
            activity.district = bdLocation.getDistrict();
            activity.street = bdLocation.getStreet();
            String address = bdLocation.getAddrStr();
            String poi = "";
            if (address != null && !address.isEmpty()) {
                // A leading 中国, two characters, is cut off, so 中国北京市 becomes 北京市. An empty address
                // leaves the label unchanged.
                if (address.startsWith("中国")) address = address.substring(2);
                activity.addressText.setText(address);
            } else {
                address = "";
            }
            // Only the first POI name is used, and only when it is non-empty; it also goes into
            // the log line.
            if (bdLocation.getPoiList() != null && bdLocation.getPoiList().size() > 0) {
                String name = bdLocation.getPoiList().get(0).getName();
                if (name != null && !name.isEmpty()) {
                    activity.detailText.setText(name);
                    poi = name;
                }
            }
            androidx.recyclerview.widget.TextHelpers.o("首次定位成功: ", address, " ", poi, "MapLocationActivity");
        } else {
            activity.lastLatLng = new LatLng(bdLocation.getLatitude(), bdLocation.getLongitude());
        }
    }
}
