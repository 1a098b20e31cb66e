/*
 * Root node of a parsed markdown document; its children are the top-level blocks.
 */
package node;

public final class MarkdownDocument extends MarkdownNode {
    public MarkdownDocument() {
        super(DOCUMENT);
    }
}
