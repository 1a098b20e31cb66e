/*
 * Patterns for LRC lyrics. timedLinePattern matches a whole line "[mm:ss]text" or
 * "[mm:ss.xx]text": group 1 minutes, 2 seconds, 3 the optional fraction, 4 the text. tagPattern
 * matches any bracketed tag, such as [ar:Name] or [00:12.34], so plain lines can be cleaned.
 */
package com.pelverex.ai.util;

import java.util.regex.Pattern;

public final class LyricPatterns {
    public static final Pattern timedLinePattern = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?\\](.*)");
    public static final Pattern tagPattern = Pattern.compile("\\[[^\\]]*\\]");

    private LyricPatterns() {
    }
}
