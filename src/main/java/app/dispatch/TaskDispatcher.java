/*
 * Multi-role callback adapter: one final class implements many listener interfaces, and each
 * instance's kind code plus its target object decide which role it plays. Constructors pick or
 * build the target, and each method casts target to the type its role needs. Roles include
 * repairing JSON arrays and chat-style replies for mind-map generation, handling EBML elements for
 * an MkvExtractor, forwarding speech-recognition, profile-install, menu and swipe events, and
 * queuing device command packets through a PacketHandler whose shared RecorderHolder gates the
 * real sender. Only openMenu, onError, invoke and onMenuItemClick switch on kind; every other
 * method trusts that target already has the right type.
 */
package app.dispatch;

import com.google.android.exoplayer2.C;
import accessibility.ViewCommand;

import app.imagerec.ImageRecognitionBleHandler;

import cache.TimedCache;

import listener.ResponseListener;

import com.google.android.exoplayer2.util.LongArray;

import common.AppLogger;

import icdevice.AddDeviceCallback;
import icdevice.AddDeviceCallBackCode;

import event.EventHub;

import extractor.BufferedInput;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;

import listener.ActionListener;

import menu.MenuCallback;
import menu.MenuModel;

import mkv.MkvExtractor;
import mkv.MkvTrack;
import mkv.VarintReader;

import app.speech.ByteArrayBuffer;
import app.speech.Checks;

import app.logging.Callback2;

import app.ecg.SendBean;
import app.ecg.VoiceprintTemplate;

import result.ResultListener;

import app.ble2.DataSender;
import app.ble2.GattWriteQueue;

import text.TextTruncator;

import transport.ConnectionObserver;
import device.DeviceConnection;
import device.data.PacketHandler;
import device.data.RecorderHolder;

import com.google.android.exoplayer2.video.ColorInfo;


import widget.TextViewHelper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ToolbarActionBarState;
import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.appcompat.widget.ActionMenuItemClickListener;
import androidx.appcompat.widget.MenuCallbacks;
import androidx.profileinstaller.ProfileInstallReceiver;
import androidx.recyclerview.widget.TextHelpers;

import com.google.android.exoplayer2.ParserException;
import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.behavior.SwipeDismissState;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.melnovel.melnovel.platforms.yucheng.DecodeYc;
import com.melnovel.melnovel.platforms.yucheng.PlatformYc;
import com.pelverex.ai.MessageCenterCallback;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.model.ConversationDto;
import com.pelverex.ai.model.SystemMessage;
import com.pelverex.ai.service.CallbackDispatchTask;
import com.pelverex.ai.service.CallbackDispatcher;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.JsonCallback;
import com.pelverex.ai.service.KefuChatService;
import com.pelverex.ai.service.PayloadHolder;
import com.pelverex.ai.service.RequestHelper;
import com.pelverex.ai.service.ResultCallback4;
import com.pelverex.ai.service.TextResultCallback;
import com.pelverex.ai.service.TranslationListener2;
import com.pelverex.ai.service.VoiceWakeForegroundService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A method whose cast does not match the current target throws ClassCastException, so each
 * instance must only receive the calls of the role its constructor set up.
 */
public final class TaskDispatcher implements ActionListener, app.filters.ParameterSelector, camera.selector.ActionListener, DataSender, ViewCommand, MenuCallback, ResultListener, Callback2, com.google.android.material.button.ProfileInstallListener, TranslationListener2, ResultCallback4, JsonCallback {
    /**
     * Read by requireInstance, which throws while this is still null.
     */
    public static TaskDispatcher instance;
    // Selects which role this instance plays and how target is interpreted.
    public final int kind;
    /**
     * Object the current role works on; its runtime type depends on the constructor and kind, for
     * example a Handler for kind 26, a RecorderHolder for kind 11 or a DeviceConnection for the
     * default packet pipeline.
     */
    public Object target;
    /** Lens selector role: the ParameterStore of the camera it opened. */
    public Object source;

    /**
     * Builds the target from kind alone: 9 gets a TimedCache in minutes, 21 an hls
     * BoundedLinkedHashMap, 26 a main-looper Handler, and any other value builds the whole
     * packet-sending pipeline.
     */
    public TaskDispatcher(int kind) {
        this.kind = kind;
        switch (kind) {
            case 9:
                this.target = new TimedCache(TimeUnit.MINUTES);
                return;
            case 21:
                this.target = new com.google.android.exoplayer2.source.hls.BoundedLinkedHashMap(5, 1.0f, false);
                return;
            case 26:
                // The main looper makes tasks posted by postResult run on the UI thread.
                this.target = new Handler(Looper.getMainLooper());
                return;
            // Wires one RecorderHolder (the connection state) into a kind-11 sender, a PacketHandler
            // (the scheduler) and an observer, then stores a DeviceConnection bound to that state as
            // target.
            default: {
                DeviceConnection handler = new DeviceConnection();
                RecorderHolder state = new RecorderHolder();
                // Starts disconnected, so the kind-11 sendData drops every frame until something
                // marks the state connected.
                state.connected = false;
                // This inner dispatcher's sendData casts its target to RecorderHolder, so it must
                // receive the state and not the handler.
                TaskDispatcher sender = new TaskDispatcher(state, 11);
                state.writeQueue = new GattWriteQueue(sender);
                // A second DeviceConnection for the scheduler shares the same state, so both see
                // the same connection flag and sender.
                DeviceConnection schedulerHandler = new DeviceConnection();
                schedulerHandler.recorder = state;
                PacketHandler scheduler = new PacketHandler();
                scheduler.scheduleInfo = new HashMap<>();
                scheduler.scheduleItems = new ArrayList<>();
                scheduler.retryCount = 0;
                scheduler.waitingForAck = false;
                scheduler.sessionActive = false;
                scheduler.lastTimestamp = 0L;
                // -1 for the current packet and size means no frame is in flight yet.
                scheduler.packetLength = -1;
                scheduler.timeout = -1;
                scheduler.sequenceNumber = 0;
                scheduler.state = 0;
                scheduler.session = schedulerHandler;
                scheduler.eventList = new ArrayList<>();
                scheduler.logEntries = new ArrayList<>();
                state.packetHandler = scheduler;
                // Kind 13 PayloadHolder bound to the same state, stored as the scheduler's
                // listener.
                scheduler.listener = new PayloadHolder(state, 13);
                VoiceprintTemplate template = VoiceprintTemplate.getInstance();
                ConnectionObserver observer = new ConnectionObserver(state);
                ArrayList observers = template.templates;
                // The contains check keeps the shared template list from gaining an observer that
                // is already equal to one in it.
                if (!observers.contains(observer)) {
                    observers.add(observer);
                }
                handler.recorder = state;
                // enqueueFrame and enqueueRequest later reach the scheduler through this handler's
                // recorder and push SendBeans into it.
                this.target = handler;
                return;
            }
        }
    }

