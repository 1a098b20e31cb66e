/*
 * Stand-in for the Baidu location SDK's BDLocation (not served by any registry here): one location
 * fix. The stand-in's LocationClient reports only fixes that were set on it, and those carry a
 * point (setLatitude, setLongitude) and the address set with it, if any (setAddress, stand-in
 * only): accuracy and heading are 0, and there is no place near it.
 */
package com.baidu.location;

import java.util.Collections;
import java.util.List;

public class BDLocation {
    private double latitude;
    private double longitude;
    private String addrStr, province, city, district, street;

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

    /** Stand-in only: the address of the fix, as the location service would resolve it. */
    public void setAddress(String addrStr, String province, String city, String district, String street) {
        this.addrStr = addrStr;
        this.province = province;
        this.city = city;
        this.district = district;
        this.street = street;
    }

    public float getRadius() {
        return 0f;
    }

    public float getDirection() {
        return 0f;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getDistrict() {
        return district;
    }

    public String getStreet() {
        return street;
    }

    public List<Poi> getPoiList() {
        return Collections.emptyList();
    }
}
