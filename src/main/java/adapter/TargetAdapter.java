/*
 * Implements many unrelated callback interfaces in one class. Each instance is built for a single
 * role and keeps that role's object in target, and every method casts target back to the type it
 * expects. The largest part handles a chunked image transfer: onTimestamp sizes the handler's
 * ChunkBuffer, onDataReceived fills it packet by packet and passes the joined bytes to saveImage
 * once all have arrived, and onResult chooses between downloading from a returned address and
 * fetching a file by handle. Other methods build ExoPlayer track names from language and role
 * flags, merge HLS wrapper track groups, forward ContentInfo builder settings and relay send
 * results to logs and toasts.
 */
package adapter;

import com.pelverex.ai.R;
import callbacks.StateCallback;

import upstream.ProfileCallback;
import upstream.SourceInputStream;

import tracks.LoaderTask;

import util.NamedThreadFactory;
import app.speech.Util2;

import app.media.DisplayRegistrar;

import session.SessionListener;

import transfer.ChunkBuffer;

import android.content.ClipData;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContentInfo;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.appcompat.widget.VolumeLevelListener;
import androidx.appcompat.widget.StatusListener;
import androidx.appcompat.widget.ConversationTextListener;
import android.view.GestureDetector;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.hls.SampleStreamWrapper;
import com.google.android.exoplayer2.source.hls.WrapperMediaPeriod;
import com.google.android.exoplayer2.source.smoothstreaming.manifest.SsManifestParser;
import com.google.common.collect.BuiltMultimap;
import com.google.common.collect.MultimapValues;
import com.google.common.collect.q_2;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.CallbackDispatcher;
import com.pelverex.ai.service.DeviceCallback;
import com.pelverex.ai.service.ImageRecognitionBleHandler;
import com.pelverex.ai.service.PayloadHolder;
import com.pelverex.ai.service.ResultCallback4;
import com.pelverex.ai.service.ServiceListener;
import com.pelverex.ai.service.StatusInfo;
import com.pelverex.ai.service.TaggedValue;
import com.pelverex.ai.service.TextCallback;

import icdevice.RemoveDeviceCallBackCode;
import icdevice.RemoveDeviceCallback;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import sytafen.retrofit2.MultiCallbackHolder;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import source.LoadCallback;
import source.Loadable;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;

/**
 * One object serving many callback roles: {@code kind} selects the role and
 * {@code target} holds the object that role works on.
 */
public class TargetAdapter implements ProfileCallback, C1.Subtitle, content.ContentBuilder, DisplayRegistrar, StatusListener, ConversationTextListener, VolumeLevelListener, androidx.emoji2.text.MetadataLoader, StateCallback, app.logging.Callback2, LoadCallback, L.ViewActionCommand, TextCallback, com.pelverex.ai.util.JsonCallback, DeviceCallback, ResultCallback4 {
    /**
     * Fixed at construction and read only by invoke, which treats 21 as the device-removal failure
     * path and every other value as the init-finished path.
     */
    public final int kind;
    /**
     * Each method casts this to the type its role expects, so calling a method from another role
     * throws ClassCastException when the stored object has a different type.
     */
    public Object target;

