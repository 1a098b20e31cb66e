/*
 * Holds two byte tables of newline-terminated rules loaded from a gzip resource and looks rules up
 * by binary search. load inflates the resource and reads each table as an int length followed by
 * that many bytes. It assigns both tables under the object lock and then releases loadedLatch, so
 * a thread that awaited the latch sees both. findRule matches a domain given as label byte arrays,
 * starting at label baseLength.
 */
package net.torvaza;

import okio.BufferedSource;
import okio.GzipSource;
import okio.Okio;
import okio.Source;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PublicSuffixList {
    public static final byte[] WILDCARD_RULE = {(byte) '*'};
    public static final String[] EMPTY_RULES = new String[0];
    public static final String[] WILDCARD_RULES = {"*"};
    public final AtomicBoolean loadStarted = new AtomicBoolean(false);
    public final CountDownLatch loadedLatch = new CountDownLatch(1);
    public static final PublicSuffixList INSTANCE = new PublicSuffixList();
    public byte[] rules;
    public byte[] exceptionRules;

    // Binary search over the newline-separated rules for the one matching the labels from baseLength on.
    public static String findRule(byte[] rules, byte[][] suffix, int baseLength) {
        // The table must be sorted bytewise and end with a newline, because the scan for a rule's
        // end stops only at a newline. The & 255 masks make every comparison unsigned.
        int start = 0;
        int end = rules.length;
        while (start < end) {
            int mid;
            // Steps back from the midpoint to the previous newline, or to -1 at the table start,
            // so ruleStart lands on the first byte of a rule.
            for (mid = (start + end) / 2; mid > -1 && rules[mid] != '\n'; mid--) {
            }
            int ruleStart = mid + 1;
            int endRule = 1;
            int ruleEnd;
            while (true) {
                ruleEnd = ruleStart + endRule;
                if (rules[ruleEnd] == '\n') {
                    break;
                }
                endRule++;
            }
            int length = ruleEnd - ruleStart;
            int yval = baseLength;
            boolean patternMismatch = false;
            int pos = 0;
            int p = 0;
            int byteDiff;
            while (true) {
                int xval;
                // When a label runs out and more labels follow, pos is set to -1 and this flag
                // makes the next comparison use '.', so labels are matched as if joined by dots.
                if (patternMismatch) {
                    xval = '.';
                    patternMismatch = false;
                } else {
                    xval = suffix[yval][pos] & 255;
                }
                byteDiff = xval - (rules[ruleStart + p] & 255);
                if (byteDiff != 0) {
                    break;
                }
                p++;
                pos++;
                if (p == length) {
                    break;
                }
                if (suffix[yval].length != pos) {
                    continue;
                }
                if (yval == suffix.length - 1) {
                    break;
                }
                yval++;
                pos = -1;
                patternMismatch = true;
            }
            // A negative difference searches left and a positive one searches right. When all
            // compared bytes match, the remaining lengths decide. Example: labels co and uk
            // against rule co.uk leave 0 bytes on both sides, so the rule is returned; rule co
            // leaves 2 suffix bytes over 0 rule bytes, so the search goes right.
            if (byteDiff >= 0) {
                if (byteDiff > 0) {
                    start = ruleEnd + 1;
                    continue;
                }
                int dotDiff = length - p;
                int cmp = suffix[yval].length - pos;
                while (++yval < suffix.length) {
                    cmp += suffix[yval].length;
                }
                if (cmp >= dotDiff) {
                    if (cmp <= dotDiff) {
                        return new String(rules, ruleStart, length, StandardCharsets.UTF_8);
                    }
                    start = ruleEnd + 1;
                    continue;
                }
            }
            end = mid;
        }
        return null;
    }

    public final void load() throws IOException {
        InputStream in = PublicSuffixList.class.getResourceAsStream("publicsuffixes.gz");
        // Without the resource, the tables stay null and the latch is not counted down.
        if (in == null) {
            return;
        }
        Source source = Okio.source(in);
        GzipSource gzipSource = new GzipSource(source);
        byte[] rules;
        byte[] exceptionRules;
        try (BufferedSource reader = Okio.buffer(gzipSource)) {
            rules = new byte[reader.readInt()];
            reader.readFully(rules);
            exceptionRules = new byte[reader.readInt()];
            reader.readFully(exceptionRules);
        }
        synchronized (this) {
            this.rules = rules;
            this.exceptionRules = exceptionRules;
        }
        this.loadedLatch.countDown();
    }
}
