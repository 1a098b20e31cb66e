/*
 * A music-creation task as the server reports it (create and status replies): id, status, stage,
 * duration, audio URL, lyrics and error fields. NetworkUtils.parseMusicTask fills it.
 */
package com.pelverex.ai.service;

public final class MusicTask {
    public long taskId;
    public String status;
    public String stage;
    public int duration;
    public String audioUrl;
    public String lyrics;
    public String error;
    public String errorCode;
    public String errorDetail;
}
