/*
 * Acts as one general-purpose record whose meaning depends on the final kind tag and on which
 * constructor or factory built it, with primary, secondary and index reused as different state in
 * each role. The roles are a parsed gradient or selector color resource, a parsed HTTP status
 * line, upload and polling callbacks for an audio summary job, a transport-stream timestamp
 * seeker, an array-backed map builder, an adaptive wake-word decider, a cursor over a SparseArray,
 * an RTSP request sender, a string splitter and an ImageView helper. The summary callbacks switch
 * on kind, sending 7 or 8 to the activity branch and every other value to the fragment branch.
 * Most other methods just cast the fields for their own role, so calling one on a holder built for
 * a different role can throw a ClassCastException or misread state.
 */
package app.dispatch2;

import com.google.android.exoplayer2.C;
import app.attr.AttrIds;
import app.ble.handler.BleHandler;
import app.ble.handler.DeviceRecord;
import rssi.RssiBuilder;
import events.EventBus;
import subtitle.model.SegmentState;
import app.events.EventHub;
import app.audio.ui.BleAudioFragment;
import app.logging.Callback2;
import app.logging.LogUtil;
import extractor.BufferedInput;
import app.media.Extractor;
import app.media.SeekResult;
import app.rtsp.RtspMessages;
import y1.RtspHeaders;
import y1.RtspRequest;
import app.shared.HttpVersion;
import app.shared.TintList;
import app.speech.ByteArrayBuffer;
import app.speech.Checks;
import app.speech.DelayedTask;
import app.speech.DispatchTask;
import app.speech.Util2;
import L4.ComponentHolder;
import app.text.SplitIterator;
import app.util.Texts;
import app.wake.support.DecisionResult;
import app.wake.support.FlagPair;
import app.wake.support.WakeProfile;
import app.wake.support.WakeSample;
import app.core.TaskHolder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.graphics.LinearGradient;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.DrawableHelper;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.common.collect.ArrayImmutableMap;
import com.google.common.collect.BuilderCapacity;
import com.google.common.collect.DuplicateKey;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.q_2;
import com.pelverex.ai.BackgroundTask;
import com.pelverex.ai.DispatchRunnable3;
import com.pelverex.ai.SectionHost;
import com.pelverex.ai.SpeakDoubleActivity;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.PlaybackCallback;
import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.service.TopicOutlineNode;
import com.pelverex.ai.service.VoiceResultListener;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.TtsPlayer;

