package com.pelverex.ai.jobs;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverex.ai.R;
import com.pelverex.ai.ScreenEarphoneActivity;
import com.pelverex.ai.SpeakingPracticeActivity;
import com.pelverex.ai.SpeakingPracticeCallback;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

/**
 * AI chat and English speaking practice (AiChatClient's only caller): the screen earphone added
 * from the launcher (stubs/devices ScreenEarphone) -> "口语" -> what the recognizer hears is sent
 * after 1.5 s of quiet, and the stand-in's chat completion comes back as the partner's reply with
 * its translation. Azure is shadowed as in TranslationTest.
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class SpeakingPracticeTest extends JobTest {

    @Test
    public void whatIsSaidGetsAReplyBuiltFromIt() throws Exception {
        ScreenEarphoneActivity screen = ScreenEarphoneTest.openScreenEarphone(this);
        click(screen, R.id.btn_firmware_update);
        SpeakingPracticeActivity practice = follow(screen, SpeakingPracticeActivity.class);

        practice.recognizer.lastActivityMs = SystemClock.elapsedRealtime();
        new SpeakingPracticeCallback(practice, 0).onPartialResult("I went to the park");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ViewGroup bubbles = practice.findViewById(R.id.conversationContainer);
        await(() -> bubbleTexts(bubbles).stream().anyMatch(t -> t.contains("You said \"I went to the park\" (5 words)")), 10000);
        assertTrue(bubbleTexts(bubbles).toString(), bubbleTexts(bubbles).stream().anyMatch(t -> t.contains("I went to the park")));
    }

    static List<String> bubbleTexts(ViewGroup group) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof TextView) out.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return out;
    }
}
