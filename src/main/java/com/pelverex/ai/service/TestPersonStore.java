/*
 * Keeps TestPerson records as one Gson JSON array under key person_list in the private preferences
 * file test_person_prefs. Every operation reads the whole list through loadAll, which sorts it
 * ascending by the long key from TimestampKeyExtractor(2), changes it in memory, and writes all of
 * it back through saveAll, which sorts again.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.TestPerson;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.app.AppCompatActivity;

// 工具类
// 人物信息本地持久化存储
// 基于SharedPreferences保存
public final class TestPersonStore {
    public final SharedPreferences prefs;
    public final Gson gson;

    public TestPersonStore(AppCompatActivity activity) {
        prefs = activity.getSharedPreferences("test_person_prefs", Context.MODE_PRIVATE);
        gson = new Gson();
    }

    public final void delete(String id) {
        if (id == null) {
            return;
        }
        // Removes only the first record with this id, and rewrites the list even when nothing
        // matched.
        List persons = loadAll();
        Iterator it = persons.iterator();
        while (it.hasNext()) {
            String personId = ((TestPerson) it.next()).getId();
            // Records whose id is null never match.
            if (personId == null ? false : personId.equals(id)) {
                it.remove();
                break;
            }
        }
        saveAll(persons);
    }

    public final TestPerson findById(String id) {
        if (id == null) {
            return null;
        }
        Iterator it = loadAll().iterator();
        while (it.hasNext()) {
            TestPerson person = (TestPerson) it.next();
            String uid = person.getId();
            if (uid == null ? false : uid.equals(id)) {
                return person;
            }
        }
        return null;
    }


    /**
     * Matches on name instead of id; a null key matches no record, because equals(null) is false.
     */
    public final TestPerson findByAltKey(String key) {
        Iterator it = loadAll().iterator();
        while (it.hasNext()) {
            TestPerson person = (TestPerson) it.next();
            String name = person.getName();
            if (name == null ? false : name.equals(key)) {
                return person;
            }
        }
        return null;
    }


    public final List loadAll() {
        // A missing key falls back to an empty JSON array.
        String local = prefs.getString("person_list", "[]");
        Type type = new TypeToken<List<TestPerson>>() {
        }.getType();
        List persons = gson.fromJson(local, type);
        // Gson returns null for stored text such as "null", and this turns it into an empty list.
        if (persons == null) {
            persons = new ArrayList();
        }
        Collections.sort(persons, Comparator.comparingLong(new TimestampKeyExtractor(2)));
        return persons;
    }

    public final void saveAll(List persons) {
        Collections.sort(persons, Comparator.comparingLong(new TimestampKeyExtractor(2)));
        // apply writes to disk asynchronously, but later reads from the same prefs object already
        // see the new value.
        prefs.edit().putString("person_list", gson.toJson(persons)).apply();
    }

    /**
     * Replaces the first record whose id equals the given id, with null matching null. If no
     * record matches, the person is not added and the list is saved unchanged.
     */
    public final void update(TestPerson person) {
        List persons = loadAll();
        for (int i = 0; i < persons.size(); i++) {
            String id1 = ((TestPerson) persons.get(i)).getId();
            String id2 = person.getId();
            if (id1 == null ? id2 == null : id1.equals(id2)) {
                persons.set(i, person);
                break;
            }
        }
        saveAll(persons);
    }
}
