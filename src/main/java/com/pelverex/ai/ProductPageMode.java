package com.pelverex.ai;

/**
 * Names the three page states of a product screen: device list, item list and detail.
 */
public enum ProductPageMode {
    DEVICE_LIST,

    ITEM_LIST,

    DETAIL
}
