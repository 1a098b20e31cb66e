package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.AIEarphoneActivity;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.FriendListActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.SpeakDoubleActivity;
import com.pelverex.ai.service.App;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import standin.server.AccountRoutes;
import standin.server.StandInServer;

/**
 * Room invitations between the app's user and a second user, who is a second client of the
 * stand-in: a presence socket of its own, and the same message/push and voice-room calls.
 */
public class InvitationTest extends JobTest {
    static final String FRIEND = "13900000801";
    final List<String> friendHears = new CopyOnWriteArrayList<>();
    WebSocket friendSocket;

    /** The second user online: its presence socket, as its app would open it. */
    void friendOnline() throws Exception {
        friendSocket = friendOnline(friendHears);
    }

    /** The second user logged in and online; what its presence socket hears goes to hears. */
    static WebSocket friendOnline(List<String> hears) throws Exception {
        StandInServer.start().social.logIn(FRIEND, "小北");
        WebSocket socket = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://chat-server.example:8080/ws/user/online?deviceToken=" + FRIEND + "&userId=user_" + FRIEND + "&deviceId=" + FRIEND).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        hears.add(text);
                    }
                });
        await(() -> AccountRoutes.online.containsKey(FRIEND), 10000);
        return socket;
    }

    @After
    public void friendOffline() {
        if (friendSocket != null) friendSocket.cancel();
    }

    /** A call of the second user's app (X-Device-Token: its phone). */
    static String asFriend(String path, String json) throws Exception {
        Request.Builder b = new Request.Builder().url(path)
                .post(okhttp3.RequestBody.create(json, okhttp3.MediaType.parse("application/json")))
                .header("X-Device-Token", FRIEND);
        try (okhttp3.Response r = new OkHttpClient().newCall(b.build()).execute()) {
            return r.body().string();
        }
    }

    private Dialog invitedBy(String roomId) throws Exception {
        asFriend("http://chat-server.example:8080/api/push/send", "{\"targetUserId\":\"user_" + USER_PHONE + "\",\"content\":\"邀请您加入对讲房间\","
                + "\"data\":{\"roomId\":\"" + roomId + "\",\"inviterId\":\"user_" + FRIEND + "\",\"roomType\":\"speak_double\",\"messageType\":\"room_invitation\"}}");
        Dialog[] shown = new Dialog[1];
        await(() -> (shown[0] = ShadowDialog.getLatestDialog()) != null && shown[0].isShowing() && shown[0].findViewById(R.id.btn_accept) != null, 15000);
        assertEquals("user_" + FRIEND, ((TextView) shown[0].findViewById(R.id.tv_inviter_name)).getText().toString());
        return shown[0];
    }

    @Test
    public void anInvitationIsRejectedThenAnotherAcceptedIntoTheCall() throws Exception {
        friendOnline();
        DeviceSelectActivity launcher = loggedInLauncher(true);
        await(() -> AccountRoutes.online.containsKey(USER_PHONE), 15000);

        Dialog invitation = invitedBy("room_none");
        invitation.findViewById(R.id.btn_reject).performClick();
        assertFalse(invitation.isShowing());
        await(() -> friendHears.stream().anyMatch(m -> m.contains("room_invitation_response") && m.contains("\"accepted\":false")), 15000);

        String created = asFriend("http://www.voiceroom.example:8080/api/voice/room/create", "{\"roomName\":\"通话房间\",\"taskId\":\"t\",\"userId\":\"user_" + FRIEND + "\",\"maxMembers\":2}");
        String roomId = new org.json.JSONObject(created).getJSONObject("data").getString("roomId");
        // the earphones are connected (the app's own step after a connect)
        App.getInstance().setSelectedBluetoothDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("A4:C1:38:00:00:08"));
        invitedBy(roomId).findViewById(R.id.btn_accept).performClick();
        await(() -> friendHears.stream().anyMatch(m -> m.contains("room_invitation_response") && m.contains("\"accepted\":true")), 15000);
        Intent call = shadowOf((android.app.Application) app()).getNextStartedActivity();
        assertEquals(SpeakDoubleActivity.class.getName(), call.getComponent().getClassName());
        assertEquals(roomId, call.getStringExtra("ROOM_ID"));
    }

    /** A logged-in start with an online friend: the earphone screen's friend list, the friend shown. */
    private FriendListActivity friendListWithAnOnlineFriend() throws Exception {
        friendOnline();
        StandInServer server = StandInServer.start();
        synchronized (server.lock) {
            server.social.friends.computeIfAbsent(USER_PHONE, k -> new java.util.LinkedHashSet<>()).add(FRIEND);
            server.social.friends.computeIfAbsent(FRIEND, k -> new java.util.LinkedHashSet<>()).add(USER_PHONE);
        }
        DeviceSelectActivity launcher = loggedInLauncher(true);
        click(launcher, R.id.btn_ai_earphone);
        ConnectDeviceActivity connect = follow(launcher, ConnectDeviceActivity.class);
        App.getInstance().setEquipmentKind(8);
        connect.navigateByEquipmentKind();
        idle();
        AIEarphoneActivity earphone = follow(connect, AIEarphoneActivity.class);
        tapOn(earphone, "好友");
        FriendListActivity friends = follow(earphone, FriendListActivity.class);
        RecyclerView list = friends.findViewById(R.id.rv_friends);
        await(() -> shownTexts(list).contains("小北"), 15000);
        return friends;
    }

    /** Friend list -> call an online friend: the room is made, the friend invited, the call screen in the call. */
    private SpeakDoubleActivity callFromTheFriendList() throws Exception {
        FriendListActivity friends = friendListWithAnOnlineFriend();
        StandInServer server = StandInServer.start();
        RecyclerView list = friends.findViewById(R.id.rv_friends);
        list.getChildAt(0).findViewById(R.id.iconView).performClick();
        Intent[] call = new Intent[1];
        await(() -> (call[0] = shadowOf(friends).getNextStartedActivity()) != null, 15000);
        assertEquals(SpeakDoubleActivity.class.getName(), call[0].getComponent().getClassName());
        String roomId = call[0].getStringExtra("ROOM_ID");
        assertTrue(server.social.rooms.containsKey(roomId));
        await(() -> friendHears.stream().anyMatch(m -> m.contains("room_invitation") && m.contains(roomId) && m.contains("speak_double")), 15000);
        assertEquals("user_" + FRIEND, call[0].getStringExtra("TARGET_USER_ID"));

        // the call screen joins the room over its socket
        shadowOf((android.app.Application) app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        SpeakDoubleActivity speak = org.robolectric.Robolectric.buildActivity(SpeakDoubleActivity.class, call[0]).setup().get();
        await(() -> server.social.roomSocketOf(roomId, "user_" + USER_PHONE) != null, 15000);
        TextView status = speak.findViewById(R.id.tv_status);
        await(() -> speak.inCall, 15000);
        assertEquals("通话中...", status.getText().toString());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // the recorder starts 400 ms after joining
        return speak;
    }

    /**
     * Friend list -> call an online friend: a room is made, the friend is invited, the call screen
     * joins the room; the friend joins too and each hears the other (the room relays the audio and
     * a plain transcription of it); hanging up leaves the room.
     */
    @Test
    public void callAFriendFromTheFriendList() throws Exception {
        SpeakDoubleActivity speak = callFromTheFriendList();
        StandInServer server = StandInServer.start();
        String roomId = speak.roomId;

        // the friend accepts: joins the room and opens its room socket; both hear each other
        asFriend("http://www.voiceroom.example:8080/api/voice/room/join", "{\"roomId\":\"" + roomId + "\",\"userId\":\"user_" + FRIEND + "\"}");
        List<String> inRoom = new CopyOnWriteArrayList<>();
        WebSocket friendRoom = new OkHttpClient().newWebSocket(new Request.Builder()
                .url("ws://www.voiceroom.example:8080/ws/voice/room/" + roomId + "?deviceToken=" + FRIEND + "&userId=user_" + FRIEND).build(),
                new WebSocketListener() {
                    @Override
                    public void onMessage(WebSocket ws, String text) {
                        inRoom.add(text);
                    }
                });
        byte[] pcm = new byte[640];
        for (int i = 0; i < 320; i++) {
            short v = (short) (8000 * Math.sin(i * 2 * Math.PI / 32));
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        await(() -> server.social.roomSocketOf(roomId, "user_" + FRIEND) != null, 15000);
        friendRoom.send("{\"type\":\"audio_data\",\"roomId\":\"" + roomId + "\",\"fromUserId\":\"user_" + FRIEND + "\",\"audioData\":\""
                + java.util.Base64.getEncoder().encodeToString(pcm) + "\",\"codec\":\"PCM\",\"sampleRate\":16000,\"channels\":1,\"frameSize\":20,\"seq\":1}");
        await(() -> inRoom.stream().anyMatch(m -> m.contains("\"type\":\"transcription\"") && m.contains("user_" + FRIEND) && m.contains("20 毫秒语音")), 15000);
        await(() -> inRoom.stream().anyMatch(m -> m.contains("\"type\":\"audio_data\"") && !m.contains("user_" + FRIEND)), 15000);

        click(speak, R.id.btn_join_call); // hang up
        await(() -> !speak.inCall && inRoom.stream().anyMatch(m -> m.contains("member_leave") && m.contains("user_" + USER_PHONE)), 15000);
        friendRoom.cancel();
    }

    /**
     * After the call, "AI总结" uploads the call's recording to the stand-in's transcription route;
     * the summary screen shows the summary built from it. The microphone's recording is written
     * into the recorder's file (MediaRecorder writes nothing on the JVM).
     */
    @Test
    public void theCallsSummaryIsShownAfterHangingUp() throws Exception {
        SpeakDoubleActivity speak = callFromTheFriendList();
        assertTrue(speak.summaryRecording);
        java.nio.file.Files.write(speak.summaryRecordingFile.toPath(), new byte[40000]);
        Thread.sleep(3100); // a call shorter than 3 s is not summarized
        click(speak, R.id.btn_join_call); // hang up
        await(() -> !speak.inCall && speak.summaryButton.getVisibility() == android.view.View.VISIBLE, 15000);
        click(speak, R.id.btn_summary);
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(speak).getNextStartedActivity()) != null, 20000);
        com.pelverex.ai.SimultaneousSummaryActivity summary = org.robolectric.Robolectric.buildActivity(com.pelverex.ai.SimultaneousSummaryActivity.class, next[0]).setup().get();
        await(() -> summary.summaryText != null, 20000);
        String shown = ((TextView) summary.findViewById(R.id.text_content)).getText().toString();
        assertTrue(shown, shown.contains("概览与背景") && shown.contains("这段录音长0:10")); // 40000 bytes of recording
    }

    /**
     * Friend list -> interpret with an online friend: the interpretation screen joins the room and
     * the friend is invited; the friend declines, and the app says so. (The room's translation of a
     * member's speech is InterpretationRoomTest's.) Azure's SDK can't load on the JVM; it is
     * shadowed to fail as an Exception, as in TranslationTest.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = TranslationTest.ShadowSpeechConfig.class,
            instrumentedPackages = "com.microsoft.cognitiveservices.speech")
    public void interpretWithAFriendFromTheFriendListWhoDeclines() throws Exception {
        FriendListActivity friends = friendListWithAnOnlineFriend();
        StandInServer server = StandInServer.start();
        RecyclerView list = friends.findViewById(R.id.rv_friends);
        list.getChildAt(0).findViewById(R.id.actionView).performClick();
        Intent[] open = new Intent[1];
        await(() -> (open[0] = shadowOf(friends).getNextStartedActivity()) != null, 15000);
        assertEquals(com.pelverex.ai.SimultaneousInterpretationActivity.class.getName(), open[0].getComponent().getClassName());
        String roomId = open[0].getStringExtra("ROOM_ID");
        await(() -> friendHears.stream().anyMatch(m -> m.contains("room_invitation") && m.contains(roomId) && m.contains("simultaneous")), 15000);

        shadowOf((android.app.Application) app()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        com.pelverex.ai.SimultaneousInterpretationActivity si = org.robolectric.Robolectric.buildActivity(com.pelverex.ai.SimultaneousInterpretationActivity.class, open[0]).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        await(() -> server.social.roomSocketOf(roomId, "user_" + USER_PHONE) != null, 15000);
        assertTrue(texts(si.getWindow().getDecorView()).contains("邀请已发送，等待对方接受..."));

        // the friend's app declines, as the app's own reject sends it
        asFriend("http://chat-server.example:8080/api/message/send", "{\"targetUserId\":\"user_" + USER_PHONE + "\",\"content\":\"用户拒绝了您的房间邀请\","
                + "\"data\":{\"messageType\":\"room_invitation_response\",\"roomId\":\"" + roomId + "\",\"accepted\":false,\"responderId\":\"user_" + FRIEND + "\",\"roomType\":\"simultaneous\"}}");
        AlertDialog declined = awaitAlert("房间邀请被拒绝");
        assertEquals("用户ID: user_" + FRIEND + "\n\n用户拒绝了您的房间邀请", shadowOf(declined).getMessage().toString());
    }

    static java.util.List<String> texts(android.view.View v) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (v instanceof TextView) {
            if (((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) out.addAll(texts(((android.view.ViewGroup) v).getChildAt(i)));
        }
        return out;
    }
}
