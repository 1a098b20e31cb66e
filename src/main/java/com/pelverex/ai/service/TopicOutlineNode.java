/*
 * Holds one node of a topic outline as public fields. It also renders a Gson tree, whose objects
 * carry a Title string and a Topic array of children, as an indented bulleted text outline.
 */
package com.pelverex.ai.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * 话题大纲节点。
 */
public final class TopicOutlineNode {
    public String category;
    public String label;
    public long timestamp;
    public String summary;
    public String detail;
    public String id;
    public String source;
    public int level;
    public int priority;

    /** 将 Title/Topic 树递归展开为按层级缩进的列表文本。 */
    public static void appendOutline(JsonObject node, StringBuilder sb, int depth) {
        if (node.has("Title") && !node.get("Title").isJsonNull()) {
            String title = node.get("Title").getAsString();
            // Two spaces per level, so a root title starts at column zero and a grandchild line
            // starts with four spaces.
            for (int i = 0; i < depth; i++) sb.append("  ");
            sb.append("• ").append(title).append("\n");
        }
        // Array entries that are not objects are skipped. A node with no Title still recurses, so
        // its children still indent by their depth.
        if (node.has("Topic") && node.get("Topic").isJsonArray()) {
            for (JsonElement el : node.get("Topic").getAsJsonArray()) {
                if (el.isJsonObject()) {
                    appendOutline(el.getAsJsonObject(), sb, depth + 1);
                }
            }
        }
    }

}
