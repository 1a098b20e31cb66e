/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry here): one location
 * fix. The stand-in's LocationClient reports only fixes that were set on it, and those carry a
 * point only (setLatitude, setLongitude): accuracy and heading are 0, there is no address and no
 * place near it.
 */
package com.baidu.location;

import java.util.Collections;
import java.util.List;

public class BDLocation {
    private double latitude;
    private double longitude;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public float getRadius() {
        return 0f;
    }

    public float getDirection() {
        return 0f;
    }

    public String getAddrStr() {
        return null;
    }

    public String getProvince() {
        return null;
    }

    public String getCity() {
        return null;
    }

    public String getDistrict() {
        return null;
    }

    public String getStreet() {
        return null;
    }

    public List<Poi> getPoiList() {
        return Collections.emptyList();
    }
}
