/*
 * Tests the chat reply parsing and the request path. The three parsers each return English reply,
 * its Chinese translation and the user's Chinese translation, in that order. The labeled and JSON
 * parsers return null when no English is found. The request tests start a local JDK HttpServer on
 * the completions path and point the cached "ark_base_url" at it. requestChatReply then talks to
 * that server, and its parsing, fallback text and failure messages are checked.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.jobs.AppRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pelverex.ai.util.RemoteAiConfig;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/** How the chat reply is split into English reply, its translation and the user's translation, and failed replies. */
@RunWith(AppRunner.class)
public class AiChatClientTest {
    /**
     * Holds one server per test. tearDown stops it and removes the URL override so no later test
     * reaches a dead port.
     */
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        RemoteAiConfig.cache.remove("ark_base_url");
    }

    @Test
    public void labeledReplyFillsTheThreeSlots() {
        // Labels split the text: "EN: Hi! ZH: 你好 USER_ZH: 我好" gives "Hi!", "你好" and "我好", with the
        // surrounding spaces trimmed.
        assertArrayEquals(new String[]{"Hi!", "你好", "我好"},
                AiChatClient.parseLabeledReply("EN: Hi! ZH: 你好 USER_ZH: 我好"));
        // bold labels, spaced USER ZH and a full-width colon; text before the first label is dropped
        assertArrayEquals(new String[]{"Fine, thanks.", "很好，谢谢。", "你好吗"},
                AiChatClient.parseLabeledReply("Sure.\n**EN**: Fine, thanks.\n**ZH**: 很好，谢谢。\nuser zh： 你好吗"));
    }

    @Test
    public void labelsWithoutEnglishAreNotTheLabeledForm() {
        // Without an EN label the result is null, not an array with empty slots.
        assertNull(AiChatClient.parseLabeledReply("ZH: 你好"));
        assertNull(AiChatClient.parseLabeledReply("no labels here"));
    }

    @Test
    public void jsonReplyIsFoundInsideProseAndNeedsEnglish() {
        // The JSON object is found inside surrounding prose and its keys match regardless of case.
        // A missing user translation becomes "".
        assertArrayEquals(new String[]{"Hello", "你好", ""},
                AiChatClient.parseJsonReply("json\n{\"EN\":\"Hello\",\"zh\":\"你好\"}\nend"));
        assertNull(AiChatClient.parseJsonReply("{\"zh\":\"你好\"}"));
        assertNull(AiChatClient.parseJsonReply("{broken"));
    }

    @Test
    public void plainReplyTakesHanLinesAsTranslations() {
        assertArrayEquals(new String[]{"Hi there", "你好", ""},
                AiChatClient.parsePlainReply("Hi there\n你好\nSee you"));
        // The blank line is dropped and the two English lines are joined with a space into one
        // reply.
        assertArrayEquals(new String[]{"Hi How are you?", "", ""},
                AiChatClient.parsePlainReply("Hi\r\n\r\nHow are you?"));
    }

    /**
     * Port 0 lets the system pick a free port. The handler reads the whole request body before
     * answering, and the cache entry sends requestChatReply to this server.
     */
    private void serve(int code, String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/api/v3/chat/completions", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        RemoteAiConfig.cache.put("ark_base_url", "http://localhost:" + server.getAddress().getPort());
    }

    /**
     * Builds the smallest completion body, choices[0].message.content, carrying the given content.
     */
    private static String completion(String content) throws Exception {
        return new JSONObject().put("choices", new org.json.JSONArray().put(
                new JSONObject().put("message", new JSONObject().put("content", content)))).toString();
    }

    private static ArrayList<String> history() {
        ArrayList<String> messages = new ArrayList<>();
        messages.add("user:I walked in the park.");
        return messages;
    }

    @Test
    public void fencedLabeledReplyFromTheServerIsParsed() throws Exception {
        // The code fence around the labeled lines is removed before parsing.
        serve(200, completion("```\nEN: Nice! Who went with you?\nZH: 不错！谁和你一起去的？\nUSER_ZH: 我在公园散步了。\n```"));

        assertArrayEquals(new String[]{"Nice! Who went with you?", "不错！谁和你一起去的？", "我在公园散步了。"},
                AiChatClient.requestChatReply(history()));
    }

    @Test
    public void jsonReplyWithoutEnglishAsksTheUserToRepeat() throws Exception {
        serve(200, completion("{\"zh\":\"你好\"}"));

        // A reply without English does not throw. It comes back as a request to repeat, with both
        // translations empty.
        assertArrayEquals(new String[]{"(AI 返回格式异常，请再说一次)", "", ""},
                AiChatClient.requestChatReply(history()));
    }

    @Test
    public void serverErrorAndEmptyChoicesFail() throws Exception {
        serve(503, "{\"error\":\"busy\"}");
        try {
            AiChatClient.requestChatReply(history());
            fail("a 503 reply must fail");
        } catch (IllegalStateException e) {
            // A non-200 status throws IllegalStateException, and its message includes the code.
            assertTrue(e.getMessage(), e.getMessage().contains("503"));
        }
        // The first server is stopped before serve replaces the field, which would otherwise leave
        // it running.
        server.stop(0);

        serve(200, "{\"choices\":[]}");
        try {
            AiChatClient.requestChatReply(history());
            fail("a reply without choices must fail");
        } catch (IllegalStateException e) {
            // An empty choices array throws with its own message rather than an index error.
            assertEquals("对话返回为空", e.getMessage());
        }
    }
}
