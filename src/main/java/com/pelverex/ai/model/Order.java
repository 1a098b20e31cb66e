/*
 * Turns an order-list API response into Order objects, each holding string fields plus a list of
 * OrderItem children. parseOrderList cleans the raw text and requires the envelope code to be "1".
 * It then walks result.goods and hands each object to fromJson, which copies fields with string
 * defaults and passes each child to OrderItem.fromJson. Every failure ends in an empty or partly
 * filled result instead of a thrown exception, so callers must tolerate missing orders. After
 * parsing, the refund setters and hasRefund let screens update and test refund state locally.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order implements java.io.Serializable {
    private String id;
    private String time;
    private String orderType;
    private String orderStatus;
    private String num;
    private String totalAmt;
    private String kaipiao;
    private String expressNo;
    private String expressCode;
    private String phone;
    private String refundStatus;
    private String refundNo;
    private String refundType;
    private List<OrderItem> children = new ArrayList<>();

    public Order() {}

    // 从JSON对象创建Order
    public static Order fromJson(JSONObject json) {
        // Created before the try so that a failure midway still returns an order holding the
        // fields read up to that point.
        Order order = new Order();
        try {
            order.id = json.optString("id", "");
            order.time = json.optString("time", "");
            order.orderType = json.optString("order_type", "");
            order.orderStatus = json.optString("order_status", "");
            // Count and total default to "0" rather than empty, so they stay numeric-looking when
            // the key is absent.
            order.num = json.optString("num", "0");
            order.totalAmt = json.optString("total_amt", "0");
            order.kaipiao = json.optString("kaipiao", "");
            order.expressNo = json.optString("express_no", "");
            order.expressCode = json.optString("express_corp", "");
            order.phone = json.optString("phone", "");
            // 获取退款相关字段
            order.refundStatus = com.pelverex.ai.util.AppUtils.optStringOrEmpty(json, "refund_status");
            // The refund fields are read through AppUtils.getJsonString instead of optString, so
            // their defaults are whatever that helper yields; hasRefund copes with null, empty,
            // "none" and "null" either way.
            order.refundNo = com.pelverex.ai.util.AppUtils.optStringOrEmpty(json, "refund_no");
            order.refundType = com.pelverex.ai.util.AppUtils.optStringOrEmpty(json, "refund_type");

            // 解析children数组
            JSONArray childrenArray = json.optJSONArray("children");
            // A missing or non-array children key leaves the initial empty list, so children is
            // never null after parsing.
            if (childrenArray != null) {
                for (int i = 0; i < childrenArray.length(); i++) {
                    JSONObject childJson = childrenArray.optJSONObject(i);
                    // Entries that are not objects are skipped, so a child's list position can
                    // differ from its index in the JSON array.
                    if (childJson != null) {
                        OrderItem orderItem = OrderItem.fromJson(childJson);
                        order.children.add(orderItem);
                    }
                }
            }
        } catch (Exception e) {
            // The exception is only printed, and the partly filled order is still returned.
            e.printStackTrace();
        }
        return order;
    }

    // 从API响应解析订单列表
    public static ArrayList<Order> parseOrderList(String jsonString) {
        ArrayList<Order> orderList = new ArrayList<>();
        
        // Null or empty input gives an empty list, as do a failed code check, a missing result and
        // a missing goods array below.
        if (jsonString == null || jsonString.isEmpty()) {
            return orderList;
        }

        try {
            // 去掉 BOM 与首尾空白
            int start = 0;
            // A leading byte-order mark would make JSONObject reject the text, so it is dropped
            // before trimming.
            if (jsonString.length() > 0 && jsonString.charAt(0) == '\uFEFF') {
                start = 1;
            }
            String s = (start > 0) ? jsonString.substring(1) : jsonString;
            // In the quote repair below, only a single quote that directly precedes a comma, ] or
            // } inside a double-quoted run is rewritten, and single quotes elsewhere are left
            // alone.
            s = s.trim();
            // 删除 \r
            s = s.replace("\r", "");
            // 删除 JSON 规范不允许的控制字符（U+0000–U+001F，除 \t \n \r 外）
            s = s.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
            // 修复字符串被误写的单引号结尾：
            // 如 "https://.../file.mp3'," -> "https://.../file.mp3",
            s = s.replaceAll("\"([^\"]*)'([,\\]}])", "\"$1\"$2");

            // 尝试解析JSON对象
            JSONObject jsonResponse = new JSONObject(s);
            
            // 首先验证API返回的code字段
            String code = jsonResponse.optString("code");
            // optString yields an empty string when code is missing, so a response without code is
            // treated like a failed one, and a numeric 1 also passes because it is read back as
            // "1".
            if (!"1".equals(code)) {
                return orderList;
            }
            
            // 获取result对象
            JSONObject resultObj = jsonResponse.optJSONObject("result");
            if (resultObj == null) {
                return orderList;
            }
            
            // 从result中获取goods数组
            JSONArray goodsArray = resultObj.optJSONArray("goods");
            if (goodsArray == null) {
                return orderList;
            }
            
            // 遍历goods数组
            for (int i = 0; i < goodsArray.length(); i++) {
                // Non-object entries in goods are skipped rather than ending the loop.
                JSONObject goods = goodsArray.optJSONObject(i);
                if (goods != null) {
                    Order order = Order.fromJson(goods);
                    orderList.add(order);
                }
            }
        } catch (JSONException e) {
            // JSON解析错误
            String errorMsg = "JSON解析失败: " + e.getMessage();
            // Only JSONException is caught, so orders added before the error stay in the returned
            // list, and the logged length is that of the raw input before cleaning.
            android.util.Log.e("Order", errorMsg);
            if (jsonString.length() > 0) {
                android.util.Log.e("Order", "原始JSON长度: " + jsonString.length() + " 字符");
            }
            e.printStackTrace();
        }

        return orderList;
    }

    // Getters
    public final String getId() {
        return this.id;
    }

    public final String getTime() {
        return this.time;
    }

    public final String getOrderStatus() {
        return this.orderStatus;
    }

    public final String getTotalAmt() {
        return this.totalAmt;
    }

    public final String getExpressNo() {
        return this.expressNo;
    }

    public final String getExpressCode() {
        return this.expressCode;
    }

    public final String getRefundStatus() {
        return this.refundStatus;
    }

    public final void setRefundNo(String refundNo) {
        this.refundNo = refundNo;
    }

    public final void setRefundType(String refundType) {
        this.refundType = refundType;
    }

    public final void setRefundStatus(String refundStatus) {
        this.refundStatus = refundStatus;
    }

    /**
     * Returns the internal list itself as a raw List, so callers must cast elements to OrderItem,
     * and any change they make alters this order.
     */
    public final List getChildren() {
        return this.children;
    }

    /** 是否已填写物流单号 */
    public final boolean hasExpressNo() {
        return expressNo != null && !expressNo.isEmpty();
    }

    /** 获取手机号后4位，不足4位或无 phone 返回 null */
    public final String getPhoneSuffix() {
        // For "5551234" the result is "1234", and a phone of exactly four characters is returned
        // whole.
        if (phone != null && phone.length() >= 4) {
            return phone.substring(phone.length() - 4);
        }
        return null;
    }

    /** 是否存在退款单（排除 null/空/"none"/"null" 占位及状态 "0"） */
    public final boolean hasRefund() {
        // A real refund number and a non-placeholder status are both required, so refundNo "R1"
        // with status "0" still gives false; "none" and "null" match in any case, but "0" must
        // match exactly.
        if (refundNo == null || refundNo.isEmpty() 
                || "none".equalsIgnoreCase(refundNo) 
                || "null".equalsIgnoreCase(refundNo)) {
            return false;
        }
        if (refundStatus == null || refundStatus.isEmpty() 
                || "none".equalsIgnoreCase(refundStatus) 
                || "null".equalsIgnoreCase(refundStatus) 
                || "0".equals(refundStatus)) {
            return false;
        }
        return true;
    }
}
