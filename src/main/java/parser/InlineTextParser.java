/*
 * Inline pass of the markdown parser: turns a block's text into inline nodes. Handles backslash
 * escapes, code spans, links ([text](url), [text][label] and [label] through the collected
 * definitions), line breaks, and the emphasis delimiters in the context's processors: one '*' or
 * '_' for emphasis, two for strong emphasis, two '~' for strikethrough. An opener without a
 * closer stays plain text.
 */
package parser;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.pelverex.ai.CompositeHolder;

import node.MarkdownNode;

/**
 * Walks the text once, left to right, gathering ordinary characters in a buffer that is flushed
 * into a TEXT node before each structural node is appended, so text and spans keep their order
 * under parent. Code spans, links and delimiter spans find their closing mark with a forward
 * indexOf. Link labels and span contents are parsed again by recursion into the new node, so spans
 * nest, while code-span text stays literal. A null processors list turns delimiter spans off, and
 * null definitions leave only inline links.
 */
public final class InlineTextParser {
    /**
     * A backslash before one of these ASCII punctuation characters yields that character as text;
     * before anything else the backslash itself stays as text.
     */
    private static final String ESCAPABLE = "!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";

    public final CompositeHolder context;

    public InlineTextParser(CompositeHolder context) {
        this.context = context;
    }

    public final void parse(String text, MarkdownNode parent) {
        StringBuilder plain = new StringBuilder();
        List processors = context.processors;
        int length = text.length();
        int i = 0;
        while (i < length) {
            char c = text.charAt(i);
            if (c == '\\' && i + 1 < length && ESCAPABLE.indexOf(text.charAt(i + 1)) >= 0) {
                plain.append(text.charAt(i + 1));
                i += 2;
                continue;
            }
            // The newline ends the pending text, so the SOFT_BREAK sits between the two text runs.
            if (c == '\n') {
                flush(plain, parent);
                parent.append(new MarkdownNode(MarkdownNode.SOFT_BREAK));
                i++;
                continue;
            }
            if (c == '`') {
                int run = runLength(text, i, '`');
                String ticks = text.substring(i, i + run);
                // The closing mark must be the same backtick run: for "``a`b``" run is 2, close is
                // 5 and the CODE literal is "a`b", with i moving to 7.
                int close = text.indexOf(ticks, i + run);
                if (close > i + run) {
                    flush(plain, parent);
                    MarkdownNode code = parent.append(new MarkdownNode(MarkdownNode.CODE));
                    code.literal = text.substring(i + run, close).trim();
                    i = close + run;
                    continue;
                }
                // With no matching run later, the whole run becomes text at once, so no shorter
                // part of it can open a span.
                plain.append(ticks);
                i += run;
                continue;
            }
            if (c == '[') {
                int end = parseLink(text, i, plain, parent);
                // parseLink returns start when there is no link; the '[' then falls through and
                // ends up as plain text.
                if (end > i) {
                    i = end;
                    continue;
                }
            }
            if (processors != null && processors.contains(c)) {
                int run = runLength(text, i, c);
                // '~' always needs two; '*' and '_' take two when the run has two or more, else
                // one. For "**bold** x" the delimiter is "**", close is 6, a STRONG node gets
                // "bold" and i moves to 8.
                int width = c == '~' ? 2 : Math.min(run, 2);
                // A single '~', or a delimiter followed by whitespace or by the end of the text,
                // opens no span.
                if (run >= width && i + width < length && !Character.isWhitespace(text.charAt(i + width))) {
                    String delimiter = text.substring(i, i + width);
                    int close = text.indexOf(delimiter, i + width);
                    if (close > i + width) {
                        flush(plain, parent);
                        int type = c == '~' ? MarkdownNode.STRIKETHROUGH
                                : width == 2 ? MarkdownNode.STRONG : MarkdownNode.EMPHASIS;
                        MarkdownNode span = parent.append(new MarkdownNode(type));
                        parse(text.substring(i + width, close), span);
                        i = close + width;
                        continue;
                    }
                }
                // Failing any test, the whole run is kept as text and skipped.
                plain.append(text, i, i + run);
                i += run;
                continue;
            }
            plain.append(c);
            i++;
        }
        // Text after the last structural node is emitted here.
        flush(plain, parent);
    }

    /** Parses a link starting at '[' and returns the index after it, or start when it is none. */
    private int parseLink(String text, int start, StringBuilder plain, MarkdownNode parent) {
        // The label ends at the first ']', so brackets inside a label are not matched.
        int labelEnd = text.indexOf(']', start + 1);
        if (labelEnd < 0) return start;
        String label = text.substring(start + 1, labelEnd);
        String destination = null;
        int end = labelEnd + 1;
        Map definitions = context.definitions;
        if (end < text.length() && text.charAt(end) == '(') {
            int close = text.indexOf(')', end + 1);
            if (close < 0) return start;
            String inside = text.substring(end + 1, close).trim();
            // A title after the destination ("url \"title\"") is dropped.
            int space = inside.indexOf(' ');
            destination = space < 0 ? inside : inside.substring(0, space);
            if (destination.startsWith("<") && destination.endsWith(">")) {
                destination = destination.substring(1, destination.length() - 1);
            }
            end = close + 1;
        } else if (end < text.length() && text.charAt(end) == '[') {
            int close = text.indexOf(']', end + 1);
            if (close < 0) return start;
            String ref = text.substring(end + 1, close).trim();
            // An empty second bracket, as in "[Foo][]", looks up the label itself; keys are
            // matched lower-cased under Locale.ROOT, so "Foo" finds "foo".
            Object found = definitions == null ? null
                    : definitions.get((ref.isEmpty() ? label : ref).toLowerCase(Locale.ROOT));
            // An unknown reference leaves the whole bracket as plain text.
            if (found == null) return start;
            destination = (String) found;
            end = close + 1;
        } else {
            // A lone "[label]" is a link only when its trimmed, lower-cased label is defined; end
            // stays just after the ']'.
            Object found = definitions == null ? null : definitions.get(label.trim().toLowerCase(Locale.ROOT));
            if (found == null) return start;
            destination = (String) found;
        }
        flush(plain, parent);
        MarkdownNode link = parent.append(new MarkdownNode(MarkdownNode.LINK));
        link.destination = destination;
        // The label is parsed recursively into the link, so emphasis and code spans inside it are
        // kept.
        parse(label, link);
        return end;
    }

    /**
     * Both callers pass the character found at from, so the count is at least 1.
     */
    private static int runLength(String text, int from, char c) {
        int i = from;
        while (i < text.length() && text.charAt(i) == c) i++;
        return i - from;
    }

    /**
     * Emptying the buffer keeps its characters from being emitted twice; an empty buffer adds no
     * node, so adjacent spans get no empty TEXT nodes between them.
     */
    private static void flush(StringBuilder plain, MarkdownNode parent) {
        if (plain.length() == 0) return;
        MarkdownNode node = parent.append(new MarkdownNode(MarkdownNode.TEXT));
        node.literal = plain.toString();
        plain.setLength(0);
    }
}
