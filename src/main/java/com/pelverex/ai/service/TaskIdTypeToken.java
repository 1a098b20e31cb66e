/*
 * Gson type token capturing List<TaskIdEntry>, so a JSON array is read back as TaskIdEntry
 * objects.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class TaskIdTypeToken extends TypeToken<List<TaskIdEntry>> {
    final TaskIdManager outer;

    public TaskIdTypeToken(TaskIdManager taskIdManager) {
        this.outer = taskIdManager;
    }
}
