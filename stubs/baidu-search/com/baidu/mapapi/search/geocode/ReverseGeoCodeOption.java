/*
 * Stand-in for the Baidu search SDK's ReverseGeoCodeOption (not served by any registry here): a
 * coordinate-to-address request, the point to look up.
 */
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeOption {
    private LatLng location;

    public ReverseGeoCodeOption location(LatLng location) {
        this.location = location;
        return this;
    }
}
