/*
 * Flattens one line of an order into a serializable record that pairs the order's id and time with
 * that item's product, code, price, total, quantity, image and text. Instances are built only
 * through fromOrder and have no setters, so the values are fixed once built.
 */
package com.pelverex.ai.model;

import java.io.Serializable;

public class ReviewItem implements Serializable {
    private String orderId;
    private String orderTime;
    private String code;
    private String productName;
    private String price;
    private String totalAmt;
    private String imageUrl;
    private String num;
    private String text;

    /**
     * Copies the order-level id and time into every record, so calling this once per item of an
     * order gives records that all carry the same orderId and orderTime. A null order or item
     * throws NullPointerException at its first getter call.
     */
    public static ReviewItem fromOrder(Order order, OrderItem item) {
        ReviewItem review = new ReviewItem();
        review.orderId = order.getId();
        review.orderTime = order.getTime();
        review.code = item.getCode();
        review.productName = item.getProductName();
        review.price = item.getPrice();
        review.totalAmt = item.getTotalAmt();
        review.imageUrl = item.getImageUrl();
        review.num = item.getNum();
        review.text = item.getText();
        return review;
    }

    public final String getCode() {
        return code;
    }

    public final String getImageUrl() {
        return imageUrl;
    }

    public final String getNum() {
        return num;
    }

    public final String getOrderId() {
        return orderId;
    }

    public final String getOrderTime() {
        return orderTime;
    }

    public final String getPrice() {
        return price;
    }

    public final String getProductName() {
        return productName;
    }

    public final String getTotalAmt() {
        return totalAmt;
    }
}
