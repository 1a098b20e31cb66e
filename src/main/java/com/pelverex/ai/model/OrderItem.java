/*
 * Builds one order line item from a JSON object, trying alternate key names for the fields whose
 * keys differ between responses. For code, name and image, the preferred key is read first and the
 * fallbacks are used only when that result is empty. An explicitly empty preferred value therefore
 * also triggers the fallback. Numbers stay strings with defaults, and the item is returned even if
 * reading throws.
 */
package com.pelverex.ai.model;

import org.json.JSONObject;

public class OrderItem implements java.io.Serializable {
    private String code;           // 商品id
    private String productName;    // 商品名称
    private String price;          // 单价
    private String totalAmt;       // 小计
    private String imageUrl;       // 商品图片URL
    private String num;
    private String add;
    private String text;

    public OrderItem() {}

    // 从JSON对象创建OrderItem
    public static OrderItem fromJson(JSONObject json) {
        OrderItem item = new OrderItem();
        try {
            item.code = json.optString("code", "");
            // For example {"id":"A1"} with no code gives code "A1", and {"code":"","id":"A1"}
            // gives the same.
            if (item.code.isEmpty()) {
                item.code = json.optString("id", "");  // 备用字段
            }
            
            item.productName = json.optString("productName", "");
            if (item.productName.isEmpty()) {
                item.productName = json.optString("name", "");  // 备用字段
            }
            
            // Price and subtotal default to "0" and the quantity below defaults to "1", so a bare
            // object reads as one item at zero price.
            item.price = json.optString("price", "0");
            item.totalAmt = json.optString("total_amt", "0");
            
            item.imageUrl = json.optString("imageUrl", "");
            if (item.imageUrl.isEmpty()) {
                item.imageUrl = json.optString("pic", "");  // 备用字段
            }
            // The chain stops at the first non-empty value in the order imageUrl, pic, image, and
            // leaves "" when all three are empty.
            if (item.imageUrl.isEmpty()) {
                item.imageUrl = json.optString("image", "");  // 备用字段
            }
            
            item.num = json.optString("num", "1");
            item.add = json.optString("add", "");
            item.text = json.optString("text", "");
        } catch (Exception e) {
            // The exception is only printed; fields assigned before the failure keep their values
            // and the rest stay null.
            e.printStackTrace();
        }
        return item;
    }

    // Getters
    public final String getCode() {
        return this.code;
    }

    public final String getProductName() {
        return this.productName;
    }

    public final String getText() {
        return this.text;
    }

    public final String getPrice() {
        return this.price;
    }

    public final String getTotalAmt() {
        return this.totalAmt;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getNum() {
        return this.num;
    }

    public final String getAdd() {
        return this.add;
    }
}
