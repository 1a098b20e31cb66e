/*
 * Block spacing of a markdown render (kind 13): every block starts on a new line, and a blank
 * line follows a block that has a next sibling, except between two items of the same list.
 */
package support;

import node.MarkdownNode;
import render.SpanTextBuilder;

public final class ConfigHolder {
    public final int kind;

    public ConfigHolder(int kind) {
        this.kind = kind;
    }

    public final void blockStart(SpanTextBuilder builder) {
        builder.ensureNewLine();
    }

    public final void blockEnd(SpanTextBuilder builder, MarkdownNode node, MarkdownNode next) {
        if (next == null) return;
        builder.ensureNewLine();
        boolean sameList = next.type == node.type
                && (node.type == MarkdownNode.BULLET_ITEM || node.type == MarkdownNode.ORDERED_ITEM);
        if (!sameList) {
            builder.append("\n");
        }
    }
}
