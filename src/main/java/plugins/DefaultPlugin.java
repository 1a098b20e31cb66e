/*
 * The renderer's core plugin: handlers for every node type the parser builds (text, emphasis,
 * code, links, headings, quotes, list items, code blocks and thematic breaks).
 */
package plugins;

import android.graphics.Typeface;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.LeadingMarginSpan;
import android.text.style.QuoteSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.text.style.URLSpan;

import com.pelverex.ai.service.NodeHandlerMap;

import config.RenderConfiguration;
import node.MarkdownNode;
import render.RenderPlugin;

/**
 * Registers a handler for each listed node type on the map. Most handlers note the builder's
 * length as start, append their own text or visit the children, then hand start to setSpans, so
 * the spans cover just the text produced in between, nested content included. TEXT and SOFT_BREAK
 * only append. The lambdas hold cfg, so its colours, sizes and indent are read each time a node is
 * rendered.
 */
public final class DefaultPlugin implements RenderPlugin {

    @Override
    public void configureHandlers(NodeHandlerMap map, RenderConfiguration cfg) {
        map.on(MarkdownNode.TEXT, (v, n) -> v.builder().append(n.literal));
        map.on(MarkdownNode.SOFT_BREAK, (v, n) -> v.builder().append("\n"));
        map.on(MarkdownNode.STRONG, (v, n) -> {
            // Taken before visiting children, so spans set by inner nodes sit inside this bold
            // range.
            int start = v.builder().length();
            v.visitChildren(n);
            v.setSpans(start, new StyleSpan(Typeface.BOLD));
        });
        map.on(MarkdownNode.EMPHASIS, (v, n) -> {
            int start = v.builder().length();
            v.visitChildren(n);
            v.setSpans(start, new StyleSpan(Typeface.ITALIC));
        });
        map.on(MarkdownNode.STRIKETHROUGH, (v, n) -> {
            int start = v.builder().length();
            v.visitChildren(n);
            v.setSpans(start, new StrikethroughSpan());
        });
        map.on(MarkdownNode.CODE, (v, n) -> {
            int start = v.builder().length();
            v.builder().append(n.literal);
            // Inline code appends its literal itself instead of visiting children, then sets
            // monospace and background together over it.
            v.setSpans(start, new TypefaceSpan("monospace"), new BackgroundColorSpan(cfg.codeBackgroundColor));
        });
        map.on(MarkdownNode.LINK, (v, n) -> {
            int start = v.builder().length();
            v.visitChildren(n);
            v.setSpans(start, new URLSpan(n.destination));
        });
        map.on(MarkdownNode.HEADING, (v, n) -> {
            int start = v.builder().length();
            v.visitChildren(n);
            // Level is clamped to 1-6 before indexing, so headingSizes needs six entries; level 0
            // uses index 0 and level 9 uses index 5.
            float size = cfg.headingSizes[Math.max(1, Math.min(6, n.level)) - 1];
            v.setSpans(start, new RelativeSizeSpan(size), new StyleSpan(Typeface.BOLD));
        });
        map.on(MarkdownNode.BLOCK_QUOTE, (v, n) -> {
            int start = v.builder().length();
            v.visitChildren(n);
            v.setSpans(start, new QuoteSpan(cfg.quoteColor));
        });
        map.on(MarkdownNode.BULLET_ITEM, (v, n) -> {
            int start = v.builder().length();
            v.builder().append("\u2022 ");
            v.visitChildren(n);
            // The first line is indented by half of listIndent and later lines by all of it: with
            // 40, the bullet line starts at 20 and wrapped lines at 40.
            v.setSpans(start, new LeadingMarginSpan.Standard(cfg.listIndent / 2, cfg.listIndent));
        });
        map.on(MarkdownNode.ORDERED_ITEM, (v, n) -> {
            int start = v.builder().length();
            // The item's level is printed as its number, so level 3 gives "3. ".
            v.builder().append(n.level + ". ");
            v.visitChildren(n);
            v.setSpans(start, new LeadingMarginSpan.Standard(cfg.listIndent / 2, cfg.listIndent));
        });
        map.on(MarkdownNode.CODE_BLOCK, (v, n) -> {
            int start = v.builder().length();
            // A null literal appends nothing, so the spans cover an empty range.
            v.builder().append(n.literal == null ? "" : n.literal);
            v.setSpans(start, new TypefaceSpan("monospace"), new BackgroundColorSpan(cfg.codeBackgroundColor));
        });
        map.on(MarkdownNode.THEMATIC_BREAK, (v, n) -> {
            int start = v.builder().length();
            v.builder().append("\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500\u2500");
            // The colour span covers only the appended rule characters.
            v.setSpans(start, new ForegroundColorSpan(cfg.breakColor));
        });
    }
}
