/*
 * Checks that DecodeLd maps the battery message's level index to a percentage. It feeds in a Type
 * "3" JSON payload and captures what decode reports.
 */
package com.melnovel.melnovel.platforms.ld;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertEquals;

import com.melnovel.melnovel.core.interfaces.DecodeInterface;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The Ld meter's battery message: Type "3" with a level BATT that picks from 0, 5, 20, 90, 100. */
@RunWith(AppRunner.class)
public class DecodeLdTest {

    @Test
    public void theHighestBatteryLevelReadsAsFull() {
        // A one-element array lets the anonymous callback hand the decoded map back to the test.
        Object[] out = new Object[1];
        // BATT "4" is the top index of the five levels, so it should map to "100".
        new DecodeLd("{\"Type\":\"3\",\"BATT\":\"4\"}".getBytes(StandardCharsets.UTF_8))
                .decode(new DecodeInterface() {
                    @Override
                    public void onDecode(Object data) {
                        out[0] = data;
                    }
                });
        // The map is read as soon as decode returns, so the test relies on onDecode being called
        // before then.
        assertEquals("100", ((Map<?, ?>) out[0]).get("battery"));
    }
}
