/*
 * Gson type token capturing List<TestPerson>, letting Gson rebuild a stored JSON array as
 * TestPerson objects instead of generic maps.
 */
package com.pelverex.ai.service;

import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.TestPerson;

import java.util.List;

class TestPersonTypeToken extends TypeToken<List<TestPerson>> {
    final TestPersonStore outer;

    public TestPersonTypeToken(TestPersonStore testPersonStore) {
        this.outer = testPersonStore;
    }
}
