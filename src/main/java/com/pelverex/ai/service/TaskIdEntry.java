/*
 * Gson-serialised cache entry that records only a task id.
 */
package com.pelverex.ai.service;

public final class TaskIdEntry {
    public String taskId;
}
