/*
 * One node of a parsed markdown document: its type, its children in order, and what the type
 * needs (literal text, heading level, list number, link destination).
 */
package node;

import java.util.ArrayList;
import java.util.List;

public class MarkdownNode {
    public static final int DOCUMENT = 0;
    public static final int PARAGRAPH = 1;
    public static final int HEADING = 2;
    public static final int BLOCK_QUOTE = 3;
    public static final int BULLET_ITEM = 4;
    public static final int ORDERED_ITEM = 5;
    public static final int CODE_BLOCK = 6;
    public static final int THEMATIC_BREAK = 7;
    public static final int TEXT = 10;
    public static final int STRONG = 11;
    public static final int EMPHASIS = 12;
    public static final int CODE = 13;
    public static final int STRIKETHROUGH = 14;
    public static final int LINK = 15;
    public static final int SOFT_BREAK = 16;

    public final int type;
    public final List<MarkdownNode> children = new ArrayList<>();
    /** Text of TEXT, CODE and CODE_BLOCK nodes. */
    public String literal;
    /** Heading level (1..6), or the number of an ORDERED_ITEM. */
    public int level;
    /** Destination of a LINK. */
    public String destination;

    public MarkdownNode(int type) {
        this.type = type;
    }

    public final MarkdownNode append(MarkdownNode child) {
        children.add(child);
        return child;
    }

    public final boolean isBlock() {
        return type < TEXT;
    }
}
