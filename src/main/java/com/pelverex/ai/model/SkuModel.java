/*
 * Describes one purchasable variant of a product: its code, current and previous price as strings,
 * stock count, picture and the spec name/value pairs that identify it. Every field is filled
 * through setters.
 */
package com.pelverex.ai.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SkuModel implements Serializable {
    private String id;
    private int inventory;
    private String oldPrice;
    private String picture;
    private String price;
    private String skuCode;
    /**
     * Has no setter and starts empty, so callers fill it by adding to the list returned from
     * getSpecs.
     */
    private List<SkuSpec> specs = new ArrayList<>();

    /**
     * One spec pair of a variant, such as a spec name together with the chosen value's name.
     */
    public static class SkuSpec implements Serializable {
        private String name;
        private String valueName;

        public final String getName() {
            return name;
        }

        public final String getValueName() {
            return valueName;
        }

        public final void setName(String value) {
            name = value;
        }

        public final void setValueName(String value) {
            valueName = value;
        }
    }

    /**
     * Inventory is a plain int. Nothing here stops it from going negative.
     */
    public final int getInventory() {
        return inventory;
    }

    public final String getPicture() {
        return picture;
    }

    /**
     * Prices are kept as strings and are never parsed or checked in this class.
     */
    public final String getPrice() {
        return price;
    }

    public final String getSkuCode() {
        return skuCode;
    }

    public final List<SkuSpec> getSpecs() {
        return specs;
    }

    public final void setId(String value) {
        id = value;
    }

    public final void setInventory(int value) {
        inventory = value;
    }

    public final void setOldPrice(String value) {
        oldPrice = value;
    }

    public final void setPicture(String value) {
        picture = value;
    }

    public final void setPrice(String value) {
        price = value;
    }

    public final void setSkuCode(String value) {
        skuCode = value;
    }
}
