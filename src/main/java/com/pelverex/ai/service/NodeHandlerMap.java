/*
 * Node handlers of a markdown renderer by node type; plugins register theirs when the renderer is
 * built, a later registration replacing an earlier one.
 */
package com.pelverex.ai.service;

import java.util.HashMap;

import common.MarkdownParts;
import node.MarkdownNode;

public final class NodeHandlerMap {
    /** Renders one node (and usually its children) into the visitor's text. */
    public interface Handler {
        void render(MarkdownParts visitor, MarkdownNode node);
    }

    public final HashMap<Integer, Handler> handlers = new HashMap<>();

    public final void on(int nodeType, Handler handler) {
        handlers.put(nodeType, handler);
    }
}
