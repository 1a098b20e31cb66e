package com.pelverex.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;

import com.pelverex.ai.jobs.JobTest;
import com.pelverex.ai.jobs.TranslationTest;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * Speaking practice turns: recognized speech is collected and sent to the model as one user turn
 * once the user has been quiet for 1.5 s (IDLE_MS), or 10 s (MAX_UTTERANCE_MS) after the turn's
 * first words even without a pause; results arriving while a reply is awaited are dropped. The
 * recognizer's capture loop is not run: the tests stamp its lastActivityMs where it would. Azure's
 * SDK is shadowed as in TranslationTest.
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class SpeakingPracticeActivityTest extends JobTest {

    private SpeakingPracticeActivity open() {
        SpeakingPracticeActivity a = launch(SpeakingPracticeActivity.class);
        return a;
    }

    /** The recognizer hears sound now and reports the text of a partial result. */
    private void heard(SpeakingPracticeActivity a, SpeakingPracticeCallback recognizer, String text) {
        a.recognizer.lastActivityMs = SystemClock.elapsedRealtime();
        recognizer.onPartialResult(text);
        idle();
    }

    private void pass(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last user turn sent ("" before any); the stand-in's reply may already follow it. */
    private static String lastUserTurn(SpeakingPracticeActivity a) {
        for (int i = a.llmHistory.size() - 1; i >= 0; i--) {
            if (a.llmHistory.get(i).startsWith("user: ")) return a.llmHistory.get(i);
        }
        return "";
    }

    @Test
    public void speechIsSentAsOneTurnAfterAQuietSecondAndAHalf() {
        SpeakingPracticeActivity a = open();
        SpeakingPracticeCallback recognizer = new SpeakingPracticeCallback(a, 0);
        int shown = a.messages.size();

        heard(a, recognizer, "I went");
        pass(1000);
        heard(a, recognizer, " to school ");
        assertEquals("I went to school", a.speechBuffer.toString());

        pass(1499);
        assertEquals("sent before 1.5 s of quiet", shown, a.messages.size());

        pass(1);
        assertEquals("user: I went to school", lastUserTurn(a));
        assertEquals("I went to school", a.messages.get(shown).text);
        assertEquals(0, a.speechBuffer.length());
    }

    @Test
    public void whatIsHeardWhileAReplyIsAwaitedIsDropped() {
        SpeakingPracticeActivity a = open();
        SpeakingPracticeCallback recognizer = new SpeakingPracticeCallback(a, 0);
        a.awaitingReply = true;
        heard(a, recognizer, "and then");
        recognizer.onFinalResult("and then");
        idle();
        assertEquals(0, a.speechBuffer.length());
    }

    @Test
    public void aTurnWithoutPausesIsSentTenSecondsAfterItsFirstWords() {
        SpeakingPracticeActivity a = open();
        SpeakingPracticeCallback recognizer = new SpeakingPracticeCallback(a, 0);
        heard(a, recognizer, "so my day was long");
        long start = SystemClock.elapsedRealtime();
        String before = lastUserTurn(a);

        // Sound goes on without a pause and without new text.
        while (SystemClock.elapsedRealtime() - start < 9900) {
            a.recognizer.lastActivityMs = SystemClock.elapsedRealtime();
            pass(100);
            assertEquals("sent before 10 s", before, lastUserTurn(a));
        }
        while (SystemClock.elapsedRealtime() - start < 11600 && before.equals(lastUserTurn(a))) {
            a.recognizer.lastActivityMs = SystemClock.elapsedRealtime();
            pass(100);
        }
        assertEquals("user: so my day was long", lastUserTurn(a));
    }

    @Test
    public void anEmptyResultAsksAgainAndSendsNothing() {
        SpeakingPracticeActivity a = open();
        SpeakingPracticeCallback recognizer = new SpeakingPracticeCallback(a, 0);
        int history = a.llmHistory.size();
        heard(a, recognizer, "   ");
        assertEquals("没听清，再说一次？", a.statusText.getText().toString());
        pass(3000);
        assertEquals(0, a.speechBuffer.length());
        assertFalse(a.awaitingReply);
        assertEquals(history, a.llmHistory.size());
    }
}
