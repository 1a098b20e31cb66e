/*
 * Holds one recognition session: a fixed key, type and creation time, plus mutable summary, title,
 * flags and task details.
 */
package com.pelverex.ai.service;

import java.util.ArrayList;

public final class RecognitionSession {
    public final long createdAt;
    public boolean hasSummary;
    public final ArrayList items = new ArrayList();
    public final String key;
    public long lastAccessAt;
    public boolean isPinned;
    public boolean isSaved;
    public String summary;
    public String title;
    public final String type;
    public String taskId;
    public String fileName;
    public String url;
    public int version;
    public long updateTime;
    /** Connection diagnostics: when the GATT link came up (0 until then). */
    public long connectedAt;

    public RecognitionSession(String key, String type, long createdAt) {
        this.version = -32768;
        this.key = key;
        this.type = type;
        this.createdAt = createdAt;
        // lastAccessAt starts equal to createdAt, so a new session counts as accessed when it is
        // created.
        this.lastAccessAt = createdAt;
    }
}
