/*
 * Packs many unrelated roles into one class: each constructor sets the kind value, and primary and
 * secondary are read differently for each role. Kinds 13 and 20 are polynomials. For these,
 * secondary is an int coefficient array stored highest degree first, and primary is the
 * d4.GaloisField or p4.ModulusField object that the arithmetic passes coefficients to; every
 * arithmetic result is built
 * through the leading-zero-trimming constructors. Kind 8 is a fuzzy-match index over candidate
 * strings: the constructor fills it using stripWhitespace, toPinyinTokens and joinTokens, and
 * fuzzySearch queries it. Most other kinds are network, TTS, Wi-Fi and result callbacks that cast
 * the two fields to their owning activity, service or callback and forward outcomes, usually onto
 * a UI thread. Methods cast the fields without checking kind, so an instance must only be used
 * through the methods that match the constructor that built it.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;
import android.view.View;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.android.exoplayer2.extractor.DummyTrackOutput;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.SampleQueue;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMultivariantPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParserFactory;
import com.google.android.exoplayer2.upstream.ParsingLoadable;
import com.google.android.exoplayer2.util.TraceUtil;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.pelverex.ai.model.KefuAuthResponse;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotConversation;
import com.pelverex.ai.model.UserProfile;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.CallbackDispatcher;
import com.pelverex.ai.service.CallbackDispatcher2;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.ChatServiceHelper;
import com.pelverex.ai.service.DeferredCall;
import com.pelverex.ai.service.ImageRecognizer;
import com.pelverex.ai.service.KefuChatService;
import com.pelverex.ai.service.MatchCandidate;
import com.pelverex.ai.service.MultiRoleCallback;
import com.pelverex.ai.service.MusicCreationManager;
import com.pelverex.ai.service.MusicTask;
import com.pelverex.ai.service.ScreenRecorder;
import com.pelverex.ai.service.ReportBundle;
import com.pelverex.ai.service.ResultCallback;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.RobotConversationState;
import com.pelverex.ai.service.ProfileSync;
import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.service.StatusCallback;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.service.TextCallback2;
import com.pelverex.ai.service.UiDispatchTask;
import com.pelverex.ai.service.TranscribeSubmitter;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.view.VoiceCommandView;

import app.audio.ui.FileFragment;

import codec.CodecCallback;
import codec.InputBufferQueue;
import codec.MediaListener;
import codec.TrackRequest;

import java.io.IOException;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;

import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds no state beyond kind, primary and secondary. Each interface method either switches on kind
 * or assumes one fixed layout of the two fields, so a wrong pairing surfaces as a
 * ClassCastException at the cast.
 */