    /**
     * Leaves target null; the boolean only chooses this overload.
     */
    public TaskDispatcher(int kind, boolean unused) {
        this.kind = kind;
    }

    /**
     * General constructor: the caller must pass a target whose type matches the casts in the
     * methods the given kind will receive.
     */
    public TaskDispatcher(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Kind 8 wraps the view in a TextViewHelper.
     */
    public TaskDispatcher(TextView textView) {
        this.kind = 8;
        this.target = new TextViewHelper(textView);
    }

    /**
     * Kind 3 holds a GestureDetector built with the listener and a null Handler argument.
     */
    public TaskDispatcher(Context context, GestureDetector.SimpleOnGestureListener gestureListener) {
        this.kind = 3;
        this.target = new GestureDetector(context, gestureListener, null);
    }

    // Pulls the JSON array out of a model reply, repairing unbalanced brackets or stray characters if needed.
    public static String extractJsonArray(String reply) {
        // Null or empty input returns an empty string without logging.
        if (TextUtils.isEmpty(reply)) {
            return "";
        }
        String trimmed = reply.trim();
        // Drops a leading character 65279 before the regex pass; the regex below removes that same
        // character anywhere else in the text.
        if (!trimmed.isEmpty() && trimmed.charAt(0) == 65279) {
            trimmed = trimmed.substring(1);
        }
        // Deletes zero-width and bidirectional control characters in the listed ranges, wherever
        // they appear.
        String cleaned = trimmed.replaceAll("[\\u200B-\\u200F\\u202A-\\u202E\\uFEFF]", "");
        // For a code-fenced reply, the first line (the fence and any language tag) is cut off, and
        // a trailing fence is passed to AppLogger.dropLast with 3.
        if (cleaned.startsWith("```")) {
            int newlineIndex = cleaned.indexOf(10);
            // Without a newline after the fence nothing is cut here, but the bracket search below
            // still skips the fence text.
            if (newlineIndex > 0) {
                cleaned = cleaned.substring(newlineIndex + 1);
            }
            if (cleaned.endsWith("```")) {
                cleaned = AppLogger.dropLast(3, 0, cleaned);
            }
            cleaned = cleaned.trim();
        }
        // The array runs from the first '[' (char 91) to the last ']' (char 93), so prose around
        // it is dropped; for example "Result: [1,2] ok" gives "[1,2]".
        int startIndex = cleaned.indexOf(91);
        int endIndex = cleaned.lastIndexOf(93);
        // With no '[' at all, or no ']' after it, there is nothing to repair and the result is
        // empty.
        if (startIndex < 0 || endIndex <= startIndex) {
            Log.w("DoubaoMindmapService", "未找到有效的JSON数组边界");
            return "";
        }
        String arrayText = cleaned.substring(startIndex, endIndex + 1);
        try {
            // The parse only tests validity; the parsed array is discarded and the text is
            // returned.
            new JSONArray(arrayText);
            return arrayText;
        } catch (Exception e) {
            Log.w("DoubaoMindmapService", "JSON解析失败: " + e.getMessage() + "，尝试修复括号...");
            // Counts unmatched '{' and '[' outside string literals to decide how many closers to
            // append.
            int braceDepth = 0;
            int bracketDepth = 0;
            // inString toggles between 0 and 1 at each unescaped double quote.
            int inString = 0;
            boolean escaped = false;
            for (int index = 0; index < arrayText.length(); index++) {
                char ch = arrayText.charAt(index);
                // The character after a backslash is skipped, so an escaped quote never toggles
                // inString.
                if (escaped) {
                    escaped = false;
                } else if (ch == '\\') {
                    escaped = true;
                } else if (ch == '\"') {
                    inString = inString == 0 ? 1 : 0;
                } else if (inString == 0) {
                    if (ch == '{') {
                        braceDepth++;
                    } else if (ch == '}') {
                        braceDepth--;
                    } else if (ch == '[') {
                        bracketDepth++;
                    } else if (ch == ']') {
                        bracketDepth--;
                    }
                }
            }
            String repaired = null;
            // Closers are appended after the final ']' only for positive depths, all braces before
            // all brackets; for example "[[{\"a\":1}]" has bracketDepth 1 and becomes
            // "[[{\"a\":1}]]", which parses.
            if (braceDepth != 0 || bracketDepth != 0) {
                Log.w("DoubaoMindmapService", TextHelpers.b(braceDepth, bracketDepth, "括号不匹配: {多", ", [多", "，自动补全"));
                StringBuilder sb = new StringBuilder(arrayText);
                for (int missing = braceDepth; missing > 0; missing--) {
                    sb.append('}');
                }
                // Negative depths, from extra closers, append nothing, so the retry below fails
                // the same way and control falls through to sanitizing.
                for (int missing = bracketDepth; missing > 0; missing--) {
                    sb.append(']');
                }
                repaired = sb.toString();
            }
            // repaired is null when both depths were zero, and the bracket retry is skipped.
            if (repaired != null) {
                try {
                    new JSONArray(repaired);
                    Log.w("DoubaoMindmapService", "括号修复成功");
                    return repaired;
                } catch (Exception ignored) {
                }
            }
            // Sanitizing starts again from arrayText, not from the bracket-completed text. The
            // first regex deletes runs of characters outside printable ASCII, the CJK ideograph,
            // CJK punctuation and fullwidth ranges. The second deletes a backslash together with
            // the next character unless that character is a valid JSON escape letter, so "a\qb"
            // becomes "ab".
            String sanitized = arrayText.replaceAll("[^\\x20-\\x7E\\u4e00-\\u9fff\\u3000-\\u303f\\uff00-\\uffef\\[\\]{},:\"']+", "").replaceAll("\\\\[^\"\\\\/bfnrtu]", "");
            try {
                new JSONArray(sanitized);
                Log.w("DoubaoMindmapService", "深度清洗后JSON解析成功");
                return sanitized;
            } catch (Exception e2) {
                // When even the sanitized text fails to parse, the error is logged and an empty
                // string is returned.
                com.baidu.mapapi.map.f_2.t(e2, new StringBuilder("深度清洗后仍然失败: "), "DoubaoMindmapService");
                return "";
            }
        }
    }

    /**
     * Returns choices[0].message.content trimmed, or an empty string for empty input, an absent or
     * empty choices array, or any parse failure; a first choice without "message" throws
     * NullPointerException inside the try and also yields an empty string.
     */
    public static String parseChoiceContent(String response) {
        if (TextUtils.isEmpty(response)) {
            return "";
        }
        try {
            JSONArray choices = new JSONObject(response).optJSONArray("choices");
            if (choices != null && choices.length() > 0) {
                return choices.optJSONObject(0).optJSONObject("message").optString("content", "").trim();
            }
        } catch (Exception e) {
            TextHelpers.m(e, new StringBuilder("解析响应失败: "), "DoubaoMindmapService");
        }
        return "";
    }

    /**
     * Prefers error.message from a JSON body; when the body is not JSON or that message is empty,
     * falls back to the raw response, and anything over 200 characters goes through
     * TextTruncator.truncate with 0, 200 and "...".
     */
    public static String parseErrorMessage(String response) {
        if (TextUtils.isEmpty(response)) {
            return "未知错误";
        }
        try {
            JSONObject error = new JSONObject(response).optJSONObject("error");
            if (error != null) {
                String message = error.optString("message");
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }
            }
        } catch (Exception ignored) {
        }
        return response.length() > 200 ? TextTruncator.truncate(0, 200, response, "...", new StringBuilder()) : response;
    }

