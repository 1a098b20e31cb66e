package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.widget.ListView;
import android.widget.TextView;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.DialogueTranslationForegroundService;
import com.pelverex.ai.util.AppUtils;

import java.net.URI;
import java.util.Arrays;

import speech.locale.VoiceLocaleTable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * Dialogue translation from the earphone screen. The screen builds Azure's SpeechConfig for its
 * TTS in onCreate; on the JVM the SDK's native library can't load (its static block throws an
 * Error), so the SDK is shadowed to fail as an Exception, the failure the app itself handles.
 * The foreground service is not built: Azure recognition can't run on the JVM.
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class TranslationTest extends JobTest {

    @Before
    public void noOfflineDialogLeftOver() {
        AppUtils.networkDialog = null;
    }

    @Test
    public void dialogueTranslationFromTheEarphoneScreenStartsItsServiceWithTheLanguages() {
        online();
        DialogueTranslationActivity translation = openTranslation();
        assertEquals("AI耳机", ((TextView) translation.findViewById(R.id.dt_header_text)).getText().toString());
        assertStartedWith(translation, "cn", "en");
        Dialog latest = ShadowDialog.getLatestDialog();
        TextView title = latest == null ? null : latest.findViewById(R.id.tv_dialog_title);
        assertTrue("offline dialog while online", title == null || !"网络未连接".contentEquals(title.getText()));
    }

    @Test
    public void offlineTheTranslationScreenSaysSoAndStillStartsTheService() {
        DialogueTranslationActivity translation = openTranslation();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog != null && dialog.isShowing());
        assertEquals("网络未连接", ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        assertStartedWith(translation, "cn", "en");
    }

    @Test
    public void aLanguagePickedForTheFirstSideIsSentToTheRunningService() {
        online();
        DialogueTranslationActivity translation = openTranslation();
        assertStartedWith(translation, "cn", "en");
        while (shadowOf(translation.getApplication()).getNextStartedService() != null) {
            // the start requests of the screen's opening
        }
        translation.findViewById(2131363471).performClick();
        idle();
        ListView list = ShadowDialog.getLatestDialog().findViewById(2131362764);
        int pick = Arrays.asList(VoiceLocaleTable.getCodes()).indexOf("ja");
        list.performItemClick(list, pick, pick);
        idle();
        Intent update = shadowOf(translation.getApplication()).getNextStartedService();
        assertTrue("no update sent", update != null);
        assertEquals(DialogueTranslationForegroundService.ACTION_UPDATE_LANGUAGE, update.getAction());
        assertEquals("ja", update.getStringExtra("source_language"));
        assertEquals("en", update.getStringExtra("target_language"));
    }

    private DialogueTranslationActivity openTranslation() {
        AIEarphoneActivity earphone = EarphoneTest.openEarphoneScreen(this);
        tapOn(earphone, "对话翻译");
        return follow(earphone, DialogueTranslationActivity.class);
    }

    /** The service is not built: Azure recognition can't run on the JVM. Its start request is checked. */
    private static void assertStartedWith(DialogueTranslationActivity translation, String source, String target) {
        // Other services (the voice wake of the connected earphones) may have started before it.
        Intent service;
        do {
            service = shadowOf(translation.getApplication()).getNextStartedService();
            assertTrue("no service started", service != null);
        } while (!DialogueTranslationForegroundService.class.getName().equals(service.getComponent().getClassName()));
        assertEquals(DialogueTranslationForegroundService.ACTION_START, service.getAction());
        assertEquals(source, service.getStringExtra(DialogueTranslationForegroundService.EXTRA_SOURCE_LANGUAGE));
        assertEquals(target, service.getStringExtra(DialogueTranslationForegroundService.EXTRA_TARGET_LANGUAGE));
    }


    /** Azure's SpeechConfig without its native library: nothing loads, and making a config fails. */
    @Implements(SpeechConfig.class)
    public static class ShadowSpeechConfig {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static SpeechConfig fromEndpoint(URI endpoint, String key) {
            throw new IllegalStateException("Azure Speech's native library is not on the JVM");
        }
    }
}
