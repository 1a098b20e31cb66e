/*
 * Holds a product review and formats it for display: the user name is masked before it is shown,
 * and the comma-separated buyer image string is split into a list of names.
 */
package com.pelverex.ai.model;

import java.io.Serializable;
import java.util.ArrayList;

public class Review implements Serializable {
    private int rating;
    private String avatarUrl;
    private String userName;
    private String content;
    private String time;
    /** 买家晒图，逗号分隔，如 "image1.jpg,image2.jpg" */
    private String buyerImg;

    public Review() {
    }

    public Review(int rating, String avatarUrl, String userName, String content, String time, String buyerImg) {
        this.rating = rating;
        this.avatarUrl = avatarUrl;
        this.userName = userName;
        this.content = content;
        this.time = time;
        this.buyerImg = buyerImg;
    }

    public final int getRating() {
        return rating;
    }

    public final String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * 获取脱敏后的昵称（中间用*号遮盖）
     * 例如：张三 -> 张*
     *      李四王 -> 李*王
     *      王 -> 王
     */
    public final String getMaskedUserName() {
        // A null or empty name shows "匿名用户" instead of a masked value.
        if (userName == null || userName.isEmpty()) {
            return "匿名用户";
        }
        
        int length = userName.length();
        if (length == 1) {
            // 单字名，直接显示
            return userName;
        } else if (length == 2) {
            // 两个字，第一个字 + *
            return userName.charAt(0) + "*";
        } else {
            // 三个字或以上，第一个字 + 中间的*号 + 最后一个字
            StringBuilder masked = new StringBuilder();
            masked.append(userName.charAt(0));
            
            // 中间部分用 * 填充
            for (int i = 1; i < length - 1; i++) {
                masked.append("*");
            }
            
            masked.append(userName.charAt(length - 1));
            return masked.toString();
        }
    }

    public final String getContent() {
        return content;
    }

    public final String getTime() {
        return time;
    }

    /** 获取买家晒图文件名数组（逗号分隔） */
    public final ArrayList<String> getBuyerImages() {
        ArrayList<String> images = new ArrayList<>();
        if (buyerImg != null && !buyerImg.isEmpty()) {
            // Pieces are trimmed and blanks dropped, so "a.jpg, ,b.jpg" gives [a.jpg, b.jpg], and
            // a null or empty string gives an empty list.
            String[] parts = buyerImg.split(",");
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    images.add(trimmed);
                }
            }
        }
        return images;
    }
}
