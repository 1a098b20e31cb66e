package com.pelverex.ai.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.RoomEventListener;
import com.pelverex.ai.SimultaneousInterpretationActivity;
import com.pelverex.ai.SimultaneousSummaryActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * The interpretation summary: on the earphone's simultaneous interpretation screen two sentences
 * are recognized and translated (delivered through the screen's own recognizer listener, as the
 * Azure session would), then "AI总结" opens the summary screen, which shows the AI's sections
 * built from them. Azure is shadowed as in TranslationTest.
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class InterpretationSummaryTest extends JobTest {

    @Test
    public void theTranslatedSentencesAreSummarized() throws Exception {
        AIEarphoneActivity earphone = EarphoneTest.openEarphoneScreen(this);
        tapOn(earphone, "同声传译");
        SimultaneousInterpretationActivity si = follow(earphone, SimultaneousInterpretationActivity.class);
        RoomEventListener recognizer = new RoomEventListener(si, 6);
        recognizer.onTranslated("我们明天上午十点开会", "We meet at ten tomorrow morning", "translation");
        recognizer.onTranslated("请准备季度报告", "Please prepare the quarterly report", "translation");
        idle();

        tapOn(si, "AI总结");
        SimultaneousSummaryActivity summary = follow(si, SimultaneousSummaryActivity.class);
        for (int i = 0; i < 40 && summary.summaryText == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(50);
        }
        String shown = ((TextView) summary.findViewById(R.id.text_content)).getText().toString();
        assertTrue(shown, shown.contains("概览与背景") && shown.contains("我们明天上午十点开会"));
    }
}
