/*
 * Receives reverse-geocoding results from the Baidu map search SDK and stores them on
 * MapLocationActivity. On success it strips a leading country prefix from the address and copies
 * province, city, district and street into the activity's fields. It then picks a place name and
 * posts the address and name to the UI thread through DispatchRunnable action 6. Forward-geocoding
 * results are ignored, and failures are only logged.
 */
package com.pelverex.ai;

import android.util.Log;

import com.baidu.mapapi.search.core.PoiInfo;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;

public final class MapGeocodeResultListener implements OnGetGeoCoderResultListener {
    public final MapLocationActivity activity;

    public MapGeocodeResultListener(MapLocationActivity mapLocationActivity) {
        this.activity = mapLocationActivity;
    }

    @Override
    public final void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
    }

    @Override
    public final void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
        MapLocationActivity mapLocationActivity = this.activity;
        // A null result or any error code logs and returns, leaving the activity's fields as they
        // were.
        if (reverseGeoCodeResult == null || reverseGeoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {
            StringBuilder sb = new StringBuilder("反地理编码失败: ");
            sb.append(reverseGeoCodeResult != null ? reverseGeoCodeResult.error : "null");
            Log.e("MapLocationActivity", sb.toString());
            return;
        }
        String address = reverseGeoCodeResult.getAddress();
        // The prefix is two characters, so substring(2) drops exactly it: "中国北京市…" becomes "北京市…".
        if (address != null && address.startsWith("中国")) {
            address = address.substring(2);
        }
        // The four fields are written only when an address detail exists; otherwise they keep
        // whatever an earlier result set.
        if (reverseGeoCodeResult.getAddressDetail() != null) {
            mapLocationActivity.province = reverseGeoCodeResult.getAddressDetail().province;
            mapLocationActivity.city = reverseGeoCodeResult.getAddressDetail().city;
            mapLocationActivity.district = reverseGeoCodeResult.getAddressDetail().district;
            mapLocationActivity.street = reverseGeoCodeResult.getAddressDetail().street;
        }
        // The name is the first POI's name if it is non-empty, otherwise the semantic description,
        // otherwise the empty string.
        String poiName = "";
        if (reverseGeoCodeResult.getPoiList() != null && !reverseGeoCodeResult.getPoiList().isEmpty()) {
            PoiInfo poiInfo = reverseGeoCodeResult.getPoiList().get(0);
            if (poiInfo.name != null && !poiInfo.name.isEmpty()) {
                poiName = poiInfo.name;
            }
        }
        if (poiName.isEmpty() && reverseGeoCodeResult.getSematicDescription() != null) {
            poiName = reverseGeoCodeResult.getSematicDescription();
        }
        // The fields are assigned before this post, so the UI job sees the new province and city.
        mapLocationActivity.runOnUiThread(new DispatchRunnable(6, this, address, poiName));
        StringBuilder sb = new StringBuilder("反地理编码成功: addr=");
        androidx.recyclerview.widget.TextHelpers.r(sb, address, ", poi=", poiName, ", province=");
        sb.append(mapLocationActivity.province);
        sb.append(", city=");
        sb.append(mapLocationActivity.city);
        sb.append(", district=");
        sb.append(mapLocationActivity.district);
        sb.append(", street=");
        LogHelper.AppLogger.appendAndLog(sb, mapLocationActivity.street, "MapLocationActivity");
    }
}
