/*
 * Accepts codes of 6 to 20 characters that start and end with a digit and have only digits or
 * hyphens between. Example: "12-3456" and "12--34" pass, while "-123456" and "123456-" fail.
 */
package com.pelverex.ai.util;

import java.util.regex.Pattern;

/**
 * 数字编号校验：6 到 20 位，以数字开头和结尾，中间可含连字符
 */
public abstract class NumericCodeValidator {

    public static final Pattern NUMERIC_PATTERN = Pattern.compile("^[0-9](?:[0-9-]*[0-9])?$");


    public static boolean isValidNumeric(String codeInput){
        if (codeInput == null || codeInput.isEmpty()) {
            return false;
        }
            // 验证长度
        int len = codeInput.length();
        if(len < 6 || len > 20){
            return false;
        }

        return NUMERIC_PATTERN.matcher(codeInput).matches();
    }
}
