/*
 * Bundles many small deferred jobs into one Runnable. A constructor stores an integer kind, an
 * owner and a payload; run() switches on kind, casts both objects to the types that branch
 * expects, and performs one action. Most branches are follow-ups to an async result: error
 * dialogs, toasts, text updates, voice prompts and callback hand-offs. A few do longer work: a
 * blocking HTTP push, a serial read loop, seek-map setup for a media period, writing bytes, and
 * RTSP message handling. The RTSP path matches responses to pending requests by CSeq and hands
 * results to ActionHandler callbacks, or answers requests sent by the peer with a 405. Tasks share
 * no state of their own; anything shared lives in the owner objects.
 */
package com.pelverex.ai.service;

import com.google.android.exoplayer2.C;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import app.wake.support.VisualFallbackRouter;
import app.wake.support.VisualMemory;
import app.ai.assist.ChatHelper;
import device.DeviceInfo;
import logging.LogHelper;
import app.media2.PositionedInput;
import serial.BleSerialReader;
import serial.RetryTimer;
import serial.TmdCallback;
import app.audio.ui.FileFragment;
import app.audio.ui.ResumeTask;
import app.audio.ui.VideoFragment;
import app.audio.ui.VlcVideoFragment;
import app.audio.ui.WifiApCallback;
import app.audio.ui.WifiConnectFragment;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.metadata.icy.IcyHeaders;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;
import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.enums.DeviceProcess;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.platforms.tmd.DecodeTmd;
import com.melnovel.melnovel.protocols.serial.SerialDevice;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.MainScanCallback;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.ActionRunnable;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.model.ProductCard;
import com.pelverex.ai.push.PushAliasManager;
import com.pelverex.ai.util.ActivityTask;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.RegionProductAdapter;
import com.pelverex.ai.view.VoiceCommandView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import okhttp3.Request;
import okhttp3.Response;

/**
 * One class serves every job kind, so the pairing of kind with owner and payload types is a
 * contract kept by the callers. A mismatch shows up only when run() executes, as a
 * ClassCastException.
 */
public final class ServiceTask implements Runnable {

    /**
     * Selects the branch in run(). Values 0 to 24 have their own cases; any other value, including
     * the 25 set by the writer constructor, falls to the default branch.
     */
    public final int kind;
    /**
     * Object the branch acts on. Its expected class depends on kind, for example a TextView for
     * kinds 11 to 13 or a Request for kind 4.
     */
    public final Object owner;
    /**
     * Data for the branch, such as an error message, an exception, a URI or a byte array. Several
     * branches read it without a null check, so callers must supply it for those kinds.
     */
    public final Object payload;