    /**
     * General form for callers that already hold the role's object; nothing checks that kind
     * matches the type of target.
     */
    public TargetAdapter(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    public TargetAdapter(Resources resources) {
        this.kind = 7;
        // getClass() on a null Resources throws NullPointerException here, so a null argument
        // fails at construction rather than later inside buildRoleString or joinWithSeparator.
        resources.getClass();
        this.target = resources;
    }

    /**
     * Creates the role's object from kind alone: kind 2 leaves target null, kinds 9 and 12 get
     * fresh objects, and every other value gets an XmlPullParserFactory.
     */
    public TargetAdapter(int kind) {
        this.kind = kind;
        switch (kind) {
            case 2:
                return;
            case 9:
                this.target = new flags.CommentLoadCallback(1);
                return;
            // This set is the listener collection that the synchronized removeListener edits.
            case 12:
                this.target = new LinkedHashSet<>();
                return;
            default:
                try {
                    this.target = XmlPullParserFactory.newInstance();
                    return;
                } catch (XmlPullParserException e) {
                    // The checked parser exception is wrapped so the constructor needs no throws
                    // clause, and construction fails outright instead of leaving target null.
                    throw new RuntimeException("Couldn't create XmlPullParserFactory instance", e);
                }
        }
    }

    public TargetAdapter(Context context) {
        this.kind = 18;
        // Keeping the application context means a short-lived Context passed in, such as an
        // Activity, is not held by this object.
        this.target = context.getApplicationContext();
    }

    /**
     * Only the UUID is stored; version and data are not kept.
     */
    public TargetAdapter(UUID uuid, int version, byte[] data) {
        this.kind = 20;
        this.target = uuid;
    }

    public TargetAdapter(Context context, GestureDetector.SimpleOnGestureListener adapter) {
        this.kind = 4;
        this.target = new app.dispatch.TaskDispatcher(context, adapter);
    }

    /**
     * The stored ContentInfo.Builder is configured through setFlags, setExtras and setLinkUri and
     * finished by build.
     */
    public TargetAdapter(ClipData clipData, int source) {
        this.kind = 3;
        this.target = new ContentInfo.Builder(clipData, source);
    }

    /**
     * The collection item is always created as not a heading, selected is passed through, and the
     * result is stored under kind 5.
     */
    public static TargetAdapter createCollectionItem(int rowIndex, int rowSpan, int columnIndex, int columnSpan, boolean selected) {
        return new TargetAdapter(AccessibilityNodeInfo.CollectionItemInfo.obtain(rowIndex, rowSpan, columnIndex, columnSpan, false, selected), 5);
    }

    @Override
    public void onUserInput(String text) {
    }

    @Override
    public void setConnectionState(int state) {
    }

    /**
     * Returns the stored list for any time at or after zero and an empty list before it. Together
     * with H returning 1, v accepting only index 0 and answering 0, and e, these methods describe
     * a single entry at time 0.
     */
    @Override
    public List C(long timeUs) {
        return timeUs >= 0L ? (List) this.target : Collections.emptyList();
    }

    @Override
    public void resetState() {
    }

    @Override
    public void setFlags(int flags) {
        ((ContentInfo.Builder) this.target).setFlags(flags);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void showMessage(String text) {
    }

    /**
     * Always one entry, matching the single time that v reports.
     */
    @Override
    public int H() {
        return 1;
    }

    /**
     * Only an enabled value is added to the held callback. When enabled is false the call does
     * nothing beyond throwing NullPointerException if target is null.
     */
    public void applyValue(int value, boolean enabled) {
        flags.CommentLoadCallback callback = (flags.CommentLoadCallback) this.target;
        if (enabled) {
            callback.add(value);
        } else {
            callback.getClass();
        }
    }

    @Override
    public void onStop() {
    }

    /**
     * Rebuilds a file sent in numbered packets in the handler's ChunkBuffer and passes the joined
     * bytes to saveImage once every packet has arrived. Packets may come in any order, and each
     * index is stored only once.
     */
    @Override
    public void onDataReceived(int totalPackets, int index, byte[] data) {
        ImageRecognitionBleHandler handler = (ImageRecognitionBleHandler) this.target;
        ChunkBuffer buffer = handler.imageBuffer;
        buffer.getClass();
        byte[] image = null;
        // A changed packet count, or index 0 after a finished transfer, starts a new file
        prepare: {
            // The reset check runs only for a valid packet. The existing context is kept when a
            // buffer exists with the same packet count and the transfer is either unfinished or
            // the packet is not index 0.
            if (totalPackets > 0 && index >= 0 && index < totalPackets) {
                if ((boolean[]) buffer.receivedFlags != null) {
                    int total = buffer.totalCount;
                    if (total == totalPackets) {
                        int received = buffer.receivedCount;
                        // Example with 3 packets: once all 3 have arrived, a new index-0 packet
                        // fails every test here and falls through to rebuild the buffer. Index 2
                        // arriving again leaves by break and is then ignored as a duplicate.
                        if (received == 0 || received < total || index != 0) {
                            break prepare;
                        }
                    }
                }
                Log.w("ImageRecognitionBleHandler", "检测到新文件数据流，重建传输上下文");
                if (totalPackets <= 0) {
                    buffer.totalCount = 0;
                    buffer.chunks = null;
                    buffer.lengths = null;
                    buffer.receivedFlags = null;
                    buffer.receivedCount = 0;
                } else {
                    // Fresh per-packet arrays: chunks holds each packet's bytes, lengths its size
                    // and receivedFlags whether it arrived, so completion is counted without
                    // scanning.
                    buffer.totalCount = totalPackets;
                    buffer.chunks = new byte[totalPackets][];
                    buffer.lengths = new int[totalPackets];
                    boolean[] flags = new boolean[totalPackets];
                    buffer.receivedFlags = flags;
                    buffer.receivedCount = 0;
                    Arrays.fill(flags, false);
                    Arrays.fill(buffer.lengths, 0);
                }
            }
        }
        // A negative index, or one at or past totalCount, stores nothing. When totalCount is 0 the
        // bounds test fails first, so the null flag array is never read.
        if (index >= 0) {
            // The data is copied so later reuse of the caller's array cannot change a stored
            // chunk, and the flag stops a repeated index from being counted twice.
            if (index < buffer.totalCount && !((boolean[]) buffer.receivedFlags)[index]) {
                ((byte[][]) buffer.chunks)[index] = Arrays.copyOf(data, data.length);
                buffer.lengths[index] = data.length;
                ((boolean[]) buffer.receivedFlags)[index] = true;
                // Completion is detected on the packet that brings receivedCount up to totalCount,
                // so saveImage runs once per transfer.
                if (++buffer.receivedCount == buffer.totalCount) {
                    int received = buffer.receivedCount;
                    int total = buffer.totalCount;
                    // The image size is the sum of the packet lengths, and chunks are copied in
                    // index order. Lengths 20, 20 and 7 give a 47-byte image, with packet 1 at
                    // offset 20 and packet 2 at offset 40.
                    if (received == total && total != 0) {
                        int[] lengths = buffer.lengths;
                        int size = 0;
                        for (int length : lengths) {
                            size += length;
                        }
                        image = new byte[size];
                        int offset = 0;
                        for (int i = 0; i < buffer.totalCount; i++) {
                            System.arraycopy(((byte[][]) buffer.chunks)[i], 0, image, offset, buffer.lengths[i]);
                            offset += buffer.lengths[i];
                        }
                    }
                    if (image != null) {
                        handler.saveImage(image);
                    }
                }
            }
        } else {
            buffer.getClass();
        }
    }

    /**
     * Accepts only an empty map from the held object and pairs it with an empty value collection;
     * a non-empty map throws IllegalArgumentException.
     */
    public BuiltMultimap createMetadata() {
        Map map = ((q_2) this.target).e();
        MultimapValues values = new MultimapValues();
        BuiltMultimap result = new BuiltMultimap();
        if (map.isEmpty()) {
            result.map = map;
            result.values = values;
            return result;
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a track's display name from its language and role flags. It falls back to the
     * format's label and then to an empty string, and a missing language or "und" contributes no
     * language part.
     */
    public String buildTrackName(com.google.android.exoplayer2.Format trackFormat) {
        String language = trackFormat.language;
        boolean empty = TextUtils.isEmpty(language);
        String fallback = "";
        String displayName;
        if (!empty && !"und".equals(language)) {
            int sdkInt = Util2.sdkInt;
            // Locale.forLanguageTag parses tags such as "pt-BR" from API 21 on; older versions
            // take the string as a bare language code.
            Locale locale = sdkInt >= 21 ? Locale.forLanguageTag(language) : new Locale(language);
            Locale displayLocale;
            // API 24 added a separate display category, so the name is rendered in the locale
            // chosen for display text.
            if (sdkInt >= 24) {
                displayLocale = Locale.getDefault(Locale.Category.DISPLAY);
            } else {
                displayLocale = Locale.getDefault();
            }
            displayName = locale.getDisplayName(displayLocale);
            if (!TextUtils.isEmpty(displayName)) {
                try {
                    // Capitalizes the first code point rather than the first char, so a name
                    // starting with a surrogate pair is not split; for example "français" becomes
                    // "Français". The catch leaves the name unchanged if the offset cannot be
                    // taken.
                    int firstCodePointEnd = displayName.offsetByCodePoints(0, 1);
                    displayName = displayName.substring(0, firstCodePointEnd).toUpperCase(displayLocale)
                            + displayName.substring(firstCodePointEnd);
                } catch (IndexOutOfBoundsException e) {
                    // the name is kept as it is
                }
            } else {
                displayName = "";
            }
        } else {
            displayName = "";
        }
        // The language and role parts are joined with the list pattern. The label is used only
        // when both parts are empty, so a track with a language shows the language name, not its
        // label.
        String name = joinWithSeparator(displayName, buildRoleString(trackFormat));
        if (TextUtils.isEmpty(name)) {
            String label = trackFormat.label;
            name = !TextUtils.isEmpty(label) ? label : fallback;
        }
        return name;
    }

    @Override
    public void onProgress(int percent) {
    }

    /**
     * Collects one string for each set role bit and joins them through joinWithSeparator: bit 2 is
     * alternate, bit 4 supplementary, bit 8 commentary, and either bit of 0x440 closed captions.
     * For example, roleFlags 6 joins the alternate and supplementary strings, and roleFlags 0
     * gives "".
     */
    public String buildRoleString(com.google.android.exoplayer2.Format trackFormat) {
        int roleFlags = trackFormat.roleFlags;
        Resources resources = (Resources) this.target;
        String string;
        if ((roleFlags & 2) != 0) {
            string = resources.getString(R.string.exo_track_role_alternate);
        } else {
            string = "";
        }
        if ((roleFlags & 4) != 0) {
            string = joinWithSeparator(string, resources.getString(R.string.exo_track_role_supplementary));
        }
        if ((roleFlags & 8) != 0) {
            string = joinWithSeparator(string, resources.getString(R.string.exo_track_role_commentary));
        }
        return (roleFlags & 0x440) != 0 ? joinWithSeparator(string, resources.getString(R.string.exo_track_role_closed_captions)) : string;
    }

    /**
     * The global photo-complete listener is told first, and any exception it throws is logged so
     * the rest still runs. Flag 1 then treats the text as an address to download from and flag 2
     * as a file handle to fetch; any other flag ends after the notification.
     */
    @Override
    public void onResult(TaggedValue result) {
        byte mode = result.flag;
        String text = result.text;
        Log.d("ImageRecognitionBleHandler", "全局处理图像识别完成: 方式=" + (int) mode + ", 内容=" + text);
        DeviceCallback photoCompleteCallback = App.getInstance().getPhotoCompleteCallback();
        if (photoCompleteCallback != null) {
            try {
                photoCompleteCallback.onResult(result);
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("通知拍照完成监听器时出错: "), "ImageRecognitionBleHandler");
            }
        }
        byte flag = result.flag;
        if (flag == 1) {
            ImageRecognitionBleHandler handler = (ImageRecognitionBleHandler) this.target;
            String url = null;
            if (text != null) {
                String trimmed = text.trim();
                if (!trimmed.isEmpty()) {
                    if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
                        url = "http://".concat(trimmed);
                    } else {
                        url = trimmed;
                    }
                }
            }
            if (url != null && !url.isEmpty()) {
                // The download runs on its own named thread, so this callback returns without
                // waiting on the network. Null or blank text only logs an error.
                new Thread(new CallbackDispatcher(handler, 0, url), "image-rec-http-dl").start();
            } else {
                com.pelverex.ai.LogHelper.error("无法解析HTTP地址: ", text, "ImageRecognitionBleHandler");
            }
        } else if (flag == 2) {
            // When the App reports a pending forced HTTP path, the file fetch is skipped and
            // handling ends here.
            if (App.getInstance().consumeVoicePhotoForceHttpIfPending()) {
                Log.w("ImageRecognitionBleHandler", "语音拍照HTTP兜底生效，跳过BLE文件传输");
                return;
            }
            if (text != null && !text.isEmpty()) {
                try {
                    // The handle must parse as a signed byte, -128 to 127. Text such as "200" or
                    // "a1" raises NumberFormatException, which is logged, and nothing is fetched.
                    BleCommandSender.startFileFetch(Byte.parseByte(text));
                } catch (NumberFormatException e) {
                    Log.e("ImageRecognitionBleHandler", "无效的文件句柄: ".concat(text));
                }
            }
        }
    }

    @Override
    public void onTranslated(String source, String translation, boolean isFinal) {
    }

    @Override
    public void showStatus(String text) {
    }

    @Override
    public void onCancel() {
    }

    /**
     * Synchronized on this object. The set comes from the kind-12 constructor, and removing a
     * listener that is absent leaves the set unchanged.
     */
    public synchronized void removeListener(SessionListener listener) {
        ((LinkedHashSet) this.target).remove(listener);
    }

    /**
     * Joins non-empty parts left to right through the exo_item_list resource pattern, which
     * receives the text so far and the next part. Empty parts are skipped and a null part throws
     * NullPointerException. Example: "", "French", "Commentary" gives the pattern applied to
     * "French" and "Commentary".
     */
    public String joinWithSeparator(String... parts) {
        String joined = "";
        for (String part : parts) {
            if (part.length() > 0) {
                if (TextUtils.isEmpty(joined)) {
                    joined = part;
                } else {
                    Object[] args = {joined, part};
                    joined = ((Resources) this.target).getString(R.string.exo_item_list, args);
                }
            }
        }
        return joined;
    }

    /**
     * Starts a new transfer: the buffer is cleared first and, for a positive packet count, sized
     * to that count. onDataReceived then keeps filling it for as long as its packet count matches.
     * packetSize and totalLength are only logged.
     */
    @Override
    public void onTimestamp(int packetSize, int totalPackets, long totalLength) {
        Log.d("ImageRecognitionBleHandler", "开始获取文件: totalLen=" + totalLength + ", pktSize=" + packetSize + ", totalPkts=" + totalPackets);
        ChunkBuffer buffer = ((ImageRecognitionBleHandler) this.target).imageBuffer;
        buffer.totalCount = 0;
        buffer.chunks = null;
        buffer.lengths = null;
        buffer.receivedFlags = null;
        buffer.receivedCount = 0;
        // A zero or negative count leaves the buffer empty. onDataReceived then stores nothing
        // until a packet with a positive count rebuilds it.
        if (totalPackets <= 0) {
            return;
        }
        buffer.totalCount = totalPackets;
        buffer.chunks = new byte[totalPackets][];
        buffer.lengths = new int[totalPackets];
        boolean[] flags = new boolean[totalPackets];
        buffer.receivedFlags = flags;
        buffer.receivedCount = 0;
        Arrays.fill(flags, false);
        Arrays.fill(buffer.lengths, 0);
    }

    @Override
    public void onTextSpoken(String text) {
    }

    /**
     * When the renderer's event dispatcher holds a Handler, event task 6 carrying the exception is
     * posted to it; with no handler the error is only logged.
     */
    public void onAudioSinkError(Exception exception) {
        app.speech.Checks.logError("MediaCodecAudioRenderer", "Audio sink error", exception);
        MultiCallbackHolder eventDispatcher = ((renderer.AudioRenderer) this.target).eventDispatcher;
        Handler handler = (Handler) eventDispatcher.b;
        if (handler != null) {
            handler.post(new renderer.EventTask(6, exception, eventDispatcher));
        }
    }

    /**
     * Called once per sample stream wrapper as it finishes preparing. Only the call that brings
     * pendingPrepareCount to zero builds the track groups and notifies the period's callback.
     */
    public void onWrapperPrepared() {
        WrapperMediaPeriod period = (WrapperMediaPeriod) this.target;
        if (--period.pendingPrepareCount > 0) {
            return;
        }
        // Two passes: the first totals the group count to size the array, and the second copies
        // the groups in wrapper order. With wrappers of 2 and 3 groups, the array has 5 entries,
        // indices 0-1 from the first and 2-4 from the second.
        SampleStreamWrapper[] wrappers = period.sampleStreamWrappers;
        int totalGroups = 0;
        for (SampleStreamWrapper wrapper : wrappers) {
            wrapper.assertIsPrepared();
            totalGroups += wrapper.trackGroups.length;
        }
        TrackGroup[] groups = new TrackGroup[totalGroups];
        SampleStreamWrapper[] allWrappers = period.sampleStreamWrappers;
        int groupIndex = 0;
        for (SampleStreamWrapper wrapper : allWrappers) {
            wrapper.assertIsPrepared();
            int count = wrapper.trackGroups.length;
            int i = 0;
            while (i < count) {
                wrapper.assertIsPrepared();
                groups[groupIndex] = wrapper.trackGroups.get(i);
                i++;
                groupIndex++;
            }
        }
        period.trackGroups = new TrackGroupArray(groups);
        period.callback.onPrepared(period);
    }

    /**
     * Logs the successful invitation-decline response and posts a toast through the held App;
     * onPartialText is the matching failure path.
     */
    @Override
    public void onText(String message) {
        com.pelverex.ai.LogHelper.info("拒绝邀请响应发送成功: ", message, "App");
        App.postShowToast((App) this.target, "已拒绝房间邀请");
    }

    @Override
    public void onOpenFail() {
    }

    @Override
    public void register(app.callback.BooleanCallback callback) {
        callback.updateDisplay(((WindowManager) this.target).getDefaultDisplay());
    }

    @Override
    public void setConfig(audio.AudioPacket packet) {
    }

    /**
     * Builds the configured ContentInfo and wraps it first in PayloadHolder and then in
     * ContentInfoHolder.
     */
    @Override
    public content.ContentInfoHolder build() {
        return new content.ContentInfoHolder(new PayloadHolder(((ContentInfo.Builder) this.target).build()));
    }

    @Override
    public void onPartialText(String message) {
        com.baidu.mapapi.map.f_2.v("拒绝邀请响应发送失败: ", message, "App");
        App.postShowToast((App) this.target, "拒绝邀请发送失败");
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void setModel(wakeup.WakeupResult result) {
    }

    /**
     * For a time before zero, the next entry is index 0; at or after zero none remains, which is
     * signalled by -1.
     */
    @Override
    public int e(long timeUs) {
        return timeUs < 0L ? 0 : -1;
    }

    @Override
    public void onTextRecognized(String text) {
    }

    /**
     * Parses the input as a SmoothStreaming manifest for the given URI, and any failure surfaces
     * as IOException.
     */
    @Override
    public Object readProfile(Uri uri, SourceInputStream input) throws IOException {
        return new SsManifestParser().parse(uri, input);
    }

    @Override
    public void showError(String text) {
    }

    /**
     * Loads on a pool with no core threads and at most one worker, which ends 15 seconds after its
     * last task. The task receives this object, the callback and the executor itself.
     */
    @Override
    public void h(kotlin.reflect.d_2 callback) {
        NamedThreadFactory threadFactory = new NamedThreadFactory("EmojiCompatInitializer", 1);
        ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 15L, TimeUnit.SECONDS, new LinkedBlockingDeque(), threadFactory);
        threadPoolExecutor.allowCoreThreadTimeOut(true);
        threadPoolExecutor.execute(new LoaderTask(1, this, callback, threadPoolExecutor));
    }

    @Override
    public void addListener(ServiceListener listener) {
    }

    @Override
    public void showToast(String text) {
    }

    /**
     * Forwards a loader's request for more loading to the period's callback, passing the period
     * rather than the loadable.
     */
    @Override
    public void onContinueLoading(Loadable loadable) {
        WrapperMediaPeriod period = (WrapperMediaPeriod) this.target;
        period.callback.onContinueLoadingRequested(period);
    }

    @Override
    public void onRawText(String text) {
    }

    /**
     * Advances the held ViewPager2 to one past the current item of the view passed in, with smooth
     * scrolling, but only while user input is enabled. It returns true either way, so from item 2
     * it moves to item 3 or stays.
     */
    @Override
    public boolean m(View view) {
        int nextItem = ((ViewPager2) view).getCurrentItem() + 1;
        ViewPager2 viewPager = (ViewPager2) ((L4.ComponentHolder) this.target).quaternary;
        if (viewPager.isUserInputEnabled()) {
            viewPager.setCurrentItem(nextItem, true);
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    @Override
    public void onOpenSuccess() {
    }

    /**
     * Logs the send failure and posts a CallbackDispatcher with code 8 and the message to the
     * service's main handler, so the follow-up runs on that handler's thread instead of the
     * caller's.
     */
    @Override
    public void onError(String message) {
        com.pelverex.ai.service.KefuChatService kefuChatService = (com.pelverex.ai.service.KefuChatService) this.target;
        kefuChatService.logger.error("KefuChatService", "REST消息发送失败: " + message);
        kefuChatService.mainHandler.post(new CallbackDispatcher(this, 8, message));
    }

    @Override
    public void onSuccess(Object result) {
        ((com.pelverex.ai.service.KefuChatService) this.target).logger.info("KefuChatService", "REST消息发送成功");
    }

    @Override
    public void setVolume(int volume) {
    }

    @Override
    public void disconnect() {
    }

    /**
     * Kind 21 reports a removal failure with the device-parameter error code to the held callback;
     * every other kind reports init finished with true to the held bridge. A null target makes the
     * call do nothing.
     */
    @Override
    public void invoke() {
        switch (this.kind) {
            case 21: {
                RemoveDeviceCallback callback = (RemoveDeviceCallback) this.target;
                if (callback != null) {
                    callback.onCallBack(null, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError);
                }
                return;
            }
            default: {
                cn.galvilio.icdevicemanager.DeviceManagerDelegate bridge = (ICBleBridge) this.target;
                if (bridge != null) {
                    bridge.onInitFinish(true);
                }
                return;
            }
        }
    }

    @Override
    public void onStatusText(String text) {
    }

    @Override
    public void setExtras(Bundle bundle) {
        ((ContentInfo.Builder) this.target).setExtras(bundle);
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void setLinkUri(Uri uri) {
        ((ContentInfo.Builder) this.target).setLinkUri(uri);
    }

    @Override
    public void unregister() {
    }

    /**
     * Only index 0 passes the argument check, and its time is 0.
     */
    @Override
    public long v(int index) {
        app.speech.Checks.checkArgument(index == 0);
        return 0L;
    }

    @Override
    public void onStatus(StatusInfo status) {
    }

    @Override
    public void onReply(String text) {
    }

    @Override
    public void setLevel(int level) {
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void onDeviceFound(String deviceName) {
    }

    @Override
    public void onInfo(String info) {
    }

    @Override
    public void clearResults() {
    }

    @Override
    public void onDisconnected2() {
    }

    @Override
    public void onConnectFailed(String address) {
    }

    @Override
    public void onCancel2() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void setCallback(com.pelverex.ai.service.PackedSize callback) {
    }
}
