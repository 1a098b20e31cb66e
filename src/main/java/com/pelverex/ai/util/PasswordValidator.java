/*
 * Validates a password with an explicit length check followed by one anchored regex. The early
 * length test repeats the pattern's {8,16} bound and skips the regex for out-of-range input.
 */
package com.pelverex.ai.util;

import java.util.regex.Pattern;

/**
 * 密码校验
 * 规则：长度介于 8 到 16 之间，必须含数字以及至少一个字母或符号，仅允许字母、数字及`. @ $ % * # _ + ~ & ^ -`。
 */
public abstract class PasswordValidator {

    /**
     * The lookaheads require at least one letter-or-listed-symbol and at least one digit.
     * "abcd1234" passes, "12345678" fails the first lookahead, and "abc 1234" fails because a
     * space is not in the allowed class.
     */
    public static final Pattern PASSWORD_PATTERN = Pattern.compile("^(?=.*[A-Za-z.@$%*#_+~&^\\-])(?=.*\\d)[A-Za-z\\d.@$%*#_+~&^\\-]{"
            + 8 + "," + 16 + "}$");

    public static boolean isValidPassword(String password) {
        if (password.isEmpty()) {
            return false;
        }
        int len = password.length();
        if (len < 8 || len > 16) {
            return false;
        }
        try {
            return PASSWORD_PATTERN.matcher(password).matches();
        } catch (Exception e) {
            return false;
        }
    }

}