    /**
     * General constructor. The caller must choose a kind whose branch casts owner and payload to
     * the classes actually passed.
     */
    public ServiceTask(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    /**
     * Fixes kind at 5, the eye-massager branch, where payload is the on/off action string.
     */
    public ServiceTask(String payload, EyeMassagerCommander owner) {
        this.kind = 5;
        this.payload = payload;
        this.owner = owner;
    }

    /**
     * Fixes kind at 25, which run() handles in its default branch by writing payload to the
     * writer. The third argument is not stored.
     */
    public ServiceTask(y1.RtspMessageSender owner, byte[] payload, com.google.common.collect.ImmutableList lines) {
        this.kind = 25;
        this.owner = owner;
        this.payload = payload;
    }

    // Parses one received RTSP message: answers pending requests or rejects server requests with 405.
    private void handleRtspMessage() {
        // The RTSP path receives its ActionHandler as owner, and that handler's own payload is the
        // client. Both the message lines and the client are read from these casts.
        ActionHandler actionHandler = (ActionHandler) owner;
        com.google.common.collect.ImmutableList messageLines = (com.google.common.collect.ImmutableList) payload;

        y1.RtspClient client = (y1.RtspClient) actionHandler.payload;
        y1.RtspClient.maybeLogMessage(client, messageLines);

        // The first line decides the direction. If it matches y1.RtspMessageUtil.STATUS_LINE_PATTERN, whose first group is
        // parsed below as a status code, the message is a response; otherwise it is treated as a
        // request and goes to the else branch.
        if (y1.RtspMessageUtil.STATUS_LINE_PATTERN.matcher((CharSequence) messageLines.get(0)).matches()) {
            Matcher matcher =
                    y1.RtspMessageUtil.STATUS_LINE_PATTERN.matcher((CharSequence) messageLines.get(0));
            Assertions.checkArgument(matcher.matches());

            String statusCodeString =
                    matcher.group(1);
            // Calling getClass() on a null group throws NullPointerException, so a status line
            // without a code fails here instead of later in parseInt.
            statusCodeString.getClass();
            int statusCode =
                    Integer.parseInt(statusCodeString);

            // The first empty line ends the header block. For lines like status, CSeq, "", body,
            // headersEnd is 2, so headers are sublist 1..2 and the body starts at index 3. The
            // check requires the blank line after the first line.
            int headersEnd = messageLines.indexOf("");
            Assertions.checkArgument(headersEnd > 0);

            List headerLines = messageLines.subList(1, headersEnd);
            CallbackDispatcher3 headersBuilder = new CallbackDispatcher3(23);
            headersBuilder.addHeaders(headerLines);
            y1.RtspHeaders parsedHeaders =
                    new y1.RtspHeaders(headersBuilder);

            // Joins the lines after the blank line into one body string, using the separator held
            // in y1.RtspMessageUtil.CRLF.
            String body =
                    com.google.common.base.Joiner.on(
                            y1.RtspMessageUtil.CRLF
                    ).join(
                            messageLines.subList(
                                    headersEnd + 1,
                                    messageLines.size()
                            )
                    );

            B.d_2 response =
                    new B.d_2(
                            statusCode,
                            parsedHeaders,
                            body,
                            19
                    );
            y1.RtspHeaders receivedHeaders =
                    (y1.RtspHeaders) response.c;

            // CSeq ties the response to the request that produced it. Integer.parseInt throws
            // NumberFormatException for a non-numeric value.
            String cseqString =
                    receivedHeaders.get("CSeq");
            Assertions.checkNotNull(cseqString);
            int cseq =
                    Integer.parseInt(cseqString);

            // Looks up the pending request by CSeq. A response with an unknown or already answered
            // CSeq is ignored. Removing the entry means a duplicate response with the same CSeq is
            // dropped the next time.
            y1.RtspRequest pendingRequest =
                    y1.RtspClient.getPendingRequests(client).get(cseq);
            if (pendingRequest == null) {
                return;
            }
            y1.RtspClient.getPendingRequests(client).remove(cseq);

            int status = response.b;
            int method = pendingRequest.method;
            Exception error;
            try {
                // Non-200 statuses are handled first. 301/302 redirect, 401 may retry with
                // authentication once, and any other status, or a 401 that cannot be retried,
                // becomes a playback error for the client.
                if (status != 200) {
                    if (status != 401) {
                        if (status == 301 || status == 302) {
                            if (client.rtspState != -1) {
                                client.rtspState = 0;
                            }

                            // A redirect must carry a Location header. Without one, the client's
                            // sessionInfoListener is told about the failure and the pending request is simply
                            // dropped.
                            String locationHeader =
                                    receivedHeaders.get("Location");
                            if (locationHeader == null) {
                                client.sessionInfoListener.setError(
                                        "Redirection without new location.",
                                        null
                                );
                                return;
                            }

                            // Replaces the client's uri and rtspAuthUserInfo with ones derived from the
                            // redirect URI, then reissues through y1.RtspClient.getMessageSender(client).z, so the new
                            // location is used from now on.
                            Uri redirectUri =
                                    Uri.parse(locationHeader);
                            client.uri =
                                    y1.RtspMessageUtil.removeUserInfo(redirectUri);
                            client.rtspAuthUserInfo =
                                    y1.RtspMessageUtil.parseUserInfo(redirectUri);
                            y1.RtspClient.getMessageSender(client).z(
                                    y1.RtspClient.getUri(client),
                                    client.sessionId
                            );
                            return;
                        }
                    } else if (client.rtspAuthUserInfo != null && !client.receivedAuthorizationRequest) {
                        String headerName =
                                y1.RtspHeaders.toStandardName("WWW-Authenticate");
                        com.google.common.collect.ImmutableList wwwAuthValues =
                                receivedHeaders.values.get(headerName);
                        if (wwwAuthValues.isEmpty()) {
                            throw ParserException.createForMalformedManifest(
                                    "Missing WWW-Authenticate header in a 401 response.",
                                    null
                            );
                        }

                        // Parses each WWW-Authenticate value in order and stops at the first whose
                        // authenticationMechanism equals 2. If none does, the last value parsed stays in client.rtspAuthenticationInfo.
                        for (int i = 0; i < wwwAuthValues.size(); i++) {
                            client.rtspAuthenticationInfo =
                                    y1.RtspMessageUtil.parseWwwAuthenticateHeader(
                                            (String) wwwAuthValues.get(i)
                                    );
                            if (client.rtspAuthenticationInfo.authenticationMechanism == 2) {
                                break;
                            }
                        }

                        y1.RtspClient.getMessageSender(client).y();
                        client.receivedAuthorizationRequest = true;
                        return;
                    }

                    // The error text joins y1.RtspMessageUtil.toMethodString(method) with the status, for example that text
                    // followed by " 404".
                    y1.RtspClient.dispatchRtspError(
                            client,
                            new RtspMediaSource.RtspPlaybackException(
                                    y1.RtspMessageUtil.toMethodString(method)
                                            + " "
                                            + status
                            )
                    );
                    return;
                }

                // On 200, the pending request's method code picks the ActionHandler callback for
                // the parsed result. Codes 1, 3, 7, 8, 9, 11 and 12 need no follow-up, and an
                // unlisted code throws IllegalStateException, which the catches below do not
                // handle.
                switch (method) {
                    case 1:
                    case 3:
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                        return;
                    case 2:
                        actionHandler.prepareTracks(
                                new ChannelManager(
                                        y1.SessionDescriptionParser.parse((String) response.d),
                                        21
                                )
                        );
                        return;
                    case 4:
                        actionHandler.handleDescribe(
                                new ChannelManager(
                                        y1.RtspMessageUtil.parsePublicHeader(
                                                receivedHeaders.get("Public")
                                        ),
                                        0
                                )
                        );
                        return;
                    case 5:
                        actionHandler.resume();
                        return;
                    case 6: {
                        // A missing Range header falls back to the default value in y1.RtspSessionTiming.DEFAULT
                        // instead of failing the response.
                        String rangeString =
                                receivedHeaders.get("Range");
                        y1.RtspSessionTiming range =
                                rangeString == null
                                        ? y1.RtspSessionTiming.DEFAULT
                                        : y1.RtspSessionTiming.parseTiming(rangeString);

                        com.google.common.collect.ImmutableList trackInfos;
                        // RTP-Info is optional. A missing header or one that fails to parse yields
                        // an empty track list, so bad track info does not abort the play response.
                        try {
                            String rtpInfoString =
                                    receivedHeaders.get("RTP-Info");
                            trackInfos = rtpInfoString == null
                                    ? com.google.common.collect.ImmutableList.of()
                                    : y1.RtspTrackTiming.parseTrackTiming(
                                            y1.RtspClient.getUri(client),
                                            rtpInfoString
                                    );
                        } catch (ParserException e) {
                            trackInfos =
                                    com.google.common.collect.ImmutableList.of();
                        }

                        actionHandler.updateTrackSelection(
                                new ActionHandler(
                                        range,
                                        trackInfos
                                )
                        );
                        return;
                    }
                    case 10: {
                        String sessionHeader =
                                receivedHeaders.get("Session");
                        String transportHeader =
                                receivedHeaders.get("Transport");

                        // Both Session and Transport are required. Throwing ParserException here
                        // routes through the catch below, so the client gets a playback error
                        // instead of a half-set-up session.
                        if (sessionHeader == null
                                || transportHeader == null) {
                            throw ParserException.createForMalformedManifest(
                                    "Missing mandatory session or transport header",
                                    null
                            );
                        }

                        O3.RtspSessionHeader session =
                                y1.RtspMessageUtil.parseSessionHeader(sessionHeader);
                        actionHandler.startPlayback(
                                new CallbackDispatcher3(
                                        session,
                                        25
                                )
                        );
                        return;
                    }
                    default:
                        throw new IllegalStateException();
                }
            } catch (ParserException e) {
                error = e;
            } catch (IllegalArgumentException e) {
                error = e;
            }
            y1.RtspClient.dispatchRtspError(
                    client,
                    new RtspMediaSource.RtspPlaybackException(error)
            );
        } else {
            // Request branch. The request line must match y1.RtspMessageUtil.REQUEST_LINE_PATTERN, with group 1 as the method and
            // group 2 as the URI, and the same blank-line rule applies to the headers.
            Matcher matcher =
                    y1.RtspMessageUtil.REQUEST_LINE_PATTERN.matcher((CharSequence) messageLines.get(0));
            Assertions.checkArgument(matcher.matches());

            String methodString = matcher.group(1);
            methodString.getClass();
            y1.RtspMessageUtil.parseMethodString(methodString);

            String uriString = matcher.group(2);
            uriString.getClass();
            Uri.parse(uriString);

            int headersEnd = messageLines.indexOf("");
            Assertions.checkArgument(headersEnd > 0);

            List headerLines = messageLines.subList(1, headersEnd);
            CallbackDispatcher3 headersBuilder = new CallbackDispatcher3(23);
            headersBuilder.addHeaders(headerLines);
            y1.RtspHeaders requestHeaders =
                    headersBuilder.buildHeaders();

            com.google.common.base.Joiner.on(
                    y1.RtspMessageUtil.CRLF
            ).join(
                    messageLines.subList(
                            headersEnd + 1,
                            messageLines.size()
                    )
            );

            // The reply must echo the request's CSeq, so a request without one fails on getClass()
            // or parseInt and no reply is sent.
            String cseqString = requestHeaders.get("CSeq");
            cseqString.getClass();
            int cseq = Integer.parseInt(cseqString);

            B.d_2 sender = client.messageSender;
            y1.RtspClient senderClient =
                    (y1.RtspClient) sender.d;

            // Always answers with status 405 and an empty body. The headers are built from the
            // sending client's userAgent and sessionId plus the echoed CSeq.
            B.d_2 response =
                    new B.d_2(
                            405,
                            new CallbackDispatcher3(
                                    senderClient.userAgent,
                                    senderClient.sessionId,
                                    cseq
                            ).buildHeaders(),
                            "",
                            19
                    );

            y1.RtspHeaders responseHeaders =
                    (y1.RtspHeaders) response.c;
            // The assembled reply must contain CSeq; the check guards the headers built just
            // above.
            Assertions.checkArgument(responseHeaders.get("CSeq") != null);

            com.google.common.collect.ImmutableList.Builder responseLinesBuilder =
                    new com.google.common.collect.ImmutableList.Builder();

            int responseStatus = response.b;
            Integer boxedStatus = responseStatus;
            String reasonPhrase;
            // Maps a status to its reason phrase. Only 200, 301, 302, 400, 401, 404, 405, 454 to
            // 457, 461, 500 and 505 are known, and any other value throws
            // IllegalArgumentException. Here the status is 405, giving "Method Not Allowed".
            if (responseStatus != 200) {
                if (responseStatus != 461) {
                    if (responseStatus != 500) {
                        if (responseStatus != 505) {
                            if (responseStatus != 301) {
                                if (responseStatus != 302) {
                                    if (responseStatus != 400) {
                                        if (responseStatus != 401) {
                                            if (responseStatus != 404) {
                                                if (responseStatus != 405) {
                                                    switch (responseStatus) {
                                                        case 454:
                                                            reasonPhrase =
                                                                    "Session Not Found";
                                                            break;
                                                        case 455:
                                                            reasonPhrase =
                                                                    "Method Not Valid In This State";
                                                            break;
                                                        case 456:
                                                            reasonPhrase =
                                                                    "Header Field Not Valid";
                                                            break;
                                                        case 457:
                                                            reasonPhrase =
                                                                    "Invalid Range";
                                                            break;
                                                        default:
                                                            throw new IllegalArgumentException();
                                                    }
                                                } else {
                                                    reasonPhrase =
                                                            "Method Not Allowed";
                                                }
                                            } else {
                                                reasonPhrase =
                                                        "Not Found";
                                            }
                                        } else {
                                            reasonPhrase =
                                                    "Unauthorized";
                                        }
                                    } else {
                                        reasonPhrase =
                                                "Bad Request";
                                    }
                                } else {
                                    reasonPhrase =
                                            "Move Temporarily";
                                }
                            } else {
                                reasonPhrase =
                                        "Move Permanently";
                            }
                        } else {
                            reasonPhrase =
                                    "RTSP Version Not Supported";
                        }
                    } else {
                        reasonPhrase =
                                "Internal Server Error";
                    }
                } else {
                    reasonPhrase =
                            "Unsupported Transport";
                }
            } else {
                reasonPhrase =
                        "OK";
            }

            // Produces a status line such as "RTSP/1.0 405 Method Not Allowed".
            responseLinesBuilder.add(
                    Util.formatInvariant(
                            "%s %s %s",
                            "RTSP/1.0",
                            boxedStatus,
                            reasonPhrase
                    )
            );

            y1.RtspHeaders.Values headerMap =
                    responseHeaders.values;
            Iterator headerNames =
                    headerMap.keySet().iterator();

            // Writes one "Name: value" line per value, so a header with two values becomes two
            // lines with the same name.
            while (headerNames.hasNext()) {
                String headerName =
                        (String) headerNames.next();
                com.google.common.collect.ImmutableList values =
                        headerMap.get(headerName);
                for (int i = 0; i < values.size(); i++) {
                    responseLinesBuilder.add(
                            Util.formatInvariant(
                                    "%s: %s",
                                    headerName,
                                    values.get(i)
                            )
                    );
                }
            }

            // The blank line separates headers from the body, mirroring how incoming messages are
            // split above, and the empty body follows it.
            responseLinesBuilder.add("");

            responseLinesBuilder.add(
                    (String) response.d
            );

            com.google.common.collect.ImmutableList responseLines =
                    responseLinesBuilder.build();

            // Passes the reply lines to y1.RtspClient.maybeLogMessage and to the sender's messageChannel. The counter in
            // sender.b then moves past the echoed CSeq: with cseq 7 and b at 5 it becomes 8, and
            // it never moves backwards.
            y1.RtspClient.maybeLogMessage(senderClient, responseLines);
            senderClient.messageChannel.send(responseLines);
            sender.b =
                    Math.max(
                            sender.b,
                            cseq + 1
                    );
        }
    }

    @Override
    public void run() {
        // Each case expects a specific owner/payload pairing chosen by whoever built the task; see
        // the field notes above.
        switch (this.kind) {
            // Live-recording preparation failed. Clears the Wi-Fi AP callback and tears down
            // loading, preview and live state before logging the reason from payload and offering
            // reconnect (action 0) or retry (action 1).
            case 0: {
                VideoPreparationManager manager = (VideoPreparationManager) owner;
                MainScanCallback listener = manager.listener;
                MainActivity activity = listener.activity;
                activity.setWifiApInfoCallback(null);
                MainActivity.invokeDismissPreparationDialog(activity);
                MainActivity.invokeDisableBleWifiProtection(activity);
                MainActivity.invokeSetRealtimeVideoWebSocketDialogSuppressedFalse(activity);

                Log.e(
                        "MainActivity",
                        "实时录像准备失败: " + (String) payload
                );
                AppUtils.showConfirmDialog(
                        listener.activity,
                        "直播准备失败",
                        "请确认眼镜已开机、靠近手机后重试；\n若仍失败，请回首页重新连接眼镜。",
                        "去重新连接",
                        new ActionRunnable(listener, 0),
                        "重试",
                        new ActionRunnable(listener, 1)
                );
                break;
            }
            case 1: {
                VideoPreparationManager manager = (VideoPreparationManager) owner;
                // A delayed step can fire after the user cancels, so it checks the shared
                // cancelled flag first and skips the Wi-Fi connection when set.
                if (manager.cancelled.get()) {
                    Log.w(
                            "VideoPreparationManager",
                            "步骤2延迟任务: 准备工作已取消，跳过WiFi连接"
                    );
                    break;
                }

                manager.reportProgress(
                        "连接WiFi",
                        "正在连接设备WiFi: " + manager.lastProgressMessage
                );
                LogHelper.appendAndLog(
                        new StringBuilder("步骤3: 连接WiFi - SSID: "),
                        manager.lastProgressMessage,
                        "VideoPreparationManager"
                );
                ((MainActivity) payload).connectToWifi(
                        manager.lastProgressMessage,
                        manager.lastErrorMessage,
                        new ChannelManager(manager, 4),
                        true
                );
                break;
            }
            // Passes recognised text from payload to the PositionedInput owner.
            case 2: {
                ((PositionedInput) owner).onText((String) payload);
                break;
            }
            case 3: {
                // Only the exception's message is forwarded; it may be null when the exception
                // carries none.
                String message = ((Exception) payload).getMessage();
                ((PositionedInput) owner).logTranslationError(message);
                break;
            }
            case 4: {
                // Pushes a profile request built elsewhere and logs the HTTP code and body.
                // OkHttp's execute() blocks until the call completes, so this kind must run off
                // the main thread.
                Request req = (Request) owner;
                ActivityTask done = (ActivityTask) payload;
                try {
                    Response rsp = RelayHttp.getClient().newCall(req).execute();
                    try {
                        // A response without a body logs an empty string instead of failing.
                        String b = rsp.body() != null ? rsp.body().string() : "";
                        Log.d("YueyueProfile", "profile 推送 HTTP=" + rsp.code() + " -> " + b);
                    } catch (Throwable e) {
                        if (rsp != null) {
                            try {
                                rsp.close();
                            } catch (Throwable closeError) {
                                e.addSuppressed(closeError);
                            }
                        }
                        throw e;
                    }
                    rsp.close();
                } catch (Exception e) {
                    Log.e(
                            "YueyueProfile",
                            "profile 推送失败（服务端可能未部署）: " + e.getMessage()
                    );
                } finally {
                    // Runs in finally, so the completion task is posted to the main thread on
                    // success and on failure alike.
                    ProfileSync.postToMain(done);
                }
                break;
            }
            case 5: {
                String action = (String) payload;
                // Only the exact string "on" counts as on. Any other value, including null, sends
                // command 4 with argument 0.
                boolean on = "on".equals(action);
                EyeMassagerCommander commander = (EyeMassagerCommander) owner;
                try {
                    if (on) {
                        commander.sendDefaultCommand();
                    } else {
                        commander.sendCommand(4, 0);
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.u(
                            e,
                            new StringBuilder("补发护眼仪音乐指令失败: "),
                            "DraggableComponent",
                            e
                    );
                }
                break;
            }
            case 6: {
                // A one-element boolean array shared with other code acts as a once-only flag. The
                // first run sets it and cancels SCO preheat; later runs, or runs after someone
                // else set it, do nothing.
                boolean[] watchdogFired = (boolean[]) owner;
                if (!watchdogFired[0]) {
                    watchdogFired[0] = true;
                    BluetoothScoManager bluetoothScoManager = (BluetoothScoManager) payload;
                    // A null manager is tolerated; the flag is still set so the watchdog does not
                    // fire again.
                    if (bluetoothScoManager != null) {
                        bluetoothScoManager.cancelScoPreheat();
                    }
                }
                break;
            }
            case 7: {
                VoiceCommandView pttHintRunnable = (VoiceCommandView) ((app.speech.RecognitionManager) owner).lock;
                // When eyeOn is set the error prompt is skipped; the log treats that case as a
                // user cancel.
                if (pttHintRunnable.eyeOn) {
                    Log.d(
                            "DraggableComponent",
                            "用户已取消，跳过错误提示播放"
                    );
                } else {
                    // Any custom prompt still playing is stopped first so the failure message does
                    // not overlap it.
                    if (pttHintRunnable.hasCustomPrompt) {
                        pttHintRunnable.stopPlayback();
                    }
                    pttHintRunnable.speakText("识别失败，" + ((String) payload));
                }
                break;
            }
            case 8: {
                RegionProductAdapter adapter = (RegionProductAdapter) owner;
                ArrayList<ProductCard> data = (ArrayList<ProductCard>) adapter.items;
                // indexOf compares with equals and returns -1 when the card is no longer in the
                // list, in which case nothing happens.
                int index = data.indexOf((ProductCard) payload);

                if (index >= 0) {
                    adapter.notifyItemChanged(index);
                }
                break;
            }
            case 9: {
                // Carries out an action chosen by the model. The owner holds the callback in
                // handler, the routing context in chain and a fallback string in memory, and the
                // decision holds the action name and its parameters.
                VisualFallbackRouter engine = (VisualFallbackRouter) owner;
                ActionHandler decision = (ActionHandler) payload;
                String action = (String) decision.owner;
                Map<String, String> params = (Map<String, String>) decision.payload;
                MultiRoleCallback callback = (MultiRoleCallback) engine.handler;
                VisualFallbackRouter context = (VisualFallbackRouter) engine.chain;
                String title = (String) engine.memory;

                // For a retake, a non-empty "prompt" parameter overrides the stored string. If
                // both are empty, a fixed default description prompt is used, so onRetryWithPrompt
                // never gets an empty prompt.
                if ("take_photo".equals(action)) {
                    String newPrompt = params.get("prompt");
                    String imageUrl = title;
                    if (newPrompt != null && !newPrompt.isEmpty()) {
                        imageUrl = newPrompt;
                    }
                    Log.d("VisualAgentLoop", "→ LLM决策: 重新拍照");
                    if (imageUrl == null || imageUrl.isEmpty()) {
                        imageUrl = "详细描述这张图片";
                    }
                    callback.onRetryWithPrompt(imageUrl);
                } else if ("answer_follow_up".equals(action)) {
                    // A missing or empty "question" parameter falls back to the stored string,
                    // which is also passed on as the title.
                    String question = params.get("question");
                    if (question == null || question.isEmpty()) {
                        question = title;
                    }
                    Log.d("VisualAgentLoop", "→ LLM决策: 追问回答");
                    VisualMemory memory = (VisualMemory) context.memory;
                    callback.startChatQuestion(
                            ChatHelper.buildPrompt(
                                    memory,
                                    question
                            ),
                            title,
                            memory
                    );
                } else {
                    Log.w(
                            "VisualAgentLoop",
                            "→ LLM返回未知动作: " + action + "，降级硬编码"
                    );
                    // Any other action name falls back to the hard-coded route with the same
                    // context, string and callback.
                    VisualFallbackRouter.route(context, title, callback);
                }
                break;
            }
            case 10: {
                // When the decision step itself failed, the same fallback route is taken with the
                // values the owner already holds, so the user still gets an answer.
                String errMsg = ((Exception) payload).getMessage();
                VisualFallbackRouter component = (VisualFallbackRouter) owner;

                Log.w(
                        "VisualAgentLoop",
                        "→ LLM决策失败: " + errMsg + "，降级硬编码"
                );
                VisualFallbackRouter.route(
                        (VisualFallbackRouter) component.chain,
                        (String) component.memory,
                        (MultiRoleCallback) component.handler
                );
                break;
            }
            case 11: {
                // Kinds 11 to 13 each write a different failure message into the same TextView: an
                // I/O error message, an HTTP status code, or a request error string.
                String failMsg = "下载思维导图图片失败: "
                        + ((IOException) payload).getMessage();
                ((TextView) owner).setText(failMsg);
                break;
            }
            case 12: {
                int statusCode = ((Response) payload).code();
                String errMsg = "下载思维导图图片失败: " + statusCode;
                ((TextView) owner).setText(errMsg);
                break;
            }
            case 13: {
                String errMsg = "思维导图请求失败: " + (String) payload;
                ((TextView) owner).setText(errMsg);
                break;
            }
            case 14: {
                // Kinds 14 and 15 use the fragment's activity as the toast context; the error
                // toast is short and the in-progress notice is long.
                Toast.makeText(
                        ((WifiConnectFragment) owner).activity,
                        "连接WiFi时发生错误: " + ((Exception) payload).getMessage(),
                        Toast.LENGTH_SHORT
                ).show();
                break;
            }
            case 15: {
                Toast.makeText(
                        ((WifiConnectFragment) owner).activity,
                        "正在连接到设备WiFi: " + (String) payload,
                        Toast.LENGTH_LONG
                ).show();
                break;
            }
            // Shows an image-load failure with the I/O message as a short toast.
            case 16: {
                Toast.makeText(
                        ((FileFragment) owner).getContext(),
                        "图片加载失败: " + ((IOException) payload).getMessage(),
                        Toast.LENGTH_SHORT
                ).show();
                break;
            }
            case 17: {
                // The fragment is reached through the callback's target and then the dispatcher's
                // secondary. The event is recorded before the UI is reset so the reason is kept.
                MultiRoleCallback callback = (MultiRoleCallback) owner;
                DispatchingCallback dispatcher = (DispatchingCallback) callback.target;

                ((FileFragment) dispatcher.secondary).recordEvent(
                        "session_ap_wifi_connect_failed_terminate error="
                                + (String) payload
                );
                FileFragment fragment = (FileFragment) dispatcher.secondary;
                // Resets the import state and hides loading before showing the error, so the user
                // can start a new import.
                fragment.resetImport();
                fragment.hideLoading();
                fragment.showImportError("WiFi连接失败，请重试导入");
                break;
            }
            case 18: {
                ChannelManager listener = (ChannelManager) owner;

                VlcVideoFragment fragmentVlcVideo = ((WifiApCallback) listener.target).owner;
                // Retry re-runs ResumeTask kind 4 on the VLC fragment; cancel passes null, so that
                // button only closes the dialog.
                ResumeTask retryTask = new ResumeTask(fragmentVlcVideo, 4);
                AppUtils.showConfirmDialog(
                        (androidx.appcompat.app.AppCompatActivity) payload,
                        "连接眼镜热点失败",
                        "请确认眼镜已开机并靠近手机；仍失败请返回首页重新连接眼镜。",
                        "重试",
                        retryTask,
                        "取消",
                        null
                );
                break;
            }
            case 19: {
                // Puts the URL from payload into the input field and logs it.
                TextView urlInput = ((VideoFragment) owner).urlInput;
                String url = (String) payload;
                urlInput.setText(url);
                Log.d("VideoFragment", "aaa视频URL: " + url);
                break;
            }
            case 20: {
                Context context = (Context) payload;
                // Resumes push-alias work with the preferences in owner and the Context in
                // payload.
                PushAliasManager.resumeAliasWork((SharedPreferences) owner, context);
                break;
            }
            case 21: {
                // Serial read loop. It runs on this thread until running is cleared, reassembling
                // frames from a length byte and answering each frame.
                BleSerialReader bleSerialReader = (BleSerialReader) owner;
                DeviceInfo deviceInfo = (DeviceInfo) payload;

                // chunk is the read buffer and frameBuffer collects bytes until a whole frame is
                // present.
                byte[] chunk = new byte[1024];
                ByteArrayOutputStream frameBuffer = new ByteArrayOutputStream();

                while (bleSerialReader.running) {
                    try {
                        InputStream stream = bleSerialReader.input;
                        // With no stream yet, the loop goes round again without reading or
                        // sleeping until one is set.
                        if (stream == null) {
                            continue;
                        }

                        int n = stream.read(chunk);
                        // Reads that return nothing, or a single zero byte, are ignored.
                        if (n > 0 && (n != 1 || chunk[0] != 0)) {
                            byte[] oneShot = new byte[n];
                            System.arraycopy(chunk, 0, oneShot, 0, n);
                            // A read whose bytes equal everything already buffered is skipped as a
                            // repeat; with an empty buffer any non-empty read passes.
                            if (Arrays.equals(
                                    oneShot,
                                    frameBuffer.toByteArray()
                            )) {
                                continue;
                            }

                            frameBuffer.write(chunk, 0, n);
                            // A fresh array is allocated after each accepted read, so the bytes
                            // just copied into frameBuffer are not shared with the next read.
                            chunk = new byte[1024];

                            // At least three bytes are needed because the third byte holds the
                            // payload length.
                            while (frameBuffer.size() >= 3) {
                                byte[] acc = frameBuffer.toByteArray();
                                // If either of the first two bytes lacks its expected value, the
                                // whole buffer is dropped and reading starts again.
                                if (acc[0] != -86 || acc[1] != 0x55) {
                                    frameBuffer.reset();
                                    continue;
                                }

                                com.melnovel.melnovel.core.tools.DelayedTaskDispatcher dispatcher =
                                        com.melnovel.melnovel.core.tools.DelayedTaskDispatcherHolder.DISPATCHER;
                                RetryTimer retryTimer = bleSerialReader.retryTask;
                                Handler delayedHandler = dispatcher.handler;
                                // Receiving a frame removes the pending retry timer callback, if
                                // the shared handler exists, so it does not fire after data
                                // arrives.
                                if (delayedHandler != null) {
                                    delayedHandler.removeCallbacks(retryTimer);
                                }

                                // The first frame after start announces the link as usable; the
                                // flag makes this notification fire only once.
                                if (bleSerialReader.awaitingFirstFrame) {
                                    bleSerialReader.awaitingFirstFrame = false;
                                    NotifyResp.BleLink bleLink =
                                            new NotifyResp.BleLink(
                                                    new SerialDevice("M10"),
                                                    DeviceProcess.rwIsOk
                                            );
                                    Notify.getSingle().onNext(
                                            new NotifyResp<>(
                                                    NotifyType.deviceLink,
                                                    bleLink
                                            )
                                    );
                                }

                                acc = frameBuffer.toByteArray();
                                // The length byte is read unsigned and the three leading bytes are
                                // added. For example, a length byte of 4 gives a 7-byte frame, and
                                // with only 5 bytes buffered the loop breaks to wait for more.
                                int packetLength = acc[2] & 255;
                                int totalLength = packetLength + 3;
                                if (frameBuffer.size() < totalLength) {
                                    break;
                                }

                                byte[] packet = new byte[totalLength];
                                System.arraycopy(
                                        frameBuffer.toByteArray(),
                                        0,
                                        packet,
                                        0,
                                        totalLength
                                );
                                // The frame is removed from the buffer and any bytes read past it
                                // are kept for the next one. With a length byte of 0 the frame
                                // is only 3 bytes long, reading packet[3] throws, and the catch
                                // below drops it.
                                frameBuffer.reset();
                                frameBuffer.write(acc, totalLength, acc.length - totalLength);

                                // The fourth byte is read unsigned, so a stored -128 becomes 128.
                                // Value 129 gets no reply, 128 gets the fixed reply frame, and
                                // anything else is sent back unchanged.
                                int cmdByte = packet[3] & 255;
                                if (cmdByte == 129) {
                                    // no-op
                                } else if (cmdByte == 128) {
                                    bleSerialReader.sendFrame(
                                            new byte[]{
                                                    -86,
                                                    85,
                                                    4,
                                                    -127,
                                                    -1,
                                                    1,
                                                    -128
                                            }
                                    );
                                } else {
                                    bleSerialReader.sendFrame(packet);
                                }

                                ByteTool.bytesToHex(packet);
                                boolean logOpen = Melnovel.getSingle().logConfig.open;

                                ByteTool.bytesToHex(packet);
                                boolean logOpenAgain = Melnovel.getSingle().logConfig.open;

                                // Only frames of at least six bytes are handed to DecodeTmd, with
                                // a TmdCallback holding the same packet.
                                if (totalLength >= 6) {
                                    DecodeTmd decodeTmd =
                                            new DecodeTmd(new SerialDevice("M10"), packet);
                                    decodeTmd.alpha(
                                            new TmdCallback(packet, decodeTmd)
                                    );
                                }

                                // Pauses 50 ms after each frame and 80 ms after each accepted
                                // read, which spaces out replies and decoding.
                                Thread.sleep(50L);
                            }

                            Thread.sleep(80L);
                        }
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        Log.w("BleSerialReader", "串口读取线程被中断", e);
                        bleSerialReader.running = false;
                        break;
                    } catch (Exception e) {
                        String error = e.getLocalizedMessage();
                        boolean logOpen = Melnovel.getSingle().logConfig.open;
                        Log.e("BleSerialReader", "串口读取失败: " + error, e);
                        if (e instanceof IOException) {
                            // Cleared so that a later connect or serial_join starts a new reader.
                            bleSerialReader.running = false;
                            break;
                        }
                    }
                }
                break;
            }
            case 22: {
                s1.ProgressiveMediaPeriod progressiveMediaPeriod = (s1.ProgressiveMediaPeriod) owner;
                IcyHeaders icyHeaders = progressiveMediaPeriod.icyHeaders;
                com.google.android.exoplayer2.extractor.SeekMap seekMap = (com.google.android.exoplayer2.extractor.SeekMap) payload;

                // seekMap takes the seek map unless ICY headers are present, in which case an
                // unseekable map is built from the sentinel -9223372036854775807 instead.
                if (icyHeaders != null) {
                    progressiveMediaPeriod.seekMap =
                            new com.google.android.exoplayer2.extractor.SeekMap.Unseekable(
                                    C.TIME_UNSET
                            );
                } else {
                    progressiveMediaPeriod.seekMap = seekMap;
                }
                // isLive is true only when isLengthKnown is false and the seek map's duration is
                // the same sentinel. dataType becomes 7 in that case and 1 otherwise; for example, a
                // duration of 5000 gives isLive false and dataType 1.
                progressiveMediaPeriod.durationUs = seekMap.getDurationUs();
                progressiveMediaPeriod.isLive =
                        (!progressiveMediaPeriod.isLengthKnown
                                && seekMap.getDurationUs() == C.TIME_UNSET);
                progressiveMediaPeriod.dataType =
                        progressiveMediaPeriod.isLive ? 7 : 1;

                long duration = progressiveMediaPeriod.durationUs;
                boolean seekable = seekMap.isSeekable();
                boolean lengthUnknown = progressiveMediaPeriod.isLive;
                // The duration, the seek map's seekability and isLive are passed to
                // listener.onSourceInfoRefreshed before maybeFinishPrepare() is called, and
                // maybeFinishPrepare() runs only when released is false.
                progressiveMediaPeriod.listener.onSourceInfoRefreshed(
                        duration,
                        seekable,
                        lengthUnknown
                );
                if (!progressiveMediaPeriod.released) {
                    progressiveMediaPeriod.maybeFinishPrepare();
                }
                break;
            }
            case 23: {
                x1.MediaPlaylistBundle handler = (x1.MediaPlaylistBundle) owner;
                // loadPending is cleared before loadPlaylistImmediately gets the URI, so it runs with
                // the flag already reset.
                handler.loadPending = false;
                handler.loadPlaylistImmediately((Uri) payload);
                break;
            }
            case 24: {
                handleRtspMessage();
                break;
            }
            default: {
                // Default branch, used for kind 25. Writes the response bytes to the writer's
                // output stream; a write failure does not propagate out of run().
                y1.RtspMessageSender writer = (y1.RtspMessageSender) owner;
                byte[] responseBytes = (byte[]) payload;
                try {
                    writer.outputStream.write(responseBytes);
                } catch (Exception e) {
                    if (!writer.channel.closed) {
                        ActionHandler errorHandler =
                                writer.channel.messageListener;
                    }
                }
            }
        }
    }
}