import java.io.File;
import java.io.IOException;
import java.net.ProtocolException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public final class TaggedHolder implements Callback2, PlaybackCallback, VoiceResultListener, ShareThumbnailCallback, Extractor {
    /**
     * Role tag read by the switching callbacks and by toString; the dedicated constructors fix it
     * at 6, 10, 16, 17 or 18, the general ones take it from the caller, and the static parsers use
     * 0 and 3.
     */
    public final int kind;
    /**
     * Role-dependent payload: a Shader, HttpVersion, task id, File, Object[] of map entries,
     * SparseArray, Context, ImageView, Runnable, timestamp adjuster or the last RTSP request sent.
     */
    public Object primary;
    /**
     * Role-dependent counter: a retry or poll attempt, HTTP status code, map entry count,
     * SparseArray cursor, rejection streak, RSSI value or next RTSP sequence value.
     */
    public int index;
    /**
     * Role-dependent owner or helper: the activity or fragment being called back, a
     * ColorStateList, search buffer, DuplicateKey record, WakeProfile, RTSP client or split
     * strategy.
     */
    public Object secondary;

    /**
     * Stores the three role fields as given and keeps nothing from the boolean argument.
     */
    public TaggedHolder(int index, int kind, Object secondary, Object primary, boolean flag) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
        this.index = index;
    }

    /**
     * The general constructors differ only in argument order, so a caller must match the exact
     * order of the overload it uses or the values land in the wrong fields.
     */
    public TaggedHolder(int index, Object primary, Object secondary, int kind) {
        this.kind = kind;
        this.index = index;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Leaves secondary null and starts index at 0.
     */
    public TaggedHolder(Object primary, int kind) {
        this.kind = kind;
        this.index = 0;
        this.primary = primary;
    }

    public TaggedHolder(Object secondary, int index, Object primary, int kind) {
        this.kind = kind;
        this.secondary = secondary;
        this.index = index;
        this.primary = primary;
    }

    public TaggedHolder(Object primary, Object secondary, int index, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.index = index;
    }

    public TaggedHolder(String secondary, int index, int kind, Object primary) {
        this.kind = kind;
        this.primary = primary;
        this.index = index;
        this.secondary = secondary;
    }

    /**
     * Cursor role: index -1 means no position yet, and getForKey turns it into 0 on first use; the
     * SparseArray starts empty and is filled by whoever holds this object.
     */
    public TaggedHolder(SectionHost host) {
        this.kind = 16;
        this.primary = new SparseArray<>();
        this.secondary = host;
        this.index = -1;
    }

    /**
     * Seeker role: index is passed on to EventHub.readTimestamp for each packet, primary converts
     * raw timestamps, and secondary is the reusable byte buffer that readSeekPosition fills.
     */
    public TaggedHolder(int index, DelayedTask timestampAdjuster) {
        this.kind = 10;
        this.index = index;
        this.primary = timestampAdjuster;
        this.secondary = new ByteArrayBuffer();
    }

    /**
     * Splitter role: secondary is the split strategy, primary a matcher that matches no
     * characters, and index Integer.MAX_VALUE; splitToList hands this whole holder to
     * SplitIterator, which can read them.
     */
    public TaggedHolder(CallbackDispatcher3 strategy) {
        this.kind = 17;
        this.secondary = strategy;
        this.primary = com.google.common.base.CharMatcher.none();
        this.index = Integer.MAX_VALUE;
    }

    /**
     * RTSP role: index starts at 0 and is advanced once per built request, and primary stays null
     * until sendRequest records the first request.
     */
    public TaggedHolder(y1.RtspClient rtspClient) {
        this.kind = 18;
        this.secondary = rtspClient;
    }

    /**
     * Map-builder role: keys go in even slots and values in odd slots, so room for capacity
     * entries needs capacity * 2 slots; index counts the entries stored.
     */
    public TaggedHolder(int capacity) {
        this.kind = 6;
        this.primary = new Object[capacity * 2];
        this.index = 0;
    }

    /**
     * Parses a color resource whose root tag is either gradient, producing a Shader, or selector,
     * producing a ColorStateList; any other root tag, or a document with no start tag, throws
     * XmlPullParserException.
     */
    public static TaggedHolder parseGradientColor(Resources resources, int i, Resources.Theme theme) throws IOException, XmlPullParserException {
        XmlResourceParser xml = resources.getXml(i);
        AttributeSet asAttributeSet = Xml.asAttributeSet(xml);
        int next;
        // Skips leading events until the first start tag (2) or end of document (1), so a
        // declaration or comments before the root are ignored.
        do {
            next = xml.next();
        } while (next != 2 && next != 1);
        if (next != 2) {
            throw new XmlPullParserException("No start tag found");
        }
        String name = xml.getName();
        // Throws NullPointerException on a null tag name before the switch.
        name.getClass();
        switch (name) {
            case "gradient": {
                String name2 = xml.getName();
                if (!name2.equals("gradient")) {
                    throw new XmlPullParserException(xml.getPositionDescription() + ": invalid gradient color tag " + name2);
                }
                // The styleable indexes read below are fixed positions in
                // StyleableIds.GRADIENT_COLOR, so reordering that array breaks every read.
                TypedArray attributes = AttrUtils.obtainAttributes(resources, theme, asAttributeSet, StyleableIds.GRADIENT_COLOR);
                // Each attribute is read only when the XML actually declares it; a missing one
                // counts as 0, which also makes type 0 (linear) and tile mode 0 (clamp) the
                // defaults.
                float startX = AttrUtils.hasAttribute(xml, "startX") ? attributes.getFloat(8, 0.0f) : 0.0f;
                float startY = AttrUtils.hasAttribute(xml, "startY") ? attributes.getFloat(9, 0.0f) : 0.0f;
                float endX = AttrUtils.hasAttribute(xml, "endX") ? attributes.getFloat(10, 0.0f) : 0.0f;
                float endY = AttrUtils.hasAttribute(xml, "endY") ? attributes.getFloat(11, 0.0f) : 0.0f;
                float centerX = AttrUtils.hasAttribute(xml, "centerX") ? attributes.getFloat(3, 0.0f) : 0.0f;
                float centerY = AttrUtils.hasAttribute(xml, "centerY") ? attributes.getFloat(4, 0.0f) : 0.0f;
                int type = AttrUtils.hasAttribute(xml, "type") ? attributes.getInt(2, 0) : 0;
                int startColor = AttrUtils.hasAttribute(xml, "startColor") ? attributes.getColor(0, 0) : 0;
                // Decides between the three-color and two-color fallback when no item children are
                // given.
                boolean hasCenterColor = AttrUtils.hasAttribute(xml, "centerColor");
                int centerColor = AttrUtils.hasAttribute(xml, "centerColor") ? attributes.getColor(7, 0) : 0;
                int endColor = AttrUtils.hasAttribute(xml, "endColor") ? attributes.getColor(1, 0) : 0;
                int tileMode = AttrUtils.hasAttribute(xml, "tileMode") ? attributes.getInt(6, 0) : 0;
                float gradientRadius = AttrUtils.hasAttribute(xml, "gradientRadius") ? attributes.getFloat(5, 0.0f) : 0.0f;
                attributes.recycle();
                // Child items are accepted at the gradient's own child depth; with the gradient at
                // depth 1, depth is 2, items at depth 2 are read, and the closing gradient tag at
                // depth 1 ends the loop.
                int depth = xml.getDepth() + 1;
                ArrayList arrayList = new ArrayList(20);
                ArrayList arrayList2 = new ArrayList(20);
                while (true) {
                    int next2 = xml.next();
                    if (next2 == 1) {
                        break;
                    }
                    int depth2 = xml.getDepth();
                    if (depth2 < depth && next2 == 3) {
                        break;
                    }
                    // Deeper nested tags and non-item tags are skipped without error.
                    if (next2 == 2 && depth2 <= depth && xml.getName().equals("item")) {
                        TypedArray itemAttributes = AttrUtils.obtainAttributes(resources, theme, asAttributeSet, StyleableIds.GRADIENT_COLOR_ITEM);
                        boolean hasValue = itemAttributes.hasValue(0);
                        boolean hasValue2 = itemAttributes.hasValue(1);
                        // Each item must carry both a color and an offset, or parsing stops with
                        // an exception.
                        if (!hasValue || !hasValue2) {
                            throw new XmlPullParserException(xml.getPositionDescription() + ": <item> tag requires a 'color' attribute and a 'offset' attribute!");
                        }
                        int color = itemAttributes.getColor(0, 0);
                        float offset = itemAttributes.getFloat(1, 0.0f);
                        itemAttributes.recycle();
                        // Colors and offsets go into parallel lists in document order, so stop i
                        // pairs colors[i] with offsets[i].
                        arrayList2.add(Integer.valueOf(color));
                        arrayList.add(Float.valueOf(offset));
                    }
                }
                ColorStops stops;
                // Item children take priority; the startColor, centerColor and endColor attributes
                // are used only when there are no items.
                if (arrayList2.size() > 0) {
                    stops = new ColorStops(arrayList2, arrayList);
                } else {
                    stops = null;
                }
                if (stops == null) {
                    if (hasCenterColor) {
                        stops = new ColorStops(startColor, centerColor, endColor);
                    } else {
                        stops = new ColorStops(startColor, endColor);
                    }
                }
                Shader shader;
                // Type 2 is a sweep gradient, 1 radial, and any other value linear; tile mode 1
                // maps to REPEAT, 2 to MIRROR, anything else to CLAMP, and the sweep shader takes
                // no tile mode.
                if (type != 1) {
                    if (type != 2) {
                        Shader.TileMode mode = tileMode != 1 ? tileMode != 2 ? Shader.TileMode.CLAMP : Shader.TileMode.MIRROR
                                : Shader.TileMode.REPEAT;
                        shader = new LinearGradient(startX, startY, endX, endY, stops.colors, stops.offsets, mode);
                    } else {
                        shader = new SweepGradient(centerX, centerY, stops.colors, stops.offsets);
                    }
                } else {
                    // A radial gradient needs a positive radius; a missing attribute reads as 0
                    // and is rejected here.
                    if (gradientRadius <= 0.0f) {
                        throw new XmlPullParserException("<gradient> tag requires 'gradientRadius' attribute with radial type");
                    }
                    Shader.TileMode mode = tileMode != 1 ? tileMode != 2 ? Shader.TileMode.CLAMP : Shader.TileMode.MIRROR
                            : Shader.TileMode.REPEAT;
                    shader = new RadialGradient(centerX, centerY, gradientRadius, stops.colors, stops.offsets, mode);
                }
                // Gradient result: the Shader in primary, no ColorStateList and 0 in index, which
                // makes isStateful return false.
                return new TaggedHolder(shader, null, 0, 0);
            }
            case "selector": {
                ColorStateList colorStateList = androidx.core.content.res.ColorStateListInflaterCompat.createFromXmlInner(resources, xml, asAttributeSet, theme);
                // Selector result: no Shader, the ColorStateList in secondary and its default
                // color stored in index.
                return new TaggedHolder(null, colorStateList, colorStateList.getDefaultColor(), 0);
            }
            default:
                throw new XmlPullParserException(xml.getPositionDescription() + ": unsupported complex color tag " + name);
        }
    }

    /**
     * Splits a status line into version, three-digit code and optional message; any malformed
     * shape throws ProtocolException naming the whole line.
     */
    public static TaggedHolder parseStatusLine(String str) throws ProtocolException {
        HttpVersion httpVersion;
        int i;
        String string;
        if (str.startsWith("HTTP/1.")) {
            // For "HTTP/1.1 404 Not Found", offset 8 must be the space, offset 7 holds the minor
            // digit 1, and the code starts at offset 9.
            if (str.length() < 9 || str.charAt(8) != ' ') {
                throw new ProtocolException("Unexpected status line: " + str);
            }
            int minorVersion = str.charAt(7) - '0';
            if (minorVersion == 0) {
                httpVersion = HttpVersion.HTTP_1_0;
            } else if (minorVersion == 1) {
                httpVersion = HttpVersion.HTTP_1_1;
            } else {
                throw new ProtocolException("Unexpected status line: " + str);
            }
            i = 9;
        } else if (str.startsWith("")) {
            httpVersion = HttpVersion.HTTP_1_0;
            i = 4;
        } else {
            throw new ProtocolException("Unexpected status line: " + str);
        }
        // The code is exactly three characters; with i = 9, codeEnd is 12, so "HTTP/1.1 20" is
        // rejected as too short.
        int codeEnd = i + 3;
        if (str.length() < codeEnd) {
            throw new ProtocolException("Unexpected status line: " + str);
        }
        try {
            int code = Integer.parseInt(str.substring(i, codeEnd));
            // A message, if present, must be separated by one space; "HTTP/1.1 404 Not Found"
            // yields "Not Found", while "HTTP/1.1 200" yields an empty message.
            if (str.length() > codeEnd) {
                if (str.charAt(codeEnd) != ' ') {
                    throw new ProtocolException("Unexpected status line: " + str);
                }
                string = str.substring(i + 4);
            } else {
                string = "";
            }
            // Status-line role: kind 3, message in secondary, code in index, version in primary,
            // matching what toString reads back.
            return new TaggedHolder(string, code, 3, httpVersion);
        } catch (NumberFormatException unused) {
            throw new ProtocolException("Unexpected status line: " + str);
        }
    }

    /** Poll role (VoiceResultListener): the summary query failed. */
    @Override
    public final void onPartialText(String str) {
        // A busy reply keeps polling the same task id held in primary until the attempt budget
        // runs out; any other reply fails the summary at once with the server text.
        switch (this.kind) {
            case 8: {
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.secondary;
                if (AppUtils.isBusyMessage(str)) {
                    // The poll budget comes from the recorded file's size, 0 when the file is
                    // missing, so longer recordings may be polled more times.
                    int maxAttempts = AppUtils.computePollCount(speakDoubleActivity.summaryRecordingFile != null && speakDoubleActivity.summaryRecordingFile.exists() ? speakDoubleActivity.summaryRecordingFile.length() : 0L);
                    int attempt = this.index;
                    // With attempt 3 and a budget of 10, a new poll task is posted 1.5 s later
                    // carrying attempt 4; at attempt 10 the timeout error is shown instead.
                    if (attempt < maxAttempts) {
                        Log.w("SpeakDoubleActivity", "对讲总结仍在处理中，继续轮询: " + str);
                        speakDoubleActivity.mainHandler.postDelayed(new DispatchTask((String) this.primary, attempt + 1, 6, speakDoubleActivity), 1500L);
                    } else {
                        speakDoubleActivity.onSummaryFailed("任务处理超时，请稍后重试");
                    }
                } else {
                    int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                    speakDoubleActivity.onSummaryFailed(Texts.concat("", str));
                }
                return;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.secondary;
                if (AppUtils.isBusyMessage(str)) {
                    long fileLength = 0;
                    // The fragment treats currentTaskId as a file path to size its poll budget.
                    if (bleAudioFragment.currentTaskId != null) {
                        File file = new File(bleAudioFragment.currentTaskId);
                        if (file.exists()) {
                            fileLength = file.length();
                        }
                    }
                    int maxAttempts = AppUtils.computePollCount(fileLength);
                    int attempt = this.index;
                    if (attempt < maxAttempts) {
                        Log.w("BLEAudioFragment", "" + str);
                        bleAudioFragment.mainHandler.postDelayed(new DispatchTask((String) this.primary, attempt + 1, 8, bleAudioFragment), 1500L);
                    } else {
                        bleAudioFragment.showSummaryError("任务处理超时，请稍后重试");
                    }
                } else {
                    bleAudioFragment.showSummaryError("" + str);
                }
                return;
            }
        }
    }

    /** Poll role: the server handed out a new task id to poll. */
    @Override
    public final void onFinalText(String str) {
        // Restarts polling with the new id after 1.5 s while still counting attempts from this
        // holder's index, so a handed-out id does not reset the budget; a null or empty id fails
        // the summary.
        switch (this.kind) {
            case 8: {
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.secondary;
                if (str != null && !str.isEmpty()) {
                    int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                    speakDoubleActivity.mainHandler.postDelayed(new DispatchTask(str, this.index + 1, 6, speakDoubleActivity), 1500L);
                } else {
                    int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                    speakDoubleActivity.onSummaryFailed("服务端返回了空的新任务ID");
                }
                return;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.secondary;
                if (str != null && !str.isEmpty()) {
                    // The fragment keeps the new id so onResultData can fall back to it when the
                    // result carries no task id.
                    bleAudioFragment.pendingTaskText = str;
                    bleAudioFragment.mainHandler.postDelayed(new DispatchTask(str, this.index + 1, 8, bleAudioFragment), 1500L);
                } else {
                    bleAudioFragment.showSummaryError("服务端返回了空的新任务ID");
                }
                return;
            }
        }
    }

    /** Poll role: the task is still being processed. */
    @Override
    public final void onRecognitionError(String str) {
        // Same budget rule as onPartialText, but the task id polled next is the callback argument
        // str, not the stored primary.
        long fileLength = 0;
        switch (this.kind) {
            case 8: {
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.secondary;
                if (speakDoubleActivity.summaryRecordingFile != null && speakDoubleActivity.summaryRecordingFile.exists()) {
                    fileLength = speakDoubleActivity.summaryRecordingFile.length();
                }
                int maxAttempts = AppUtils.computePollCount(fileLength);
                int attempt = this.index;
                if (attempt < maxAttempts) {
                    speakDoubleActivity.mainHandler.postDelayed(new DispatchTask(str, attempt + 1, 6, speakDoubleActivity), 1500L);
                } else {
                    speakDoubleActivity.onSummaryFailed("任务处理超时，请稍后重试");
                }
                break;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.secondary;
                if (bleAudioFragment.currentTaskId != null) {
                    File file = new File(bleAudioFragment.currentTaskId);
                    if (file.exists()) {
                        fileLength = file.length();
                    }
                }
                int maxAttempts = AppUtils.computePollCount(fileLength);
                int attempt = this.index;
                if (attempt < maxAttempts) {
                    bleAudioFragment.mainHandler.postDelayed(new DispatchTask(str, attempt + 1, 8, bleAudioFragment), 1500L);
                } else {
                    bleAudioFragment.showSummaryError("任务处理超时，请稍后重试");
                }
                break;
            }
        }
    }

    /** Upload role (PlaybackCallback): the upload succeeded; str is the response JSON. */
    @Override
    public final void onStart(String str) {
        // Starts empty so a missing data object, a missing fileUrl or a JSON parse error all take
        // the retry path below.
        String fileUrl = "";
        switch (this.kind) {
            case 7: {
                int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.secondary;
                try {
                    JSONObject data = new JSONObject(str).optJSONObject("data");
                    if (data != null) {
                        fileUrl = data.optString("fileUrl", "");
                    }
                } catch (Exception e2) {
                    com.baidu.mapapi.map.f_2.t(e2, new StringBuilder("解析上传响应fileUrl失败: "), "SpeakDoubleActivity");
                }
                File file = (File) this.primary;
                // With a URL the summary task is submitted starting at poll attempt 0; without one
                // the upload is repeated once (attempt 0 becomes 1) and a second failure reports
                // an error, so a chain makes at most two uploads.
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    String taskId = SpeakDoubleActivity.parseTaskId(speakDoubleActivity, str);
                    SpeakDoubleActivity.submitSummaryTask(speakDoubleActivity, fileUrl, file.getName(), taskId, 0);
                } else {
                    int attempt = this.index;
                    if (attempt < 1) {
                        int nextAttempt = attempt + 1;
                        Log.w("SpeakDoubleActivity", "" + nextAttempt);
                        speakDoubleActivity.uploadRecording(file, nextAttempt);
                    } else {
                        speakDoubleActivity.onSummaryFailed("上传成功但未获取到文件URL");
                    }
                }
                break;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.secondary;
                try {
                    JSONObject data = new JSONObject(str).optJSONObject("data");
                    if (data != null) {
                        fileUrl = data.optString("fileUrl", "");
                    }
                } catch (Exception e3) {
                    com.baidu.mapapi.map.f_2.t(e3, new StringBuilder("解析上传响应fileUrl失败: "), "BLEAudioFragment");
                }
                File file = (File) this.primary;
                if (fileUrl != null && !fileUrl.isEmpty()) {
                    String taskId = BleAudioFragment.parseTaskId(bleAudioFragment, str);
                    BleAudioFragment.requestSummary(bleAudioFragment, fileUrl, file.getName(), taskId, 0);
                } else {
                    int attempt = this.index;
                    if (attempt < 1) {
                        int nextAttempt = attempt + 1;
                        Log.w("BLEAudioFragment", "" + nextAttempt);
                        bleAudioFragment.uploadSummaryFile(file, nextAttempt);
                    } else {
                        bleAudioFragment.showSummaryError("上传成功但未获取到文件URL");
                    }
                }
                break;
            }
        }
    }

    /** Poll role: the summary query started. */
    @Override
    public final void onStatusChange(String str) {
        // Only logs the query start under the tag of the activity or fragment; no state changes.
        switch (this.kind) {
            case 8:
                Log.i("SpeakDoubleActivity", "开始查询对讲总结结果: " + str);
                return;
            default:
                Log.i("BLEAudioFragment", "" + str);
                return;
        }
    }

    /**
     * primary is the ImageView and secondary its tint info; the drawable is tinted against the
     * view's current drawable state, and nothing is tinted when either the drawable or the tint
     * info is null.
     */
    public final void applyImageTint() {
        ImageView imageView = (ImageView) this.primary;
        Drawable drawable = imageView.getDrawable();
        if (drawable != null) {
            DrawableHelper.fixDrawable(drawable);
        }
        if (drawable != null) {
            TintList tintInfo = (TintList) this.secondary;
            if (tintInfo != null) {
                androidx.appcompat.widget.DrawableTintHelper.tintDrawable(drawable, tintInfo, imageView.getDrawableState());
            }
        }
    }

    /** Poll role: the summary is complete. */
    @Override
    public final void onResultData(ComponentHolder componentHolder) {
        // Activity branch clears the summarizing flag and posts the result handling to the main
        // handler; fragment branch first persists the result keyed by currentTaskId and then shows
        // it.
        switch (this.kind) {
            case 8: {
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.secondary;
                speakDoubleActivity.summarizing = false;
                com.baidu.mapapi.map.f_2.x(new StringBuilder("对讲总结完成，taskId="), (String) this.primary, "SpeakDoubleActivity");
                speakDoubleActivity.mainHandler.post(new DispatchRunnable3(this, 6, componentHolder));
                break;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.secondary;
                String str = bleAudioFragment.currentTaskId;
                // Saving needs the summary service and a non-empty current key; the result is
                // shown below even when saving is skipped.
                if (bleAudioFragment.summaryService != null && str != null && !str.isEmpty()) {
                    String content = (String) componentHolder.tertiary;
                    // Blank content from the result falls back to the label of any result already
                    // saved under the same key.
                    if (content == null || content.trim().isEmpty()) {
                        TopicOutlineNode savedNode = bleAudioFragment.summaryService.getResult(str);
                        if (savedNode != null) {
                            content = savedNode.label;
                        }
                    }
                    if (content != null && !content.trim().isEmpty()) {
                        String taskId = (String) componentHolder.quaternary;
                        // A missing task id in the result falls back to the id last handed out by
                        // onFinalText.
                        if (taskId == null || taskId.isEmpty()) {
                            taskId = bleAudioFragment.pendingTaskText;
                        }
                        bleAudioFragment.summaryService.saveResult(str, new File(str).getName(), content, taskId);
                    } else {
                        Log.w("BLEAudioFragment", "");
                    }
                }
                bleAudioFragment.showSummaryResult(componentHolder, str);
                break;
            }
        }
    }

    /** Upload role: the upload failed. */
    @Override
    public final void onProgress(String str) {
        // Failure follows the same single-retry rule as onStart: attempt 0 re-uploads the file in
        // primary with attempt 1, and later attempts report the failure text.
        switch (this.kind) {
            case 7: {
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.secondary;
                int attempt = this.index;
                if (attempt < 1) {
                    Log.w("SpeakDoubleActivity", "对讲总结上传失败，准备重试: " + str);
                    int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                    speakDoubleActivity.uploadRecording((File) this.primary, attempt + 1);
                } else {
                    String message = Texts.concat("", str);
                    int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
                    speakDoubleActivity.onSummaryFailed(message);
                }
                return;
            }
            default: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.secondary;
                int attempt = this.index;
                if (attempt < 1) {
                    Log.w("BLEAudioFragment", "" + str);
                    bleAudioFragment.uploadSummaryFile((File) this.primary, attempt + 1);
                } else {
                    bleAudioFragment.showSummaryError("" + str);
                }
                return;
            }
        }
    }

    @Override
    public final SeekResult readSeekPosition(BufferedInput bufferedInput, long targetTime) {
        // Scans forward from the current position for packet timestamps around targetTime and
        // reports whether to search earlier (-1), stop at an exact position (0) or search later
        // (-2).
        long inputPosition = bufferedInput.position;
        // Peeks at most 112800 bytes, which is 600 packets of 188 bytes, or less near the end of
        // input.
        int bytesToSearch = (int) Math.min(112800L, bufferedInput.length - inputPosition);
        ByteArrayBuffer byteArrayBuffer = (ByteArrayBuffer) this.secondary;
        byteArrayBuffer.reset(bytesToSearch);
        bufferedInput.peekFully(byteArrayBuffer.data, 0, bytesToSearch, false);
        int limit = byteArrayBuffer.limit;
        long lastPacketEnd = -1L;
        long lastTimestampPacketStart = -1L;
        long lastTimestamp = C.TIME_UNSET;
        // Walks 188-byte packets, each starting at the sync byte 0x47.
        while (byteArrayBuffer.bytesLeft() >= 188) {
            byte[] data = byteArrayBuffer.data;
            int packetStart;
            // Resynchronizes by skipping bytes until the sync byte; if none is left, packetStart
            // reaches limit and the packet end check stops the loop.
            for (packetStart = byteArrayBuffer.position; packetStart < limit && data[packetStart] != 71; packetStart++) {}
            int packetEnd = packetStart + 188;
            if (packetEnd > limit) {
                break;
            }
            long timestamp = EventHub.readTimestamp(byteArrayBuffer, packetStart, this.index);
            if (timestamp != C.TIME_UNSET) {
                long adjustedTimestamp = ((DelayedTask) this.primary).adjustTimestamp(timestamp);
                // Overshooting on the very first timestamp means the target lies before this
                // window, so the caller should look earlier; otherwise the answer is the last
                // packet that still had a timestamp not after the target.
                if (adjustedTimestamp > targetTime) {
                    return lastTimestamp == C.TIME_UNSET ? new SeekResult(-1, adjustedTimestamp, inputPosition)
                            : new SeekResult(0, C.TIME_UNSET, inputPosition + lastTimestampPacketStart);
                }
                // A packet within 100000 before the target is close enough: with target 5000000, a
                // packet at 4950000 is chosen because 5050000 exceeds the target, while one at
                // 4800000 is only remembered.
                if (100000L + adjustedTimestamp > targetTime) {
                    return new SeekResult(0, C.TIME_UNSET, inputPosition + packetStart);
                }
                lastTimestampPacketStart = packetStart;
                lastTimestamp = adjustedTimestamp;
            }
            byteArrayBuffer.setPosition(packetEnd);
            lastPacketEnd = packetEnd;
        }
        // Every timestamp below the target means the caller should continue after the last whole
        // packet; no timestamp at all gives NOT_FOUND.
        return lastTimestamp != C.TIME_UNSET ? new SeekResult(-2, lastTimestamp, inputPosition + lastPacketEnd) : SeekResult.NOT_FOUND;
    }

    /** Upload role: the upload of file str to url str2 started. */
    @Override
    public final void onComplete(String str, String str2) {
        // Only logs that the upload of file str to url str2 started.
        switch (this.kind) {
            case 7:
                Log.i("SpeakDoubleActivity", "对讲总结上传开始: " + str + ", url=" + str2);
                break;
            default:
                Log.i("BLEAudioFragment", "录音总结上传开始: " + str + ", url=" + str2);
                break;
        }
    }

    @Override
    public final void onSeekFinished() {
        // Drops the search buffer's contents by pointing it at the shared empty array after a seek
        // completes.
        byte[] bArr = Util2.EMPTY_BYTE_ARRAY;
        ByteArrayBuffer byteArrayBuffer = (ByteArrayBuffer) this.secondary;
        byteArrayBuffer.getClass();
        byteArrayBuffer.setData(bArr.length, bArr);
    }

    /**
     * Fails on a duplicate key recorded before building, and again if secondary holds a duplicate
     * record once create, which receives this holder, has run.
     */
    public final ArrayImmutableMap buildOrThrow() {
        DuplicateKey duplicateKey = (DuplicateKey) this.secondary;
        if (duplicateKey != null) {
            throw duplicateKey.exception();
        }
        ArrayImmutableMap map = ArrayImmutableMap.create(this.index, (Object[]) this.primary, this);
        DuplicateKey duplicateKeyAfterBuild = (DuplicateKey) this.secondary;
        if (duplicateKeyAfterBuild != null) {
            throw duplicateKeyAfterBuild.exception();
        }
        return map;
    }

    /**
     * Accepts or rejects a wake attempt from a text score and a voiceprint score, scaling the
     * thresholds by context and by the holder's rejection streak in index, and returns the
     * decision, score, reason code and threshold used.
     */
    public final DecisionResult decide(float textScore, float voiceprintScore, FlagPair flags) {
        SystemClock.elapsedRealtime();
        // A negative voiceprint score selects text-only mode with reason 1; this path returns
        // before the streak is updated.
        if (voiceprintScore < 0.0f) {
            // Without a voiceprint score only the text similarity decides.
            boolean z = textScore >= 0.72f;
            Log.d("WakeDecisionAgent", String.format("[纯文本模式] textSim=%.3f threshold=%.2f → %s", Float.valueOf(textScore), Float.valueOf(0.72f), z ? "" : ""));
            return new DecisionResult(z, textScore, 1, 0.72f);
        }
        WakeProfile profile = (WakeProfile) this.secondary;
        // Defaults of 0.55 apply until the profile has been learned by recordSuccess.
        float textThreshold = 0.55f;
        float voiceprintThreshold = 0.55f;
        if (profile != null && profile.ready) {
            textThreshold = profile.optimalTextThreshold;
            voiceprintThreshold = profile.optimalVoiceprintThreshold;
        }
        int streak = this.index;
        // The first flag lowers the multiplier to 0.82; two or more near misses in a row multiply
        // it by 0.72 and stamp the shared highSensitivitySince field.
        float modulation = !flags.primary ? 1.0f : 0.82f;
        int reason = 2;
        if (streak >= 2) {
            modulation *= 0.72f;
            android.support.v4.media.session.b_2.highSensitivitySince = System.currentTimeMillis();
        }
        // highSensitivitySince is static on another class, so it is shared by all holders and
        // cleared once it is older than 30 s.
        if (android.support.v4.media.session.b_2.highSensitivitySince > 0L && System.currentTimeMillis() - android.support.v4.media.session.b_2.highSensitivitySince > 30000L) {
            android.support.v4.media.session.b_2.highSensitivitySince = 0L;
        }
        if (flags.secondary) {
            modulation *= 1.3f;
        }
        // A wake hit in the last 3 s scales the multiplier by 0.75, and the result is clamped to
        // 0.5..1.5; for example 0.82 * 0.72 * 0.75 = 0.4428 becomes 0.5.
        float fMax = Math.max(0.5f, Math.min(1.5f, android.support.v4.media.session.b_2.lastWakeHitAt > 0L && System.currentTimeMillis() - android.support.v4.media.session.b_2.lastWakeHitAt < 3000L ? modulation * 0.75f : modulation));
        float threshold = textThreshold * fMax;
        // With default thresholds and multiplier 1.0, text 0.6 and voiceprint 0.6 give 0.1 + 0.27
        // + 0.27 = 0.64 against threshold 0.55, and 0.6 passes the voiceprint check, so the
        // attempt is accepted with reason 2.
        float combined = 0.1f * fMax + (0.45f * voiceprintScore + textScore * 0.45f);
        boolean accepted = combined >= threshold && voiceprintScore >= voiceprintThreshold;
        // Reason 3 marks a low voiceprint (checked first), 4 a low combined score, and 5 an
        // acceptance made with a lowered multiplier below 0.9.
        if (!accepted && voiceprintScore < voiceprintThreshold) {
            reason = 3;
        } else if (!accepted && combined < threshold) {
            reason = 4;
        } else if (accepted && fMax < 0.9f) {
            reason = 5;
        }
        // Near misses extend the streak of rejections, anything else resets it.
        if (accepted) {
            this.index = 0;
        } else if (!(textScore >= 0.44000003f) && (!(voiceprintScore >= 0.0f) || !(voiceprintScore >= 0.46750003f))) {
            this.index = 0;
        } else {
            if (this.index == 0) {
                System.currentTimeMillis();
            }
            this.index++;
        }
        Log.i("WakeDecisionAgent", String.format("[Agent决策] 文本=%.3f 声纹=%.3f 上下文调制=%.2f 综合=%.3f 阈值=%.3f → %s (%s)", Float.valueOf(textScore), Float.valueOf(voiceprintScore), Float.valueOf(fMax), Float.valueOf(combined), Float.valueOf(threshold), accepted ? "" : "", com.baidu.mapapi.map.f_2.C(reason)));
        return new DecisionResult(accepted, combined, reason, threshold);
    }

    /**
     * primary must be a Context; the profile is loaded lazily into secondary, or created fresh
     * when none was saved, before the rejected sample is added and saved.
     */
    public final void recordRejection(float textScore, float voiceprintScore) {
        WakeProfile loadedProfile = (WakeProfile) this.secondary;
        Context context = (Context) this.primary;
        if (loadedProfile == null) {
            loadedProfile = WakeProfile.load(context);
            if (loadedProfile == null) {
                loadedProfile = new WakeProfile();
            }
            this.secondary = loadedProfile;
        }
        WakeProfile profile = (WakeProfile) this.secondary;
        profile.records.add(new WakeSample(textScore, voiceprintScore, false, System.currentTimeMillis()));
        profile.rejectCount++;
        // Keeps only the latest 100 samples.
        while (profile.records.size() > 100) {
            // Removes from the front, so the oldest samples go first.
            profile.records.remove(0);
        }
        ((WakeProfile) this.secondary).save(context);
    }

    @Override
    public final void onError(String str) {
        // Logs the synthesis failure and posts a DispatchRunnable built from the stored Runnable
        // and index onto TtsPlayer's main handler.
        AppLog.AppLogger.logError("语音合成失败: ", str, "VoiceSpeak");
        TtsPlayer.mainHandler.post(new DispatchRunnable((Runnable) this.primary, this.index));
    }

    /**
     * Records an accepted sample, relearns thresholds every tenth success, saves the profile and
     * resets the rejection streak used by decide.
     */
    public final void recordSuccess(float textScore, float voiceprintScore) {
        WakeProfile loadedProfile = (WakeProfile) this.secondary;
        Context context = (Context) this.primary;
        if (loadedProfile == null) {
            loadedProfile = WakeProfile.load(context);
            if (loadedProfile == null) {
                loadedProfile = new WakeProfile();
            }
            this.secondary = loadedProfile;
        }
        WakeProfile profile = (WakeProfile) this.secondary;
        profile.records.add(new WakeSample(textScore, voiceprintScore, true, System.currentTimeMillis()));
        profile.successCount++;
        profile.recalculationCounter++;
        while (profile.records.size() > 100) {
            profile.records.remove(0);
        }
        // Thresholds are relearned after every 10 successful wakes.
        if (profile.recalculationCounter >= 10) {
            // The counter resets here even when there are too few samples to learn from.
            profile.recalculationCounter = 0;
            ArrayList arrayList = new ArrayList();
            ArrayList arrayList2 = new ArrayList();
            ArrayList arrayList3 = new ArrayList();
            Iterator<WakeSample> it = profile.records.iterator();
            while (it.hasNext()) {
                WakeSample next = it.next();
                // Voiceprint scores of 0 or below, such as those from text-only wakes, are left
                // out of both voiceprint lists.
                if (next.success) {
                    arrayList.add(Float.valueOf(next.textScore));
                    float acceptedVoiceprint = next.voiceprintScore;
                    if (acceptedVoiceprint > 0.0f) {
                        arrayList2.add(Float.valueOf(acceptedVoiceprint));
                    }
                } else {
                    float rejectedVoiceprint = next.voiceprintScore;
                    if (rejectedVoiceprint > 0.0f) {
                        arrayList3.add(Float.valueOf(rejectedVoiceprint));
                    }
                }
            }
            // Learning needs at least 5 successful samples; below that the current thresholds stay
            // and ready is not set.
            if (arrayList.size() >= 5) {
                float fMin = Float.MAX_VALUE;
                Iterator it2 = arrayList.iterator();
                while (it2.hasNext()) {
                    float fFloatValue = ((Float) it2.next()).floatValue();
                    if (fFloatValue < fMin) {
                        fMin = fFloatValue;
                    }
                }
                // The text threshold is 92% of the weakest accepted text score, clamped to
                // 0.4..0.72; a minimum of 0.6 gives 0.552.
                profile.optimalTextThreshold = Math.max(0.4f, Math.min(0.72f, fMin * 0.92f));
                if (!arrayList2.isEmpty()) {
                    float fMin2 = Float.MAX_VALUE;
                    Iterator it3 = arrayList2.iterator();
                    while (it3.hasNext()) {
                        float fFloatValue2 = ((Float) it3.next()).floatValue();
                        if (fFloatValue2 < fMin2) {
                            fMin2 = fFloatValue2;
                        }
                    }
                    // The voiceprint threshold is 88% of the weakest accepted voiceprint, clamped
                    // to 0.4..0.75; a minimum of 0.7 gives 0.616.
                    profile.optimalVoiceprintThreshold = Math.max(0.4f, Math.min(0.75f, fMin2 * 0.88f));
                }
                if (arrayList3.size() >= 3) {
                    ArrayList arrayList4 = new ArrayList(arrayList3);
                    Collections.sort(arrayList4);
                    // Picks roughly the 90th percentile of rejected voiceprints; with 5 values the
                    // index is floor(0.9 * 4) = 3, the fourth smallest.
                    float fFloatValue3 = ((Float) arrayList4.get(Math.min((int) (0.9f * (arrayList4.size() - 1)), arrayList4.size() - 1))).floatValue();
                    float fMax = Math.max(fFloatValue3 + 0.05f, profile.optimalVoiceprintThreshold);
                    float previous = profile.optimalVoiceprintThreshold;
                    // Rejections can only push the threshold up, by at most 0.03: from 0.616 with
                    // a percentile of 0.62, the target is 0.67 and the result is 0.646.
                    profile.optimalVoiceprintThreshold = Math.min(0.03f + previous, fMax);
                    profile.optimalVoiceprintThreshold = Math.max(0.4f, Math.min(0.75f, profile.optimalVoiceprintThreshold));
                }
                profile.ready = true;
                Log.i("UserWakeProfile", String.format("[阈值学习] 成功%d次 拒绝%d次 → textThreshold=%.3f vpThreshold=%.3f", Integer.valueOf(profile.successCount), Integer.valueOf(profile.rejectCount), Float.valueOf(profile.optimalTextThreshold), Float.valueOf(profile.optimalVoiceprintThreshold)));
            } else {
                Log.d("UserWakeProfile", "成功样本不足 (" + arrayList.size() + ")，使用默认阈值");
            }
        }
        ((WakeProfile) this.secondary).save(context);
        this.index = 0;
    }

    /**
     * Returns the value whose key is the largest one not above i, moving the cursor from its last
     * position so nearby lookups are cheap; keys below the first entry return the first value, and
     * the array is expected to hold at least one entry.
     */
    public final Object getForKey(int i) {
        if (this.index == -1) {
            this.index = 0;
        }
        SparseArray sparseArray;
        while (true) {
            int current = this.index;
            sparseArray = (SparseArray) this.primary;
            // With keys {0, 10, 20} and the cursor at 2, a lookup of 15 steps back to 1 because 15
            // is below 20.
            if (current <= 0 || i >= sparseArray.keyAt(current)) {
                break;
            }
            this.index--;
        }
        // With the cursor at 0, a lookup of 15 advances to 1 because 15 is at least 10 but below
        // 20, returning the value for key 10.
        while (this.index < sparseArray.size() - 1 && i >= sparseArray.keyAt(this.index + 1)) {
            this.index++;
        }
        return sparseArray.valueAt(this.index);
    }

    @Override
    public final void invoke() {
        // Kind 5 forwards the device and RSSI straight to the device manager's bridge; any other
        // kind resolves the address string in primary to a device key first.
        switch (this.kind) {
            case 5:
                ((cn.galvilio.icdevicemanager.DeviceManager) this.secondary).bridge.onReceiveRSSI((icinfo.BleDevice2) this.primary, this.index);
                return;
            default: {
                BleHandler bleHandler = (BleHandler) this.secondary;
                String deviceKey = BleHandler.findIdentifier(bleHandler, (String) this.primary);
                if (deviceKey != null) {
                    RssiBuilder rssiBuilder = new RssiBuilder();
                    DeviceRecord deviceRecord = bleHandler.getCachedDevice(deviceKey);
                    int rssi = this.index;
                    // An RSSI of exactly 0 is logged as an error, but the event below is posted in
                    // both cases.
                    if (rssi != 0) {
                        LogUtil.logInfo(deviceRecord.address, "upload rssi: %d", Integer.valueOf(rssi));
                    } else {
                        LogUtil.logError(deviceRecord.address, "upload rssi error: %d", Integer.valueOf(rssi));
                        new Exception();
                    }
                    // Posts event type 10 for the resolved device; devices that cannot be resolved
                    // produce no event.
                    EventBus.post(SegmentState.create(10, deviceKey, rssiBuilder));
                }
                return;
            }
        }
    }

    /**
     * Builds a request whose header builder receives the user agent, the session id and the
     * current sequence value, which is then advanced so consecutive requests never share a value.
     */
    public final RtspRequest buildRequest(int method, String sessionId, Map map, Uri uri) {
        y1.RtspClient rtspClient = (y1.RtspClient) this.secondary;
        CallbackDispatcher3 headersBuilder = new CallbackDispatcher3(rtspClient.userAgent, sessionId, this.index);
        this.index = this.index + 1;
        // Authorization is added only once authentication info is known; a failure to build the
        // header is reported as a playback error and the request is still built without it.
        if (rtspClient.rtspAuthenticationInfo != null) {
            Checks.checkNotNull(rtspClient.rtspAuthUserInfo);
            try {
                headersBuilder.addHeader("Authorization", RtspMessages.getAuthorizationHeader(rtspClient.rtspAuthenticationInfo, rtspClient.rtspAuthUserInfo, uri, method));
            } catch (ParserException e2) {
                y1.RtspClient.dispatchRtspError(rtspClient, new RtspMediaSource.RtspPlaybackException(e2));
            }
        }
        // Caller headers are added last and passed through as given.
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            headersBuilder.addHeader((String) entry.getKey(), (String) entry.getValue());
        }
        return new RtspRequest(uri, method, new RtspHeaders(headersBuilder), "");
    }

    public final boolean isStateful() {
        ColorStateList colorStateList;
        // Only a selector result can be stateful; a gradient result has a Shader in primary and
        // always reports false.
        return ((Shader) this.primary) == null && (colorStateList = (ColorStateList) this.secondary) != null && colorStateList.isStateful();
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 3:
                StringBuilder sb = new StringBuilder();
                // Rebuilds the status line, so a code of 404 with message "Not Found" prints
                // "HTTP/1.1 404 Not Found"; an empty message still adds the trailing space.
                sb.append(((HttpVersion) this.primary) == HttpVersion.HTTP_1_0 ? "HTTP/1.0" : "HTTP/1.1");
                sb.append(' ');
                sb.append(this.index);
                String str = (String) this.secondary;
                if (str != null) {
                    sb.append(' ');
                    sb.append(str);
                }
                return sb.toString();
            default:
                return super.toString();
        }
    }

    @Override
    public final void onThumbnailReady(byte[] bArr) {
        // Posts a BackgroundTask carrying the stored index, Runnable, Context and the thumbnail
        // bytes onto TtsPlayer's main handler.
        TtsPlayer.mainHandler.post(new BackgroundTask(this.index, (Runnable) this.primary, (Context) this.secondary, bArr));
    }

    /**
     * Applies ImageView attributes from XML: a source drawable only when none is set yet, then
     * optional tint list and tint mode.
     */
    public final void loadFromAttributes(AttributeSet attributeSet, int i) {
        ImageView imageView = (ImageView) this.primary;
        Context context = imageView.getContext();
        int[] attrs = AttrIds.IMAGE_VIEW;
        TaskHolder attributes = TaskHolder.obtain(context, attributeSet, attrs, i);
        // Records the attribute data on the view for later inspection.
        androidx.core.view.ViewCompat.saveAttributeDataForStyleable(imageView, imageView.getContext(), attrs, attributeSet, attributes.array, i, 0);
        try {
            Drawable drawable = imageView.getDrawable();
            if (drawable == null) {
                // Index 1 of the styleable holds the source drawable id; -1 means no source
                // attribute.
                int resourceId = attributes.array.getResourceId(1, -1);
                if (resourceId != -1 && (drawable = AppCompatResources.getDrawable(imageView.getContext(), resourceId)) != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
            if (drawable != null) {
                DrawableHelper.fixDrawable(drawable);
            }
            if (attributes.array.hasValue(2)) {
                androidx.core.widget.ImageViewCompat.setImageTintList(imageView, attributes.getColorStateList(2));
            }
            if (attributes.array.hasValue(3)) {
                androidx.core.widget.ImageViewCompat.setImageTintMode(imageView, DrawableHelper.parseTintMode(attributes.array.getInt(3, -1), null));
            }
        } catch (Throwable th) {
            // Recycles the attributes on the error path too, mirroring the normal recycle below.
            attributes.recycle();
            throw th;
        }
        attributes.recycle();
    }

    /**
     * Appends a key-value pair, growing the array first; with capacity 2 there are 4 slots, so the
     * third put needs 6 slots and triggers a copy into a larger array.
     */
    public final void put(Object obj, Object obj2) {
        int i = this.index;
        int required = (i + 1) * 2;
        Object[] objArr = (Object[]) this.primary;
        if (required > objArr.length) {
            this.primary = Arrays.copyOf(objArr, BuilderCapacity.expandedCapacity(objArr.length, required));
        }
        // Null keys or values are rejected after any growth but before anything is written or
        // counted.
        q_2.checkEntryNotNull(obj, obj2);
        Object[] objArr2 = (Object[]) this.primary;
        int i2 = this.index;
        objArr2[i2 * 2] = obj;
        objArr2[(i2 * 2) + 1] = obj2;
        this.index = i2 + 1;
    }

    /**
     * Resends the last request with a fresh sequence value and the client's current session,
     * copying all other headers; it needs a request already sent through sendRequest.
     */
    public final void retryLastRequest() {
        Checks.checkNotNull((RtspRequest) this.primary);
        RtspHeaders headers = ((RtspRequest) this.primary).headers;
        HashMap map = new HashMap();
        RtspHeaders.Values headerMap = headers.values;
        Iterator keys = headerMap.keySet().iterator();
        while (true) {
            Iterator iterator = keys;
            if (!iterator.hasNext()) {
                break;
            }
            String str = (String) iterator.next();
            // These four headers are left out because buildRequest sets them again.
            if (!str.equals("CSeq") && !str.equals("User-Agent") && !str.equals("Session") && !str.equals("Authorization")) {
                // Multi-valued headers keep only their last value in the resend.
                map.put(str, (String) Iterables.getLast(headerMap.get(str)));
            }
        }
        RtspRequest rtspRequest = (RtspRequest) this.primary;
        sendRequest(buildRequest(rtspRequest.method, ((y1.RtspClient) this.secondary).sessionId, map, rtspRequest.uri));
    }

    public final void sendSimpleRequest(Uri uri, String str) {
        // Sends method code 2 for the given session with no extra headers.
        sendRequest(buildRequest(2, str, ArrayImmutableMap.EMPTY, uri));
    }

    /**
     * Registers the request under its CSeq number, serializes it, logs it, sends it, and keeps it
     * in primary for retryLastRequest.
     */
    public final void sendRequest(RtspRequest rtspRequest) {
        String cseq = rtspRequest.headers.get("CSeq");
        cseq.getClass();
        int i = Integer.parseInt(cseq);
        y1.RtspClient rtspClient = (y1.RtspClient) this.secondary;
        // Two requests pending under the same CSeq number fail this state check before anything is
        // sent.
        Checks.checkState(rtspClient.pendingRequests.get(i) == null);
        // The pending table holds the request before the message leaves, so a reply can already be
        // matched to it.
        rtspClient.pendingRequests.append(i, rtspRequest);
        ImmutableList message = RtspMessages.serializeRequest(rtspRequest);
        y1.RtspClient.maybeLogMessage(rtspClient, message);
        rtspClient.messageChannel.send(message);
        this.primary = rtspRequest;
    }

    /**
     * A resource id of 0 clears the image; otherwise the drawable is loaded, adjusted and set, and
     * the stored tint is reapplied in both cases.
     */
    public final void setImageResource(int i) {
        ImageView imageView = (ImageView) this.primary;
        if (i != 0) {
            Drawable drawable = AppCompatResources.getDrawable(imageView.getContext(), i);
            if (drawable != null) {
                DrawableHelper.fixDrawable(drawable);
            }
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageDrawable(null);
        }
        applyImageTint();
    }

    /**
     * Collects every piece the strategy produces into an unmodifiable list; a null input or a null
     * strategy throws NullPointerException first.
     */
    public final List splitToList(CharSequence charSequence) {
        charSequence.getClass();
        CallbackDispatcher3 strategy = (CallbackDispatcher3) this.secondary;
        strategy.getClass();
        SplitIterator splitIterator = new SplitIterator(strategy, this, charSequence);
        ArrayList arrayList = new ArrayList();
        while (splitIterator.hasNext()) {
            arrayList.add(splitIterator.next());
        }
        return Collections.unmodifiableList(arrayList);
    }
}