public final class DispatchingCallback implements ShareThumbnailCallback, Callback, ResultCallback, ResultListener,
        MediaListener, com.pelverex.ai.ResultCallback, sytafen.retrofit2.RetrofitCallback, HlsPlaylistParserFactory {
    // Selects which of the merged roles this instance plays.
    public final int kind;
    /**
     * Role-dependent payload. Examples: the coefficient object for polynomials, the
     * instance-creator map for kind 16, the owning activity for several callbacks, the track-type
     * array for getTrackOutput.
     */
    public Object primary;
    /**
     * Second role-dependent payload. Examples: the coefficient array for polynomials, the
     * LinkedHashMap of index entries for kind 8, the CardView for kind 19, the service or activity
     * that receives callback results.
     */
    public Object secondary;

    /**
     * Builds a kind-13 polynomial. It rejects an empty array and normalises the stored array so
     * its first element is non-zero, unless the polynomial is zero. isZero and getDegree depend on
     * that rule.
     */
    public DispatchingCallback(d4.GaloisField field, int[] coefficients) {
        this.kind = 13;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.primary = field;
        int length = coefficients.length;
        // Strips leading zeros. For example, {0, 0, 3, 5} stops the scan at index 2 and stores the
        // copy {3, 5}, which has degree 1. A single-element array such as {0} is kept as it is.
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            // Every coefficient was zero, e.g. {0, 0, 0}. This collapses to the canonical {0}, so
            // isZero sees a zero leading element.
            if (firstNonZero == length) {
                this.secondary = new int[]{0};
                return;
            }
            int[] trimmed = new int[length - firstNonZero];
            this.secondary = trimmed;
            System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
            return;
        }
        this.secondary = coefficients;
    }

    /**
     * Generic role constructor that stores both payloads as given, with no validation or trimming.
     * The caller chooses the kind, and that kind must match how the later methods read the fields.
     */
    public DispatchingCallback(Object secondary, int kind, Object primary) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Same storage as the previous constructor but with primary and secondary in the opposite
     * argument order. The boolean is not read.
     */
    public DispatchingCallback(Object primary, boolean flag, Object secondary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Kind 16 setup for createInstance. The map is consulted for every type, and the U3.ReflectionAccessor.INSTANCE
     * value stored in secondary receives constructors that are not yet accessible.
     */
    public DispatchingCallback(Map instanceCreators) {
        this.kind = 16;
        this.secondary = U3.ReflectionAccessor.INSTANCE;
        this.primary = instanceCreators;
    }

    /**
     * Kind-20 twin of the d4.GaloisField constructor. It has the same empty-array rejection and the
     * same leading-zero trimming; for example, {0, 7} becomes {7}, and {0, 0} becomes {0}.
     */
    public DispatchingCallback(p4.ModulusField field, int[] coefficients) {
        this.kind = 20;
        if (coefficients.length == 0) {
            throw new IllegalArgumentException();
        }
        this.primary = field;
        int length = coefficients.length;
        if (length > 1 && coefficients[0] == 0) {
            int firstNonZero = 1;
            while (firstNonZero < length && coefficients[firstNonZero] == 0) {
                firstNonZero++;
            }
            if (firstNonZero == length) {
                this.secondary = new int[]{0};
                return;
            }
            int[] trimmed = new int[length - firstNonZero];
            this.secondary = trimmed;
            System.arraycopy(coefficients, firstNonZero, trimmed, 0, trimmed.length);
            return;
        }
        this.secondary = coefficients;
    }

    /**
     * Builds the kind-8 index. secondary maps each whitespace-free candidate to a ReportBundle
     * holding the text, its joined pinyin and its token list. LinkedHashMap keeps candidates in
     * their input order. A null list gives an empty index.
     */
    public DispatchingCallback(List<String> candidates) {
        this.kind = 8;
        this.secondary = new LinkedHashMap();
        // A kind-21 instance acts as the format object. toPinyinTokens passes it to
        // p5.PinyinLookup.readings for every Han character, so its pinyin4j settings must be in place
        // before any candidate is tokenised.
        DispatchingCallback outputFormat = new DispatchingCallback((byte) 0, 21);
        this.primary = outputFormat;
        outputFormat.secondary = HanyuPinyinVCharType.WITH_V;
        outputFormat.primary = HanyuPinyinToneType.WITHOUT_TONE;
        if (candidates == null) {
            return;
        }
        for (String candidate : candidates) {
            if (candidate != null) {
                String stripped = stripWhitespace(candidate);
                // Whitespace is removed before the duplicate check. So "张 三" and "张三" share the
                // key "张三", and only the first one listed is indexed.
                if (!stripped.isEmpty() && !((LinkedHashMap) this.secondary).containsKey(stripped)) {
                    ArrayList<String> pinyinTokens = toPinyinTokens(stripped);
                    String joined = joinTokens(pinyinTokens, 0, pinyinTokens.size());
                    ReportBundle reportBundle = new ReportBundle(stripped, joined, pinyinTokens);
                    // Candidates that produce no tokens, such as pure punctuation, are not added,
                    // so every stored entry has a non-empty pinyin string to compare against.
                    if (!pinyinTokens.isEmpty() && !joined.isEmpty()) {
                        ((LinkedHashMap) this.secondary).put(stripped, reportBundle);
                    }
                }
            }
        }
    }

    /**
     * Kind 14 codec factory. The two g1.CodecThreadSupplier objects, created with the same track
     * type and the second argument 0 or 1, are later asked by createCodecAdapter for the
     * HandlerThreads used for callbacks and for buffer queueing.
     */
    public DispatchingCallback(int trackType) {
        this.kind = 14;
        g1.CodecThreadSupplier callbackThreadSupplier = new g1.CodecThreadSupplier(trackType, 0);
        g1.CodecThreadSupplier queueingThreadSupplier = new g1.CodecThreadSupplier(trackType, 1);
        this.primary = callbackThreadSupplier;
        this.secondary = queueingThreadSupplier;
    }

    /**
     * Kind 23 leaves both fields null. Any other kind, including the 21 used by the index
     * constructor, starts with pinyin4j's default tone and ü types. The index constructor then
     * overwrites them.
     */
    public DispatchingCallback(byte marker, int kind) {
        this.kind = kind;
        switch (kind) {
            case 23:
                return;
            default:
                this.primary = HanyuPinyinToneType.WITH_TONE_NUMBER;
                this.secondary = HanyuPinyinVCharType.WITH_U_AND_COLON;
                return;
        }
    }

    /**
     * Kind 19 wraps a CardView so setContentBounds can update its bounds. primary stays null.
     */
    public DispatchingCallback(CardView cardView) {
        this.kind = 19;
        this.secondary = cardView;
    }

    /**
     * Concatenates tokens from start up to but not including min(size, start + count), skipping
     * null and empty tokens. For example, ["zhang", "san", "feng"] with start 1 and count 5 gives
     * "sanfeng". An empty list, a non-positive count or a negative start gives "".
     */
    public static String joinTokens(ArrayList<String> tokens, int start, int count) {
        if (!tokens.isEmpty() && count > 0 && start >= 0) {
            // Clamping the end lets callers ask for windows that run past the list without an
            // index error. A start at or beyond size simply yields an empty string.
            int end = Math.min(tokens.size(), start + count);
            StringBuilder builder = new StringBuilder();
            for (int index = start; index < end; index++) {
                String token = tokens.get(index);
                if (token != null && !token.isEmpty()) {
                    builder.append(token);
                }
            }
            return builder.toString();
        }
        return "";
    }

    /**
     * Removes every character that Character.isWhitespace accepts, including interior spaces and
     * tabs. For example, " 张 三\t" becomes "张三". Null maps to "" so callers can test isEmpty
     * directly.
     */
    public static String stripWhitespace(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            if (!Character.isWhitespace(ch)) {
                builder.append(ch);
            }
        }
        return builder.toString();
    }

    /**
     * Retrofit-style success hook. It does no work on the calling thread and hands the response,
     * this instance and the wrapped callback in primary to the executor stored in the k_2 object's
     * a field, as UiDispatchTask kind 17.
     */
    @Override
    public void onResponse(sytafen.retrofit2.HttpCall call, sytafen.retrofit2.MultiCallbackHolder response) {
        ((sytafen.retrofit2.ExecutorCallbackCall) this.secondary).callbackExecutor.execute(
                new UiDispatchTask(17, this, (sytafen.retrofit2.RetrofitCallback) this.primary, response));
    }

    /**
     * Receives the device hotspot credentials. The arrival is always logged to the fragment's
     * session log, even when it is then ignored.
     */
    @Override
    public void onResult(String ssid, String password) {
        String message = q.StringHelpers.concat("session_ap_info_received ssid=", ssid);
        FileFragment fragment = (FileFragment) this.secondary;
        fragment.logSessionEvent(message);
        // If the fragment's AP-info session has ended, the credentials are dropped after logging,
        // so a late reply cannot start a Wi-Fi connection nobody is waiting for.
        if (!fragment.apInfoSessionActive) {
            fragment.logSessionEvent("session_ap_info_deferred ssid=" + ssid);
            return;
        }
        MultiRoleCallback connectCallback = new MultiRoleCallback(this, 8);
        ((MainActivity) this.primary).connectToWifi(ssid, password, connectCallback, true);
    }

    /**
     * Adds two kind-20 polynomials by aligning their lowest-degree ends. The sum passes through
     * the trimming constructor. Both operands must hold the same p4.ModulusField object, or this
     * throws.
     */
    public DispatchingCallback addModulus(DispatchingCallback other) {
        p4.ModulusField otherField = (p4.ModulusField) other.primary;
        p4.ModulusField field = (p4.ModulusField) this.primary;
        if (!field.equals(otherField)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        // A zero operand returns the other instance itself, not a copy, so the result may share
        // its coefficient array with an input.
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] larger = (int[]) this.secondary;
        int[] smaller = (int[]) other.secondary;
        // After this swap, larger has at least as many coefficients. On equal lengths the swap is
        // harmless, and lengthDiff becomes 0.
        if (larger.length <= smaller.length) {
            int[] swap = larger;
            larger = smaller;
            smaller = swap;
        }
        int[] sum = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        // Only the top lengthDiff coefficients come from the longer polynomial alone. For {1, 2,
        // 3} plus {4, 5}: lengthDiff is 1, so sum[0] = 1, sum[1] = a(4, 2) and sum[2] = a(5, 3).
        System.arraycopy(larger, 0, sum, 0, lengthDiff);
        for (int index = lengthDiff; index < larger.length; index++) {
            sum[index] = field.add(smaller[index - lengthDiff], larger[index]);
        }
        // If the top coefficients cancel, the constructor trims the leading zeros, so the degree
        // of the result can drop below that of either operand.
        return new DispatchingCallback(field, sum);
    }

    /**
     * Failure path shared by several kinds. Kind 7 is a music submission, kind 10 is a login
     * follow-up, and the default is a chat-start attempt owned by an activity.
     */
    @Override
    public void onError2(String message) {
        switch (this.kind) {
            case 7: {
                MusicCreationManager service = (MusicCreationManager) this.secondary;
                ArrayList creations = service.creations;
                MusicCreation musicCreation = (MusicCreation) this.primary;
                // The creation may have been removed from the service while the request ran. Only
                // creations still in the list are marked failed, so removed ones stay removed.
                if (creations.contains(musicCreation)) {
                    MusicCreationManager.markFailed(service, musicCreation, "REQUEST_FAILED", message, "");
                }
                return;
            }
            case 10: {
                ActionHandler actionHandler = (ActionHandler) this.secondary;
                Robot robot = (Robot) this.primary;
                if (robot != null) {
                    ProfileSync.saveUserId((Context) actionHandler.owner, robot.getExternalUserId());
                    ProfileSync.markSynced((Context) actionHandler.owner);
                }
                // The login flow is finished even on error. The account id from the robot, if
                // present, and the logged-in flag are saved first, so the finished task sees them.
                ProfileSync.postToMain((MatchesTask) actionHandler.payload);
                return;
            }
            default: {
                String text = "开聊失败: " + message;
                // Duration 1 is Toast.LENGTH_LONG. primary must be an Activity for this kind
                // because it is used as the toast context.
                Toast.makeText((Activity) this.primary, text, Toast.LENGTH_LONG).show();
                return;
            }
        }
    }

    /**
     * Wraps a fresh playlist parser built from the two playlists, together with the stream-key
     * list in secondary, into an ActionHandler of kind 22.
     */
    @Override
    public ParsingLoadable.Parser createPlaylistParser(HlsMultivariantPlaylist multivariantPlaylist, HlsMediaPlaylist previousPlaylist) {
        HlsPlaylistParser parser = new HlsPlaylistParser(multivariantPlaylist, previousPlaylist);
        List streamKeys = (List) this.secondary;
        return new ActionHandler(parser, false, streamKeys, 22);
    }

    /**
     * Failure counterpart of I. It queues UiDispatchTask kind 16 with the error on the same
     * executor, so success and failure reach the wrapped callback through the same path.
     */
    @Override
    public void onFailure(sytafen.retrofit2.HttpCall call, Throwable error) {
        ((sytafen.retrofit2.ExecutorCallbackCall) this.secondary).callbackExecutor.execute(
                new UiDispatchTask(16, this, (sytafen.retrofit2.RetrofitCallback) this.primary, error));
    }

    /**
     * Same wrapping as the two-playlist form, but the parser comes from the factory in primary
     * rather than being built from playlists.
     */
    @Override
    public ParsingLoadable.Parser createPlaylistParser() {
        return new ActionHandler(((HlsPlaylistParserFactory) this.primary).createPlaylistParser(), false, (List) this.secondary, 22);
    }

    /**
     * Kind-13 addition. Coefficients are aligned at the low-degree end exactly as in addModulus,
     * but each overlapping pair is combined with XOR instead of a field call.
     */
    public DispatchingCallback addGenericField(DispatchingCallback other) {
        d4.GaloisField otherField = (d4.GaloisField) other.primary;
        d4.GaloisField field = (d4.GaloisField) this.primary;
        if (!field.equals(otherField)) {
            throw new IllegalArgumentException("GenericGFPolys do not have same GenericGF field");
        }
        if (isZero()) {
            return other;
        }
        if (other.isZero()) {
            return this;
        }
        int[] larger = (int[]) this.secondary;
        int[] smaller = (int[]) other.secondary;
        if (larger.length <= smaller.length) {
            int[] swap = larger;
            larger = smaller;
            smaller = swap;
        }
        int[] sum = new int[larger.length];
        int lengthDiff = larger.length - smaller.length;
        System.arraycopy(larger, 0, sum, 0, lengthDiff);
        for (int index = lengthDiff; index < larger.length; index++) {
            // For example, {1, 2} plus {3} gives {1, 2 ^ 3} = {1, 1}. Equal polynomials XOR to all
            // zeros, which the constructor collapses to {0}.
            sum[index] = smaller[index - lengthDiff] ^ larger[index];
        }
        return new DispatchingCallback(field, sum);
    }

    /**
     * Codec factory for kind 14. It creates a MediaCodec by the name in the configuration, wraps
     * it with its callback and queueing helpers, and initialises it. On any failure it releases
     * what it allocated and rethrows.
     */
    @Override
    public ScreenRecorder createCodecAdapter(TrackRequest configuration) throws IOException {
        String codecName = configuration.codecInfo.name;
        ScreenRecorder adapter = null;
        MediaCodec codec = null;
        try {
            TraceUtil.beginSection("createCodec:" + codecName);
            codec = MediaCodec.createByCodecName(codecName);
            // The threads are fetched only after the codec exists. The callback thread goes to the
            // CodecCallback, and the queueing thread goes to the InputBufferQueue together with the
            // codec.
            HandlerThread callbackThread = ((g1.CodecThreadSupplier) this.primary).get();
            HandlerThread queueingThread = ((g1.CodecThreadSupplier) this.secondary).get();
            ScreenRecorder created = new ScreenRecorder();
            created.outputStream = codec;
            created.recordFile = new CodecCallback(callbackThread);
            created.callback = new InputBufferQueue(codec, queueingThread);
            created.seqNo = 0;
            adapter = created;
            TraceUtil.endSection();
            // Initialisation runs only after adapter is assigned. If it throws, the catch releases
            // the whole adapter, including its codec, rather than the bare codec.
            ScreenRecorder.configure(adapter, ((mediacodec.TrackRequest) configuration).format, configuration.surface, configuration.crypto);
            return adapter;
        } catch (Exception e) {
            // Release whatever was created before the failure.
            if (adapter == null) {
                // Reached when createByCodecName succeeded but wrapping failed, so only the raw
                // codec needs releasing. If creation itself failed, codec is still null and
                // nothing is released.
                if (codec != null) {
                    codec.release();
                }
            } else {
                adapter.release();
            }
            throw e;
        }
    }

    /**
     * Evaluates the polynomial at x. Kind 13 uses the d4.GaloisField object and XOR; every other
     * kind, in practice 20, uses the p4.ModulusField object's add and multiply methods.
     */
    public int evaluate(int x) {
        switch (this.kind) {
            case 13: {
                int result;
                // At zero, only the constant term remains. Because coefficients are stored highest
                // degree first, that term is the last element.
                if (x == 0) {
                    result = getCoefficient(0);
                } else {
                    int[] coefficients = (int[]) this.secondary;
                    // At one, every power of x is one, so the value is just the XOR of all
                    // coefficients. For example, {3, 5} gives 3 ^ 5 = 6.
                    if (x == 1) {
                        result = 0;
                        for (int coefficient : coefficients) {
                            result ^= coefficient;
                        }
                    } else {
                        // Horner-style pass from the highest coefficient down. The running value
                        // goes through b with x, then the next coefficient is XORed in, so n
                        // coefficients need n - 1 calls.
                        result = coefficients[0];
                        int length = coefficients.length;
                        for (int index = 1; index < length; index++) {
                            result = ((d4.GaloisField) this.primary).multiply(x, result) ^ coefficients[index];
                        }
                    }
                }
                return result;
            }
            default: {
                int result;
                if (x == 0) {
                    result = getCoefficient(0);
                } else {
                    p4.ModulusField field = (p4.ModulusField) this.primary;
                    int[] coefficients = (int[]) this.secondary;
                    // Same shortcut for kind 20: coefficients are folded with the field's add method
                    // starting from 0. The general case below follows Horner's scheme, using multiply
                    // with x and then add with the next coefficient.
                    if (x == 1) {
                        result = 0;
                        for (int coefficient : coefficients) {
                            result = field.add(result, coefficient);
                        }
                    } else {
                        result = coefficients[0];
                        int length = coefficients.length;
                        for (int index = 1; index < length; index++) {
                            result = field.add(field.multiply(x, result), coefficients[index]);
                        }
                    }
                }
                return result;
            }
        }
    }

    /**
     * Kind 16 default-construction lookup, modelled on Gson's constructor selection. In order, it
     * tries a declared no-argument constructor, then a built-in creator for collection and map
     * interfaces, and finally a WorkerHolder for the raw and full types.
     */
    public com.google.gson.internal.ObjectConstructor createInstance(TypeToken<?> typeToken) {
        Map instanceCreators = (Map) this.primary;
        Type type = typeToken.getType();
        // Any non-null map entry for the full type, or later for the raw type, ends the lookup
        // with a ClassCastException rather than continuing to the fallbacks.
        if (instanceCreators.get(type) != null) {
            throw new ClassCastException();
        }
        Class rawType = typeToken.getRawType();
        if (instanceCreators.get(rawType) != null) {
            throw new ClassCastException();
        }
        com.google.gson.internal.ObjectConstructor constructor = null;
        CallbackDispatcher3 defaultConstructor = null;
        try {
            // Only the declared no-argument constructor is looked for. If it is not accessible, it
            // is passed to the U3.ReflectionAccessor.INSTANCE value before being wrapped as CallbackDispatcher3 kind 12.
            AccessibleObject declaredConstructor = rawType.getDeclaredConstructor();
            if (!declaredConstructor.isAccessible()) {
                ((U3.ReflectionAccessor) this.secondary).makeAccessible(declaredConstructor);
            }
            defaultConstructor = new CallbackDispatcher3(declaredConstructor, 12);
        } catch (NoSuchMethodException ignored) {
        }
        if (defaultConstructor != null) {
            return defaultConstructor;
        }
        // The order of these checks matters because subtypes also match the broader types.
        // SortedSet and EnumSet must be tested before Set, and ConcurrentNavigableMap before
        // ConcurrentMap, or the more specific creator would never be chosen.
        if (Collection.class.isAssignableFrom(rawType)) {
            if (SortedSet.class.isAssignableFrom(rawType)) {
                constructor = new ChatServiceHelper();
            } else if (EnumSet.class.isAssignableFrom(rawType)) {
                constructor = new MultiRoleCallback(type, 10);
            } else if (Set.class.isAssignableFrom(rawType)) {
                constructor = new m2.LinkedHashSetConstructor(12);
            } else if (Queue.class.isAssignableFrom(rawType)) {
                constructor = new S4.ConcurrentMapOrQueueConstructor(13);
            } else {
                constructor = new S4.SortedMapOrListConstructor(13);
            }
        } else if (Map.class.isAssignableFrom(rawType)) {
            if (ConcurrentNavigableMap.class.isAssignableFrom(rawType)) {
                constructor = new S4.LinkedOrSkipListMapConstructor(13);
            } else if (ConcurrentMap.class.isAssignableFrom(rawType)) {
                constructor = new S4.ConcurrentMapOrQueueConstructor(12);
            } else if (SortedMap.class.isAssignableFrom(rawType)) {
                constructor = new S4.SortedMapOrListConstructor(12);
            } else if ((type instanceof ParameterizedType)
                    && !String.class.isAssignableFrom(com.google.gson.internal.$Gson$Types.getRawType(
                            com.google.gson.internal.$Gson$Types.canonicalize(
                                    ((ParameterizedType) type).getActualTypeArguments()[0])))) {
                // Reached for a parameterised plain Map whose first type argument does not resolve
                // to String; string-keyed or raw maps fall to the next branch.
                constructor = new S4.LinkedOrSkipListMapConstructor(12);
            } else {
                constructor = new W2.LinkedTreeMapConstructor(12);
            }
        }
        if (constructor != null) {
            return constructor;
        }
        // Used for non-collection types without a no-arg constructor, and also for Collection or
        // Map types that none of the branches above matched.
        return new WorkerHolder(rawType, type);
    }

    /**
     * Coefficients are stored highest degree first, so degree d sits at index length - 1 - d. For
     * {3, 5}, degree 0 returns 5 and degree 1 returns 3. A degree above getDegree throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getCoefficient(int degree) {
        switch (this.kind) {
            case 13: {
                int[] coefficients = (int[]) this.secondary;
                return coefficients[coefficients.length - 1 - degree];
            }
            default: {
                int[] coefficients = (int[]) this.secondary;
                return coefficients[coefficients.length - 1 - degree];
            }
        }
    }

    /**
     * Timeout handler for the device AP-info request. It allows up to two automatic retries and
     * then abandons the import.
     */
    @Override
    public void onFinished() {
        FileFragment fragment = (FileFragment) this.secondary;
        fragment.logSessionEvent("session_ap_info_failed error=获取设备WiFi信息超时");
        int retryCount = fragment.apInfoRetryCount;
        // The count goes 0 to 1 on the first timeout and 1 to 2 on the second; a third timeout
        // finds 2 and takes the failure path, giving three attempts in all.
        if (retryCount < 2) {
            fragment.apInfoRetryCount = retryCount + 1;
            fragment.logSessionEvent("session_ap_info_failed_retry count=" + fragment.apInfoRetryCount);
            Log.w("FileFragment", "获取AP信息失败，自动重试第" + fragment.apInfoRetryCount + "次: 获取设备WiFi信息超时");
            fragment.cancelApInfoTimeout();
            MainActivity mainActivity = (MainActivity) this.primary;
            mainActivity.resetWifiConnectionStateFlags();
            mainActivity.resetWifiApInfoDeliveryKey();
            // Before retrying, the activity's Wi-Fi flags and delivery key and the fragment's
            // received flag and pending info are cleared, so a stale reply from the earlier
            // attempt is not taken as the new one.
            fragment.apInfoReceived = false;
            fragment.pendingApInfo = null;
            if (fragment.retryHandler == null) {
                fragment.retryHandler = new Handler(Looper.getMainLooper());
            }
            // One main-looper handler is reused. Clearing its queue first ensures at most one
            // delayed retry (TaskDispatcher kind 19, three seconds later) is pending.
            fragment.retryHandler.removeCallbacksAndMessages(null);
            fragment.retryHandler.postDelayed(new TaskDispatcher(this, 19), 3000L);
            return;
        }
        // Retries are used up: the timeout is cancelled, loading is hidden, import state is reset,
        // and the user sees a failure message.
        Log.e("FileFragment", "获取AP信息失败，导入失败: 获取设备WiFi信息超时");
        fragment.cancelApInfoTimeout();
        fragment.hideLoading();
        fragment.resetImportState();
        fragment.showImportFailure("获取眼镜WiFi信息失败，请重试");
    }

    /**
     * Degree is the stored length minus one, which relies on the trimmed form. For example, {3, 5}
     * is degree 1, and the zero polynomial {0} reports degree 0.
     */
    public int getDegree() {
        switch (this.kind) {
            case 13:
                return ((int[]) this.secondary).length - 1;
            default:
                return ((int[]) this.secondary).length - 1;
        }
    }

    /**
     * Checking only the first element is enough because the trimming constructors guarantee it is
     * non-zero unless the whole array is the single zero {0}.
     */
    public boolean isZero() {
        switch (this.kind) {
            case 13:
                return ((int[]) this.secondary)[0] == 0;
            default:
                return ((int[]) this.secondary)[0] == 0;
        }
    }

    /**
     * Multiplies every kind-13 coefficient by scalar through the field's multiply method, keeping
     * the degree. For example, {2, 3} becomes {multiply(2, s), multiply(3, s)}.
     */
    public DispatchingCallback scaleByPower(int scalar) {
        d4.GaloisField field = (d4.GaloisField) this.primary;
        // Zero returns the field's zero instance, and one returns this same instance, so both
        // shortcuts skip the copy.
        if (scalar == 0) {
            return field.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int[] coefficients = (int[]) this.secondary;
        int length = coefficients.length;
        int[] product = new int[length];
        for (int index = 0; index < length; index++) {
            product[index] = field.multiply(coefficients[index], scalar);
        }
        return new DispatchingCallback(field, product);
    }

    /**
     * Multiplies two kind-20 polynomials by convolution. Each pair of coefficients is combined
     * with c, and the product is accumulated with a into the slot whose index is the sum of the
     * two indices.
     */
    public DispatchingCallback multiply(DispatchingCallback other) {
        p4.ModulusField otherField = (p4.ModulusField) other.primary;
        p4.ModulusField field = (p4.ModulusField) this.primary;
        if (!field.equals(otherField)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (!isZero() && !other.isZero()) {
            int[] coefficients = (int[]) this.secondary;
            int length = coefficients.length;
            int[] otherCoefficients = (int[]) other.secondary;
            int otherLength = otherCoefficients.length;
            // The product has length + otherLength - 1 slots. For example, degrees 1 and 2
            // (lengths 2 and 3) give a 4-slot result of degree 3. Any leading zeros are trimmed by
            // the constructor.
            int[] product = new int[length + otherLength - 1];
            for (int index = 0; index < length; index++) {
                int coefficient = coefficients[index];
                for (int otherIndex = 0; otherIndex < otherLength; otherIndex++) {
                    int target = index + otherIndex;
                    product[target] = field.add(product[target], field.multiply(coefficient, otherCoefficients[otherIndex]));
                }
            }
            return new DispatchingCallback(field, product);
        }
        // If either factor is zero, the field's zero instance is returned directly.
        return field.zero;
    }

    /**
     * TTS synthesis failure. Kind 1 moves the handling onto the interpretation activity's UI
     * thread; the default branch logs and calls the static failure handler on VoiceCommandView.
     */
    @Override
    public void onError(String message) {
        switch (this.kind) {
            case 1: {
                Log.e("SimultaneousInterpretationActivity", "Azure TTS 合成失败: " + message);
                UiTaskRunnable2 task = new UiTaskRunnable2(this, 3);
                ((SimultaneousInterpretationActivity) this.secondary).runOnUiThread(task);
                return;
            }
            default: {
                // The default branch runs resetTtsFlags on whatever thread reported the error,
                // without switching threads first.
                com.baidu.mapapi.map.f_2.v("Azure TTS唤醒反馈合成失败: ", message, "DraggableComponent");
                VoiceCommandView.resetTtsFlags();
                return;
            }
        }
    }

    /**
     * OkHttp network failure, which runs on OkHttp's callback thread. Each kind logs it and
     * reports a user-facing message through its own owner: profile save, receipt confirmation,
     * image recognition, customer-service auth, or URL submission.
     */
    @Override
    public void onFailure(Call call, IOException iOException) {
        switch (this.kind) {
            case 3: {
                Log.e("UserProfileActivity", "保存资料失败: " + iOException.getMessage());
                UserProfileToastTask task = new UserProfileToastTask(this, 0);
                ((UserProfileActivity) this.secondary).runOnUiThread(task);
                return;
            }
            case 4: {
                com.baidu.mapapi.map.f_2.s(iOException, new StringBuilder("确认收货网络异常: "), "WaitShipActivity");
                ((WaitShipActivity) this.secondary).showMessage("网络异常，请检查网络后重试");
                return;
            }
            case 5: {
                Log.e("ImageRecognitionService", "图像识别失败: " + iOException.getMessage(), iOException);
                String message = "图像识别失败: " + iOException.getMessage();
                ((ImageRecognizer) this.secondary).postResult(message, (TextCallback2) this.primary);
                return;
            }
            case 6: {
                KefuChatService kefuChatService = (KefuChatService) this.secondary;
                kefuChatService.logger.logDebug("HTTP",
                        "GET失败 https://api.example/kefu/api/auth/me → " + iOException.getMessage());
                // The auth result is handed to the ActionHandler in primary on the service's main
                // handler, as CallbackDispatcher kind 13 carrying the exception.
                kefuChatService.mainHandler.post(new CallbackDispatcher((ActionHandler) this.primary, 13, iOException));
                return;
            }
            default: {
                Log.e("UrlSubmitter", "提交失败: " + iOException.getMessage(), iOException);
                String message = "提交失败: " + iOException.getMessage();
                ((TranscribeSubmitter) this.secondary).postCallback((StatusCallback) this.primary, message);
                return;
            }
        }
    }

    /**
     * OkHttp response handler. Each kind reads the body once into a string before branching,
     * because a response body cannot be read a second time, and then reports through the same
     * owner as onFailure.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body = "";
        switch (this.kind) {
            case 3: {
                String value = (String) this.primary;
                UserProfileActivity userProfileActivity = (UserProfileActivity) this.secondary;
                // Profile save: the body is read before any status check, so parse results drive
                // the outcome even for non-2xx replies.
                String responseText = response.body().string();
                C.PrefixLog.debug("保存资料返回: ", responseText, "UserProfileActivity");
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    String code = jsonObject.optString("code", "");
                    // Codes "200", "0" and "1" all count as success. A missing code becomes "" and
                    // is treated as failure, with the server's desc or a default message shown.
                    if (!"200".equals(code) && !"0".equals(code) && !"1".equals(code)) {
                        String desc = jsonObject.optString("desc", "保存失败");
                        userProfileActivity.runOnUiThread(new ProfileUpdateTask(this, desc, 1));
                    } else {
                        // The new nickname is written to preferences before the UI task runs, so
                        // the stored value is already updated when the screen refreshes.
                        userProfileActivity.prefs.edit().putString(AppConstants.userNameKey, value).apply();
                        userProfileActivity.runOnUiThread(new ProfileUpdateTask(this, value, 0));
                    }
                } catch (JSONException e) {
                    userProfileActivity.runOnUiThread(new UserProfileToastTask(this, 1));
                }
                return;
            }
            case 4: {
                boolean successful = response.isSuccessful();
                WaitShipActivity waitShipActivity = (WaitShipActivity) this.secondary;
                if (!successful) {
                    Log.e("WaitShipActivity", "确认收货请求失败，状态码: " + response.code());
                    response.close();
                    waitShipActivity.showMessage("确认收货失败，请稍后重试");
                } else {
                    String responseText = response.body().string();
                    C.PrefixLog.debug("确认收货响应: ", responseText, "WaitShipActivity");
                    try {
                        JSONObject jsonObject = new JSONObject(responseText);
                        // A missing code defaults to "-1", which is neither "1" nor "0", so an
                        // unexpected body is reported as a failure.
                        String code = jsonObject.optString("code", "-1");
                        if (!"1".equals(code) && !"0".equals(code)) {
                            // The message falls back from desc to msg to a fixed text. The success
                            // branch uses the same chain with a success default and passes it,
                            // with the order, to AddMessageTask kind 18 on the UI thread.
                            String desc = jsonObject.optString("desc", jsonObject.optString("msg", "确认收货失败"));
                            waitShipActivity.showMessage(desc);
                        } else {
                            String desc = jsonObject.optString("desc", jsonObject.optString("msg", "确认收货成功"));
                            Order order = (Order) this.primary;
                            waitShipActivity.runOnUiThread(new AddMessageTask(18, this, order, desc));
                        }
                    } catch (JSONException e) {
                        Log.e("WaitShipActivity", "解析确认收货响应失败: " + e.getMessage());
                        waitShipActivity.showMessage("数据解析异常");
                    }
                }
                return;
            }
            case 5: {
                // The body stays "" when there is none, so the length checks and the parse below
                // always receive a string.
                if (response.body() != null) {
                    body = response.body().string();
                }
                int code = response.code();
                Log.i("ImageRecognitionService", "图像识别响应状态码: " + code);
                // Bodies longer than 200 characters are logged as their first 200 characters plus
                // "...". For example, a 350-character body logs 203 characters.
                Log.i("ImageRecognitionService", new StringBuilder("图像识别响应: ")
                        .append(body.length() > 200 ? q.StringHelpers.appendRange(0, 200, body, "...", new StringBuilder()) : body)
                        .toString());
                boolean successful = response.isSuccessful();
                TextCallback2 callback = (TextCallback2) this.primary;
                ImageRecognizer imageRecognizer = (ImageRecognizer) this.secondary;
                if (successful) {
                    try {
                        JsonObject jsonObject = imageRecognizer.gson.fromJson(body, JsonObject.class);
                        // A 2xx reply can still carry an error: a body with both code and message
                        // and a code other than 200 is reported as a recognition failure with the
                        // server message.
                        if (jsonObject.has("code") && jsonObject.has("message")
                                && jsonObject.get("code").getAsInt() != 200) {
                            imageRecognizer.postResult("识别失败: " + jsonObject.get("message").getAsString(), callback);
                        } else {
                            // Non-empty extracted text goes straight to the callback on the main
                            // handler. Null or empty text becomes an error message instead, so the
                            // callback always receives exactly one outcome.
                            String result = ImageRecognizer.extractOutputText(imageRecognizer, jsonObject);
                            if (result != null && !result.isEmpty()) {
                                imageRecognizer.handler.post(new CallbackDispatcher2(callback, result, 2));
                            } else {
                                imageRecognizer.postResult("未能从响应中提取识别结果", callback);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ImageRecognitionService", "解析响应失败: " + e.getMessage(), e);
                        imageRecognizer.postResult("解析响应失败: " + e.getMessage(), callback);
                    }
                } else {
                    Log.w("ImageRecognitionService", "图像识别失败，服务器返回错误: " + code);
                    // For a non-2xx status, a server message is preferred when the body parses and
                    // has one. Parse problems are ignored so the generic status-code message below
                    // is still sent.
                    try {
                        JsonObject jsonObject = imageRecognizer.gson.fromJson(body, JsonObject.class);
                        if (jsonObject.has("message")) {
                            imageRecognizer.postResult("图像识别失败: " + jsonObject.get("message").getAsString(),
                                    callback);
                            return;
                        }
                    } catch (Exception ignored) {
                    }
                    imageRecognizer.postResult("图像识别失败，服务器返回错误: " + code, callback);
                }
                return;
            }
            case 6: {
                if (response.body() != null) {
                    body = response.body().string();
                }
                KefuChatService kefuChatService = (KefuChatService) this.secondary;
                // The full status, method, endpoint and body go to the service's HTTP log before
                // parsing, so failed replies are recorded too.
                kefuChatService.logger.logNetwork(response.code(), "GET", "https://api.example/kefu/api/auth/me", body);
                boolean successful = response.isSuccessful();
                ActionHandler actionHandler = (ActionHandler) this.primary;
                Handler mainHandler = kefuChatService.mainHandler;
                if (successful) {
                    // Parsing happens on the OkHttp thread, and only the parsed KefuAuthResponse
                    // is posted. A malformed body is reported in the same way as a network error.
                    KefuAuthResponse kefuAuthResponse;
                    try {
                        kefuAuthResponse = KefuChatService.GSON.fromJson(body, KefuAuthResponse.class);
                    } catch (RuntimeException e) {
                        mainHandler.post(new CallbackDispatcher(actionHandler, 13, new IOException(e)));
                        return;
                    }
                    mainHandler.post(new CallbackDispatcher(actionHandler, 12, kefuAuthResponse));
                } else {
                    // Failures post the already-read body text with the response, since the body
                    // itself can no longer be read.
                    mainHandler.post(new UiDispatchTask(1, (Object) actionHandler, (Object) response, (Object) body));
                }
                return;
            }
            default: {
                if (response.body() != null) {
                    body = response.body().string();
                }
                int code = response.code();
                Log.i("UrlSubmitter", "提交响应状态码: " + code);
                boolean successful = response.isSuccessful();
                StatusCallback callback = (StatusCallback) this.primary;
                TranscribeSubmitter submitter = (TranscribeSubmitter) this.secondary;
                if (successful) {
                    com.baidu.mapapi.map.f_2.x(new StringBuilder("提交成功，服务器响应: "),
                            body.length() > 200 ? q.StringHelpers.appendRange(0, 200, body, "...", new StringBuilder()) : body,
                            "UrlSubmitter");
                    // The callback receives the body and the status code through DeferredCall on
                    // the submitter's main handler. Failures instead go through postCallback with
                    // a message that includes the code.
                    submitter.mainHandler.post(new DeferredCall(callback, body, code));
                } else {
                    Log.w("UrlSubmitter", "提交失败，服务器返回错误: " + code);
                    submitter.postCallback(callback, "提交失败，服务器返回错误: " + code);
                }
                return;
            }
        }
    }

    /**
     * Success path for the same three roles as onError2: music submission (kind 7), login
     * follow-up (kind 10), and opening a robot chat (default).
     */
    @Override
    public void onSuccess(Object result) {
        switch (this.kind) {
            case 7: {
                MusicTask submitResult = (MusicTask) result;
                MusicCreationManager service = (MusicCreationManager) this.secondary;
                ArrayList creations = service.creations;
                MusicCreation musicCreation = (MusicCreation) this.primary;
                // As in onError2, a creation removed from the service while the request ran is
                // left untouched.
                if (creations.contains(musicCreation)) {
                    musicCreation.serverId = submitResult.taskId;
                    musicCreation.actualDuration = submitResult.duration;
                    // The server id, duration and stage are copied before the status checks, so
                    // even a creation that ends up failed keeps them. An empty stage becomes
                    // "generating".
                    musicCreation.stage = TextUtils.isEmpty(submitResult.stage) ? "generating" : submitResult.stage;
                    if ("failed".equals(submitResult.status)) {
                        MusicCreationManager.markFailed(service, musicCreation, submitResult.errorCode,
                                submitResult.error, submitResult.errorDetail);
                    } else if (submitResult.taskId <= 0L) {
                        MusicCreationManager.markFailed(service, musicCreation, "SUBMIT_FAILED",
                                "服务端没有返回任务号，请重试", "");
                    } else {
                        // The errors are cleared and the status is set before saving, so the
                        // persisted copy and what notified listeners read both show processing
                        // when polling begins.
                        musicCreation.status = "processing";
                        musicCreation.error = "";
                        musicCreation.errorCode = "";
                        musicCreation.errorDetail = "";
                        service.saveIndex();
                        service.notifyListeners();
                        service.scheduleStatusPoll(musicCreation);
                    }
                }
                return;
            }
            case 10: {
                UserProfile userProfile = (UserProfile) result;
                ActionHandler actionHandler = (ActionHandler) this.secondary;
                Robot robot = (Robot) this.primary;
                // The robot's account id wins over the profile's. The profile id is saved only
                // when there is no robot.
                if (robot != null) {
                    ProfileSync.saveUserId((Context) actionHandler.owner, robot.getExternalUserId());
                } else if (userProfile != null) {
                    ProfileSync.saveUserId((Context) actionHandler.owner, userProfile.getUserId());
                }
                if (userProfile != null) {
                    ProfileSync.saveProfile((Context) actionHandler.owner, userProfile.getGender(),
                            userProfile.getCity(), userProfile.getIdentity());
                }
                // The logged-in flag and finishing the task happen on every success, even when
                // both robot and profile are null.
                ProfileSync.markSynced((Context) actionHandler.owner);
                ProfileSync.postToMain((MatchesTask) actionHandler.payload);
                return;
            }
            default: {
                RobotConversationState state = (RobotConversationState) result;
                Activity activity = (Activity) this.primary;
                if (state != null) {
                    RobotConversation conversation = state.conversation;
                    // Chat opens only for a conversation with a positive id. A null state, a null
                    // conversation or an id of 0 falls through to the short toast.
                    if (conversation != null && conversation.getId() > 0L) {
                        Intent intent = new Intent(activity, RobotChatActivity.class);
                        intent.putExtra("conv_id", state.conversation.getId());
                        String peerName = (String) this.secondary;
                        if (!TextUtils.isEmpty(peerName)) {
                            intent.putExtra("peer_name", peerName);
                        }
                        activity.startActivity(intent);
                        return;
                    }
                }
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, "暂时无法与之开聊", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }

    /**
     * Kind-20 counterpart of scaleByPower. Each coefficient goes through the field's multiply
     * with scalar; zero returns the field's zero instance and one returns this instance.
     */
    public DispatchingCallback multiplyPoly(int scalar) {
        p4.ModulusField field = (p4.ModulusField) this.primary;
        if (scalar == 0) {
            return field.zero;
        }
        if (scalar == 1) {
            return this;
        }
        int[] coefficients = (int[]) this.secondary;
        int length = coefficients.length;
        int[] product = new int[length];
        for (int index = 0; index < length; index++) {
            product[index] = field.multiply(coefficients[index], scalar);
        }
        return new DispatchingCallback(field, product);
    }

    /**
     * Reads one ConstraintSet element: it takes the element's id, walks its child tags into
     * constraint entries, and stores the result in the SparseArray in secondary under that id.
     * Only the first id attribute is processed, and without one nothing is stored.
     */
    public void parseConstraintSet(Context context, XmlResourceParser parser) {
        ConstraintSet constraintSet = new ConstraintSet();
        int attributeCount = parser.getAttributeCount();
        int attributeIndex = 0;
        while (attributeIndex < attributeCount) {
            // Attributes other than "id" are skipped, so the id may appear anywhere in the
            // element's attribute list.
            if (!"id".equals(parser.getAttributeName(attributeIndex))) {
                attributeIndex++;
                continue;
            }
            String attributeValue = parser.getAttributeValue(attributeIndex);
            int identifier;
            // For a value like "@+id/button", the text after the slash (character 47), "button",
            // is looked up as an id resource of this package. getIdentifier returns 0 for an
            // unknown name, not -1, so such a value keeps 0.
            if (attributeValue.contains("/")) {
                String idName = attributeValue.substring(attributeValue.indexOf(47) + 1);
                identifier = context.getResources().getIdentifier(idName, "id", context.getPackageName());
            } else {
                identifier = -1;
            }
            // Without a slash, the value after its first character is parsed as a number, e.g.
            // "x42" becomes 42. A value of length one or less logs an error and keeps -1; a
            // non-numeric rest throws NumberFormatException.
            if (identifier == -1) {
                if (attributeValue.length() > 1) {
                    identifier = Integer.parseInt(attributeValue.substring(1));
                } else {
                    Log.e("ConstraintLayoutStates", "error in parsing id");
                }
            }
            // Parsing continues from the parser's current position and stops at the end of the
            // document or at the closing ConstraintSet tag, whichever comes first. Constraint,
            // Guideline and Barrier tags each start a constraint filed under its view id, and the
            // nested property tags fill the open one (ConstraintSet.load). After a parse or read
            // error, the set built so far is still stored under the id below.
            constraintSet.load(context, parser);
            ((SparseArray) this.secondary).put(identifier, constraintSet);
            // Leaves the attribute loop after the first id, so later id attributes are never
            // looked at.
            break;
        }
    }

    /**
     * Returns up to 10 index entries whose pinyin is close to some run of the query's pinyin
     * tokens. Each entry contributes at most its best-scoring window, and only scores at or above
     * threshold count.
     */
    public List fuzzySearch(String query, float threshold) {
        if (query != null && !query.isEmpty()) {
            LinkedHashMap entries = (LinkedHashMap) this.secondary;
            if (!entries.isEmpty()) {
                // A null or empty query, an empty index, or a query with no usable tokens after
                // stripping returns an empty list, not null.
                String stripped = stripWhitespace(query);
                if (stripped.isEmpty()) {
                    return Collections.emptyList();
                }
                ArrayList<String> pinyinTokens = toPinyinTokens(stripped);
                if (pinyinTokens.isEmpty()) {
                    return Collections.emptyList();
                }
                ArrayList<MatchCandidate> matches = new ArrayList<>();
                for (ReportBundle reportBundle : (Collection<ReportBundle>) entries.values()) {
                    int queryTokenCount = pinyinTokens.size();
                    int entryTokenCount = reportBundle.items.size();
                    MatchCandidate best = null;
                    if (queryTokenCount != 0 && entryTokenCount != 0) {
                        // Try token windows slightly shorter and longer than the entry.
                        int minWindow = Math.max(1, entryTokenCount - 1);
                        // Window sizes run from one token shorter to one token longer than the
                        // entry, capped by the query. For an entry of 2 tokens and a query of 3,
                        // windows of 3, 2 and 1 tokens are tried.
                        int maxWindow = Math.min(queryTokenCount, entryTokenCount + 1);
                        // A one-token query against a long entry would give minWindow above
                        // maxWindow. For example, entry 4 and query 1 give 3 and 1, so only a
                        // window of 1 is tried.
                        if (minWindow > maxWindow) {
                            minWindow = maxWindow;
                        }
                        // For the query 找张三, tokens [zhao, zhang, san], against entry 张三, pinyin
                        // "zhangsan": window 3 gives "zhaozhangsan", and window 2 starting at 1
                        // gives "zhangsan", an exact match.
                        for (int window = maxWindow; window >= minWindow; window--) {
                            for (int start = 0; start + window <= queryTokenCount; start++) {
                                String candidate = joinTokens(pinyinTokens, start, window);
                                if (candidate.isEmpty()) {
                                    continue;
                                }
                                String pinyin = reportBundle.summary;
                                String target;
                                if (pinyin == null) {
                                    target = "";
                                } else {
                                    target = pinyin;
                                }
                                int candidateLength = candidate.length();
                                int targetLength = target.length();
                                // Levenshtein distance between candidate and target.
                                int distance = targetLength;
                                if (candidateLength != 0) {
                                    if (targetLength == 0) {
                                        distance = candidateLength;
                                    } else {
                                        // Two rolling rows keep memory at two rows of targetLength
                                        // + 1 ints instead of a full matrix. Each cell takes the
                                        // cheapest of insertion, deletion, or substitution (cost 0
                                        // when the characters match).
                                        int[] previous = new int[targetLength + 1];
                                        int[] current = new int[targetLength + 1];
                                        for (int column = 0; column <= targetLength; column++) {
                                            previous[column] = column;
                                        }
                                        for (int row = 1; row <= candidateLength; row++) {
                                            current[0] = row;
                                            char ch = candidate.charAt(row - 1);
                                            for (int column = 1; column <= targetLength; column++) {
                                                int left = column - 1;
                                                int cost = ch == target.charAt(left) ? 0 : 1;
                                                current[column] = Math.min(
                                                        Math.min(current[left] + 1, previous[column] + 1),
                                                        previous[left] + cost);
                                            }
                                            int[] swap = current;
                                            current = previous;
                                            previous = swap;
                                        }
                                        // After the final swap, the last computed row sits in
                                        // previous, so its last cell is the edit distance between
                                        // the whole candidate and the whole target.
                                        distance = previous[targetLength];
                                    }
                                }
                                // Score is 1 minus distance over the longer length. "zhaozhangsan"
                                // against "zhangsan" has distance 4 and max length 12, so 1 - 4/12
                                // ≈ 0.667; the exact window scores 1.0.
                                int maxLength = Math.max(candidate.length(), pinyin.length());
                                float score = 0.0F;
                                if (maxLength > 0) {
                                    score = Math.max(0.0F, 1.0F - (float) distance / maxLength);
                                }
                                // The comparison is inclusive, so a score exactly equal to
                                // threshold is kept.
                                if (!(score < threshold)) {
                                    MatchCandidate match = new MatchCandidate(reportBundle.title, score, candidate,
                                            reportBundle.summary, distance);
                                    if (best != null) {
                                        float bestScore = best.score;
                                        // A new window replaces the entry's best only if it scores
                                        // higher, or scores the same with a smaller distance. On a
                                        // full tie, the earlier window, the longer one or the one
                                        // further left, stays.
                                        if (!(score > bestScore)
                                                && (Float.compare(score, bestScore) != 0 || distance >= best.distance)) {
                                            continue;
                                        }
                                    }
                                    best = match;
                                }
                            }
                        }
                    }
                    if (best != null) {
                        matches.add(best);
                    }
                }
                // All entries' best matches are sorted with the SelectorComparator of kind 4, and
                // only the first 10 are returned. The copy detaches the result from the full list.
                matches.sort(new comparators.SelectorComparator(4));
                if (matches.size() > 10) {
                    return new ArrayList<>(matches.subList(0, 10));
                }
                return matches;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Records the requested bounds in the card's shadow rectangle (CardViewAccess.shadowBounds),
     * then pads the card view (CardViewAccess.padCard) by those bounds widened by the card's
     * content padding (CardViewAccess.contentPadding) on every side.
     */
    public void setContentBounds(int left, int top, int right, int bottom) {
        CardView cardView = (CardView) this.secondary;
        androidx.cardview.widget.CardViewAccess.shadowBounds(cardView).set(left, top, right, bottom);
        Rect padding = androidx.cardview.widget.CardViewAccess.contentPadding(cardView);
        // For example, bounds (0, 0, 100, 50) with padding 4 on each side pass (4, 4, 104, 54).
        androidx.cardview.widget.CardViewAccess.padCard(cardView, left + padding.left, top + padding.top, right + padding.right, bottom + padding.bottom);
    }

    /**
     * Text form depends on kind. Kind 13 prints each non-zero term with its coefficient from the
     * field's logTable, kind 16 prints the creator map, kind 20 prints plain integer coefficients,
     * and other kinds use Object's default.
     */
    @Override
    public String toString() {
        switch (this.kind) {
            case 13: {
                String text;
                // The zero polynomial prints as "0" rather than an empty string.
                if (isZero()) {
                    text = "0";
                } else {
                    StringBuilder builder = new StringBuilder(getDegree() * 8);
                    for (int degree = getDegree(); degree >= 0; degree--) {
                        int coefficient = getCoefficient(degree);
                        if (coefficient != 0) {
                            if (coefficient < 0) {
                                builder.append(degree == getDegree() ? "-" : " - ");
                                coefficient = -coefficient;
                            } else if (builder.length() > 0) {
                                builder.append(" + ");
                            }
                            if (degree == 0 || coefficient != 1) {
                                d4.GaloisField field = (d4.GaloisField) this.primary;
                                if (coefficient == 0) {
                                    throw new IllegalArgumentException();
                                }
                                // The coefficient indexes the field's logTable. A value of 0 prints
                                // "1", 1 prints "a", and any other value n prints "a^n". A
                                // coefficient of 1 is printed as 1 only on the constant term.
                                int alphaPower = field.logTable[coefficient];
                                if (alphaPower == 0) {
                                    builder.append('1');
                                } else if (alphaPower != 1) {
                                    builder.append("a^");
                                    builder.append(alphaPower);
                                } else {
                                    builder.append('a');
                                }
                            }
                            // Powers print as "x" for degree 1 and "x^d" above that. So a degree-2
                            // coefficient of 1 prints as just "x^2".
                            if (degree != 0) {
                                if (degree == 1) {
                                    builder.append('x');
                                } else {
                                    builder.append("x^");
                                    builder.append(degree);
                                }
                            }
                        }
                    }
                    text = builder.toString();
                }
                return text;
            }
            // Kind 16 shows the instance-creator map held in primary.
            case 16:
                return ((Map) this.primary).toString();
            // Kind 20 prints terms from the highest degree down, skipping zeros. {2, 0, 5} gives
            // "2x^2 + 5": degree 2 prints "2x^2", degree 1 is skipped, and degree 0 adds " + 5".
            case 20: {
                StringBuilder builder = new StringBuilder(getDegree() * 8);
                for (int degree = getDegree(); degree >= 0; degree--) {
                    int coefficient = getCoefficient(degree);
                    if (coefficient != 0) {
                        if (coefficient < 0) {
                            builder.append(" - ");
                            coefficient = -coefficient;
                        } else if (builder.length() > 0) {
                            builder.append(" + ");
                        }
                        if (degree == 0 || coefficient != 1) {
                            builder.append(coefficient);
                        }
                        if (degree != 0) {
                            if (degree == 1) {
                                builder.append('x');
                            } else {
                                builder.append("x^");
                                builder.append(degree);
                            }
                        }
                    }
                }
                return builder.toString();
            }
            default:
                return super.toString();
        }
    }

    /**
     * Receives synthesized TTS audio bytes. Kind 1 plays them through DispatchRunnable3 on the
     * interpretation activity's UI thread; the default builds UiDispatchTask kind 11 and posts it
     * for the voice-command view.
     */
    @Override
    public void onThumbnailReady(byte[] audio) {
        switch (this.kind) {
            case 1: {
                Log.d("SimultaneousInterpretationActivity", "Azure TTS 合成成功，开始播放: ".concat((String) this.primary));
                DispatchRunnable3 task = new DispatchRunnable3(this, 0, audio);
                ((SimultaneousInterpretationActivity) this.secondary).runOnUiThread(task);
                return;
            }
            default: {
                UiDispatchTask uiDispatchTask = new UiDispatchTask(11, (Object) this, (Object) audio,
                        (Object) (String) this.primary);
                App app = App.getInstance();
                View view = (VoiceCommandView) this.secondary;
                // A detached view queues posted runnables until it is attached again. So when the
                // app reports equipment kind 6 and the view is detached, the task goes to a
                // main-looper Handler to run now.
                if (app != null && app.getEquipmentKind() == 6 && !view.isAttachedToWindow()) {
                    new Handler(Looper.getMainLooper()).post(uiDispatchTask);
                    Log.d("DraggableComponent", "护眼仪组件已detach，Azure TTS改用主线程Handler派发");
                } else {
                    view.post(uiDispatchTask);
                }
                return;
            }
        }
    }

    /**
     * Subtracts by negating each of other's coefficients and adding. The same p4.ModulusField
     * object is required, and subtracting zero returns this instance unchanged.
     */
    public DispatchingCallback subtractModulus(DispatchingCallback other) {
        p4.ModulusField otherField = (p4.ModulusField) other.primary;
        if (!((p4.ModulusField) this.primary).equals(otherField)) {
            throw new IllegalArgumentException("ModulusPolys do not have same ModulusGF field");
        }
        if (other.isZero()) {
            return this;
        }
        int[] coefficients = (int[]) other.secondary;
        int length = coefficients.length;
        int[] negated = new int[length];
        for (int index = 0; index < length; index++) {
            // Additive inverse modulo 929.
            negated[index] = (929 - coefficients[index]) % 929;
        }
        // The remainder keeps zero coefficients at zero: (929 - 0) % 929 is 0, while 5 becomes
        // 924. The addition then aligns degrees and trims any cancelled leading terms.
        return addModulus(new DispatchingCallback((p4.ModulusField) other.primary, negated));
    }

    /**
     * Turns text into lowercase tokens: one pinyin syllable per Han character in the basic range,
     * one character per other letter or digit, and nothing for anything else. For example, "A-1"
     * gives ["a", "1"].
     */
    public ArrayList<String> toPinyinTokens(String text) {
        ArrayList<String> tokens = new ArrayList<>();
        if (text.isEmpty()) {
            return tokens;
        }
        for (int index = 0; index < text.length(); index++) {
            char ch = text.charAt(index);
            String token = "";
            // Only U+4E00 through U+9FA5 goes through pinyin conversion. Other letters, including
            // Han characters outside that range, fall to the single-character branch below.
            if (ch >= '\u4e00' && ch <= '\u9fa5') {
                try {
                    // Only the first reading is used for characters with several readings.
                    // Conversion errors leave the token empty, so the character is dropped.
                    String[] readings = p5.PinyinLookup.readings(ch, (DispatchingCallback) this.primary);
                    if (readings.length > 0) {
                        String reading = readings[0];
                        if (reading != null) {
                            // Both the "u:" spelling and "v" collapse to "u": "nu:3" becomes "nv3"
                            // and then "nu3". After that, only a–z and 0–9 are kept, so digits in
                            // the reading survive into the token.
                            String normalized = reading.toLowerCase(Locale.ROOT).replace("u:", "v").replace("v", "u");
                            StringBuilder builder = new StringBuilder();
                            for (int charIndex = 0; charIndex < normalized.length(); charIndex++) {
                                char letter = normalized.charAt(charIndex);
                                if (letter >= 'a' && letter <= 'z' || letter >= '0' && letter <= '9') {
                                    builder.append(letter);
                                }
                            }
                            token = builder.toString();
                        }
                    }
                } catch (BadHanyuPinyinOutputFormatCombination ignored) {
                }
            } else if (Character.isLetterOrDigit(ch)) {
                // Non-Han letters and digits become single lowercase tokens. Whitespace and
                // punctuation produce no token at all.
                token = String.valueOf(Character.toLowerCase(ch));
            }
            // Empty tokens are never added, so the token count can be smaller than the text
            // length.
            if (token != null && !token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Looks up the output for a track type using parallel arrays: primary holds the track types,
     * and secondary holds the SampleQueue outputs at the same indices. The first matching index wins.
     */
    public TrackOutput getTrackOutput(int trackType) {
        int index = 0;
        while (true) {
            int[] trackTypes = (int[]) this.primary;
            if (index >= trackTypes.length) {
                break;
            }
            if (trackType == trackTypes[index]) {
                return ((SampleQueue[]) this.secondary)[index];
            }
            index++;
        }
        // An unmatched type is logged, and a new DummyTrackOutput is returned instead of null, so
        // callers always receive an output object.
        com.google.android.exoplayer2.util.Log.w("BaseMediaChunkOutput", "Unmatched track of type: " + trackType);
        return new DummyTrackOutput();
    }
}
