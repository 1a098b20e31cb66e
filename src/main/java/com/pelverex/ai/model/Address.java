/*
 * Holds one contact address with its coordinates and region parts; the constructor takes only the
 * text and contact fields, and setters fill the rest afterwards. Identity uses keyid when both
 * sides have a non-empty one, and otherwise falls back to a random UUID made per instance. As a
 * result, two separately built addresses without keyid are never equal, even when every field
 * matches.
 */
package com.pelverex.ai.model;

import java.util.Objects;
import java.util.UUID;

/**
 * 地址实体，包含联系信息以及在地图上的位置。
 */
public class Address {

    private String keyid;
    private String address;
    private double longitude;
    private double latitude;
    private String detailAddress;
    private String contactName;
    private String phoneNumber;
    /**
     * delivery, meFlag and count keep these defaults unless their setters are called.
     */
    private int delivery = 5;
    private int meFlag = 1;
    private int count = 0;
    /**
     * This is the fallback identity. A new value is generated for every instance and nothing can
     * set it, so only the same object, or one sharing its keyid, compares equal.
     */
    private String id = UUID.randomUUID().toString();
    private String province;
    private String city;
    private String district;
    private String street;

    public Address(String address, String detailAddress, String contactName, String phoneNumber) {
        this.address = address;
        this.detailAddress = detailAddress;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
    }

    public String getAddress() {
        return address;
    }

    public String getCity() {
        return city;
    }

    public String getContactName() {
        return contactName;
    }

    public String getDetailAddress() {
        return detailAddress;
    }

    /** Region text followed by the street detail, e.g. for logs; null when both are empty. */
    public String getFullAddress() {
        String full = (address != null ? address : "") + (detailAddress != null ? detailAddress : "");
        return full.isEmpty() ? null : full;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        Address address = (Address) obj;
        // Both keyids must be non-empty. If only one side has a keyid, the id comparison runs
        // instead, and it is false for distinct instances.
        if (keyid != null && !keyid.isEmpty() && address.keyid != null && !address.keyid.isEmpty()) {
            return keyid.equals(address.keyid);
        }
        return Objects.equals(id, address.id);
    }

    public String getDistrict() {
        return district;
    }

    public String getKeyid() {
        return keyid;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public int hashCode() {
        // This mirrors equals: equal keyids give equal hashes, and otherwise the per-instance id
        // is hashed. Calling setKeyid changes the hash, so an address stored in a hash-based
        // collection before its keyid is set can no longer be found there.
        if (keyid != null && !keyid.isEmpty()) {
            return Objects.hash(keyid);
        }
        return Objects.hash(id);
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getProvince() {
        return province;
    }

    public String getStreet() {
        return street;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setDelivery(int delivery) {
        this.delivery = delivery;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    /**
     * Assigning a non-empty keyid switches equals and hashCode from the random id to this value.
     */
    public void setKeyid(String keyid) {
        this.keyid = keyid;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setMeFlag(int meFlag) {
        this.meFlag = meFlag;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public void setStreet(String street) {
        this.street = street;
    }
}
