/*
 * Keeps a JSON list of TaskIdEntry objects in SharedPreferences under cached_task_ids, with the
 * newest first. Caching an id again moves it to the front.
 */
package com.pelverex.ai.service;

import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TaskIdManager {
    public Gson gson;
    public SharedPreferences prefs;

    /**
     * gson and prefs are not set here, so both must be assigned before this is called. url is only
     * logged.
     */
    public final void cacheTaskId(String taskId, String url) {
        TaskIdEntry taskIdEntry;
        Log.i("TaskIdManager", "缓存TaskId: " + taskId + ", URL: " + url);
        // A missing key reads as an empty JSON array, and a null parse result becomes an empty
        // list.
        String string = this.prefs.getString("cached_task_ids", "[]");
        Type type = new TypeToken<List<TaskIdEntry>>() {
        }.getType();
        List entries = (List) this.gson.fromJson(string, type);
        if (entries == null) {
            entries = new ArrayList();
        }
        Iterator it = entries.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            TaskIdEntry existing = (TaskIdEntry) it.next();
            if (existing.taskId.equals(taskId)) {
                Log.i("TaskIdManager", "TaskId已存在，更新缓存");
                // Only the first match is removed, and the loop stops at once, so the iterator is
                // never advanced after the list changes.
                entries.remove(existing);
                break;
            }
        }
        taskIdEntry = new TaskIdEntry();
        taskIdEntry.taskId = taskId;
        System.currentTimeMillis();
        entries.add(0, taskIdEntry);
        androidx.recyclerview.widget.TextHelpers.k(this.prefs, "cached_task_ids", this.gson.toJson(entries));
    }
}
