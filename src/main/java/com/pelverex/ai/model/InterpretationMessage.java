/*
 * One line of live speech translation for a room and task, with the speaker's role and the
 * original and translated text. The role and source fields are plain strings that are meant to
 * hold the constants below, but nothing enforces that.
 */
package com.pelverex.ai.model;

/**
 * 实时语音翻译消息（含我方 / 对方标记）
 */
public class InterpretationMessage {
    public String roomId;
    public String taskId;
    public String speakerRole;   // "self" | "remote"
    public String originalText;
    public String translatedText;
    /**
     * Set from the wall clock in milliseconds when the object is created, unless overwritten.
     */
    public long timestamp = System.currentTimeMillis();
    /** 来源：websocket / realtime */
    public String source;

    public static final String SOURCE_WEBSOCKET = "websocket";
    public static final String SOURCE_REALTIME = "realtime";

    public static final String ROLE_SELF = "self";
    public static final String ROLE_REMOTE = "remote";
}
