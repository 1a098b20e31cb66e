/*
 * Local store of the health-test records (blood pressure, lipid, sugar, urine...): the whole list
 * is kept as one Gson JSON array in the health_records preferences. Records get a UUID id when
 * first stored; lists come back newest first.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.HealthTestRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Every method reads the whole list from preferences, and each change writes the whole list back,
 * so each call works on freshly parsed copies of the records.
 */
public final class HealthRecordStore {
    private static final String PREFS = "health_records";
    private static final String KEY = "records";
    /**
     * Static, so all instances share one lock, matching the one preferences file they all use;
     * synchronized is reentrant, so methods holding it can still call loadAll and saveAll.
     */
    private static final Object LOCK = new Object();

    private final SharedPreferences prefs;
    private final Gson gson = new Gson();

    public HealthRecordStore(Context context) {
        this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Both null, or equal. */
    public static boolean equalsSafe(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean matches(String a, String b) {
        return equalsSafe(a, b);
    }

    /** 全部记录（按存储顺序）。 */
    public ArrayList<HealthTestRecord> loadAll() {
        // Each call parses a new list, so editing a returned record changes nothing stored until
        // it is passed to replaceRecord or saveAll.
        synchronized (LOCK) {
            String json = prefs.getString(KEY, null);
            if (json == null || json.isEmpty()) {
                return new ArrayList<>();
            }
            try {
                ArrayList<HealthTestRecord> list = gson.fromJson(json,
                        new TypeToken<ArrayList<HealthTestRecord>>() { }.getType());
                return list != null ? list : new ArrayList<>();
            } catch (Exception e) {
                // Unreadable stored JSON is logged and read as an empty list; a save after that
                // writes over the stored value.
                Log.e("HealthRecordStore", "读取检测记录失败", e);
                return new ArrayList<>();
            }
        }
    }

    public ArrayList<HealthTestRecord> getAllRecords() {
        return loadAll();
    }

    public void saveAll(List<HealthTestRecord> records) {
        synchronized (LOCK) {
            // apply writes to disk in the background, but the in-memory preferences change at
            // once, so the next loadAll already sees the new list.
            prefs.edit().putString(KEY, gson.toJson(records)).apply();
        }
    }

    /** 新增一条记录，返回它的 id。 */
    public String insertRecord(HealthTestRecord record) {
        synchronized (LOCK) {
            // A missing or empty id gets a random UUID, and a test time of 0 becomes the current
            // time; the record object passed in is changed too.
            if (record.getId() == null || record.getId().isEmpty()) {
                record.setId(UUID.randomUUID().toString());
            }
            if (record.getTestTime() == 0) {
                record.setTestTime(System.currentTimeMillis());
            }
            ArrayList<HealthTestRecord> all = loadAll();
            // Appends without checking for a stored record with the same id.
            all.add(record);
            saveAll(all);
            return record.getId();
        }
    }

    public String save(HealthTestRecord record) {
        return upsertAndGetId(record);
    }

    public String add(HealthTestRecord record) {
        return insertRecord(record);
    }

    /** 同 id 的记录存在则替换，否则新增；返回 id。 */
    public String upsertAndGetId(HealthTestRecord record) {
        // Replace and insert run under one lock hold, so no other thread can store the same id in
        // between; a null id goes straight to insert.
        synchronized (LOCK) {
            if (record.getId() != null && replaceRecord(record)) {
                return record.getId();
            }
            return insertRecord(record);
        }
    }

    /** 用同 id 的新内容替换记录；没有这条记录时返回 false。 */
    public boolean replaceRecord(HealthTestRecord record) {
        synchronized (LOCK) {
            ArrayList<HealthTestRecord> all = loadAll();
            for (int i = 0; i < all.size(); i++) {
                // Only the first record with a matching id is replaced, by the whole new object.
                if (equalsSafe(all.get(i).getId(), record.getId())) {
                    all.set(i, record);
                    saveAll(all);
                    return true;
                }
            }
            return false;
        }
    }

    public boolean update(HealthTestRecord record) {
        return replaceRecord(record);
    }

    public boolean updateRecord(HealthTestRecord record) {
        return replaceRecord(record);
    }

    public HealthTestRecord findById(String id) {
        // A null id finds nothing, although equalsSafe elsewhere would match a stored null id.
        if (id == null) {
            return null;
        }
        for (HealthTestRecord record : loadAll()) {
            if (id.equals(record.getId())) {
                return record;
            }
        }
        return null;
    }

    public HealthTestRecord findRecord(String id) {
        return findById(id);
    }

    public HealthTestRecord getRecord(String id) {
        return findById(id);
    }

    public HealthTestRecord getRecordById(String id) {
        return findById(id);
    }

    /** 某人的全部记录，最新的在前。 */
    public ArrayList<HealthTestRecord> listByKey(String personId) {
        ArrayList<HealthTestRecord> result = new ArrayList<>();
        for (HealthTestRecord record : loadAll()) {
            // A null personId matches records whose personId is null.
            if (equalsSafe(record.getPersonId(), personId)) {
                result.add(record);
            }
        }
        // The sort is stable, so records with the same test time keep their stored order.
        result.sort((a, b) -> Long.compare(b.getTestTime(), a.getTestTime()));
        return result;
    }

    /** 删除某人的全部记录。 */
    public void removeByKey(String personId) {
        synchronized (LOCK) {
            ArrayList<HealthTestRecord> all = loadAll();
            Iterator<HealthTestRecord> it = all.iterator();
            while (it.hasNext()) {
                if (equalsSafe(it.next().getPersonId(), personId)) {
                    it.remove();
                }
            }
            // The list is written back even when nothing was removed.
            saveAll(all);
        }
    }

    /** 把 AI 报告 JSON 写进记录。 */
    public void updateAiReportJson(String recordId, String reportJson) {
        synchronized (LOCK) {
            // The lock is held across the find and the replace, so the report goes into the latest
            // stored copy; an unknown id is ignored.
            HealthTestRecord record = findById(recordId);
            if (record != null) {
                record.setReportJson(reportJson);
                replaceRecord(record);
            }
        }
    }

    public void updateRecordValue(String recordId, String reportJson) {
        updateAiReportJson(recordId, reportJson);
    }
}
