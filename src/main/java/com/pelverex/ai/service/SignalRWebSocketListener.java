/*
 * OkHttp WebSocket listener that speaks the SignalR JSON protocol for a KefuChatService. When
 * the socket opens it sends the handshake. It then splits incoming text into records ended by the
 * 0x1E character and routes each record by its type. The connected and authenticated flags are
 * written straight onto the shared connection. Every outcome meant for the app is posted to the
 * connection's mainHandler as a CustomerServiceCallbackRunnable, CallbackDispatcher or
 * SignalRStateRunnable, so the callbacks run on that handler's thread instead of the socket
 * thread.
 */
package com.pelverex.ai.service;

import android.os.Handler;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pelverex.ai.model.ChatMessage;

import logging.LogHelper;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import strings.StringUtil;

public final class SignalRWebSocketListener extends WebSocketListener {
    public final KefuChatService connection;
    /**
     * Keeps text received so far that has not yet reached a separator, so a record split across
     * frames is joined before parsing.
     */
    public final StringBuilder buffer = new StringBuilder();

    public SignalRWebSocketListener(KefuChatService connection) {
        this.connection = connection;
    }

    @Override // okhttp3.WebSocketListener
    public final void onMessage(WebSocket webSocket, String str) {
        AppLogBuffer logger = this.connection.logger;
        // Long frames are logged as their first 200 characters plus "...".
        logger.logDebug("SIGNALR", "收到 ← " + (str.length() > 200 ? StringUtil.truncate(0, 200, str, "...", new StringBuilder()) : str));
        StringBuilder sb = this.buffer;
        sb.append(str);
        while (true) {
            // SignalR 消息以 0x1E 分隔
            int separatorIndex = sb.indexOf(String.valueOf((char) 30));
            if (separatorIndex < 0) {
                return;
            }
            String message = sb.substring(0, separatorIndex);
            // Removes the record and its separator, and leaves any text after the last separator
            // for the next frame. Example: the buffer "A␞B␞C" yields A and B and keeps "C".
            sb.delete(0, separatorIndex + 1);
            // Two separators in a row give an empty record, which is skipped.
            if (!message.isEmpty()) {
                try {
                    JsonObject jsonObject = JsonParser.parseString(message).getAsJsonObject();
                    // A record without a type is the handshake reply. One with an error posts
                    // callback kind 1; any other marks the connection authenticated and posts the
                    // connected notice.
                    if (!jsonObject.has("type")) {
                        if (jsonObject.has("error")) {
                            String asString = jsonObject.get("error").getAsString();
                            logger.logError("SIGNALR", "握手失败: " + asString);
                            this.connection.mainHandler.post(new CustomerServiceCallbackRunnable(this, asString, 1));
                        } else {
                            this.connection.authenticated = true;
                            logger.logDebug("SIGNALR", "握手成功");
                            this.connection.mainHandler.post(new SignalRStateRunnable(this));
                        }
                    } else {
                        // Type 1 is an invocation and 3 a completion. Type 6 is a ping, answered
                        // with a ping. Type 7 is a close and is only logged.
                        int asInt = jsonObject.get("type").getAsInt();
                        if (asInt == 1) {
                            dispatchInvocation(jsonObject);
                        } else if (asInt == 3) {
                            handleCompletion(jsonObject);
                        } else if (asInt == 6) {
                            this.connection.sendRaw("{\"type\":6}\u001e");
                        } else if (asInt != 7) {
                            logger.logDebug("SIGNALR", "未知消息类型: " + asInt);
                        } else {
                            logger.logDebug("SIGNALR", "收到Close消息");
                        }
                    }
                } catch (Exception e) {
                    logger.logError("SIGNALR", "解析消息失败: " + e.getMessage() + " raw=" + message);
                }
            }
        }
    }

    /**
     * Only completions that carry an error do anything. The error is logged with the invocation
     * id, empty when absent, and posted as callback kind 3; successful completions are ignored.
     */
    public final void handleCompletion(JsonObject jsonObject) {
        String asString;
        if (jsonObject.has("invocationId")) {
            asString = jsonObject.get("invocationId").getAsString();
        } else {
            asString = "";
        }
        if (jsonObject.has("error")) {
            String error = jsonObject.get("error").getAsString();
            KefuChatService connection = this.connection;
            connection.logger.logError("SIGNALR", LogHelper.concat("调用失败 [invId=", asString, "]: ", error));
            connection.mainHandler.post(new CustomerServiceCallbackRunnable(this, error, 3));
        }
    }

