/*
 * Block pass of the markdown parser. Lines are fed one at a time; each either continues the open
 * block or closes it and opens a new one: ATX headings, fenced code, block quotes, bullet and
 * ordered list items, thematic breaks and paragraphs (the block kinds enabled in blockTypes).
 * Link reference definitions ("[label]: url") are collected into definitions instead of becoming
 * blocks. Blocks with inline content are kept in blockHandlers for the inline pass.
 */
package parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import blocks.BlockHandler;
import inlines.InlineFactory;
import node.MarkdownDocument;
import node.MarkdownNode;

public final class LineParser {
    /** Block kinds a default setup enables. */
    public static final List<Integer> DEFAULTS = Collections.unmodifiableList(Arrays.asList(
            MarkdownNode.HEADING, MarkdownNode.CODE_BLOCK, MarkdownNode.BLOCK_QUOTE,
            MarkdownNode.BULLET_ITEM, MarkdownNode.ORDERED_ITEM, MarkdownNode.THEMATIC_BREAK));

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})(?:[ \\t]+(.*?))?(?:[ \\t]+#+)?[ \\t]*$");
    private static final Pattern THEMATIC_BREAK = Pattern.compile("^([-*_])(?:[ \\t]*\\1){2,}[ \\t]*$");
    private static final Pattern BULLET = Pattern.compile("^[-*+][ \\t]+(.*)$");
    private static final Pattern ORDERED = Pattern.compile("^(\\d{1,9})[.)][ \\t]+(.*)$");
    private static final Pattern DEFINITION = Pattern.compile("^\\[([^\\]]+)\\]:[ \\t]*(\\S+).*$");

    public final ArrayList blockTypes;
    public final InlineFactory inlineFactory;
    public final ArrayList processors;
    public final LinkedHashMap definitions = new LinkedHashMap();
    public final ArrayList<BlockHandler> blockHandlers = new ArrayList<>();
    public final BlockHandler rootHandler = new BlockHandler(new MarkdownDocument());
    /** The block the next line may continue; rootHandler when none is open. */
    public BlockHandler openBlock = rootHandler;
    private String fenceMarker;

    public LineParser(ArrayList blockTypes, InlineFactory inlineFactory, ArrayList processors) {
        this.blockTypes = blockTypes;
        this.inlineFactory = inlineFactory;
        this.processors = processors;
    }

    public final void parseLine(String line) {
        // Inside a fenced code block every line is kept as is until the closing fence.
        if (fenceMarker != null) {
            if (line.trim().startsWith(fenceMarker)) {
                finalizeBlock(openBlock);
            } else {
                openBlock.addLine(line);
            }
            return;
        }
        String text = line.trim();
        if (text.isEmpty()) {
            closeOpenBlock();
            return;
        }
        if (enabled(MarkdownNode.CODE_BLOCK) && (text.startsWith("```") || text.startsWith("~~~"))) {
            closeOpenBlock();
            fenceMarker = text.substring(0, 3);
            openBlock = addBlock(MarkdownNode.CODE_BLOCK);
            return;
        }
        Matcher m;
        if (enabled(MarkdownNode.HEADING) && (m = HEADING.matcher(text)).matches()) {
            closeOpenBlock();
            BlockHandler heading = addBlock(MarkdownNode.HEADING);
            heading.node.level = m.group(1).length();
            heading.addLine(m.group(2) == null ? "" : m.group(2));
            heading.open = false;
            return;
        }
        if (enabled(MarkdownNode.THEMATIC_BREAK) && THEMATIC_BREAK.matcher(text).matches()) {
            closeOpenBlock();
            addBlock(MarkdownNode.THEMATIC_BREAK).open = false;
            return;
        }
        if (enabled(MarkdownNode.BLOCK_QUOTE) && text.startsWith(">")) {
            if (openBlock.node.type != MarkdownNode.BLOCK_QUOTE) {
                closeOpenBlock();
                openBlock = addBlock(MarkdownNode.BLOCK_QUOTE);
            }
            openBlock.addLine(text.substring(1).trim());
            return;
        }
        if (enabled(MarkdownNode.BULLET_ITEM) && (m = BULLET.matcher(text)).matches()) {
            closeOpenBlock();
            openBlock = addBlock(MarkdownNode.BULLET_ITEM);
            openBlock.addLine(m.group(1));
            return;
        }
        if (enabled(MarkdownNode.ORDERED_ITEM) && (m = ORDERED.matcher(text)).matches()) {
            closeOpenBlock();
            openBlock = addBlock(MarkdownNode.ORDERED_ITEM);
            openBlock.node.level = Integer.parseInt(m.group(1));
            openBlock.addLine(m.group(2));
            return;
        }
        if (openBlock == rootHandler && (m = DEFINITION.matcher(text)).matches()) {
            String label = m.group(1).trim().toLowerCase(Locale.ROOT);
            // The first definition of a label wins.
            if (!definitions.containsKey(label)) {
                definitions.put(label, m.group(2));
            }
            return;
        }
        // Any other line continues the open paragraph, quote or list item, or starts a paragraph.
        if (openBlock == rootHandler) {
            openBlock = addBlock(MarkdownNode.PARAGRAPH);
        }
        openBlock.addLine(text);
    }

    /** Closes the given block and whatever block is still open; new lines then start afresh. */
    public final void finalizeBlock(BlockHandler block) {
        block.open = false;
        openBlock.open = false;
        openBlock = rootHandler;
        fenceMarker = null;
    }

    private void closeOpenBlock() {
        if (openBlock != rootHandler) {
            finalizeBlock(openBlock);
        }
    }

    private boolean enabled(int type) {
        return blockTypes == null || blockTypes.contains(type);
    }

    private BlockHandler addBlock(int type) {
        BlockHandler handler = new BlockHandler(new MarkdownNode(type));
        rootHandler.node.append(handler.node);
        blockHandlers.add(handler);
        return handler;
    }
}
