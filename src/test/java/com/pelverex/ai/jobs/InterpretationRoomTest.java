package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.SimultaneousInterpretationActivity;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import standin.server.StandInServer;

/**
 * Simultaneous interpretation from the earphone screen, logged in (password login, background
 * online service allowed) and online: the screen makes its room on the stand-in as the user; its
 * invite dialog, with no friend online yet, says so, and once the friend is online 刷新好友 lists
 * the friend in its place. Starting
 * runs the user's own speech up to Azure's SDK, whose failure (shadowed as in TranslationTest)
 * leaves translation off; a second member's speech comes through the room's transcription and
 * translation.
 */
@Config(shadows = TranslationTest.ShadowSpeechConfig.class,
        instrumentedPackages = "com.microsoft.cognitiveservices.speech")
public class InterpretationRoomTest extends JobTest {

    @Test
    public void theRoomTranslatesTheOtherMember() throws Exception {
        loggedInLauncher(true);
        online();
        int skip = requestLog().size();
        AIEarphoneActivity earphone = EarphoneTest.openEarphoneScreen(this);
        tapOn(earphone, "同声传译");
        SimultaneousInterpretationActivity si = follow(earphone, SimultaneousInterpretationActivity.class);
        StandInServer server = StandInServer.start();
        await(() -> si.roomId != null && server.social.roomSocketOf(si.roomId, "user_" + USER_PHONE) != null, 15000);
        assertEquals("wss", server.social.roomSocketOf(si.roomId, "user_" + USER_PHONE).request.scheme); // the device token goes over TLS

        tapOn(si, "邀请加入"); // no friend online yet
        android.view.Window invite = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow();
        await(() -> seen(invite.getDecorView()).contains("暂无在线好友"), 15000);
        assertTrue(seen(invite.getDecorView()).contains("让对方打开 App 并保持在线"));
        WebSocket friendOnline = InvitationTest.friendOnline(new java.util.ArrayList<>()); // the friend comes online
        tapOn(invite, "刷新好友");
        await(() -> seen(invite.getDecorView()).contains("user_" + InvitationTest.FRIEND), 15000);
        assertFalse(seen(invite.getDecorView()).contains("暂无在线好友"));
        friendOnline.cancel();
        tapOn(invite, "取消");
        String requests = logged(skip, "").toString();
        assertTrue(requests, requests.contains("POST https://www.voiceroom.example:8080/api/voice/room/create "));
        assertTrue(requests, requests.contains("GET https://chat-server.example:8080/api/online/list?"));

        tapOn(si, "开始翻译"); // the SDK can't start
        assertFalse(si.translating);
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), ShadowToast.getTextOfLatestToast() == null);

        InvitationTest.asFriend("http://www.voiceroom.example:8080/api/voice/room/join", "{\"roomId\":\"" + si.roomId + "\",\"userId\":\"user_" + InvitationTest.FRIEND + "\"}");
        WebSocket other = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://www.voiceroom.example:8080/ws/voice/room/" + si.roomId + "?deviceToken=" + InvitationTest.FRIEND + "&userId=user_" + InvitationTest.FRIEND).build(),
                new WebSocketListener() { });
        await(() -> server.social.roomSocketOf(si.roomId, "user_" + InvitationTest.FRIEND) != null, 15000);
        byte[] pcm = new byte[3200];
        for (int i = 0; i < 1600; i++) {
            short v = (short) (8000 * Math.sin(i * 2 * Math.PI / 32));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        other.send("{\"type\":\"audio_data\",\"roomId\":\"" + si.roomId + "\",\"fromUserId\":\"user_" + InvitationTest.FRIEND + "\",\"audioData\":\""
                + java.util.Base64.getEncoder().encodeToString(pcm) + "\",\"codec\":\"PCM\",\"sampleRate\":16000,\"channels\":1,\"frameSize\":100,\"seq\":1}");
        await(() -> InvitationTest.texts(si.getWindow().getDecorView()).contains("[100 ms of speech, mean level 5076]"), 15000);
        other.cancel();
        tapOn(si, "关闭");
        assertTrue(si.isFinishing());
    }
}