    /**
     * Routes an invocation by its target. A missing target becomes "" and reaches the default
     * branch, which only logs it.
     */
    public final void dispatchInvocation(JsonObject jsonObject) {
        String asString;
        if (jsonObject.has("target")) {
            asString = jsonObject.get("target").getAsString();
        } else {
            asString = "";
        }
        JsonArray asJsonArray = jsonObject.getAsJsonArray("arguments");
        KefuChatService connection = this.connection;
        AppLogBuffer logger = connection.logger;
        logger.logDebug("SIGNALR", "Invocation: " + asString);
        asString.getClass();
        Handler handler = connection.mainHandler;
        switch (asString) {
            case "ReceiveMessage":
                if (asJsonArray != null && asJsonArray.size() > 0) {
                    // The first argument is parsed with the connection's shared GSON, marked not
                    // pending with status 1, and posted as CallbackDispatcher kind 17. Without
                    // arguments nothing is posted.
                    ChatMessage chatMessage = KefuChatService.GSON.fromJson(asJsonArray.get(0), ChatMessage.class);
                    chatMessage.setPending(false);
                    chatMessage.setStatus(1);
                    logger.logDebug("SIGNALR", "收到消息: sender=" + chatMessage.getSenderName() + " content=" + chatMessage.getContent());
                    handler.post(new CallbackDispatcher(this, 17, chatMessage));
                    break;
                }
                break;
            case "Error":
                if (asJsonArray != null && asJsonArray.size() > 0) {
                    // When the server sends no arguments, the message falls back to the fixed text
                    // "未知错误", then is posted as callback kind 2.
                    asString = asJsonArray.get(0).getAsString();
                } else {
                    asString = "未知错误";
                }
                logger.logError("SIGNALR", "服务端错误: " + asString);
                handler.post(new CustomerServiceCallbackRunnable(this, asString, 2));
                break;
            case "UserTyping":
                if (asJsonArray != null && asJsonArray.size() > 0) {
                    // The first argument must be a JSON object; a missing username becomes an
                    // empty string.
                    JsonObject argument = asJsonArray.get(0).getAsJsonObject();
                    if (argument.has("username")) {
                        asString = argument.get("username").getAsString();
                    } else {
                        asString = "";
                    }
                    handler.post(new SignalRStateRunnable(this, asString));
                    break;
                }
                break;
            default:
                logger.logDebug("SIGNALR", "未处理的Invocation: " + asString);
                break;
        }
    }

    @Override // okhttp3.WebSocketListener
    public final void onFailure(WebSocket webSocket, Throwable throwable, Response response) {
        KefuChatService connection = this.connection;
        String string = response != null ? " code=" + response.code() + " msg=" + response.message() : "";
        connection.logger.logError("SIGNALR", "连接失败: " + throwable.getClass().getSimpleName() + ": " + throwable.getMessage() + string);
        connection.connected = false;
        connection.authenticated = false;
        connection.mainHandler.post(new CallbackDispatcher(this, 16, throwable));
    }

    @Override // okhttp3.WebSocketListener
    public final void onClosed(WebSocket webSocket, int i, String str) {
        KefuChatService connection = this.connection;
        connection.logger.logDebug("SIGNALR", "已关闭 code=" + i + " reason=" + str);
        connection.connected = false;
        connection.authenticated = false;
        connection.mainHandler.post(new CustomerServiceCallbackRunnable(this, str, 0));
    }

    @Override // okhttp3.WebSocketListener
    public final void onClosing(WebSocket webSocket, int i, String str) {
        KefuChatService connection = this.connection;
        connection.logger.logDebug("SIGNALR", "正在关闭 code=" + i + " reason=" + str);
        connection.connected = false;
        connection.authenticated = false;
    }

    @Override // okhttp3.WebSocketListener
    public final void onOpen(WebSocket webSocket, Response response) {
        KefuChatService connection = this.connection;
        connection.logger.logDebug("SIGNALR", "WebSocket连接成功 response=" + response.code());
        connection.connected = true;
        connection.sendRaw("{\"protocol\":\"json\",\"version\":1}\u001e");
        connection.logger.logDebug("SIGNALR", "已发送握手");
    }

    @Override // okhttp3.WebSocketListener
    public final void onMessage(WebSocket webSocket, ByteString byteString) {
    }
}
