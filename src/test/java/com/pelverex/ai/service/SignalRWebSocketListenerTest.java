/*
 * Feeds text frames straight into SignalRWebSocketListener.onMessage and onFailure, with a stub
 * socket that records replies. It then reads the KefuChatService state the listener updates.
 * Because records are ended by 0x1E, one frame can carry several records or only part of one. The
 * listener keeps an unfinished tail in its buffer until a later frame completes it.
 */
package com.pelverex.ai.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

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

/** The SignalR JSON protocol of the customer-service chat: records split by 0x1E, handshake, ping, failure. */
@RunWith(AppRunner.class)
public class SignalRWebSocketListenerTest {
    /**
     * The record separator that ends every SignalR JSON record.
     */
    private static final String RS = "\u001e";

    private final List<String> sent = new ArrayList<>();
    private KefuChatService service;
    private SignalRWebSocketListener listener;
    private WebSocket socket;

    @Before
    public void setUp() {
        service = new KefuChatService(RuntimeEnvironment.getApplication());
        socket = new WebSocket() {
            @Override public Request request() { return new Request.Builder().url("http://localhost/").build(); }
            @Override public long queueSize() { return 0; }
            @Override public boolean send(String text) { sent.add(text); return true; }
            @Override public boolean send(ByteString bytes) { return true; }
            @Override public boolean close(int code, String reason) { return true; }
            @Override public void cancel() { }
        };
        // The same socket is set on the service and passed to onMessage, so a ping reply lands in
        // sent.
        service.webSocket = socket;
        service.connected = true;
        listener = new SignalRWebSocketListener(service);
    }

    @Test
    public void handshakeReplySplitAcrossFramesAuthenticatesOnceComplete() {
        // A lone "{" has no separator, so it stays buffered and authenticates nothing.
        listener.onMessage(socket, "{");
        assertFalse(service.authenticated);

        // Traced: the buffered "{" plus "}" gives "{}", which the first RS ends as an empty
        // handshake reply, so the service authenticates. The empty record between the two
        // separators is skipped, {"type":6} is a ping that gets answered, and the trailing partial
        // record has no RS.
        listener.onMessage(socket, "}" + RS + RS + "{\"type\":6}" + RS + "{\"ty");

        assertTrue(service.authenticated);
        assertEquals("a ping is answered with a ping", List.of("{\"type\":6}" + RS), sent);
        assertEquals("the unfinished record waits for the next frame", "{\"ty", listener.buffer.toString());
    }

    @Test
    public void handshakeErrorAndMalformedRecordsDoNotAuthenticate() {
        // "not json" fails to parse and is dropped, and a handshake reply carrying an error key
        // does not authenticate. Both records end with RS, so the buffer is left empty.
        listener.onMessage(socket, "not json" + RS + "{\"error\":\"bad protocol\"}" + RS);

        assertFalse(service.authenticated);
        assertEquals(0, listener.buffer.length());
    }

    @Test
    public void failureMarksTheConnectionDown() {
        service.authenticated = true;

        // onFailure with a null response clears connected; ready() is then false even though
        // authenticated was true.
        listener.onFailure(socket, new java.io.IOException("reset"), null);

        assertFalse(service.connected);
        assertFalse(service.ready());
    }
}