    /**
     * Returns the static instance or throws RuntimeException while it is null.
     */
    public static TaskDispatcher requireInstance() {
        TaskDispatcher taskDispatcher = instance;
        if (taskDispatcher != null) {
            return taskDispatcher;
        }
        throw new RuntimeException("please call YCBTSupport.prepare(context) first");
    }

    /**
     * Decodes the stream as UTF-8 and ends every line, the last one included, with "\n", so
     * "a\r\nb" becomes "a\nb\n"; the reader is closed once the end of the stream is reached.
     */
    public static String readAll(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                bufferedReader.close();
                return sb.toString();
            }
            sb.append(line);
            sb.append("\n");
        }
    }

    /**
     * Kind 15 forwards to the ActionMenuView's callback v when one is set; every other kind treats
     * target as a Toolbar.
     */
    @Override
    public void openMenu(MenuModel menu) {
        switch (this.kind) {
            case 15: {
                MenuCallback callback = (MenuCallback) MenuCallbacks.menuCallback((ActionMenuView) this.target);
                if (callback != null) {
                    callback.openMenu(menu);
                }
                return;
            }
            default: {
                Toolbar toolbar = (Toolbar) this.target;
                // While the overflow menu is not showing, the toolbar's menu providers prepare the
                // menu.
                if (!toolbar.isOverflowMenuShowing()) {
                    MenuCallbacks.menuHost(toolbar).onPrepareMenu(menu);
                }
                // The toolbar's menu callback receives the open request whenever it is set,
                // whatever the overflow check found.
                PayloadHolder menuCallback = (PayloadHolder) MenuCallbacks.menuCallback(toolbar);
                if (menuCallback != null) {
                    menuCallback.openMenu(menu);
                }
                return;
            }
        }
    }

    /**
     * Consumes the binary payload of one element into the MkvExtractor target; ids 161 and 163 run
     * the block state machine at the bottom, the others store, skip or decode bytes, and any
     * unlisted id throws ParserException.
     */
    public void readBlock(int id, int size, BufferedInput input) throws ParserException {
        MkvExtractor extractor = (MkvExtractor) this.target;
        SparseArray tracks = extractor.tracks;
        // Number of header bytes the block path reads into scratch before any lace sizes: 3 bytes
        // for timecode and flags plus 1 byte for the lace count; Xiph lacing grows it by one per
        // size byte.
        int headerSize = 4;
        if (id != 161 && id != 163) {
            if (id != 165) {
                if (id != 16877) {
                    if (id != 16981) {
                        if (id != 18402) {
                            if (id != 21419) {
                                if (id != 25506) {
                                    if (id != 30322) {
                                        throw ParserException.createForMalformedContainer("Unexpected id: " + id, null);
                                    }
                                    extractor.assertInTrackEntry(id);
                                    // Every per-track branch first calls assertInTrackEntry, then
                                    // allocates exactly size bytes and reads them into the current
                                    // track.
                                    input.readFully(extractor.currentTrack.projectionData = new byte[size], 0, size, false);
                                } else {
                                    extractor.assertInTrackEntry(id);
                                    input.readFully(extractor.currentTrack.codecPrivate = new byte[size], 0, size, false);
                                }
                            } else {
                                // Right-aligns up to 4 bytes in a zeroed 4-byte buffer before
                                // reading one unsigned 32-bit value; for size 2 the bytes land in
                                // data[2] and data[3] with data[0..1] zero, and size must be at
                                // most 4 to keep the offset non-negative.
                                ByteArrayBuffer idBytes = extractor.seekEntryIdBytes;
                                Arrays.fill(idBytes.data, (byte) 0);
                                input.readFully(idBytes.data, 4 - size, size, false);
                                idBytes.setPosition(0);
                                extractor.seekEntryId = (int) idBytes.readUnsignedInt();
                            }
                        } else {
                            // The key id bytes are read before assertInTrackEntry, then wrapped in
                            // a CryptoInfo with mode 1 and zero block counts.
                            byte[] keyId = new byte[size];
                            input.readFully(keyId, 0, size, false);
                            extractor.assertInTrackEntry(id);
                            extractor.currentTrack.cryptoData = new TrackOutput.CryptoData(1, keyId, 0, 0);
                        }
                    } else {
                        extractor.assertInTrackEntry(id);
                        input.readFully(extractor.currentTrack.sampleStrippedBytes = new byte[size], 0, size, false);
                    }
                } else {
                    extractor.assertInTrackEntry(id);
                    MkvTrack track = extractor.currentTrack;
                    int addIdType = track.blockAddIdType;
                    // Keeps the bytes as dolbyVisionConfigBytes only when blockAddIdType equals
                    // one of the two listed codes; for any other type the payload is skipped.
                    if (addIdType != 1685485123 && addIdType != 1685480259) {
                        input.skipFully(size);
                    } else {
                        input.readFully(track.dolbyVisionConfigBytes = new byte[size], 0, size, false);
                    }
                }
            } else if (extractor.blockState == 2) {
                MkvTrack track = (MkvTrack) tracks.get(extractor.blockTrackNumber);
                // Additional data is kept only when blockAdditionalId is 4 and the block's track
                // has codec "V_VP9"; otherwise it is skipped.
                if (extractor.blockAdditionalId == 4 && "V_VP9".equals(track.codecId)) {
                    ByteArrayBuffer additionalData = extractor.blockAdditionalData;
                    additionalData.reset(size);
                    input.readFully(additionalData.data, 0, size, false);
                } else {
                    input.skipFully(size);
                }
            }
        } else {
            // blockState lives on the extractor: 0 reads the track number, 1 parses timecode,
            // flags and lace sizes, and 2 writes samples, so a step already done for this block is
            // skipped on a later call.
            int state = extractor.blockState;
            ByteArrayBuffer scratch = extractor.scratch;
            if (state == 0) {
                VarintReader varintReader = extractor.varintReader;
                // The track number is an unsigned varint of at most 8 bytes, and its length is
                // kept so later size arithmetic can subtract it.
                extractor.blockTrackNumber = (int) varintReader.readUnsignedVarint(input, false, true, 8);
                extractor.blockTrackNumberLength = varintReader.lastLength;
                // Duration is reset to Long.MIN_VALUE + 1 before a later integer element can set
                // it for this block.
                extractor.blockDurationUs = C.TIME_UNSET;
                extractor.blockState = 1;
                scratch.reset(0);
            }
            // A track number with no registered track skips the rest of the block (size minus the
            // track-number length) and resets the state to 0.
            MkvTrack track = (MkvTrack) tracks.get(extractor.blockTrackNumber);
            if (track != null) {
                // getClass() acts as a null check: a registered track without an output throws
                // NullPointerException here.
                track.output.getClass();
                if (extractor.blockState == 1) {
                    // Three bytes: a two-byte relative timecode followed by the flags byte.
                    extractor.readScratch(input, 3);
                    // Bits 1–2 of the flags byte give the lacing mode; flags 0x02 gives 1 (Xiph),
                    // 0x04 gives 2 (fixed size) and 0x06 gives 3 (EBML).
                    int lacing = (scratch.data[2] & 6) >> 1;
                    if (lacing == 0) {
                        // Without lacing there is one sample holding the rest of the block; for
                        // size 100 and a 1-byte track number that is 100 - 1 - 3 = 96.
                        extractor.blockSampleCount = 1;
                        int[] sizes = extractor.blockSampleSizes;
                        if (sizes == null) {
                            sizes = new int[1];
                        } else if (sizes.length < 1) {
                            // The sizes array is reused and only grown, to the larger of twice its
                            // length and the needed count.
                            sizes = new int[Math.max(sizes.length * 2, 1)];
                        }
                        extractor.blockSampleSizes = sizes;
                        sizes[0] = size - extractor.blockTrackNumberLength - 3;
                    } else {
                        extractor.readScratch(input, 4);
                        // The fourth byte stores the sample count minus one, so 0x03 means 4
                        // samples.
                        int sampleCount = (scratch.data[3] & 0xff) + 1;
                        extractor.blockSampleCount = sampleCount;
                        int[] sizes = extractor.blockSampleSizes;
                        if (sizes == null) {
                            sizes = new int[sampleCount];
                        } else if (sizes.length < sampleCount) {
                            sizes = new int[Math.max(sizes.length * 2, sampleCount)];
                        }
                        extractor.blockSampleSizes = sizes;
                        if (lacing != 2) {
                            if (lacing == 1) {
                                // Xiph lacing: each size is a run of bytes summed until one is below 255.
                                int sampleIndex = 0;
                                int totalSize = 0;
                                int lastIndex;
                                while (true) {
                                    lastIndex = extractor.blockSampleCount - 1;
                                    if (sampleIndex >= lastIndex) {
                                        break;
                                    }
                                    extractor.blockSampleSizes[sampleIndex] = 0;
                                    while (true) {
                                        int nextHeaderSize = headerSize + 1;
                                        extractor.readScratch(input, nextHeaderSize);
                                        int sizeByte = scratch.data[headerSize] & 0xff;
                                        // Size bytes add up until one is below 255; bytes 255 then
                                        // 10 give 265.
                                        int sampleSize = extractor.blockSampleSizes[sampleIndex] += sizeByte;
                                        if (sizeByte != 255) {
                                            totalSize += sampleSize;
                                            sampleIndex++;
                                            headerSize = nextHeaderSize;
                                            break;
                                        }
                                        headerSize = nextHeaderSize;
                                    }
                                }
                                // The last sample takes what remains: with size 300, a 1-byte
                                // track number and lace bytes 255, 10, headerSize is 6, so the
                                // sizes are 265 and 300 - 1 - 6 - 265 = 28.
                                extractor.blockSampleSizes[lastIndex] = size - extractor.blockTrackNumberLength - headerSize - totalSize;
                            } else {
                                if (lacing != 3) {
                                    throw ParserException.createForMalformedContainer("Unexpected lacing value: " + lacing, null);
                                }
                                // EBML lacing: first size is a varint, later ones are signed varint deltas.
                                int sampleIndex = 0;
                                int totalSize = 0;
                                int lastIndex;
                                while (true) {
                                    lastIndex = extractor.blockSampleCount - 1;
                                    if (sampleIndex >= lastIndex) {
                                        break;
                                    }
                                    extractor.blockSampleSizes[sampleIndex] = 0;
                                    int readPosition = headerSize + 1;
                                    extractor.readScratch(input, readPosition);
                                    // A zero first byte has no length marker bit, so no varint
                                    // length can be found.
                                    if (scratch.data[headerSize] == 0) {
                                        throw ParserException.createForMalformedContainer("No valid varint length mask found", null);
                                    }
                                    int maskIndex = 0;
                                    long readValue;
                                    while (true) {
                                        if (maskIndex >= 8) {
                                            readValue = 0L;
                                            headerSize = readPosition;
                                            break;
                                        }
                                        // maskIndex counts the leading zero bits; the varint spans
                                        // maskIndex + 1 bytes.
                                        int lengthMask = 1 << 7 - maskIndex;
                                        if ((scratch.data[headerSize] & lengthMask) == 0) {
                                            maskIndex++;
                                            continue;
                                        }
                                        int endPosition = readPosition + maskIndex;
                                        extractor.readScratch(input, endPosition);
                                        // The first byte with its marker bit cleared becomes the
                                        // high part, and each following byte is shifted in
                                        // big-endian.
                                        readValue = scratch.data[headerSize] & 0xff & ~lengthMask;
                                        for (; readPosition < endPosition; readPosition++) {
                                            readValue = readValue << 8 | scratch.data[readPosition] & 0xff;
                                        }
                                        if (sampleIndex > 0) {
                                            // Sizes after the first are stored with a bias of
                                            // 2^(7·length − 1) − 1 to allow negative deltas; for
                                            // one byte the bias is 63, so 0xC1 (raw 65) means +2.
                                            readValue -= (1L << maskIndex * 7 + 6) - 1L;
                                        }
                                        headerSize = endPosition;
                                        break;
                                    }
                                    // The signed value must fit in an int before it is added to
                                    // the previous size.
                                    if (readValue < Integer.MIN_VALUE || readValue > Integer.MAX_VALUE) {
                                        throw ParserException.createForMalformedContainer("EBML lacing sample size out of range.", null);
                                    }
                                    int sampleSize = (int) readValue;
                                    int[] sampleSizes = extractor.blockSampleSizes;
                                    // Each later size is the previous size plus the delta; a first
                                    // size of 0x8A (10) followed by 0xC1 gives 10 and 12.
                                    if (sampleIndex != 0) {
                                        sampleSize += sampleSizes[sampleIndex - 1];
                                    }
                                    sampleSizes[sampleIndex] = sampleSize;
                                    totalSize += sampleSize;
                                    sampleIndex++;
                                }
                                // As with Xiph lacing, the last sample takes the bytes left after
                                // the header and every earlier sample.
                                extractor.blockSampleSizes[lastIndex] = size - extractor.blockTrackNumberLength - headerSize - totalSize;
                            }
                        } else {
                            // Fixed lacing splits the payload evenly and drops any remainder; 4
                            // samples with size 101 and a 1-byte track number get 96 / 4 = 24
                            // each.
                            int totalSize = size - extractor.blockTrackNumberLength - 4;
                            int count = extractor.blockSampleCount;
                            Arrays.fill(sizes, 0, count, totalSize / count);
                        }
                    }
                    byte[] data = scratch.data;
                    // data[0] is a signed byte, so the timecode is a signed 16-bit value; bytes
                    // 0xFF 0xF6 give -256 | 246 = -10.
                    int timecodeHigh = data[0] << 8;
                    int timecode = data[1] & 0xff | timecodeHigh;
                    long clusterTimecodeUs = extractor.clusterTimecodeUs;
                    // Block time is the scaled relative timecode added to the cluster's start
                    // time.
                    extractor.blockTimeUs = extractor.scaleTimecodeToUs(timecode) + clusterTimecodeUs;
                    // The sample flag is 1 for a track of type 2, or for id 163 when the top flag
                    // bit is set; id 161 blocks on other tracks always get 0.
                    extractor.blockFlags = track.type != 2 && (id != 163 || (scratch.data[2] & 0x80) != 128) ? 0 : 1;
                    extractor.blockState = 2;
                    extractor.blockSampleIndex = 0;
                }
                // For id 163 every sample is written and committed at once, each sample stamped
                // blockTimeUs + index × defaultSampleDurationNs / 1000; with 20,000,000 ns the
                // sample at index 2 lands 40,000 µs after the block time.
                if (id == 163) {
                    while (true) {
                        int sampleIndex = extractor.blockSampleIndex;
                        if (sampleIndex >= extractor.blockSampleCount) {
                            break;
                        }
                        int sampleSize = extractor.writeSampleData(input, track, extractor.blockSampleSizes[sampleIndex], false);
                        long blockTimeUs = extractor.blockTimeUs;
                        extractor.commitSampleToOutput(track, extractor.blockSampleIndex * track.defaultSampleDurationNs / 1000 + blockTimeUs, extractor.blockFlags, sampleSize, 0);
                        extractor.blockSampleIndex++;
                    }
                    // Resetting to 0 lets the next block start with a fresh header read.
                    extractor.blockState = 0;
                    return;
                }
                // For id 161 each sample is written with the final flag true and its size replaced
                // by the returned value; this path neither commits samples nor resets blockState.
                while (true) {
                    int sampleIndex = extractor.blockSampleIndex;
                    if (sampleIndex >= extractor.blockSampleCount) {
                        return;
                    }
                    int[] sizes = extractor.blockSampleSizes;
                    sizes[sampleIndex] = extractor.writeSampleData(input, track, sizes[sampleIndex], true);
                    extractor.blockSampleIndex++;
                }
            }
            // Reached only for an unknown track; the rest of the block is skipped so the reader
            // stays aligned on the next element.
            input.skipFully(size - extractor.blockTrackNumberLength);
            extractor.blockState = 0;
        }
    }

    @Override
    public void onReady() {
        // The target must be a HybridSpeechRecognitionManager; a null callback silently drops the
        // event.
        CallbackDispatcher3 listener = ((HybridSpeechRecognitionManager) this.target).callback;
        if (listener != null) {
            listener.onStart2();
        }
    }

    @Override
    public void onPartialResult(String text) {
        // Stamps the service's lastEventTime with elapsed realtime before broadcasting the text,
        // so the service can measure how long the recognizer has been idle.
        CallbackDispatcher3 listener = ((HybridSpeechRecognitionManager) this.target).callback;
        if (listener != null) {
            ((VoiceWakeForegroundService) listener.target).lastEventTime = SystemClock.elapsedRealtime();
            ((VoiceWakeForegroundService) listener.target).broadcastEvent("partial", text);
        }
    }

    /**
     * Maps the install result code to a name for logging; codes 6, 7 and 8 are logged as errors
     * and need data to be a Throwable, while codes 9 and unknown codes log an empty message. The
     * receiver's result code is always set.
     */
    @Override
    public void onInstallResult(int code, Serializable data) {
        String message;
        switch (code) {
            case 1:
                message = "RESULT_INSTALL_SUCCESS";
                break;
            case 2:
                message = "RESULT_ALREADY_INSTALLED";
                break;
            case 3:
                message = "RESULT_UNSUPPORTED_ART_VERSION";
                break;
            case 4:
                message = "RESULT_NOT_WRITABLE";
                break;
            case 5:
                message = "RESULT_DESIRED_FORMAT_UNSUPPORTED";
                break;
            case 6:
                message = "RESULT_BASELINE_PROFILE_NOT_FOUND";
                break;
            case 7:
                message = "RESULT_IO_EXCEPTION";
                break;
            case 8:
                message = "RESULT_PARSE_EXCEPTION";
                break;
            case 10:
                message = "RESULT_INSTALL_SKIP_FILE_SUCCESS";
                break;
            case 11:
                message = "RESULT_DELETE_SKIP_FILE_SUCCESS";
                break;
            default:
                message = "";
                break;
        }
        if (code != 6 && code != 7 && code != 8) {
            Log.d("ProfileInstaller", message);
        } else {
            Log.e("ProfileInstaller", message, (Throwable) data);
        }
        ((ProfileInstallReceiver) this.target).setResultCode(code);
    }

    @Override
    public void onSessionStopped() {
        // Puts the service back into its standby notification, releases its wake lock and
        // broadcasts "stopped" with an empty payload.
        CallbackDispatcher3 listener = ((HybridSpeechRecognitionManager) this.target).callback;
        if (listener != null) {
            HybridSpeechRecognitionManager sharedRecognizer = VoiceWakeForegroundService.sSharedRecognizer;
            VoiceWakeForegroundService service = (VoiceWakeForegroundService) listener.target;
            service.showForegroundNotification("语音助手后台待命中");
            service.releaseWakeLock();
            service.broadcastEvent("stopped", "");
        }
    }

    @Override
    public void onJsonReceived(JSONObject json) {
        // Converts the JSON to a SystemMessage and posts it as a success to the
        // MessageCenterCallback held as target.
        SystemMessage message = SystemMessage.fromJson(json);
        RequestHelper.postSuccess((MessageCenterCallback) this.target, message);
    }

    @Override
    public void onFinalResult(String text) {
        CallbackDispatcher3 listener = ((HybridSpeechRecognitionManager) this.target).callback;
        if (listener != null) {
            ((VoiceWakeForegroundService) listener.target).lastEventTime = SystemClock.elapsedRealtime();
            ((VoiceWakeForegroundService) listener.target).broadcastEvent("final", text);
        }
    }

    @Override
    public Object findMatch(Object candidates) {
        // Returns target itself when the collection contains it, otherwise null, so a null target
        // yields null either way.
        Collection collection = (Collection) candidates;
        Object value = this.target;
        return !collection.contains(value) ? null : value;
    }

    /** The camera-setting selector role: the same match as findMatch. */
    @Override
    public Object select(Object candidates) {
        return findMatch(candidates);
    }

    @Override
    public Object maxOf(Object candidates) {
        return findMatch(candidates);
    }

    @Override
    public void onDiagnosticCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    /**
     * Validates and shapes the input, then runs the request on a new thread through a kind-19
     * MultiTaskRunnable that receives this dispatcher, the prompt, the transcript and the
     * callback.
     */
    public void generateMindmap(String systemPrompt, String transcript, TextResultCallback callback) {
        String prompt;
        if (TextUtils.isEmpty(transcript)) {
            // An empty transcript is reported through postResult, which needs a Handler target
            // (kind 26), and no thread is started.
            postResult("转写原文为空，无法生成思维导图", callback);
            return;
        }
        String transcriptText = transcript.trim();
        // Only the first 8000 characters of the trimmed text are sent; a 9500-character transcript
        // loses its last 1500.
        if (transcriptText.length() > 8000) {
            Log.w("DoubaoMindmapService", "原文过长(" + transcriptText.length() + ")，截断至8000");
            transcriptText = transcriptText.substring(0, 8000);
        }
        if (TextUtils.isEmpty(systemPrompt)) {
            // The built-in prompt asks for a bare JSON array of nodes with "Title" and a nested
            // "Topic" array; a non-empty systemPrompt replaces it entirely.
            prompt = "你是一个专业的思维导图生成助手。请根据提供的会议/对话转写内容，生成一个层级清晰的思维导图。\n\n要求：\n1. 必须输出严格的 JSON 数组格式，每个元素包含 \"Title\" 和 \"Topic\" 两个字段\n2. \"Title\" 是节点标题（字符串），\"Topic\" 是子节点数组（可空数组 []）\n3. 层级结构：根节点 1-3 个 → 每个根节点下子节点 2-10 个 → 可再展开 1-2 层，总深度不超过 4 层\n4. 覆盖对话中的所有关键主题，不遗漏重要内容，节点标题简洁明确\n5. 只输出纯 JSON 数组，不要输出任何解释、前言、总结或 Markdown 代码块标记（不要输出 ```json 或 ```）\n\n输出格式示例：\n[{\"Title\":\"会议主题\",\"Topic\":[{\"Title\":\"议题一\",\"Topic\":[{\"Title\":\"要点A\",\"Topic\":[]},{\"Title\":\"要点B\",\"Topic\":[]}]},{\"Title\":\"议题二\",\"Topic\":[{\"Title\":\"决策事项\",\"Topic\":[]}]}]}]";
        } else {
            prompt = systemPrompt;
        }
        new Thread(new MultiTaskRunnable(this, prompt, transcriptText, callback, 19)).start();
    }

    @Override
    public boolean perform(View view) {
        // Acts only when the behavior's v(view) accepts the view; it then moves the view by its
        // full width, makes it fully transparent and tells the behavior's dismiss listener.
        SwipeDismissBehavior behavior = (SwipeDismissBehavior) this.target;
        boolean canSwipe = behavior.canSwipeDismissView(view);
        int rtl = 0;
        if (canSwipe) {
            if (ViewCompat.getLayoutDirection(view) == 1) {
                rtl = 1;
            }
            int swipeDirection = SwipeDismissState.swipeDirection(behavior);
            // The view moves left (negative width) when the swipe direction is 0 in a
            // right-to-left layout or 1 in a left-to-right one, and right otherwise; a
            // left-to-right view with direction 0 moves right by its width.
            view.offsetLeftAndRight(swipeDirection == 0 && rtl != 0 || swipeDirection == 1 && rtl == 0 ? -view.getWidth() : view.getWidth());
            view.setAlpha(0.0F);
            if (behavior.getListener() != null) {
                behavior.getListener().onDismiss(view);
            }
            return true;
        }
        return false;
    }

    /**
     * Applies one unsigned integer element to the MkvExtractor target; ids 20529 and 20530 accept
     * only 0 and 1 respectively, and ids not listed are ignored.
     */
    public void readIntegerElement(int id, long value) throws ParserException {
        MkvExtractor extractor = (MkvExtractor) this.target;
        extractor.getClass();
        if (id != 20529) {
            if (id != 20530) {
                boolean flag = true;
                // Transfer values 1, 6 and 7 keep this default of 3; only 16 and 18 change it.
                int colorTransfer = 3;
                switch (id) {
                    case 131:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.type = (int) value;
                        break;
                    case 136:
                        extractor.assertInTrackEntry(id);
                        // Only the value 1 sets the flag; any other value clears it.
                        extractor.currentTrack.flagDefault = value != 1L ? false : flag;
                        break;
                    case 155:
                        extractor.blockDurationUs = extractor.scaleTimecodeToUs(value);
                        break;
                    case 159:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.channelCount = (int) value;
                        break;
                    case 176:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.width = (int) value;
                        break;
                    case 179:
                        extractor.assertInCues(id);
                        extractor.cueTimesUs.add(extractor.scaleTimecodeToUs(value));
                        break;
                    case 186:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.height = (int) value;
                        break;
                    case 215:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.number = (int) value;
                        break;
                    case 231:
                        extractor.clusterTimecodeUs = extractor.scaleTimecodeToUs(value);
                        break;
                    case 238:
                        extractor.blockAdditionalId = (int) value;
                        break;
                    case 241:
                        // Only the first cluster position after seenClusterPosition was reset is
                        // kept; startElement clears that flag for id 187.
                        if (!extractor.seenClusterPosition) {
                            extractor.assertInCues(id);
                            extractor.cueClusterPositions.add(value);
                            extractor.seenClusterPosition = true;
                        }
                        break;
                    case 251:
                        extractor.blockHasReferenceBlock = true;
                        break;
                    case 16871:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.blockAddIdType = (int) value;
                        break;
                    case 16980:
                        // These version and algorithm checks accept one value (or a range) and
                        // throw ParserException for anything else, stopping the parse.
                        if (value != 3L) {
                            throw ParserException.createForMalformedContainer("ContentCompAlgo " + value + " not supported", null);
                        }
                        break;
                    case 17029:
                        if (value < 1L || value > 2L) {
                            throw ParserException.createForMalformedContainer("DocTypeReadVersion " + value + " not supported", null);
                        }
                        break;
                    case 17143:
                        if (value != 1L) {
                            throw ParserException.createForMalformedContainer("EBMLReadVersion " + value + " not supported", null);
                        }
                        break;
                    case 18401:
                        if (value != 5L) {
                            throw ParserException.createForMalformedContainer("ContentEncAlgo " + value + " not supported", null);
                        }
                        break;
                    case 18408:
                        if (value != 1L) {
                            throw ParserException.createForMalformedContainer("AESSettingsCipherMode " + value + " not supported", null);
                        }
                        break;
                    case 21420:
                        // The stored offset is relative, so the segment's content position is
                        // added to make it absolute.
                        extractor.seekEntryPosition = value + extractor.segmentContentPosition;
                        break;
                    case 21432: {
                        // Mode values 0, 1, 3 and 15 map to 0, 2, 1 and 3; any other value leaves
                        // the -1 default set when the track entry started.
                        int mode = (int) value;
                        extractor.assertInTrackEntry(id);
                        if (mode == 0) {
                            extractor.currentTrack.stereoMode = 0;
                        } else if (mode == 1) {
                            extractor.currentTrack.stereoMode = 2;
                        } else if (mode == 3) {
                            extractor.currentTrack.stereoMode = 1;
                        } else if (mode == 15) {
                            extractor.currentTrack.stereoMode = 3;
                        }
                        break;
                    }
                    case 21680:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.displayWidth = (int) value;
                        break;
                    case 21682:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.displayUnit = (int) value;
                        break;
                    case 21690:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.displayHeight = (int) value;
                        break;
                    case 21930:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.flagForced = value != 1L ? false : flag;
                        break;
                    case 21998:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.maxBlockAdditionId = (int) value;
                        break;
                    case 22186:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.codecDelayNs = value;
                        break;
                    case 22203:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.seekPreRollNs = value;
                        break;
                    case 25188:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.audioBitDepth = (int) value;
                        break;
                    case 30114:
                        extractor.blockGroupDiscardPaddingNs = value;
                        break;
                    case 30321: {
                        extractor.assertInTrackEntry(id);
                        // Projection values 0–3 are stored unchanged; any other value leaves the
                        // default -1.
                        int projection = (int) value;
                        if (projection == 0) {
                            extractor.currentTrack.projectionType = 0;
                        } else if (projection == 1) {
                            extractor.currentTrack.projectionType = 1;
                        } else if (projection == 2) {
                            extractor.currentTrack.projectionType = 2;
                        } else if (projection == 3) {
                            extractor.currentTrack.projectionType = 3;
                        }
                        break;
                    }
                    case 2352003:
                        extractor.assertInTrackEntry(id);
                        extractor.currentTrack.defaultSampleDurationNs = (int) value;
                        break;
                    case 2807729:
                        extractor.timecodeScale = value;
                        break;
                    default:
                        switch (id) {
                            case 21945: {
                                extractor.assertInTrackEntry(id);
                                int range = (int) value;
                                // Range 1 maps to 2 and 2 maps to 1; other values leave the field
                                // unchanged.
                                if (range == 1) {
                                    extractor.currentTrack.colorRange = 2;
                                } else if (range == 2) {
                                    extractor.currentTrack.colorRange = 1;
                                }
                                break;
                            }
                            case 21946: {
                                extractor.assertInTrackEntry(id);
                                int transfer = (int) value;
                                // Maps 16 to 6 and 18 to 7; values 1, 6 and 7 keep 3, and anything
                                // else gives -1, which is never stored.
                                if (transfer != 1) {
                                    if (transfer != 16) {
                                        if (transfer != 18) {
                                            if (transfer != 6 && transfer != 7) {
                                                colorTransfer = -1;
                                            }
                                        } else {
                                            colorTransfer = 7;
                                        }
                                    } else {
                                        colorTransfer = 6;
                                    }
                                }
                                if (colorTransfer != -1) {
                                    extractor.currentTrack.colorTransfer = colorTransfer;
                                }
                                break;
                            }
                            case 21947: {
                                extractor.assertInTrackEntry(id);
                                // The track is marked as having color info even when the primaries
                                // value maps to no color space.
                                extractor.currentTrack.hasColorInfo = true;
                                int colorSpace = ColorInfo.isoColorPrimariesToColorSpace((int) value);
                                if (colorSpace != -1) {
                                    extractor.currentTrack.colorSpace = colorSpace;
                                }
                                break;
                            }
                            case 21948:
                                extractor.assertInTrackEntry(id);
                                extractor.currentTrack.maxContentLuminance = (int) value;
                                break;
                            case 21949:
                                extractor.assertInTrackEntry(id);
                                extractor.currentTrack.maxFrameAverageLuminance = (int) value;
                                break;
                            default:
                                break;
                        }
                        break;
                }
            } else if (value != 1L) {
                throw ParserException.createForMalformedContainer("ContentEncodingScope " + value + " not supported", null);
            }
        } else if (value != 0L) {
            throw ParserException.createForMalformedContainer("ContentEncodingOrder " + value + " not supported", null);
        }
    }

    @Override
    public void onError(String message) {
        // Kind 27 forwards to the recognizer's callback; every other kind treats target as the
        // chat service, logs the failure and posts a kind-5 CallbackDispatcher with the message to
        // its main handler.
        switch (this.kind) {
            case 27: {
                CallbackDispatcher3 listener = ((HybridSpeechRecognitionManager) this.target).callback;
                if (listener != null) {
                    listener.onError(message);
                }
                return;
            }
            default: {
                KefuChatService kefuChatService = (KefuChatService) this.target;
                kefuChatService.logger.error("KefuChatService", "创建会话失败: " + message);
                kefuChatService.mainHandler.post(new CallbackDispatcher(this, 5, message));
                return;
            }
        }
    }

    @Override
    public void onSuccess(Object result) {
        // The result must be a JSON string; it is parsed into a ConversationDto that is stored on
        // the service before the kind-6 callback is posted to the main thread.
        String json = (String) result;
        ConversationDto conversation = KefuChatService.GSON.fromJson(json, ConversationDto.class);
        KefuChatService kefuChatService = (KefuChatService) this.target;
        kefuChatService.conversation = conversation;
        String logMessage = "会话创建成功 id=" + conversation.getId() + " status=" + conversation.getStatus() + " agent=" + conversation.getAgentName();
        kefuChatService.logger.info("KefuChatService", logMessage);
        kefuChatService.mainHandler.post(new CallbackDispatcher(this, 6, conversation));
    }

    /**
     * Needs a Handler target, as built for kind 26, and posts a kind-0 CallbackDispatchTask so the
     * callback runs on that handler's thread.
     */
    public void postResult(String message, TextResultCallback callback) {
        ((Handler) this.target).post(new CallbackDispatchTask(callback, message, 0));
    }

    @Override
    public void invoke() {
        // Kind 19 reports a device-parameter failure to the AddDeviceCallback target, ignoring a
        // null callback; any other kind tells the bridge that initialization failed.
        switch (this.kind) {
            case 19: {
                AddDeviceCallback callback = (AddDeviceCallback) this.target;
                if (callback != null) {
                    callback.onCallBack(null, AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError);
                }
                return;
            }
            default:
                ((ICBleBridge) this.target).onInitFinish(false);
                return;
        }
    }

    /**
     * Wraps the payload with its type and decoder in a SendBean tagged with command and group, and
     * queues it on the PacketHandler built by the default constructor.
     */
    public void enqueueFrame(int command, int groupType, byte[] data, int type, DecodeYc yc) {
        SendBean sendBean = new SendBean(type, yc, data);
        sendBean.groupType = groupType;
        sendBean.command = command;
        ((PacketHandler) ((DeviceConnection) this.target).recorder.packetHandler).enqueue(sendBean);
    }

    @Override
    public void sendData(UUID serviceUuid, UUID characteristicUuid, byte[] data) {
        // Kind-11 role: frames are forwarded only while connected and a real sender is set;
        // otherwise the state is logged and the data is dropped.
        RecorderHolder state = (RecorderHolder) this.target;
        if (state.connected && (PlatformYc) state.sender != null) {
            android.support.v4.media.session.b_2.logInfo("sendData :" + EventHub.toHexString(data));
            ((PlatformYc) state.sender).sendData(serviceUuid, characteristicUuid, data);
        } else {
            android.support.v4.media.session.b_2.logInfo("sendData isConnected:" + state.connected + "   mRealSender:" + (PlatformYc) state.sender);
        }
    }

    /**
     * Request frames always use SendBean type 2 and group 1, with the listener stored in the bean.
     */
    public void enqueueRequest(int command, ResponseListener responseListener, byte[] data) {
        SendBean sendBean = new SendBean(2, responseListener, data);
        sendBean.command = command;
        sendBean.groupType = 1;
        ((PacketHandler) ((DeviceConnection) this.target).recorder.packetHandler).enqueue(sendBean);
    }

    public void sendCommand(int type, int value, int arg1, int arg2, DecodeYc yc) {
        // Builds a 7-byte payload for command 258: type, the four bytes of value least significant
        // first, then arg1 and arg2, each cut to one byte; value 0x01020304 is sent as 04 03 02
        // 01.
        enqueueRequest(258, yc, new byte[]{(byte) type, (byte) (value & 255), (byte) ((value >> 8) & 255), (byte) ((value >> 16) & 255), (byte) ((value >> 24) & 255), (byte) arg1, (byte) arg2});
    }

    /**
     * Prepares extractor state when an element opens and needs extractorOutput to be set already;
     * ids not listed are ignored.
     */
    public void startElement(int id, long contentPosition, long contentSize) throws ParserException {
        MkvExtractor extractor = (MkvExtractor) this.target;
        Checks.checkNotNull(extractor.extractorOutput);
        if (id != 160) {
            if (id != 174) {
                if (id != 187) {
                    if (id != 19899) {
                        if (id != 20533) {
                            if (id == 21968) {
                                extractor.assertInTrackEntry(id);
                                extractor.currentTrack.hasColorInfo = true;
                            } else if (id == 408125543) {
                                long segmentPosition = extractor.segmentContentPosition;
                                // -1 means no segment has been seen; seeing the same position
                                // again is allowed, any other position throws.
                                if (segmentPosition != -1 && segmentPosition != contentPosition) {
                                    throw ParserException.createForMalformedContainer("Multiple Segment elements not supported", null);
                                }
                                extractor.segmentContentPosition = contentPosition;
                                extractor.segmentContentSize = contentSize;
                            } else if (id == 475249515) {
                                // New cue lists with capacity 2 replace any earlier ones each time
                                // this element opens.
                                extractor.cueTimesUs = new LongArray(2);
                                extractor.cueClusterPositions = new LongArray(2);
                            } else if (id == 524531317 && !extractor.sentSeekMap) {
                                if (extractor.seekForCuesEnabled && extractor.cuesContentPosition != -1) {
                                    extractor.seekForCues = true;
                                } else {
                                    extractor.extractorOutput.seekMap(new SeekMap.Unseekable(extractor.durationUs));
                                    extractor.sentSeekMap = true;
                                }
                            }
                        } else {
                            extractor.assertInTrackEntry(id);
                            extractor.currentTrack.hasContentEncryption = true;
                        }
                    } else {
                        // -1 in both fields means no seek entry values have been read yet.
                        extractor.seekEntryId = -1;
                        extractor.seekEntryPosition = -1L;
                    }
                } else {
                    extractor.seenClusterPosition = false;
                }
            } else {
                // A fresh track starts with -1 for unknown geometry, projection, stereo and color
                // fields, default luminance limits 1000 and 200, one channel, 8000 Hz, "eng" and
                // the default flag set; the integer and binary handlers then overwrite these.
                MkvTrack track = new MkvTrack();
                track.width = -1;
                track.height = -1;
                track.displayWidth = -1;
                track.displayHeight = -1;
                track.displayUnit = 0;
                track.projectionType = -1;
                track.projectionPoseYaw = 0.0f;
                track.projectionPosePitch = 0.0f;
                track.projectionPoseRoll = 0.0f;
                track.projectionData = null;
                track.stereoMode = -1;
                track.hasColorInfo = false;
                track.colorSpace = -1;
                track.colorTransfer = -1;
                track.colorRange = -1;
                track.maxContentLuminance = 1000;
                track.maxFrameAverageLuminance = 200;
                track.primaryRChromaticityX = -1.0f;
                track.primaryRChromaticityY = -1.0f;
                track.primaryGChromaticityX = -1.0f;
                track.primaryGChromaticityY = -1.0f;
                track.primaryBChromaticityX = -1.0f;
                track.primaryBChromaticityY = -1.0f;
                track.whitePointChromaticityX = -1.0f;
                track.whitePointChromaticityY = -1.0f;
                track.maxMasteringLuminance = -1.0f;
                track.minMasteringLuminance = -1.0f;
                track.channelCount = 1;
                track.audioBitDepth = -1;
                track.sampleRate = 8000;
                track.codecDelayNs = 0L;
                track.seekPreRollNs = 0L;
                track.flagDefault = true;
                track.language = "eng";
                extractor.currentTrack = track;
            }
        } else {
            // Clears the per-group reference flag and discard padding so values from the previous
            // block group do not carry over.
            extractor.blockHasReferenceBlock = false;
            extractor.blockGroupDiscardPaddingNs = 0L;
        }
    }

    @Override
    public boolean onMenuItemClick(MenuModel menu, MenuItem menuItem) {
        switch (this.kind) {
            case 15: {
                ActionMenuItemClickListener itemClickListener = (ActionMenuItemClickListener) MenuCallbacks.itemClickListener((ActionMenuView) this.target);
                boolean handled = false;
                if (itemClickListener != null) {
                    Toolbar toolbar = (Toolbar) ((PayloadHolder) itemClickListener).payload;
                    // A menu provider of the toolbar that handles the item ends the click.
                    if (MenuCallbacks.menuHost(toolbar).onMenuItemSelected(menuItem)) {
                        return true;
                    }
                    Toolbar.OnMenuItemClickListener menuItemListener = MenuCallbacks.itemClickListener(toolbar);
                    if (menuItemListener != null ? ((ToolbarActionBarState) ((ImageRecognitionBleHandler) menuItemListener).target).windowCallback.getWrapped().onMenuItemSelected(0, menuItem) : false) {
                        handled = true;
                    }
                }
                return handled;
            }
            default: {
                PayloadHolder menuCallback = (PayloadHolder) MenuCallbacks.menuCallback((Toolbar) this.target);
                return false;
            }
        }
    }
}
