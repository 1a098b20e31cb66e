package com.pelverex.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelverex.ai.jobs.AppRunner;
import com.pelverex.ai.jobs.JobTest;
import com.pelverex.ai.service.ResultCacheManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The interpretation summary screen: a session's transcript is cached under its room and task,
 * the summary and mind map are asked for once, their replies are shown and cached, a session
 * whose summary and mind map are both cached opens without asking again, and a failed summary
 * request ends the wait. The AI requests are answered by the stand-in server, or fail with the
 * servers out of reach.
 */
public class SimultaneousSummaryActivityTest extends JobTest {

    private static final String HISTORY = "A: 他说 \"你好\"\nB: C:\\temp\tok";

    private SimultaneousSummaryActivity open(String room, String task) {
        waitForAppInit();
        Intent intent = new Intent(app(), SimultaneousSummaryActivity.class)
                .putExtra(SimultaneousSummaryActivity.EXTRA_ROOM_ID, room)
                .putExtra(SimultaneousSummaryActivity.EXTRA_TASK_ID, task)
                .putExtra(SimultaneousSummaryActivity.EXTRA_CHAT_HISTORY, HISTORY);
        SimultaneousSummaryActivity a = Robolectric.buildActivity(SimultaneousSummaryActivity.class, intent).setup().get();
        idle();
        return a;
    }


    @Test
    public void theTranscriptIsCachedUnderRoomAndTaskAndBothResultsAreAskedFor() throws Exception {
        SimultaneousSummaryActivity a = open("r1", "t1");
        assertEquals("simultaneous:r1:t1", a.cacheKey);
        assertEquals("AI 正在整理摘要...", a.statusText.getText().toString());
        JSONObject saved = new JSONObject(new ResultCacheManager(app()).getResult("simultaneous:r1:t1").label);
        assertEquals(HISTORY, saved.getString("chatHistory"));
    }

    @Test
    public void aFailedSummaryRequestEndsTheWaitWithNoSummary() throws Exception {
        SimultaneousSummaryActivity a;
        try (AutoCloseable none = AppRunner.serversOutOfReach()) {
            a = open("r1", "t1");
            await(() -> !a.summaryRequested, 20000);
        }
        assertEquals(2, a.currentTab);
        assertEquals("暂无摘要内容", a.contentText.getText().toString());
    }

    @Test
    public void bothRepliesAreCachedSoTheSessionReopensWithoutAsking() throws Exception {
        SimultaneousSummaryActivity a = open("r2", "t2");
        // the stand-in's summary and mind map, each built from the history
        await(() -> a.summaryText != null && a.mindMapJson != null && !a.mindMapJson.isEmpty(), 20000);
        assertTrue(a.summaryText, a.summaryText.contains("概览与背景"));

        SimultaneousSummaryActivity again = open("r2", "t2");
        assertFalse(again.summaryRequested);
        assertFalse(again.mindMapRequested);
        assertEquals(a.summaryText, again.summaryText);
        assertEquals(a.mindMapJson, again.mindMapJson);
    }
}
