/*
 * Cleans what the user typed into 「怎么称呼你」 into a short call name: blanks and punctuation are
 * dropped, and a name that is still longer than 10 characters, or empty, gives "".
 */
package com.pelverex.ai.util;

public final class NicknameUtils {
    public static final int MAX_LENGTH = 10;

    public static String normalize(String text) {
        if (text == null) return "";
        String name = text.replaceAll("[\\s\\p{Punct}，。！？、；：“”‘’（）《》【】「」…·～]", "");
        return name.length() > MAX_LENGTH ? "" : name;
    }
}
