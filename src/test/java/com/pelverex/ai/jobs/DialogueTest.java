package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.service.DialogueTranslationForegroundService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/**
 * Face-to-face dialogue translation: the screen talks in a room of its own on the stand-in; what
 * the other side says there (the room's transcription and translation of the audio it was sent)
 * shows on the screen. Azure's SDK can't load on the JVM (shadowed to fail as an Exception, as in
 * TranslationTest), so the screen's own recognition does not run.
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class DialogueTest extends JobTest {

    /** The room the screen opened: the newest voice room on the stand-in that no earlier test left. */
    private static String newRoom(StandInServer server, java.util.Set<String> earlier) throws InterruptedException {
        String[] room = new String[1];
        await(() -> (room[0] = server.social.rooms.keySet().stream().filter(k -> k.startsWith("voice_room_") && !earlier.contains(k)).reduce((a, b) -> b).orElse(null)) != null, 15000);
        return room[0];
    }

    @Test
    public void theOtherSideIsHeardThroughTheRoom() throws Exception {
        StandInServer server = StandInServer.start();
        java.util.Set<String> earlier = new java.util.HashSet<>(server.social.rooms.keySet()); // rooms of earlier tests
        AIEarphoneActivity earphone = EarphoneTest.openEarphoneScreen(this);
        tapOn(earphone, "对话翻译");
        DialogueTranslationActivity dialogue = follow(earphone, DialogueTranslationActivity.class);
        String room = newRoom(server, earlier);

        WebSocket other = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://www.voiceroom.example:8080/ws/voice/room/" + room + "?deviceToken=13900000901&userId=user_13900000901").build(),
                new WebSocketListener() { });
        await(() -> server.social.roomSocketOf(room, "user_13900000901") != null, 15000);
        byte[] pcm = new byte[6400];
        for (int i = 0; i < 3200; i++) {
            short v = (short) (4000 * Math.sin(i * 2 * Math.PI / 40));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        other.send("{\"type\":\"audio_data\",\"roomId\":\"" + room + "\",\"fromUserId\":\"user_13900000901\",\"audioData\":\""
                + java.util.Base64.getEncoder().encodeToString(pcm) + "\",\"codec\":\"PCM\",\"sampleRate\":16000,\"channels\":1,\"frameSize\":200,\"seq\":1}");
        await(() -> InvitationTest.texts(dialogue.getWindow().getDecorView()).stream()
                .anyMatch(t -> t.contains("收到语音: user_13900000901: [200 毫秒语音，平均幅度 2540]")), 15000);
        assertTrue(InvitationTest.texts(dialogue.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("用户 user_13900000901 加入房间")));
        other.cancel();
    }

    /** Closing the screen closes its room socket, so no connection stays behind after it. */
    @Test
    public void closingTheScreenLeavesNoRoomSocket() throws Exception {
        StandInServer server = StandInServer.start();
        java.util.Set<String> earlier = new java.util.HashSet<>(server.social.rooms.keySet()); // rooms of earlier tests
        AIEarphoneActivity earphone = EarphoneTest.openEarphoneScreen(this);
        tapOn(earphone, "对话翻译");
        org.robolectric.android.controller.ActivityController<DialogueTranslationActivity> screen =
                followed(earphone, DialogueTranslationActivity.class);
        String room = newRoom(server, earlier);
        await(() -> server.social.roomSocketOf(room, "user_device_token_temp") != null, 15000);

        click(screen.get(), R.id.iv_back);
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
        await(() -> server.social.roomSocketOf(room, "user_device_token_temp") == null, 15000);
    }

    /**
     * A translated sentence, announced by the service's result event as it announces Azure's
     * results, shows on the screen and stays in the history tab.
     */
    @Test
    public void aTranslatedSentenceIsKeptInTheHistory() throws Exception {
        AIEarphoneActivity earphone = EarphoneTest.openEarphoneScreen(this);
        tapOn(earphone, "对话翻译");
        DialogueTranslationActivity dialogue = follow(earphone, DialogueTranslationActivity.class);
        app().sendBroadcast(new Intent(DialogueTranslationForegroundService.ACTION_TRANSLATION_EVENT).setPackage(app().getPackageName())
                .putExtra("event_type", "result").putExtra("text", "我们几点出发")
                .putExtra("translation", "When do we leave").putExtra("status", "translation"));
        idle();
        assertEquals("When do we leave", dialogue.targetTextView.getText().toString());

        click(dialogue, 2131363246); // the history tab
        java.util.List<String> shown = shownTexts(dialogue.historyList);
        assertTrue(shown.toString(), shown.contains("我们几点出发") && shown.contains("When do we leave"));
    }
}
