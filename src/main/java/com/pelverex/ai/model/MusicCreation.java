/*
 * Holds one AI music generation record as mutable public fields with non-null defaults, and
 * derives display facts from them. Type and status are compared with the constant first, so a null
 * or unrecognised value reads as not vocal, not processing and not failed rather than throwing.
 * The duration and local-file checks fall back instead of failing. The effective duration uses the
 * actual length once it is positive. A local file is reported only when the path is non-blank and
 * the file exists and has content.
 */
package com.pelverex.ai.model;

import java.io.File;

/**
 * AI 音乐创作记录。
 */
public class MusicCreation {
    public static final String TYPE_INSTRUMENTAL = "instrumental";
    public static final String TYPE_VOCAL = "vocal";

    public static final String STATUS_PROCESSING = "processing";
    public static final String STATUS_SUCCESS = "success";
    public static final String STATUS_FAILED = "failed";

    public static final String LANG_CHINESE = "Chinese";
    public static final String LANG_ENGLISH = "English";
    public static final String LANG_CANTONESE = "Cantonese";

    /** 本地主键 */
    public String localId = "";
    /** 服务端 id */
    public long serverId = 0L;
    /** 歌曲标题 */
    public String title = "";
    /** 类型：instrumental / vocal */
    public String type = TYPE_INSTRUMENTAL;
    /** 风格描述 */
    public String style = "";
    /** 音乐语言 */
    public String language = LANG_CHINESE;
    /** 请求时长 */
    public int requestDuration = 60;
    /** 实际时长 */
    public int actualDuration = 0;
    /** AI 提示词 */
    public String prompt = "";
    /** 原始歌词 */
    public String lyrics = "";
    /** 结果歌词 */
    public String resultLyrics = "";
    /** 状态 */
    public String status = STATUS_PROCESSING;
    /** 当前阶段提示文案 */
    public String stage = "";
    /** 错误码 */
    public String errorCode = "";
    /** 错误详情 */
    public String errorDetail = "";
    /** 远程音频 URL */
    public String audioUrl = "";
    /** 本地下载路径 */
    public String localPath = "";
    /** 错误信息 */
    public String error = "";
    /** 创建时间戳 */
    public long createdAt = 0L;

    /** 有效时长：优先 actualDuration，否则 requestDuration */
    public final int getEffectiveDuration() {
        // Any actualDuration of zero or below counts as unknown, so actual 0 with request 60 gives
        // 60, while actual 45 gives 45.
        return (actualDuration > 0) ? actualDuration : requestDuration;
    }

    /** 是否已下载到本地 */
    public final boolean hasLocalFile() {
        // getLocalFile returns null for a null or blank path, so an empty localPath gives false
        // without touching the file system.
        File f = getLocalFile();
        // A zero-length file, such as one created before its content was written, still reports
        // false.
        return f != null && f.exists() && f.length() > 0;
    }

    public final boolean isVocal() {
        return TYPE_VOCAL.equals(type);
    }

    public final boolean isProcessing() {
        return STATUS_PROCESSING.equals(status);
    }

    public final boolean isFailed() {
        return STATUS_FAILED.equals(status);
    }

    /** 远程音频链接是否已过期（创建超过 24 小时） */
    public final boolean isAudioUrlExpired() {
        return System.currentTimeMillis() - createdAt > 24L * 60 * 60 * 1000;
    }

    public final File getLocalFile() {
        // trim() makes a whitespace-only path count as absent, but a non-blank path is used
        // untrimmed, exactly as stored.
        if (localPath == null || localPath.trim().isEmpty()) return null;
        return new File(localPath);
    }
}
