/*
 * Routes callbacks from many unrelated parts of the app through one class. Each instance carries a
 * fixed kind code and two untyped slots, owner and payload, and every callback method casts those
 * slots according to kind. Because the constructors fix the kind and fill the slots, a method
 * works only on instances built by the matching constructor: serializeEvent needs the kind 17
 * stream pair, and findNearestEntry needs the kind 20 array. UI-facing callbacks do no view work
 * on the calling thread; they post runnables to an activity or a main-thread handler. The kind 26
 * instance drives a client through its state field o: startPlayback sets it to 1,
 * updateTrackSelection moves it from 1 to 2, and resume moves it back to 1.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.extractor.BinarySearchSeeker;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.ts.SectionPayloadReader;
import com.google.android.exoplayer2.extractor.ts.SectionReader;
import com.google.android.exoplayer2.extractor.ts.TsPayloadReader;
import com.google.android.exoplayer2.metadata.emsg.EventMessage;
import com.google.android.exoplayer2.offline.FilterableManifest;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.ParsableBitArray;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.TimestampAdjuster;
import com.google.android.exoplayer2.util.Util;
import com.google.gson.JsonObject;
import com.pelverex.ai.model.KefuAuthResponse;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.UserProfile;
import com.pelverex.ai.service.AiAdviceSpeechHelper;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.ChannelManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.KefuAuthCallback;
import com.pelverex.ai.service.KefuAuthTask;
import com.pelverex.ai.service.KefuChatService;
import com.pelverex.ai.service.MindMapCallback;
import com.pelverex.ai.service.CallbackDispatcher;
import com.pelverex.ai.service.MultiRoleCallback;
import com.pelverex.ai.service.MusicCreationManager;
import com.pelverex.ai.service.NetworkUtils;
import com.pelverex.ai.service.PlaybackCallback2;
import com.pelverex.ai.service.ResultCallback;
import com.pelverex.ai.service.ResultCallback2;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.RoomCallback;
import com.pelverex.ai.service.RoomManagerCallback;
import com.pelverex.ai.service.ServiceMarker;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.service.TextCallback;
import com.pelverex.ai.service.TextResultCallback;
import com.pelverex.ai.service.UrlRequestRunnable;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.view.VoiceCommandView;
import com.pelverex.ai.view.IdleActionRunnable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

import com.google.zxing.NotFoundException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// Shared callback implementation; what each callback does depends on kind.
public class ActionHandler implements TextResultCallback, TextCallback, MindMapCallback,
        Callback, ShareThumbnailCallback, KefuAuthCallback, ResultCallback,
        PlaybackCallback2, ResultListener, ResultCallback2, U0.TimestampSeeker,
        SectionPayloadReader, sytafen.retrofit2.CallAdapter, ParsingLoadable.Parser {
    /**
     * Lazily created by getInstance as a kind 21 instance; once set it is returned to every later
     * caller.
     */
    public static ActionHandler instance;
    /**
     * Fixed at construction and never changed, so each instance answers every callback through the
     * same switch branch.
     */
    public final int kind;
    /**
     * Its meaning depends on kind: a view, a context, an image, a parser or another handler. Casts
     * to the wrong type throw ClassCastException.
     */
    public Object owner;
    /**
     * Paired with owner; several constructors fill the two slots in opposite order, so each cast
     * must match the constructor that built the instance.
     */
    public Object payload;

    /**
     * Leaves owner and payload null; the caller fills them before any method that casts them is
     * used.
     */
    public ActionHandler(int i) {
        this.kind = i;
    }

    /**
     * Kind 16 keeps the image in owner, and countTransitions and isInsideBounds read its sizes
     * from there.
     */
    public ActionHandler(b4.BitMatrix image) throws NotFoundException {
        this.kind = 16;
        this.owner = image;
        this.payload = new R0.WhiteRectangleDetector(image);
    }

    /**
     * Note the slot order: the first argument goes to payload and the last to owner.
     */
    public ActionHandler(Object obj, int i, Object obj2) {
        this.kind = i;
        this.payload = obj;
        this.owner = obj2;
    }

    /**
     * Unlike the three-argument form, the first argument goes to owner and the second to payload.
     */
    public ActionHandler(Object obj, boolean z, Object obj2, int i) {
        this.kind = i;
        this.owner = obj;
        this.payload = obj2;
    }

    /**
     * Kind 20 keeps its own o4.BoundingBox built from the argument in owner and allocates one slot per
     * value from minY to maxY inclusive; minY 3 and maxY 10 give 8 slots.
     */
    public ActionHandler(o4.BoundingBox boundingBox) {
        this.kind = 20;
        this.owner = new o4.BoundingBox(boundingBox);
        this.payload = new H1.Codeword[boundingBox.maxY - boundingBox.minY + 1];
    }

    /**
     * Kind 17 pairs a 512-byte initial in-memory buffer (owner) with a DataOutputStream writing
     * into it (payload); serializeEvent relies on that pairing.
     */
    public ActionHandler() {
        this.kind = 17;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(512);
        this.owner = byteArrayOutputStream;
        this.payload = new DataOutputStream(byteArrayOutputStream);
    }

    /**
     * Kind 27 is read back by updateTrackSelection, which casts owner to y1.RtspSessionTiming and payload to
     * com.google.common.collect.ImmutableList.
     */
    public ActionHandler(y1.RtspSessionTiming range, com.google.common.collect.ImmutableList trackTimings) {
        this.kind = 27;
        this.owner = range;
        this.payload = com.google.common.collect.ImmutableList.copyOf(trackTimings);
    }

    /**
     * Kind 13: owner maps raw timestamps in searchForTimestamp(), and payload is the scratch buffer
     * that searchForTimestamp() fills and onSeekFinished() resets.
     */
    public ActionHandler(TimestampAdjuster timestampAdjuster) {
        this.kind = 13;
        this.owner = timestampAdjuster;
        this.payload = new ParsableByteArray();
    }

    /**
     * Kind 14: the 4-byte array wrapped in owner is refilled for every entry that consume() reads.
     */
    public ActionHandler(e1.TsExtractorState reader) {
        this.kind = 14;
        this.payload = reader;
        this.owner = new ParsableBitArray(new byte[4], 4);
    }

    /**
     * Kind 26: payload is the client that prepareTracks, handleDescribe, resume,
     * updateTrackSelection and startPlayback all work on.
     */
    public ActionHandler(y1.RtspClient client) {
        this.kind = 26;
        this.payload = client;
        this.owner = Util.createHandlerForCurrentOrMainLooper(null);
    }

    public static ActionHandler getInstance() {
        // Integer.valueOf(1) falls in the range the language requires to be cached, so every call
        // locks the same object and only one instance is ever built.
        synchronized (Integer.valueOf(1)) {
            if (instance == null) {
                ActionHandler handler = new ActionHandler(21);
                instance = handler;
                // The ICDMCACHE preferences open in private mode 0 from the Context in
                // P1.SdkContextHolder.getInstance().context. The editor is created once and kept in payload;
                // if the preferences are null, payload stays null.
                SharedPreferences sharedPreferences = ((Context) P1.SdkContextHolder.getInstance().context).getSharedPreferences("ICDMCACHE", Context.MODE_PRIVATE);
                handler.owner = sharedPreferences;
                if (sharedPreferences != null) {
                    handler.payload = sharedPreferences.edit();
                }
            }
        }
        return instance;
    }

    public static com.google.zxing.ResultPoint interpolatePoint(com.google.zxing.ResultPoint from, com.google.zxing.ResultPoint to, int i) {
        // Moves from 'from' toward 'to' by 1/(i+1) of the gap on each axis. From (0,0) to (10,20)
        // with i 1 this gives (5,10), and i 0 returns 'to' itself. With i -1 the float division is
        // by zero, which gives infinite or NaN coordinates.
        return new com.google.zxing.ResultPoint(from.getX() + ((to.getX() - from.getX()) / (i + 1)), from.getY() + ((to.getY() - from.getY()) / (i + 1)));
    }

    public static com.google.zxing.ResultPoint nudgePoint(com.google.zxing.ResultPoint point, float f2, float f3) {
        // Pushes the point one unit away from (f2, f3) on each axis; a coordinate equal to the
        // reference is not less, so it moves up. Example: (3,7) against (5,5) becomes (2,8).
        return new com.google.zxing.ResultPoint(point.getX() < f2 ? point.getX() - 1.0f : point.getX() + 1.0f, point.getY() < f3 ? point.getY() - 1.0f : point.getY() + 1.0f);
    }

    /**
     * Walks the grid line from 'from' to 'to' with an integer error term and counts how often the
     * boolean from image.get(x, y) differs from the previous sample. The int casts truncate
     * coordinates, and only the end y is clamped to image.height - 1.
     */
    public int countTransitions(com.google.zxing.ResultPoint from, com.google.zxing.ResultPoint to) {
        int minor = (int) from.getX();
        int major = (int) from.getY();
        int minorEnd = (int) to.getX();
        b4.BitMatrix image = (b4.BitMatrix) this.owner;
        int majorEnd = Math.min(image.height - 1, (int) to.getY());
        // The axis with the larger span becomes the major axis, so each loop step advances it by
        // exactly one cell. When x spans more, the swap below lets the same loop run on reversed
        // coordinates, and the ternaries in the sampling calls swap them back.
        boolean steep = Math.abs(majorEnd - major) > Math.abs(minorEnd - minor);
        if (!steep) {
            int temp = minor;
            minor = major;
            major = temp;
            temp = minorEnd;
            minorEnd = majorEnd;
            majorEnd = temp;
        }
        int majorDistance = Math.abs(majorEnd - major);
        int minorDistance = Math.abs(minorEnd - minor);
        // Starting the error at minus half the major distance centers the rounding. For a major
        // span 4 and minor span 2 the error runs -2, 0, 2, 0, 2, so minor steps after the 2nd and
        // 4th samples.
        int error = -majorDistance / 2;
        int minorStep = minor < minorEnd ? 1 : -1;
        int majorStep = major < majorEnd ? 1 : -1;
        int transitions = 0;
        // Seeding the state from the start point means the first loop sample, taken at the same
        // cell, never counts as a transition.
        boolean inBlack = image.get(steep ? minor : major, steep ? major : minor);
        for (; major != majorEnd; major += majorStep) {
            boolean isBlack = image.get(steep ? minor : major, steep ? major : minor);
            if (isBlack != inBlack) {
                transitions++;
                inBlack = isBlack;
            }
            error += minorDistance;
            if (error > 0) {
                // Stepping minor past minorEnd would leave the line, so when it is already there
                // the walk stops early with the count so far.
                if (minor == minorEnd) {
                    return transitions;
                }
                minor += minorStep;
                error -= majorDistance;
            }
        }
        // The loop stops once major equals majorEnd, so the end cell itself is never sampled.
        return transitions;
    }

    @Override
    public Object adapt(sytafen.retrofit2.OkHttpCall call) {
        // A non-null executor yields a k_2 built around that executor and the call; with no
        // executor the call itself is returned, so callers receive one of two types.
        Executor executor = (Executor) this.payload;
        return executor != null ? new sytafen.retrofit2.ExecutorCallbackCall(executor, call) : call;
    }

    @Override
    public Type responseType() {
        // Valid only for instances whose owner holds a Type; any other owner throws
        // ClassCastException.
        return (Type) this.owner;
    }

    @Override
    public void onText(String s) {
        // Kind 1 hands the text and the dialog in owner to a DispatchRunnable run on the
        // SpeakDoubleActivity UI thread. Every other kind treats payload as a RoomManagerCallback.
        switch (this.kind) {
            case 1: {
                DispatchRunnable dispatchRunnable = new DispatchRunnable(16, this, s, (AlertDialog) this.owner);
                ((SpeakDoubleActivity) this.payload).runOnUiThread(dispatchRunnable);
                return;
            }
            default: {
                // After a successful leave, the logged room name, user name and roomCallback stored
                // in the request are reused unchanged for the new joinRoom.
                StringBuilder builder = new StringBuilder("成功退出房间，重新尝试加入: ");
                RoomManagerCallback request = (RoomManagerCallback) this.payload;
                C.PrefixLog.debugAppended(builder, request.roomName, "RoomManager");
                request.roomManager.joinRoom(request.roomName, request.userName, request.roomCallback);
                return;
            }
        }
    }

    @Override
    public void onError2(String errorDetail) {
        switch (this.kind) {
            case 7: {
                MusicCreationManager musicCreationManager = (MusicCreationManager) this.payload;
                MusicCreation musicCreation = (MusicCreation) this.owner;
                // The id leaves downloadingIds before the list check, so a creation deleted while
                // downloading is not left marked as in progress.
                musicCreationManager.downloadingIds.remove(musicCreation.localId);
                if (musicCreationManager.creations.contains(musicCreation)) {
                    musicCreation.status = "failed";
                    musicCreation.stage = "failed";
                    musicCreation.errorCode = "AUDIO_DOWNLOAD_FAILED";
                    // An empty errorDetail falls back to a fixed retry message for display, while
                    // errorDetail keeps the raw text, even when empty.
                    musicCreation.error = TextUtils.isEmpty(errorDetail) ? "音频下载失败，请重试" : errorDetail;
                    musicCreation.errorDetail = errorDetail;
                    // downloadingId is cleared only when it names this creation, so a different
                    // pending download keeps its mark.
                    if (musicCreation.localId.equals(musicCreationManager.downloadingId)) {
                        musicCreationManager.downloadingId = null;
                    }
                    // The index is saved before listeners are told, so anything they reload
                    // already shows the failed state.
                    musicCreationManager.saveIndex();
                    musicCreationManager.notifyListeners();
                    musicCreationManager.notifyCreationChanged(musicCreation);
                }
                return;
            }
            case 9:
                // Kind 9 only logs the profile read-back failure; nothing is retried.
                C.PrefixLog.debug("资料回读失败: ", errorDetail, "YueyueProfile");
                return;
            default: {
                // Other kinds read the user profile back for the Context in owner and continue
                // through a kind 4 MultiRoleCallback that wraps this instance.
                MultiRoleCallback callback = new MultiRoleCallback(this, 4);
                RobotApi.getUserProfile((Context) this.owner, callback);
                return;
            }
        }
    }

    @Override
    public void onPartialText(String text) {
        // Posts the partial text to the SpeakDoubleActivity in payload whatever the kind.
        DispatchRunnable3 dispatchRunnable3 = new DispatchRunnable3(this, 5, text);
        ((SpeakDoubleActivity) this.payload).runOnUiThread(dispatchRunnable3);
    }

    @Override
    public void consume(ParsableByteArray data) {
        // Two readUnsignedByte() reads gate the parse: the first must return 0 and the second must have bit 0x80
        // set; otherwise reader.payloadReaders is left unchanged.
        if (data.readUnsignedByte() != 0) {
            return;
        }
        if ((data.readUnsignedByte() & 0x80) == 0) {
            return;
        }
        data.skipBytes(6);
        // After 6 more bytes are skipped, the rest is split into 4-byte entries. With 12 bytes
        // left, programCount is 3, and a remainder under 4 bytes is ignored.
        int programCount = data.bytesLeft() / 4;
        e1.TsExtractorState reader = (e1.TsExtractorState) this.payload;
        for (int index = 0; index < programCount; index++) {
            ParsableBitArray bits = (ParsableBitArray) this.owner;
            // Each entry is copied into the array behind owner and reread from bit 0 as a 16-bit
            // number, 3 skipped bits and a 13-bit value; number 0 skips its 13 bits unused.
            data.readBytes(bits.data, 0, 4);
            bits.setPosition(0);
            int programNumber = bits.readBits(16);
            bits.skipBits(3);
            if (programNumber == 0) {
                bits.skipBits(13);
            } else {
                int pid = bits.readBits(13);
                // A pid is registered only once: an existing entry in reader.payloadReaders is
                // kept, and reader.remainingProgramMaps counts only new additions.
                if (reader.payloadReaders.get(pid) == null) {
                    reader.payloadReaders.put(pid, new SectionReader(new P1.PmtReader(reader, pid)));
                    reader.remainingProgramMaps++;
                }
            }
        }
        // Unless reader.mode is 2, entry 0 is dropped from reader.payloadReaders after the whole
        // pass.
        if (reader.mode != 2) {
            reader.payloadReaders.remove(0);
        }
    }

    @Override
    public void init(TimestampAdjuster timestampAdjuster, ExtractorOutput output, TsPayloadReader.TrackIdGenerator idGenerator) {}

    @Override
    public Object parse(Uri uri, InputStream input) throws IOException {
        // Parsing is delegated to the parser in owner. A non-empty stream key list in payload is
        // then applied through manifest.copy; a null or empty list returns the parsed manifest as
        // is.
        FilterableManifest manifest = (FilterableManifest) ((ParsingLoadable.Parser) this.owner).parse(uri, input);
        List streamKeys = (List) this.payload;
        return streamKeys != null && !streamKeys.isEmpty() ? (FilterableManifest) manifest.copy(streamKeys) : manifest;
    }

    @Override
    public void onResult(String text) {
        // Posts the text and the TextView in owner to the SimultaneousSummaryActivity UI thread.
        DispatchRunnable dispatchRunnable = new DispatchRunnable(14, this, (TextView) this.owner, text);
        ((SimultaneousSummaryActivity) this.payload).runOnUiThread(dispatchRunnable);
    }

    @Override
    public void onResult(String str, String str2) {
        C.PrefixLog.debug("图片接收完成: ", str, "DraggableComponent");

        ((DeviceConnectHandler) this.owner).release();
        VoiceCommandView draggableComponent = (VoiceCommandView) this.payload;

        VoiceCommandView.recognizeImage(draggableComponent, str);

        // Outside visual mode and without a custom prompt, the state text changes and the idle
        // task restarts. cancelScheduledTask runs before the new IdleActionRunnable is stored, so
        // only the newest runnable is tracked; it fires after 15000 ms on the main looper.
        if (!draggableComponent.visualMode && !draggableComponent.hasCustomPrompt) {
            draggableComponent.currentState = "识别完成";
            draggableComponent.cancelScheduledTask();

            draggableComponent.scheduledTask = new IdleActionRunnable(draggableComponent, 0);

            new Handler(Looper.getMainLooper())
                    .postDelayed(draggableComponent.scheduledTask, 15000L);
        } else {
            // In visual mode or with a custom prompt, nothing is scheduled and only a debug line
            // is logged.
            Log.d("DraggableComponent", "视觉模式相关识别完成，保持在视觉模式");
        }
    }

    /**
     * Searches a window starting at the input's position for the timestamp nearest
     * targetTimestamp. The result is overestimated when the target lies before the window, target
     * found when a position is found, and underestimated when every timestamp in the window is
     * below the target.
     */
    @Override
    public BinarySearchSeeker.TimestampSearchResult searchForTimestamp(ExtractorInput input, long targetTimestamp) throws IOException {
        long startPosition = input.getPosition();
        // At most 20000 bytes are read, and fewer near the end: position 5000 in a 12000-byte
        // input reads 7000.
        int bytesToSearch = (int) Math.min(20000L, input.getLength() - startPosition);
        ParsableByteArray buffer = (ParsableByteArray) this.payload;
        buffer.reset(bytesToSearch);
        input.peekFully(buffer.getData(), 0, bytesToSearch);
        int lastPackEndOffset = -1;
        int lastScrOffset = -1;
        // com.google.android.exoplayer2.C.TIME_UNSET (Long.MIN_VALUE + 1) serves as the "no timestamp yet" value, both
        // in this method and in the results it builds.
        long lastScrTimestamp = com.google.android.exoplayer2.C.TIME_UNSET;
        while (buffer.bytesLeft() >= 4) {
            // Positions whose 4-byte value is not 442 are passed over one byte at a time.
            if (X0.ProgramStreamBytes.peekIntAtPosition(buffer.getPosition(), buffer.getData()) != 442) {
                buffer.skipBytes(1);
                continue;
            }
            buffer.skipBytes(4);
            long scr = e1.PsScrReader.readScrValueFromPack(buffer);
            if (scr != com.google.android.exoplayer2.C.TIME_UNSET) {
                long timestamp = ((TimestampAdjuster) this.owner).adjustTsTimestamp(scr);
                // A timestamp past the target ends the scan. If none was seen before, the target
                // lies before this window and -1 carries that timestamp; otherwise the previous
                // timestamp's offset is returned.
                if (timestamp > targetTimestamp) {
                    return lastScrTimestamp == com.google.android.exoplayer2.C.TIME_UNSET
                            ? BinarySearchSeeker.TimestampSearchResult.overestimatedResult(timestamp, startPosition)
                            : BinarySearchSeeker.TimestampSearchResult.targetFoundResult(startPosition + lastScrOffset);
                }
                // Landing within 100000 of the target is close enough: target 500000 and timestamp
                // 450000 give 550000 > 500000, so the current position is returned.
                if (100000L + timestamp > targetTimestamp) {
                    return BinarySearchSeeker.TimestampSearchResult.targetFoundResult(startPosition + buffer.getPosition());
                }
                lastScrOffset = buffer.getPosition();
                lastScrTimestamp = timestamp;
            }
            int limit = buffer.limit();
            // Skips the rest of the current unit. Whenever fewer bytes remain than needed, the
            // position jumps to limit, which also ends the outer loop because fewer than 4 bytes
            // remain.
            skipPackBody: {
                if (buffer.bytesLeft() < 10) {
                    buffer.setPosition(limit);
                } else {
                    buffer.skipBytes(9);
                    // After 9 bytes are skipped, the low 3 bits of the next byte give how many
                    // more bytes to skip, from 0 to 7.
                    int stuffingLength = buffer.readUnsignedByte() & 7;
                    if (buffer.bytesLeft() < stuffingLength) {
                        buffer.setPosition(limit);
                    } else {
                        buffer.skipBytes(stuffingLength);
                        if (buffer.bytesLeft() >= 4) {
                            // A value 443 here carries a 2-byte length that is skipped whole; if
                            // that length exceeds what remains, the scan ends.
                            if (X0.ProgramStreamBytes.peekIntAtPosition(buffer.getPosition(), buffer.getData()) == 443) {
                                buffer.skipBytes(4);
                                int headerLength = buffer.readUnsignedShort();
                                if (buffer.bytesLeft() < headerLength) {
                                    buffer.setPosition(limit);
                                    break skipPackBody;
                                }
                                buffer.skipBytes(headerLength);
                            }
                            while (buffer.bytesLeft() >= 4) {
                                int startCode = X0.ProgramStreamBytes.peekIntAtPosition(buffer.getPosition(), buffer.getData());
                                // Consecutive units whose 4-byte value has 1 in its upper 24 bits
                                // are skipped. The loop stops at 442, at 441 or at any other
                                // value, and each length is clamped to the limit so it cannot pass
                                // the end.
                                if (startCode == 442 || startCode == 441 || startCode >>> 8 != 1) {
                                    break;
                                }
                                buffer.skipBytes(4);
                                if (buffer.bytesLeft() < 2) {
                                    buffer.setPosition(limit);
                                    break;
                                }
                                int packetLength = buffer.readUnsignedShort();
                                buffer.setPosition(Math.min(buffer.limit(), buffer.getPosition() + packetLength));
                            }
                        } else {
                            buffer.setPosition(limit);
                        }
                    }
                }
            }
            // Records where this unit ended; after the loop, this becomes the position of a -2
            // result.
            lastPackEndOffset = buffer.getPosition();
        }
        // Reaching here means no timestamp went past the target. If any was seen, an
        // underestimated result reports the last one and the end of its unit; with none, the fixed
        // no-timestamp result is returned.
        return lastScrTimestamp != com.google.android.exoplayer2.C.TIME_UNSET
                ? BinarySearchSeeker.TimestampSearchResult.underestimatedResult(lastScrTimestamp, startPosition + lastPackEndOffset)
                : BinarySearchSeeker.TimestampSearchResult.NO_TIMESTAMP_IN_RANGE_RESULT;
    }

    @Override
    public void onFinished() {
        Log.w("DraggableComponent", "拍照超时，尝试使用最新图片兜底");

        DeviceConnectHandler deviceConnectHandler = (DeviceConnectHandler) this.owner;

        String str = (String) deviceConnectHandler.key;
        String str2 = (String) deviceConnectHandler.label;
        VoiceCommandView draggableComponent = (VoiceCommandView) this.payload;

        // A fallback image exists only when both targetMac and deviceName are set. targetMac is
        // then passed to recognizeImage after release; otherwise onResult later recognizes the
        // arriving image.
        if (str != null && str2 != null) {
            Log.w("DraggableComponent", "超时兜底命中最新图片: ".concat(str));
            deviceConnectHandler.release();
            VoiceCommandView.recognizeImage(draggableComponent, str);

        } else {
            Log.w("DraggableComponent", "超时无兜底图片，保持等待，图片到达后自动识别");
        }

        // Runs whether or not a fallback image was found, so the idle task is restarted for 15 s
        // even while still waiting.
        if (!draggableComponent.visualMode && !draggableComponent.hasCustomPrompt) {
            draggableComponent.currentState = "等待图片中...";
            draggableComponent.cancelScheduledTask();

            draggableComponent.scheduledTask = new IdleActionRunnable(draggableComponent, 0);
            new Handler(Looper.getMainLooper())
                    .postDelayed(draggableComponent.scheduledTask, 15000L);
        }
    }

    @Override
    public void onSeekFinished() {
        byte[] bArr = Util.EMPTY_BYTE_ARRAY;
        ParsableByteArray buffer = (ParsableByteArray) this.payload;
        // Refills the payload buffer from the shared array Util.EMPTY_BYTE_ARRAY, using that array's
        // own length.
        buffer.reset(bArr, bArr.length);
    }

    /**
     * Reports th to the callback in owner for the call in payload. If the callback itself throws,
     * that throwable goes to Utils.throwIfFatal and is printed, never rethrown.
     */
    public void notifyError(Throwable th) {
        try {
            ((sytafen.retrofit2.RetrofitCallback) this.owner).onFailure((sytafen.retrofit2.OkHttpCall) this.payload, th);
        } catch (Throwable th2) {
            sytafen.retrofit2.Utils.throwIfFatal(th2);
            th2.printStackTrace();
        }
    }

    public byte[] serializeEvent(EventMessage message) {
        ByteArrayOutputStream byteArrayOutputStream = (ByteArrayOutputStream) this.owner;
        // Resetting first makes each call start empty and reuse the same buffer; toByteArray
        // returns a new array, so earlier results are not overwritten.
        byteArrayOutputStream.reset();
        DataOutputStream dataOutputStream = (DataOutputStream) this.payload;
        try {
            // Layout: schemeIdUri, a zero byte, value (null written as ""), a zero byte,
            // durationMs and id as 8 bytes each, then messageData raw. For schemeIdUri "ab" and
            // value null, the output starts 'a','b',0,0. writeBytes keeps only the low 8 bits of
            // each char.
            dataOutputStream.writeBytes(message.schemeIdUri);
            dataOutputStream.writeByte(0);
            String str = message.value;
            if (str == null) {
                str = "";
            }
            dataOutputStream.writeBytes(str);
            dataOutputStream.writeByte(0);
            dataOutputStream.writeLong(message.durationMs);
            dataOutputStream.writeLong(message.id);
            // messageData is written without a length prefix, so its size is whatever follows the
            // two longs.
            dataOutputStream.write(message.messageData);
            dataOutputStream.flush();
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            // Writes go to the in-memory buffer, so this wrapping exists to satisfy the checked
            // IOException signature.
            throw new RuntimeException(e);
        }
    }

    public H1.Codeword findNearestEntry(int i) {
        H1.Codeword[] entries = (H1.Codeword[]) this.payload;
        // Index is i minus owner.minY; an i outside minY to maxY gives an index outside the
        // array and throws.
        H1.Codeword entry = entries[toArrayIndex(i)];
        if (entry != null) {
            return entry;
        }
        for (int offset = 1; offset < 5; offset++) {
            // At each distance from 1 to 4 the lower row is tried before the upper. With minY 10 and
            // i 12, indexes 2, 1, 3, 0, 4 and then 5 and 6 are checked in that order.
            int lowerIndex = toArrayIndex(i) - offset;
            if (lowerIndex >= 0) {
                H1.Codeword lower = entries[lowerIndex];
                if (lower != null) {
                    return lower;
                }
            }
            int upperIndex = toArrayIndex(i) + offset;
            if (upperIndex < entries.length) {
                H1.Codeword upper = entries[upperIndex];
                if (upper != null) {
                    return upper;
                }
            }
        }
        return null;
    }

    @Override
    public void onFailure2(String str) {
        SimultaneousSummaryActivity simultaneousSummaryActivity = (SimultaneousSummaryActivity) this.payload;
        // The string becomes mindMapJson and is saved in cacheStore under slot 1 and cacheKey
        // before the UI runnable is posted.
        simultaneousSummaryActivity.mindMapJson = str;
        simultaneousSummaryActivity.cacheStore.updateMindMapJson(1, simultaneousSummaryActivity.cacheKey, str);
        simultaneousSummaryActivity.runOnUiThread(new DispatchRunnable3(this, 2, (TextView) this.owner));
    }

    @Override
    public void onError(String str) {
        switch (this.kind) {
            case 3: {
                C.PrefixLog.error("Azure TTS 合成失败: ", str, "AiAdviceSpeechHelper");
                ((AiAdviceSpeechHelper) this.payload).handler.post(new app.dispatch2.MessageTask(this, 17, (String) this.owner));
                return;
            }
            case 5: {
                KefuChatService kefuChatService = (KefuChatService) this.payload;
                kefuChatService.logger.error("KefuChatService", "Token验证失败: " + str + "，重新注册");
                // The in-memory token and every kefu_chat_prefs entry are cleared before register
                // runs, so the rejected token is not kept anywhere register could read it.
                kefuChatService.token = null;
                kefuChatService.context.getSharedPreferences("kefu_chat_prefs", 0).edit().clear().apply();
                kefuChatService.logger.info("KefuChatService", "已清除本地Token");
                kefuChatService.register((CustomerServiceHandler) this.owner);
                return;
            }
            default: {
                com.baidu.mapapi.map.f_2.v("退出房间失败: ", str, "RoomManager");
                RoomCallback roomCallback = ((RoomManagerCallback) this.payload).roomCallback;
                // roomCallback may be null, in which case the leave failure is only logged; the
                // message joins the owner string with the failure text.
                if (roomCallback != null) {
                    roomCallback.onError(((String) this.owner) + " (退出房间失败: " + str + ")");
                }
                return;
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException iOException) {
        switch (this.kind) {
            case 2:
                com.baidu.mapapi.map.f_2.s(iOException, new StringBuilder("取消订单网络异常: "), "WaitPayOrder");
                // Kind 2 shows a fixed network error through the activity in payload.
                WaitPayOrderActivity.showMessage((WaitPayOrderActivity) this.payload, "网络异常，请稍后重试");
                return;
            case 4: {
                Log.e("FileUploader", "请求思维导图图片失败: " + iOException.getMessage());
                // Kind 4 sends the error text to the callback in owner with result code 1, on the
                // FileUploader main handler.
                String str = "请求失败: " + iOException.getMessage();
                app.audio.ui.BitmapDownloadCallback callback = (app.audio.ui.BitmapDownloadCallback) this.owner;
                ((FileUploader) this.payload).mainHandler.post(new UrlRequestRunnable(callback, str, 1));
                return;
            }
            default:
                Log.w("MusicCreationApi", "download failed: " + iOException.getMessage());
                // Other kinds hand a fixed retry message to the handler in owner through
                // NetworkUtils.postResult.
                NetworkUtils.postResult((ActionHandler) this.owner, "下载失败，请稍后重试");
                return;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (this.kind == 2) {
            String str2;
            // The body is read once, before the status check, so error responses are logged too;
            // the same text is reused for parsing.
            if (response.body() != null) {
                str2 = response.body().string();
            } else {
                str2 = "";
            }

            Log.d("WaitPayOrder", "取消订单响应: " + str2);

            if (!response.isSuccessful()) {
                WaitPayOrderActivity.showMessage((WaitPayOrderActivity) this.payload, "取消订单失败，请稍后重试");
                return;
            }

            String str3;
            boolean z;

            try {
                JSONObject jSONObject = new JSONObject(str2);

                // Code "1" and "0" both count as success; a missing code defaults to "-1" and
                // fails. The message prefers desc, then msg, then a fixed text for the outcome.
                String code = jSONObject.optString("code", "-1");
                boolean isSuccess = "1".equals(code) || "0".equals(code);

                str3 = jSONObject.optString(
                        "desc",
                        jSONObject.optString(
                                "msg",
                                isSuccess ? "订单已取消" : "取消订单失败"
                        )
                );

                z = isSuccess;

            } catch (JSONException e) {
                // A successful HTTP response whose body is not JSON is treated as a completed
                // cancellation.
                str3 = "订单已取消";
                z = true;
            }

            ((WaitPayOrderActivity) this.payload).runOnUiThread(
                    new UiUpdateTask(
                            this,
                            z,
                            (Order) this.owner,
                            str3,
                            3
                    )
            );

        } else if (this.kind == 4) {
            app.audio.ui.BitmapDownloadCallback callback = (app.audio.ui.BitmapDownloadCallback) this.owner;
            FileUploader fileUploader = (FileUploader) this.payload;

            // Result code 0 marks success and 1 marks failure in every UrlRequestRunnable posted
            // below.
            if (response.isSuccessful()) {
                String string = response.body().string();
                try {
                    JsonObject jsonObject = fileUploader.gson.fromJson(string, JsonObject.class);

                    if (jsonObject != null && jsonObject.has("data")) {
                        // A "data" value that cannot be read as a string throws and is reported
                        // through the catch as a parse failure.
                        String data = jsonObject.get("data").getAsString();

                        fileUploader.mainHandler.post(new UrlRequestRunnable(callback, data, 0));
                    } else {
                        fileUploader.mainHandler.post(new UrlRequestRunnable(callback, "响应格式错误", 1));
                    }

                } catch (Exception e2) {
                    String str = q.StringHelpers.appendMessage(e2,
                            com.baidu.mapapi.map.f_2.l(e2,
                                    new StringBuilder("解析思维导图图片响应失败: "),
                                    "FileUploader", "解析响应失败: "));

                    fileUploader.mainHandler.post(new UrlRequestRunnable(callback, str, 1));
                }
            } else {
                // A non-2xx status reports its code, e.g. "服务器返回错误: 404".
                String str = "服务器返回错误: " + response.code();
                if (response.body() != null) {
                    response.body().close();
                }

                fileUploader.mainHandler.post(new UrlRequestRunnable(callback, str, 1));
            }

        } else {
            ActionHandler resultHandler = (ActionHandler) this.owner;

            // A failed status or missing body gives a message built by parseErrorMessage from the
            // status code.
            if (!response.isSuccessful() || response.body() == null) {
                if (response.body() != null) {
                    response.body().close();
                }
                NetworkUtils.postResult(
                        resultHandler,
                        NetworkUtils.parseErrorMessage(response.code(), "")
                );
                return;
            }

            File targetFile = (File) this.payload;
            File parentFile = targetFile.getParentFile();

            // mkdirs runs only when the parent is missing; an existing directory passes straight
            // through.
            if (parentFile != null && !parentFile.exists() && !parentFile.mkdirs()) {
                NetworkUtils.postResult(
                        resultHandler,
                        "无法创建歌曲目录"
                );
                return;
            }

            // Writing to a ".part" sibling means targetFile never holds a partial download.
            File partFile = new File(targetFile.getAbsolutePath() + ".part");

            try (InputStream inputStream = response.body().byteStream();
                 FileOutputStream fileOutputStream = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[65536];
                int read;

                // Copies in 64 KiB chunks; a read of 0 or -1 ends the loop.
                while ((read = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, read);
                }

                fileOutputStream.flush();
            } catch (Exception e3) {
                // Any copy failure deletes the partial file, and the reported message includes the
                // exception text.
                partFile.delete();

                NetworkUtils.postResult(
                        resultHandler,
                        "下载失败：" + e3.getMessage()
                );
                return;
            }

            // A zero-length download is rejected rather than saved.
            if (partFile.length() <= 0L) {
                partFile.delete();
                NetworkUtils.postResult(
                        resultHandler,
                        "下载到的音频为空"
                );
                return;
            }

            // The old file is deleted first because File.renameTo may fail when the destination
            // exists on some platforms.
            if (targetFile.exists() && !targetFile.delete()) {
                partFile.delete();
                NetworkUtils.postResult(
                        resultHandler,
                        "无法覆盖旧文件"
                );
                return;
            }

            if (!partFile.renameTo(targetFile)) {
                partFile.delete();
                NetworkUtils.postResult(
                        resultHandler,
                        "保存音频失败"
                );
                return;
            }

            // Success is posted as a kind 23 CallbackDispatcher carrying targetFile to the handler
            // in owner.
            NetworkUtils.mainHandler.post(
                    new CallbackDispatcher(
                            resultHandler,
                            23,
                            targetFile
                    )
            );
        }
    }

    @Override
    public void onSuccess(Object obj) {
        switch (this.kind) {
            case 7: {
                File file = (File) obj;
                MusicCreationManager musicCreationManager = (MusicCreationManager) this.payload;
                MusicCreation musicCreation = (MusicCreation) this.owner;
                musicCreationManager.downloadingIds.remove(musicCreation.localId);
                // A creation deleted while downloading gets no update, and its downloaded file is
                // removed.
                if (!musicCreationManager.creations.contains(musicCreation)) {
                    file.delete();
                    return;
                }
                musicCreation.localPath = file.getAbsolutePath();
                musicCreation.status = "success";
                musicCreation.stage = "success";
                musicCreation.error = "";
                musicCreation.errorCode = "";
                musicCreation.errorDetail = "";
                // The index is saved before listeners are notified, matching the failure path in
                // onError2.
                musicCreationManager.saveIndex();
                musicCreationManager.notifyListeners();
                String localId = musicCreation.localId;
                // Listeners hear of readiness only when add reports the id as newly added, so
                // repeated successes for one id notify once.
                if (localId != null && musicCreationManager.pendingSubmitIds.add(localId)) {
                    musicCreationManager.completedIds.remove(musicCreation.localId);
                    CopyOnWriteArrayList listeners = musicCreationManager.listeners;
                    // With no listeners, the creation is parked in currentCreation for a later
                    // reader.
                    if (listeners.isEmpty()) {
                        musicCreationManager.currentCreation = musicCreation;
                    } else {
                        // Every listener is cast to MusicCreationActivity, so any other
                        // ServiceMarker in the list throws ClassCastException.
                        for (ServiceMarker serviceMarker : (CopyOnWriteArrayList<ServiceMarker>) listeners) {
                            MusicCreationActivity activity = (MusicCreationActivity) serviceMarker;
                            activity.refreshCreations();
                            activity.onCreationReady(musicCreation, true);
                        }
                    }
                }
                // Playback starts automatically only when this creation was the one waiting in
                // downloadingId.
                if (musicCreation.localId.equals(musicCreationManager.downloadingId)) {
                    musicCreationManager.downloadingId = null;
                    musicCreationManager.playCreation(musicCreation);
                }
                return;
            }
            case 9: {
                UserProfile userProfile = (UserProfile) obj;
                if (userProfile != null) {
                    try {
                        SharedPreferences sharedPref = ((MatchesActivity) this.owner).getSharedPreferences(AppConstants.prefsName, 0);
                        SharedPreferences.Editor edit = sharedPref.edit();
                        // Only keys that are empty locally are filled, so server values never
                        // overwrite what the user already set.
                        if (TextUtils.isEmpty(sharedPref.getString(AppConstants.userGenderKey, "")) && !TextUtils.isEmpty(userProfile.getGender())) {
                            edit.putString(AppConstants.userGenderKey, userProfile.getGender());
                        }
                        if (TextUtils.isEmpty(sharedPref.getString(AppConstants.userCityKey, "")) && !TextUtils.isEmpty(userProfile.getCity())) {
                            edit.putString(AppConstants.userCityKey, userProfile.getCity());
                        }
                        if (TextUtils.isEmpty(sharedPref.getString(AppConstants.userIdentityKey, "")) && !TextUtils.isEmpty(userProfile.getIdentity())) {
                            edit.putString(AppConstants.userIdentityKey, userProfile.getIdentity());
                        }
                        edit.apply();
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("回填用户资料失败: "), "YueyueProfile");
                    }
                    ProfileRefreshTask refreshTask = (ProfileRefreshTask) this.payload;
                    int requestCode = MatchesActivity.REQUEST_CODE;
                    MatchesActivity matchesActivity = refreshTask.activity;
                    // updateProfileSummary runs only while the activity is neither finishing nor
                    // destroyed.
                    if (!matchesActivity.isFinishing() && !matchesActivity.isDestroyed()) {
                        matchesActivity.updateProfileSummary();
                    }
                }
                return;
            }
            default: {
                Robot robot = (Robot) obj;
                DispatchingCallback action = new DispatchingCallback(this, 10, robot);
                // Other kinds pass the Robot to a kind 10 DispatchingCallback that receives the
                // user profile read back for the Context in owner.
                RobotApi.getUserProfile((Context) this.owner, action);
                return;
            }
        }
    }

    public int toArrayIndex(int i) {
        // Maps a value to its slot by subtracting owner.minY: with minY 3, value 5 maps to index 2.
        return i - ((o4.BoundingBox) this.owner).minY;
    }

    public boolean isInsideBounds(com.google.zxing.ResultPoint point) {
        if (point.getX() >= 0.0f) {
            b4.BitMatrix image = (b4.BitMatrix) this.owner;
            // Accepts x from 0 to image.width - 1, and y above 0 up to image.height - 1; y equal to 0 is
            // rejected.
            if (point.getX() <= image.width - 1 && point.getY() > 0.0f && point.getY() <= image.height - 1) {
                return true;
            }
        }
        return false;
    }

    public void prepareTracks(ChannelManager channelManager) {
        y1.RtspSessionTiming range = y1.RtspSessionTiming.DEFAULT;
        y1.SessionDescription sessionDescription = (y1.SessionDescription) channelManager.target;
        // Without a "range" attribute the default y1.RtspSessionTiming.DEFAULT is kept. A range that fails to parse
        // reports "SDP format error." and stops before any track is added.
        String str = sessionDescription.attributes.get("range");
        y1.RtspClient client = (y1.RtspClient) this.payload;
        if (str != null) {
            try {
                range = y1.RtspSessionTiming.parseTiming(str);
            } catch (ParserException e) {
                client.sessionInfoListener.setError("SDP format error.", e);
                return;
            }
        }
        Uri uri = client.uri;
        com.google.common.collect.ImmutableList.Builder builder = new com.google.common.collect.ImmutableList.Builder();
        for (int i = 0; i < sessionDescription.mediaDescriptions.size(); i++) {
            y1.MediaDescription mediaDescription = sessionDescription.mediaDescriptions.get(i);
            // Only media whose encoding, upper-cased by Ascii.toUpperCase, matches the list below
            // become tracks; others are dropped silently.
            String encoding = com.google.common.base.Ascii.toUpperCase(mediaDescription.rtpMapAttribute.mediaEncoding);
            boolean supported;
            switch (encoding) {
                case "MPEG4-GENERIC":
                case "L8":
                case "AC3":
                case "AMR":
                case "L16":
                case "VP8":
                case "VP9":
                case "H264":
                case "H265":
                case "OPUS":
                case "PCMA":
                case "PCMU":
                case "MP4A-LATM":
                case "AMR-WB":
                case "MP4V-ES":
                case "H263-1998":
                case "H263-2000":
                    supported = true;
                    break;
                default:
                    supported = false;
                    break;
            }
            if (supported) {
                builder.add(new y1.RtspMediaTrack(mediaDescription, uri));
            }
        }
        com.google.common.collect.ImmutableList tracks = builder.build();
        MultiRoleCallback listener = client.sessionInfoListener;
        // If no media matched, "No playable track." is reported and the period is left untouched.
        if (tracks.isEmpty()) {
            listener.setError("No playable track.", null);
            return;
        }
        y1.RtspMediaPeriod period = (y1.RtspMediaPeriod) listener.target;
        for (int i = 0; i < tracks.size(); i++) {
            y1.RtspMediaTrack track = (y1.RtspMediaTrack) tracks.get(i);
            // Each track is wrapped with its list index and period.rtpDataChannelFactory, added to
            // period.rtspLoaderWrappers, then started with startLoading().
            y1.RtspLoaderWrapper loaderWrapper = new y1.RtspLoaderWrapper(period, track, i, period.rtpDataChannelFactory);
            period.rtspLoaderWrappers.add(loaderWrapper);
            loaderWrapper.startLoading();
        }
        ChannelManager sourceHolder = y1.RtspMediaPeriod.getListener(period);
        long startUs = range.startTimeMs;
        long endUs = range.stopTimeMs;
        // Duration is end minus start passed through Util.usToMs.
        long duration = Util.usToMs(endUs - startUs);
        y1.RtspTimelineState source = (y1.RtspTimelineState) sourceHolder.target;
        source.timelineDurationUs = duration;
        // timelineIsSeekable is set when the end is a real value and timelineIsLive when the end is the no-value
        // sentinel, so exactly one of the two is true.
        source.timelineIsSeekable = !(endUs == com.google.android.exoplayer2.C.TIME_UNSET);
        source.timelineIsLive = endUs == com.google.android.exoplayer2.C.TIME_UNSET;
        source.timelineIsPlaceholder = false;
        source.refreshTimeline();
        // Reached only after tracks are added and the source updated; the early returns above
        // leave client.hasUpdatedTimelineAndTracks unchanged.
        client.hasUpdatedTimelineAndTracks = true;
    }

    public void handleDescribe(ChannelManager channelManager) {
        y1.RtspClient client = (y1.RtspClient) this.payload;
        // Returns at once if client.keepAliveMonitor is already set.
        if (client.keepAliveMonitor != null) {
            return;
        }
        com.google.common.collect.ImmutableList methods = (com.google.common.collect.ImmutableList) channelManager.target;
        // An empty method list counts as allowing the request, as does one containing 2; anything
        // else reports "DESCRIBE not supported.".
        if (methods.isEmpty() || methods.contains(2)) {
            client.messageSender.z(client.uri, client.sessionId);
        } else {
            client.sessionInfoListener.setError("DESCRIBE not supported.", null);
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 20:
                // Kind 20 prints one row per slot, counting from 0, e.g. "  0:   5|  2" for an
                // entry with rowNumber 5 and value 2, and a blank row for an empty slot.
                Formatter formatter = new Formatter();
                try {
                    H1.Codeword[] entries = (H1.Codeword[]) this.payload;
                    int length = entries.length;
                    int row = 0;
                    for (int index = 0; index < length; index++) {
                        H1.Codeword entry = entries[index];
                        if (entry == null) {
                            formatter.format("%3d:    |   %n", Integer.valueOf(row));
                            row++;
                        } else {
                            formatter.format("%3d: %3d|%3d%n", Integer.valueOf(row), Integer.valueOf(entry.rowNumber), Integer.valueOf(entry.value));
                            row++;
                        }
                    }
                    return formatter.toString();
                } finally {
                    formatter.close();
                }
            case 25:
                // Kind 25 joins the two strings held in owner and payload.
                return ((String) this.owner) + ", " + ((String) this.payload);
            default:
                return super.toString();
        }
    }

    @Override
    public void onThumbnailReady(byte[] bArr) {
        ((AiAdviceSpeechHelper) this.payload).handler.post(new DispatchRunnable(21, this, bArr, (String) this.owner));
    }

    @Override
    public void onAuthSuccess(KefuAuthResponse kefuAuthResponse) {
        KefuChatService kefuChatService = (KefuChatService) this.payload;

        // The response is stored on the service before the main-thread task is posted, so that
        // task runs after authResponse is already set.
        kefuChatService.authResponse = kefuAuthResponse;
        String str = "Token验证成功 userId=" + kefuAuthResponse.getUserId();

        kefuChatService.logger.info("KefuChatService", str);

        kefuChatService.mainHandler.post(
                new KefuAuthTask(
                        (CustomerServiceHandler) this.owner,
                        kefuAuthResponse,
                        0
                )
        );
    }

    public void resume() {
        y1.RtspClient client = (y1.RtspClient) this.payload;
        // Requires client.rtspState to be 2, checked by Assertions.checkState, before it moves back
        // to 1 and hasPendingPauseRequest is cleared.
        Assertions.checkState(client.rtspState == 2);
        client.rtspState = 1;
        client.hasPendingPauseRequest = false;
        long pendingSeek = client.pendingSeekPositionUs;
        // A pending seek left in pendingSeekPositionUs is replayed through Util.msToUs and
        // client.startPlayback; the sentinel value means none.
        if (pendingSeek != com.google.android.exoplayer2.C.TIME_UNSET) {
            client.startPlayback(Util.msToUs(pendingSeek));
        }
    }

    public void updateTrackSelection(ActionHandler playResponse) {
        y1.RtspClient client = (y1.RtspClient) this.payload;
        // The condition client.rtspState == 1 is passed to Assertions.checkState before rtspState
        // becomes 2.
        Assertions.checkState(client.rtspState == 1);
        client.rtspState = 2;
        if (client.keepAliveMonitor == null) {
            y1.KeepAliveMonitor keepAlive = new y1.KeepAliveMonitor(client);
            client.keepAliveMonitor = keepAlive;
            // The isStarted flag ensures the keep-alive runnable is posted at most once, with a 30000 ms
            // delay on keepAlive.keepAliveHandler.
            if (!keepAlive.isStarted) {
                keepAlive.isStarted = true;
                keepAlive.keepAliveHandler.postDelayed(keepAlive, 30000L);
            }
        }
        // The pending seek is cleared here so a later resume does not replay it.
        client.pendingSeekPositionUs = com.google.android.exoplayer2.C.TIME_UNSET;
        MultiRoleCallback listener = client.playbackEventListener;
        long startPositionUs = Util.usToMs(((y1.RtspSessionTiming) playResponse.owner).startTimeMs);
        com.google.common.collect.ImmutableList trackTimings = (com.google.common.collect.ImmutableList) playResponse.payload;
        ArrayList<String> trackPaths = new ArrayList<>(trackTimings.size());
        for (int i = 0; i < trackTimings.size(); i++) {
            String path = ((y1.RtspTrackTiming) trackTimings.get(i)).uri.getPath();
            Assertions.checkNotNull(path);
            trackPaths.add(path);
        }
        y1.RtspMediaPeriod period = (y1.RtspMediaPeriod) listener.target;
        for (int i = 0; i < y1.RtspMediaPeriod.getSelectedLoadInfos(period).size(); i++) {
            // Any current period track whose path is missing from the response clears source flag
            // timelineIsSeekable and refreshes the source; when a seek is pending, it also sets
            // notifyDiscontinuity and clears the three seek positions.
            if (!trackPaths.contains(y1.RtspMediaPeriod.getSelectedLoadInfos(period).get(i).getTrackUri().getPath())) {
                y1.RtspTimelineState source = (y1.RtspTimelineState) y1.RtspMediaPeriod.getListener(period).target;
                source.timelineIsSeekable = false;
                source.refreshTimeline();
                if (y1.RtspMediaPeriod.isSeekPending(period)) {
                    period.notifyDiscontinuity = true;
                    y1.RtspMediaPeriod.clearPendingSeekPositionUs(period);
                    y1.RtspMediaPeriod.clearRequestedSeekPositionUs(period);
                    y1.RtspMediaPeriod.clearPendingSeekPositionUsForTcpRetry(period);
                }
            }
        }
        for (int i = 0; i < trackTimings.size(); i++) {
            y1.RtspTrackTiming timing = (y1.RtspTrackTiming) trackTimings.get(i);
            Uri uri = timing.uri;
            y1.RtpDataLoadable dataLoadable = null;
            ArrayList loaderWrappers = period.rtspLoaderWrappers;
            for (int j = 0; j < loaderWrappers.size(); j++) {
                // Entries whose canceled flag is set are skipped, and the first remaining entry with an
                // equal URI supplies the loadable.
                if (!((y1.RtspLoaderWrapper) loaderWrappers.get(j)).canceled) {
                    y1.RtpLoadInfo loadInfo = ((y1.RtspLoaderWrapper) loaderWrappers.get(j)).loadInfo;
                    if (loadInfo.getTrackUri().equals(uri)) {
                        dataLoadable = loadInfo.loadable;
                        break;
                    }
                }
            }
            if (dataLoadable != null) {
                long rtpTimestamp = timing.rtpTimestamp;
                if (rtpTimestamp != com.google.android.exoplayer2.C.TIME_UNSET) {
                    // Timestamp and sequence values are written only while extractor.firstPacketRead is false;
                    // once it is set, they are kept.
                    if (!dataLoadable.extractor.firstPacketRead) {
                        dataLoadable.extractor.firstTimestamp = rtpTimestamp;
                    }
                }
                int sequenceNumber = timing.sequenceNumber;
                if (!dataLoadable.extractor.firstPacketRead) {
                    dataLoadable.extractor.firstSequenceNumber = sequenceNumber;
                }
                // Start position and RTP timestamp are set only when a seek is pending and the pending
                // seek position equals the requested one.
                if (y1.RtspMediaPeriod.isSeekPending(period) && y1.RtspMediaPeriod.getPendingSeekPositionUs(period) == y1.RtspMediaPeriod.getRequestedSeekPositionUs(period)) {
                    dataLoadable.seekPositionUs = startPositionUs;
                    dataLoadable.nextRtpTimestamp = rtpTimestamp;
                }
            }
        }
        // If a seek is pending, the period either finishes it (pending equals requested position) or
        // seeks to the requested position. Otherwise a position kept for the TCP retry, present with
        // isUsingRtpTcp set, is applied and then cleared.
        if (y1.RtspMediaPeriod.isSeekPending(period)) {
            if (y1.RtspMediaPeriod.getPendingSeekPositionUs(period) == y1.RtspMediaPeriod.getRequestedSeekPositionUs(period)) {
                y1.RtspMediaPeriod.clearPendingSeekPositionUs(period);
                y1.RtspMediaPeriod.clearRequestedSeekPositionUs(period);
            } else {
                y1.RtspMediaPeriod.clearPendingSeekPositionUs(period);
                period.seekToUs(y1.RtspMediaPeriod.getRequestedSeekPositionUs(period));
            }
        } else if (y1.RtspMediaPeriod.getPendingSeekPositionUsForTcpRetry(period) != com.google.android.exoplayer2.C.TIME_UNSET && period.isUsingRtpTcp) {
            period.seekToUs(y1.RtspMediaPeriod.getPendingSeekPositionUsForTcpRetry(period));
            y1.RtspMediaPeriod.clearPendingSeekPositionUsForTcpRetry(period);
        }
    }

    public void executeRequest(okhttp3.Response request) {
        sytafen.retrofit2.OkHttpCall call = (sytafen.retrofit2.OkHttpCall) this.payload;
        sytafen.retrofit2.MultiCallbackHolder parsedResponse;
        try {
            // A failure in c reports through notifyError and stops, so owner.I is never called for
            // that request.
            parsedResponse = call.parseResponse(request);
        } catch (Throwable th) {
            sytafen.retrofit2.Utils.throwIfFatal(th);
            notifyError(th);
            return;
        }
        // Exceptions thrown by owner.onResponse are logged only, not passed to onFailure, so the
        // callback is never told of one request through both paths.
        try {
            ((sytafen.retrofit2.RetrofitCallback) this.owner).onResponse(call, parsedResponse);
        } catch (Throwable th) {
            sytafen.retrofit2.Utils.throwIfFatal(th);
            th.printStackTrace();
        }
    }

    public void startPlayback(CallbackDispatcher3 callbackDispatcher3) {
        y1.RtspClient client = (y1.RtspClient) this.payload;
        // Requires client.rtspState not to be -1, then sets it to 1 and takes sessionId from the
        // O3.RtspSessionHeader value before continueSetupRtspTrack() runs.
        Assertions.checkState(client.rtspState != -1);
        client.rtspState = 1;
        client.sessionId = ((O3.RtspSessionHeader) callbackDispatcher3.target).sessionId;
        client.continueSetupRtspTrack();
    }
}
