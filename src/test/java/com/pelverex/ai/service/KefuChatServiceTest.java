/*
 * Checks the chat service's outgoing SignalR frames by replacing its OkHttp WebSocket with a stub
 * that records every text frame sent, so no network is used. Each case marks the service connected
 * and sets authenticated itself rather than running the handshake. The frames are parsed with Gson
 * to check the invocation type, target, numbered id and arguments.
 */
package com.pelverex.ai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverex.ai.jobs.AppRunner;

import okhttp3.Request;
import okhttp3.WebSocket;
import okio.ByteString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The SignalR invocation frames the customer-service chat sends, and sending only when the hub is ready. */
@RunWith(AppRunner.class)
public class KefuChatServiceTest {
    private final List<String> sent = new ArrayList<>();
    private KefuChatService service;

    @Before
    public void setUp() {
        service = new KefuChatService(RuntimeEnvironment.getApplication());
        // Every send reports success and only text frames are recorded; request() returns a fixed
        // local request because the interface requires one.
        service.webSocket = new WebSocket() {
            @Override public Request request() { return new Request.Builder().url("http://localhost/").build(); }
            @Override public long queueSize() { return 0; }
            @Override public boolean send(String text) { sent.add(text); return true; }
            @Override public boolean send(ByteString bytes) { return true; }
            @Override public boolean close(int code, String reason) { return true; }
            @Override public void cancel() { }
        };
        // Being connected is not enough to send, as the second case shows: authenticated must also
        // be true.
        service.connected = true;
    }

    @Test
    public void sendMessageInvokesTheHubWithNumberedFrames() {
        service.authenticated = true;

        // Two sends on one service instance get invocation ids counting up from 1.
        service.sendMessage(12, "hello");
        service.sendMessage(12, "again");

        assertEquals(2, sent.size());
        String frame = sent.get(0);
        assertTrue("a record ends with 0x1E", frame.endsWith("\u001e"));
        // The trailing 0x1E record separator is stripped before parsing; type 1 is a SignalR
        // invocation.
        JsonObject json = JsonParser.parseString(frame.substring(0, frame.length() - 1)).getAsJsonObject();
        assertEquals(1, json.get("type").getAsInt());
        assertEquals("SendMessage", json.get("target").getAsString());
        assertEquals("1", json.get("invocationId").getAsString());
        // The arguments carry the numeric id first, then the message text.
        assertEquals(12, json.getAsJsonArray("arguments").get(0).getAsInt());
        assertEquals("hello", json.getAsJsonArray("arguments").get(1).getAsString());
        String second = sent.get(1);
        assertEquals("2", JsonParser.parseString(second.substring(0, second.length() - 1))
                .getAsJsonObject().get("invocationId").getAsString());
    }

    @Test
    public void nothingIsSentBeforeTheHandshakeSucceeds() {
        service.authenticated = false;

        // With authenticated false, nothing reaches the socket.
        service.sendMessage(12, "hello");

        assertTrue(sent.isEmpty());
    }
}
