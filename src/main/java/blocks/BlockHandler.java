/*
 * A block being parsed: the node it builds and, for blocks with inline content (paragraphs,
 * headings, quote lines, list items), the raw text collected line by line. parseInlines turns that
 * text into the node's inline children once every block is closed.
 */
package blocks;

import node.MarkdownNode;
import parser.InlineTextParser;

public final class BlockHandler {
    public final MarkdownNode node;
    public final StringBuilder content = new StringBuilder();
    public boolean open = true;

    public BlockHandler(MarkdownNode node) {
        this.node = node;
    }

    public final void addLine(String line) {
        if (content.length() > 0) {
            content.append('\n');
        }
        content.append(line);
    }

    public final void parseInlines(InlineTextParser inlineParser) {
        if (node.type == MarkdownNode.CODE_BLOCK) {
            node.literal = content.toString();
        } else if (content.length() > 0) {
            inlineParser.parse(content.toString().trim(), node);
        }
    }
}
