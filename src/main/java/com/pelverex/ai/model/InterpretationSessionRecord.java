/*
 * Snapshot of one translation session. startTime is taken at creation, endTime stays 0 until
 * assigned, and messages starts as an empty list.
 */
package com.pelverex.ai.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 实时语音翻译的一次完整会话快照。
 */
public class InterpretationSessionRecord {
    public String roomId;
    public String taskId;
    public long startTime = System.currentTimeMillis();
    public long endTime;
    public List<InterpretationMessage> messages = new ArrayList<>();
}
