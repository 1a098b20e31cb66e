/*
 * Two roles of the markdown renderer. As a parser setup (first constructor) it holds the block
 * kinds, the emphasis delimiter characters, the inline factory (in component) and the
 * post-processors. As a visitor (second constructor) it walks a parsed document: each node goes
 * to the handler registered for its type, or, without one, only its children are visited; the text
 * goes into the SpanTextBuilder kept in component.
 */
package common;

import java.util.List;
import java.util.Map;

import com.pelverex.ai.service.NodeHandlerMap;

import config.RenderConfiguration;
import node.MarkdownNode;
import render.RenderProps;
import render.SpanTextBuilder;
import support.ConfigHolder;

public final class MarkdownParts {
    public Object blockFactories;
    public Object delimiterProcessors;
    public Object postProcessors;
    public final Object component;

    public RenderConfiguration configuration;
    public RenderProps props;
    public Map handlers;
    public ConfigHolder blockSpacing;

    public MarkdownParts(Object blockFactories, Object delimiterProcessors, Object inlineFactory, Object postProcessors) {
        this.blockFactories = blockFactories;
        this.delimiterProcessors = delimiterProcessors;
        this.component = inlineFactory;
        this.postProcessors = postProcessors;
    }

    public MarkdownParts(RenderConfiguration configuration, RenderProps props, SpanTextBuilder builder,
                         Map handlers, ConfigHolder blockSpacing) {
        this.configuration = configuration;
        this.props = props;
        this.component = builder;
        this.handlers = handlers;
        this.blockSpacing = blockSpacing;
    }

    public final SpanTextBuilder builder() {
        return (SpanTextBuilder) component;
    }

    public final void visit(MarkdownNode node) {
        NodeHandlerMap.Handler handler = (NodeHandlerMap.Handler) handlers.get(node.type);
        if (handler != null) {
            handler.render(this, node);
        } else {
            visitChildren(node);
        }
        if (node.type == MarkdownNode.DOCUMENT) {
            props.clearAll();
        }
    }

    /** Visits the children in order; blocks get their spacing around them. */
    public final void visitChildren(MarkdownNode node) {
        List<MarkdownNode> children = node.children;
        for (int i = 0; i < children.size(); i++) {
            MarkdownNode child = children.get(i);
            if (child.isBlock()) {
                blockSpacing.blockStart(builder());
                visit(child);
                blockSpacing.blockEnd(builder(), child, i + 1 < children.size() ? children.get(i + 1) : null);
            } else {
                visit(child);
            }
        }
    }

    /** Sets each span over the text appended since start. */
    public final void setSpans(int start, Object... spans) {
        int end = builder().length();
        for (Object span : spans) {
            builder().setSpan(span, start, end);
        }
    }
}
