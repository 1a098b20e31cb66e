package com.pelverex.ai.service;

public class LiveStreamForegroundService {
    /** True while the live-stream foreground service runs. */
    public static volatile boolean isLive;
}
