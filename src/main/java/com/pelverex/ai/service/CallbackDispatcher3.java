/*
 * Routes callbacks from many unrelated interfaces through one final class. The int kind picked at
 * construction decides which branch a method runs, and the single target object is cast by each
 * method to the type that branch expects. Branches cover media manifest loads, a group of loaders
 * advanced as one, call results resumed into a coroutine continuation, request header building,
 * Reed-Solomon decoding, speech recognition restarts, music creation polling, room leave and
 * rejoin, and customer service login. State lives only in target and the objects it reaches, so
 * kind and target must be paired correctly. Interface methods with empty bodies do nothing for any
 * kind.
 */
package com.pelverex.ai.service;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.source.SequenceableLoader;
import com.google.android.exoplayer2.source.dash.DashManifestStaleException;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.UtcTimingElement;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceException;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.upstream.Loader;
import com.google.android.exoplayer2.util.Util;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.MessageCenterCallback;
import com.pelverex.ai.model.KefuAuthResponse;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.util.VoiceInputHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import kotlin.KotlinNullPointerException;

import com.google.zxing.ChecksumException;
import com.google.zxing.common.reedsolomon.ReedSolomonException;
import sytafen.retrofit2.HttpException;

import org.json.JSONObject;

/**
 * Shared callback implementation; {@code kind} selects the behaviour of each instance.
 */
public final class CallbackDispatcher3 implements KefuAuthCallback, JsonCallback, ResultCallback2, PlaybackCallback2, RecognitionCallback, DeviceCallback, ResultCallback, com.google.gson.internal.ObjectConstructor, sytafen.retrofit2.CallAdapter, sytafen.retrofit2.RetrofitCallback, SequenceableLoader, O1.LoaderCallback, K.ApplyWindowInsetsListener {
    public static CallbackDispatcher3 instance = null;
    /**
     * Read by the switch in onLoadError, onLoadCompleted, onLoadCanceled, startRecognition2,
     * onSuccess(JSONObject), onComplete and onError; methods without a switch ignore it and rely
     * only on what target holds.
     */
    public int kind;
    /**
     * Each method casts this to its own expected type, so a kind and target that do not match fail
     * with ClassCastException when the method runs, not at construction.
     */
    public final Object target;

    /**
     * Builds its own target: kind 16 gets the HashMap that registerFactory fills, 23 gets the
     * A1.ListMultimapBuilder holder that addHeader writes into, 17 a plain Object, and every other
     * kind the CompositeTask that decodeReedSolomon decodes with.
     */
    public CallbackDispatcher3(int kind) {
        this.kind = kind;
        switch (kind) {
            case 16:
                this.target = new HashMap<>();
                return;
            case 17:
                this.target = new Object();
                new Handler(Looper.getMainLooper(), new Q2.ResourceRecyclerCallback(this, 1));
                return;
            case 23:
                this.target = new A1.ListMultimapBuilder(23, false);
                return;
            default:
                // Any kind other than 16, 17 and 23 ends up here, so decodeReedSolomon works for
                // instances made with any of those kinds.
                this.target = new CompositeTask(d4.GaloisField.MAXICODE_FIELD_64, 7);
                return;
        }
    }

    /**
     * The caller must pass an obj of the type that kind i's methods cast target to; no check is
     * made here.
     */
    public CallbackDispatcher3(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    private void noOp() {
    }

    @Override
    public void addListener(ServiceListener listener) {
    }

    @Override
    public void clearResults() {
    }

    @Override
    public void onText(String text) {
        // A successful room leave (PlaybackCallback2) reaches kinds 4 and 5 here.
        if (this.kind == 4 || this.kind == 5) {
            onComplete(text);
        }
    }

    @Override
    public void onDeviceFound(String device) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinished() {
    }

    @Override
    public void onInfo(String info) {
    }

    @Override
    public void onDisconnected2() {
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void resetState() {
    }

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop2() {
    }

    @Override
    public void setCallback(PackedSize callback) {
    }

    @Override
    public void setConfig(audio.AudioPacket config) {
    }

    @Override
    public void showError(String error) {
    }

    @Override
    public void showMessage(String message) {
    }

    @Override
    public void showToast(String message) {
    }

    /**
     * Delegates to kind 23 so target is the header holder addHeader needs, then adds User-Agent,
     * CSeq and, only for a non-null session id, Session; cSeq 3 is stored as the text "3".
     */
    public CallbackDispatcher3(String userAgent, String sessionId, int cSeq) {
        this(23);
        addHeader("User-Agent", userAgent);
        addHeader("CSeq", String.valueOf(cSeq));
        if (sessionId != null) {
            addHeader("Session", sessionId);
        }
    }

    @Override
    public void setConnectionState(int state) {
    }

    /**
     * Returns the smallest getNextLoadPositionUs() among the array elements, skipping those that
     * report Long.MIN_VALUE; for values 500, MIN_VALUE and 300 the result is 300.
     */
    @Override
    public long getNextLoadPositionUs() {
        SequenceableLoader[] loaders = (SequenceableLoader[]) this.target;
        long minPosition = Long.MAX_VALUE;
        for (SequenceableLoader loader : loaders) {
            long position = loader.getNextLoadPositionUs();
            if (position != Long.MIN_VALUE) {
                minPosition = Math.min(minPosition, position);
            }
        }
        // MAX_VALUE left untouched means every element reported MIN_VALUE or the array was empty,
        // and then MIN_VALUE is passed on as the result.
        if (minPosition == Long.MAX_VALUE) {
            return Long.MIN_VALUE;
        }
        return minPosition;
    }

    /**
     * target must be a Constructor taking no arguments; failures are rethrown unchecked, an
     * InvocationTargetException with the constructor's own exception as cause, and an access
     * failure as AssertionError.
     */
    @Override
    public Object construct() {
        Constructor constructor = (Constructor) this.target;
        try {
            return constructor.newInstance(null);
        } catch (InstantiationException e) {
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to invoke " + constructor + " with no args", e.getTargetException());
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Decides what to do after a failed load; kind 21 computes a retry delay from the error and
     * the failure count, and every other kind returns one fixed action.
     */
    @Override
    public O1.LoadErrorAction onLoadError(O1.LoadTask loadable, IOException error, int errorCount) {
        switch (this.kind) {
            case 21: {
                O1.ParsingLoadTask parsingLoadable = (O1.ParsingLoadTask) loadable;
                v1.DashMediaSource mediaSource = (v1.DashMediaSource) this.target;
                mediaSource.getClass();
                s1.LoadEventInfo loadEventInfo = new s1.LoadEventInfo();
                mediaSource.loadErrorHandlingPolicy.getClass();
                long retryDelay;
                computeDelay:
                {
                    // Parser errors, missing files, refused cleartext traffic and unexpected
                    // loader errors skip the cause walk and land on the no-retry marker below.
                    if (!(error instanceof ParserException) && !(error instanceof FileNotFoundException)
                            && !(error instanceof HttpDataSource.CleartextNotPermittedException)
                            && !(error instanceof Loader.UnexpectedLoaderException)) {
                        int reasonMarker = DataSourceException.POSITION_OUT_OF_RANGE;
                        Throwable cause = error;
                        // Walks the cause chain; reaching null without a matching
                        // DataSourceException means the error may be retried.
                        while (true) {
                            if (cause == null) {
                                // The delay grows by one second for each earlier failure and is
                                // capped at five: errorCount 1 gives 0 ms, 3 gives 2000 ms, 7 or
                                // more gives 5000 ms.
                                retryDelay = Math.min((errorCount - 1) * 1000, 5000);
                                break computeDelay;
                            }
                            // A position-out-of-range read is not retried
                            if (cause instanceof DataSourceException && ((DataSourceException) cause).reason == 2008) {
                                break;
                            }
                            cause = cause.getCause();
                        }
                    }
                    // com.google.android.exoplayer2.C.TIME_UNSET is Long.MIN_VALUE + 1 and serves as the no-retry
                    // marker, tested on the next statement.
                    retryDelay = com.google.android.exoplayer2.C.TIME_UNSET;
                }
                O1.LoadErrorAction action;
                // Without a delay the shared constant action is returned, otherwise a new
                // O1.LoadErrorAction carrying the computed delay.
                if (retryDelay == com.google.android.exoplayer2.C.TIME_UNSET) {
                    action = O1.LoadErrorActions.DONT_RETRY_FATAL;
                } else {
                    action = new O1.LoadErrorAction(0, retryDelay, false);
                }
                // Reported to mediaSource.manifestEventDispatcher.loadError as the negation of
                // action.isRetry(), alongside the error and the loadable's type.
                boolean wasCanceled = !action.isRetry();
                mediaSource.manifestEventDispatcher.loadError(loadEventInfo, parsingLoadable.type, error, wasCanceled);
                return action;
            }
            // Kinds other than 21 always return O1.LoadErrorActions.DONT_RETRY, whatever the error
            // or count.
            default: {
                y1.RtspMessageReceiver rtspLoadable = (y1.RtspMessageReceiver) loadable;
                if (!((y1.RtspMessageChannel) this.target).closed) {
                    ActionHandler pendingHandler = ((y1.RtspMessageChannel) this.target).messageListener;
                }
                return O1.LoadErrorActions.DONT_RETRY;
            }
        }
    }

    /**
     * Handles a finished load; for kind 21 it reports the load, then decides whether to adopt the
     * parsed manifest, and on the first manifest starts resolving the clock offset.
     */
    @Override
    public void onLoadCompleted(O1.LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs) {
        switch (this.kind) {
            case 21: {
                O1.ParsingLoadTask parsingLoadable = (O1.ParsingLoadTask) loadable;
                v1.DashMediaSource mediaSource = (v1.DashMediaSource) this.target;
                mediaSource.getClass();
                s1.LoadEventInfo loadEventInfo = new s1.LoadEventInfo();
                mediaSource.loadErrorHandlingPolicy.getClass();
                // The completion is reported before validation, so a manifest rejected below is
                // still logged as loaded.
                mediaSource.manifestEventDispatcher.loadCompleted(loadEventInfo, parsingLoadable.type);
                DashManifest newManifest = (DashManifest) parsingLoadable.result;
                DashManifest oldManifest = mediaSource.manifest;
                int oldPeriodCount;
                if (oldManifest == null) {
                    oldPeriodCount = 0;
                } else {
                    oldPeriodCount = oldManifest.getPeriodCount();
                }
                // Counts old periods that start before the new manifest's first period, which the
                // new manifest has dropped; old starts 0, 10, 20 with a new first start of 10 give
                // removedPeriodCount 1.
                long newFirstPeriodStart = newManifest.getPeriod(0).startMs;
                int removedPeriodCount;
                // mediaSource.manifest still holds oldManifest here, and oldPeriodCount 0 keeps the
                // loop from touching a null manifest.
                for (removedPeriodCount = 0; removedPeriodCount < oldPeriodCount
                        && mediaSource.manifest.getPeriod(removedPeriodCount).startMs < newFirstPeriodStart; removedPeriodCount++) {
                }
                checkManifest:
                {
                    // Only dynamic manifests are checked for sync and staleness; a static one is
                    // adopted at once.
                    if (newManifest.dynamic) {
                        // More old periods remaining than the new manifest has means it is behind:
                        // 3 old with 1 removed leaves 2, so a new manifest of 1 period is out of
                        // sync.
                        if (oldPeriodCount - removedPeriodCount > newManifest.getPeriodCount()) {
                            com.google.android.exoplayer2.util.Log.w("DashMediaSource", "Loaded out of sync manifest");
                        } else {
                            long expiredPublishTime = mediaSource.expiredManifestPublishTimeUs;
                            // Accepted when no expiry time expiredManifestPublishTimeUs is
                            // recorded or the publish time, times 1000, is strictly later than it;
                            // acceptance also resets the rejection counter
                            // staleManifestReloadAttempt.
                            if (expiredPublishTime == com.google.android.exoplayer2.C.TIME_UNSET || newManifest.publishTimeMs * 1000L > expiredPublishTime) {
                                mediaSource.staleManifestReloadAttempt = 0;
                                break checkManifest;
                            }
                            com.google.android.exoplayer2.util.Log.w("DashMediaSource", "Loaded stale dynamic manifest: " + newManifest.publishTimeMs + ", " + mediaSource.expiredManifestPublishTimeUs);
                        }
                        // staleManifestReloadAttempt counts rejected loads in a row; the old value
                        // is compared and then incremented, so the first rejection reloads after 0
                        // ms and the third after 2000 ms, while at the policy's minimum retry count
                        // the stale exception is stored in manifestFatalError and the old manifest
                        // stays.
                        if (mediaSource.staleManifestReloadAttempt++ < mediaSource.loadErrorHandlingPolicy.getMinimumLoadableRetryCount(parsingLoadable.type)) {
                            long reloadDelay = Math.min((mediaSource.staleManifestReloadAttempt - 1) * 1000, 5000);
                            mediaSource.handler.postDelayed(mediaSource.refreshManifestRunnable, reloadDelay);
                            return;
                        }
                        mediaSource.manifestFatalError = new DashManifestStaleException();
                        return;
                    }
                }
                // Reached only for static manifests or dynamic ones that passed both checks.
                mediaSource.manifest = newManifest;
                boolean wasDynamic = mediaSource.dynamic;
                mediaSource.dynamic = newManifest.dynamic & wasDynamic;
                // manifestLoadStartTimestampMs is when the load began, finish time minus load
                // duration; manifestLoadEndTimestampMs is when it finished, used below to compute
                // the offset.
                mediaSource.manifestLoadStartTimestampMs = elapsedRealtimeMs - loadDurationMs;
                mediaSource.manifestLoadEndTimestampMs = elapsedRealtimeMs;
                // The lock on manifestUriLock guards manifestUri; it is replaced only if this load
                // used the very URI object still in manifestUri, taking the manifest's location
                // when present, or else the URI actually loaded.
                synchronized (mediaSource.manifestUriLock) {
                    if (parsingLoadable.dataSpec.uri == mediaSource.manifestUri) {
                        Uri location = mediaSource.manifest.location;
                        mediaSource.manifestUri = location == null ? parsingLoadable.dataSource.getLastOpenedUri() : location;
                    }
                }
                // Clock offset resolution runs only when there was no earlier manifest; later
                // loads add the dropped period count to firstPeriodIndex and call
                // processManifest(true).
                if (oldPeriodCount == 0) {
                    DashManifest manifest = mediaSource.manifest;
                    if (manifest.dynamic) {
                        // Resolve the UTC timing offset of a dynamic manifest
                        UtcTimingElement utcTiming = manifest.utcTiming;
                        if (utcTiming != null) {
                            String scheme = utcTiming.schemeIdUri;
                            // Direct schemes parse the value inline, http-iso and http-xsdate
                            // start a timing load of the value as a URI with different parsers,
                            // ntp calls loadNtpTimeOffset(), and any other scheme logs and calls
                            // processManifest(true).
                            if (!Util.areEqual(scheme, "urn:mpeg:dash:utc:direct:2014")
                                    && !Util.areEqual(scheme, "urn:mpeg:dash:utc:direct:2012")) {
                                if (!Util.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2014")
                                        && !Util.areEqual(scheme, "urn:mpeg:dash:utc:http-iso:2012")) {
                                    if (!Util.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2014")
                                            && !Util.areEqual(scheme, "urn:mpeg:dash:utc:http-xsdate:2012")) {
                                        if (!Util.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2014")
                                                && !Util.areEqual(scheme, "urn:mpeg:dash:utc:ntp:2012")) {
                                            com.google.android.exoplayer2.util.Log.e("DashMediaSource", "Failed to resolve time offset.",
                                                    new IOException("Unsupported UTC timing scheme"));
                                            mediaSource.processManifest(true);
                                        } else {
                                            mediaSource.loadNtpTimeOffset();
                                        }
                                    } else {
                                        S4.LinkedOrSkipListMapConstructor xsDateParser = new S4.LinkedOrSkipListMapConstructor(15);
                                        DataSource dataSource = mediaSource.dataSource;
                                        Uri timingUri = Uri.parse(utcTiming.value);
                                        // The xs:date parser goes into a loadable of type 5, which
                                        // is handed to loader.startLoading with a
                                        // v1.UtcTimestampCallback bound to mediaSource, and its
                                        // data spec is then reported to
                                        // manifestEventDispatcher.loadStarted.
                                        O1.ParsingLoadTask timingLoadable = new O1.ParsingLoadTask(dataSource, timingUri, 5, xsDateParser);
                                        v1.UtcTimestampCallback timingCallback = new v1.UtcTimestampCallback(mediaSource);
                                        mediaSource.loader.startLoading(timingLoadable, timingCallback, 1);
                                        DataSpec dataSpec = timingLoadable.dataSpec;
                                        s1.LoadEventInfo timingEventInfo = new s1.LoadEventInfo(dataSpec);
                                        mediaSource.manifestEventDispatcher.loadStarted(timingEventInfo, timingLoadable.type, -1, null, 0, null, com.google.android.exoplayer2.C.TIME_UNSET,
                                                com.google.android.exoplayer2.C.TIME_UNSET);
                                    }
                                } else {
                                    // Same flow as the xs:date branch, but with the
                                    // v1.Iso8601Parser parser.
                                    v1.Iso8601Parser isoParser = new v1.Iso8601Parser();
                                    DataSource dataSource = mediaSource.dataSource;
                                    Uri timingUri = Uri.parse(utcTiming.value);
                                    O1.ParsingLoadTask timingLoadable = new O1.ParsingLoadTask(dataSource, timingUri, 5, isoParser);
                                    v1.UtcTimestampCallback timingCallback = new v1.UtcTimestampCallback(mediaSource);
                                    mediaSource.loader.startLoading(timingLoadable, timingCallback, 1);
                                    DataSpec dataSpec = timingLoadable.dataSpec;
                                    s1.LoadEventInfo timingEventInfo = new s1.LoadEventInfo(dataSpec);
                                    mediaSource.manifestEventDispatcher.loadStarted(timingEventInfo, timingLoadable.type, -1, null, 0, null, com.google.android.exoplayer2.C.TIME_UNSET,
                                            com.google.android.exoplayer2.C.TIME_UNSET);
                                }
                            } else {
                                try {
                                    // elapsedRealtimeOffsetMs is the parsed server time minus
                                    // manifestLoadEndTimestampMs, the load finish time; on a parse
                                    // failure it stays unchanged and processManifest(true) runs
                                    // anyway.
                                    mediaSource.elapsedRealtimeOffsetMs = Util.parseXsDateTime(utcTiming.value) - mediaSource.manifestLoadEndTimestampMs;
                                    mediaSource.processManifest(true);
                                } catch (ParserException e) {
                                    com.google.android.exoplayer2.util.Log.e("DashMediaSource", "Failed to resolve time offset.", e);
                                    mediaSource.processManifest(true);
                                }
                            }
                        } else {
                            // A dynamic manifest without a timing element goes to
                            // loadNtpTimeOffset() instead of processManifest(true).
                            mediaSource.loadNtpTimeOffset();
                        }
                    } else {
                        mediaSource.processManifest(true);
                    }
                } else {
                    mediaSource.firstPeriodIndex += removedPeriodCount;
                    mediaSource.processManifest(true);
                }
                return;
            }
            default: {
                y1.RtspMessageReceiver rtspLoadable = (y1.RtspMessageReceiver) loadable;
                return;
            }
        }
    }

    /**
     * A cancelled load: kind 21 only reports it to manifestEventDispatcher.loadCanceled and leaves
     * the manifest state as it was; other kinds do nothing.
     */
    @Override
    public void onLoadCanceled(O1.LoadTask loadable, long elapsedRealtimeMs, long loadDurationMs, boolean released) {
        switch (this.kind) {
            case 21: {
                O1.ParsingLoadTask parsingLoadable = (O1.ParsingLoadTask) loadable;
                v1.DashMediaSource mediaSource = (v1.DashMediaSource) this.target;
                mediaSource.getClass();
                s1.LoadEventInfo loadEventInfo = new s1.LoadEventInfo();
                mediaSource.loadErrorHandlingPolicy.getClass();
                mediaSource.manifestEventDispatcher.loadCanceled(loadEventInfo, parsingLoadable.type, -1, null, 0, null, com.google.android.exoplayer2.C.TIME_UNSET, com.google.android.exoplayer2.C.TIME_UNSET);
                return;
            }
            default: {
                y1.RtspMessageReceiver rtspLoadable = (y1.RtspMessageReceiver) loadable;
                return;
            }
        }
    }

    @Override
    public void showStatus(String status) {
    }

    /**
     * Kind 6 runs when recognition starts: it drops any pending restart, resets the watchdog and
     * the backoff state to its base, holds the wake lock, updates the notification and broadcasts
     * "started".
     */
    public void startRecognition2() {
        switch (this.kind) {
            case 6:
                VoiceWakeForegroundService voiceWakeForegroundService = (VoiceWakeForegroundService) this.target;
                HybridSpeechRecognitionManager sharedManager = VoiceWakeForegroundService.sSharedRecognizer;
                voiceWakeForegroundService.cancelStopRetry();
                ((VoiceWakeForegroundService) this.target).resetRecognitionWatchdog();
                VoiceWakeForegroundService restartedService = (VoiceWakeForegroundService) this.target;
                // Restores the base values that onError's backoff grows from, so the next failure
                // series begins at a 1500 ms delay.
                restartedService.restartCount = 0;
                restartedService.lastErrorTime = 0L;
                restartedService.restartDelayMs = 1500L;
                restartedService.recognitionStartTime = SystemClock.elapsedRealtime();
                VoiceWakeForegroundService voiceWakeForegroundService2 = (VoiceWakeForegroundService) this.target;
                voiceWakeForegroundService2.getClass();
                try {
                    // The wake lock is created once and is not reference counted, so repeated
                    // acquire calls are undone by a single release; type 1 is
                    // PowerManager.PARTIAL_WAKE_LOCK.
                    if (voiceWakeForegroundService2.wakeLock == null) {
                        PowerManager powerManager = (PowerManager) voiceWakeForegroundService2.getSystemService("power");
                        if (powerManager != null) {
                            PowerManager.WakeLock newWakeLock = powerManager.newWakeLock(1, "sampleapp:VoiceWakeLock");
                            voiceWakeForegroundService2.wakeLock = newWakeLock;
                            newWakeLock.setReferenceCounted(false);
                        }
                    }
                    PowerManager.WakeLock wakeLock = voiceWakeForegroundService2.wakeLock;
                    // Acquired without a timeout and only when not already held.
                    if (wakeLock != null && !wakeLock.isHeld()) {
                        voiceWakeForegroundService2.wakeLock.acquire();
                    }
                } catch (Exception e) {
                    // Wake lock failures are logged and swallowed, so the notification and the
                    // broadcast still happen.
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("\u83b7\u53d6WakeLock\u5931\u8d25: "), "VoiceWakeForegroundService");
                }
                HybridSpeechRecognitionManager recognitionManager = ((VoiceWakeForegroundService) this.target).recognizer;
                // With no recognition manager, the notification shows an empty engine label.
                String engine = recognitionManager != null ? HybridSpeechRecognitionManager.engineName(recognitionManager.currentEngine) : "";
                ((VoiceWakeForegroundService) this.target).showForegroundNotification("\u8bed\u97f3\u52a9\u624b\u8bc6\u522b\u4e2d (" + engine + ")");
                ((VoiceWakeForegroundService) this.target).broadcastEvent("started", "");
                return;
            default:
                return;
        }
    }

    @Override
    public Type responseType() {
        return (Type) this.target;
    }

    /**
     * target must be the kind 16 HashMap; registering the same class again replaces the earlier
     * factory.
     */
    public void registerFactory(Class cls, m3.NodeVisitor factory) {
        ((HashMap) this.target).put(cls, factory);
    }

    @Override
    public void onStop() {
    }

    /**
     * target is the waiting continuation; the throwable is wrapped as a failure result so the
     * awaiting coroutine resumes by throwing it.
     */
    @Override
    public void onFailure(sytafen.retrofit2.HttpCall call, Throwable throwable) {
        G3.KotlinChecks.checkNotNullParameter(call, "call");
        Object failure = kotlin.ResultKt.createFailure(throwable);
        ((kotlinx.coroutines.CancellableContinuation) this.target).resumeWith(failure);
    }

    /**
     * A successful response with a body resumes with that body; a successful response with a null
     * body, or an unsuccessful one, resumes with a failure instead.
     */
    @Override
    public void onResponse(sytafen.retrofit2.HttpCall call, sytafen.retrofit2.MultiCallbackHolder response) {
        G3.KotlinChecks.checkNotNullParameter(call, "call");
        boolean successful = ((okhttp3.Response) response.b).isSuccessful();
        kotlinx.coroutines.CancellableContinuation continuation = (kotlinx.coroutines.CancellableContinuation) this.target;
        Object failure;
        if (successful) {
            Object body = response.c;
            if (body != null) {
                continuation.resumeWith(body);
                return;
            }
            // The method that made the call is read from the request's tag keyed by
            // sytafen.retrofit2.Invocation; a missing tag throws here and the continuation is never resumed.
            Object invocationTag = call.request().tag(sytafen.retrofit2.Invocation.class);
            if (invocationTag == null) {
                KotlinNullPointerException kotlinNullPointerException = new KotlinNullPointerException();
                G3.KotlinChecks.sanitizeStackTrace(kotlinNullPointerException, G3.KotlinChecks.class.getName());
                throw kotlinNullPointerException;
            }
            sytafen.retrofit2.Invocation invocation = (sytafen.retrofit2.Invocation) invocationTag;
            StringBuilder builder = new StringBuilder("Response from ");
            Method method = invocation.method;
            Class<?> declaringClass = method.getDeclaringClass();
            if (declaringClass == null) {
                String message = "method.declaringClass".concat(" must not be null");
                IllegalStateException illegalStateException = new IllegalStateException(message);
                G3.KotlinChecks.sanitizeStackTrace(illegalStateException, G3.KotlinChecks.class.getName());
                throw illegalStateException;
            }
            // The message names the declaring class and method, for example "Response from Api.get
            // was null but response body type was declared as non-null".
            String message = builder.append(declaringClass.getName()).append('.').append(method.getName())
                    .append(" was null but response body type was declared as non-null").toString();
            failure = kotlin.ResultKt.createFailure(new KotlinNullPointerException(message));
        } else {
            failure = kotlin.ResultKt.createFailure(new HttpException(response));
        }
        continuation.resumeWith(failure);
    }

    /**
     * Same minimum rule as getNextLoadPositionUs(), applied to each element's
     * getBufferedPositionUs() value.
     */
    @Override
    public long getBufferedPositionUs() {
        SequenceableLoader[] loaders = (SequenceableLoader[]) this.target;
        long minPosition = Long.MAX_VALUE;
        for (SequenceableLoader loader : loaders) {
            long position = loader.getBufferedPositionUs();
            if (position != Long.MIN_VALUE) {
                minPosition = Math.min(minPosition, position);
            }
        }
        if (minPosition == Long.MAX_VALUE) {
            return Long.MIN_VALUE;
        }
        return minPosition;
    }

    public y1.RtspHeaders newHeaderBuilder() {
        return new y1.RtspHeaders(this);
    }

    /**
     * Passes the position to every element, with no check on its value.
     */
    @Override
    public void reevaluateBuffer(long positionUs) {
        for (SequenceableLoader loader : (SequenceableLoader[]) this.target) {
            loader.reevaluateBuffer(positionUs);
        }
    }

    /**
     * True as soon as any element's isLoading() is true; an empty array gives false.
     */
    @Override
    public boolean isLoading() {
        for (SequenceableLoader loader : (SequenceableLoader[]) this.target) {
            if (loader.isLoading()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each line is split at the first colon, together with one optional whitespace, into at most
     * two parts: "CSeq: 2" gives CSeq and 2, and "Range: npt=0:00" keeps npt=0:00 whole; lines
     * with no colon are skipped.
     */
    public void addHeaders(List<String> list) {
        for (int i = 0; i < list.size(); i++) {
            String str = list.get(i);
            String[] parts = str.split(":\\s?", 2);
            if (parts.length == 2) {
                addHeader(parts[0], parts[1]);
            }
        }
    }

    /** Kind 23: the headers added so far, as the message's header set. */
    public y1.RtspHeaders buildHeaders() {
        return new y1.RtspHeaders(this);
    }

    /**
     * Needs the kind 23 holder; the trimmed name is normalised by y1.RtspHeaders.toStandardName, and the value is
     * appended to that name's list, so a repeated header keeps every value in the order added.
     */
    public void addHeader(String name, String value) {
        String headerName = y1.RtspHeaders.toStandardName(name.trim());
        String headerValue = value.trim();
        A1.ListMultimapBuilder builder = (A1.ListMultimapBuilder) this.target;
        builder.getClass();
        com.google.common.collect.q_2.checkEntryNotNull(headerName, headerValue);
        java.util.Map headerMap = builder.map;
        // The map inside builder.map is created lazily on first use, so a holder with no headers yet
        // still accepts them.
        if (headerMap == null) {
            headerMap = new java.util.LinkedHashMap();
            builder.map = headerMap;
        }
        com.google.common.collect.ImmutableList.Builder values = (com.google.common.collect.ImmutableList.Builder) headerMap.get(headerName);
        if (values == null) {
            com.google.common.collect.q_2.checkNonnegative(4, "expectedSize");
            values = com.google.common.collect.ImmutableList.builderWithExpectedSize(0);
            java.util.Map currentMap = builder.map;
            if (currentMap == null) {
                currentMap = new java.util.LinkedHashMap();
                builder.map = currentMap;
            }
            currentMap.put(headerName, values);
        }
        values.add(headerValue);
    }

    /**
     * Returns the future at once; the call is queued with a CompositeTask of kind 12 that wraps
     * the future, and the future completes later from that callback.
     */
    @Override
    public Object adapt(sytafen.retrofit2.OkHttpCall call) {
        sytafen.retrofit2.CallFuture future = new sytafen.retrofit2.CallFuture(call);
        call.enqueue(new CompositeTask(future, 12));
        return future;
    }

    @Override
    public void onConnectFailed(String reason) {
    }

    @Override
    public void setEnabled(boolean enabled) {
    }

    /**
     * The password is masked in the log; only a non-empty SSID and password start the connect task
     * on a new thread, otherwise UI task 8 runs on the activity's UI thread.
     */
    @Override
    public void onResult(String ssid, String password) {
        androidx.recyclerview.widget.TextHelpers.o("\u6536\u5230AP\u4fe1\u606f - SSID: ", ssid, ", \u5bc6\u7801: ", "***",
                "ChannelFragment");
        app.audio.ui.WifiConnectFragment wifiConnectFragment = (app.audio.ui.WifiConnectFragment) this.target;
        if (ssid != null && !ssid.isEmpty() && password != null && !password.isEmpty()) {
            new Thread(new UiDispatchTask(13, wifiConnectFragment, password, ssid)).start();
        } else {
            wifiConnectFragment.activity.runOnUiThread(new app.audio.ui.WifiToastRunnable(wifiConnectFragment, 8));
        }
    }

    @Override
    public void onPartialResult(String str) {
        // Text from a session that is no longer VoiceInputHelper.currentSession, or empty text, is
        // dropped so an old session cannot overwrite the display.
        if (VoiceInputHelper.currentSession != ((AzureSpeechRecognizer) this.target) || TextUtils.isEmpty(str)) {
            return;
        }
        VoiceInputHelper.showPartialText(str);
    }

    @Override
    public void onTextRecognized(String text) {
    }

    @Override
    public void onTextSpoken(String text) {
    }

    @Override
    public void onUserInput(String text) {
    }

    @Override
    public void onDataReceived(int type, int length, byte[] data) {
    }

    /**
     * half 0 decodes every byte; half 1 or 2 takes only even or odd positions, so dataCount 4,
     * ecCount 4 and half 2 read positions 1, 3, 5 and 7 into four slots and pass 2 error codewords
     * to decode.
     */
    public int decodeReedSolomon(byte[] codewordBytes, int offset, int dataCount, int ecCount, int half) throws ChecksumException {
        int total = dataCount + ecCount;
        int[] codewords = new int[total / (half == 0 ? 1 : 2)];
        for (int index = 0; index < total; index++) {
            if (half == 0 || index % 2 == half - 1) {
                codewords[index / (half == 0 ? 1 : 2)] = codewordBytes[index + offset] & 0xff;
            }
        }
        try {
            int corrected = ((CompositeTask) this.target).decode(ecCount / (half == 0 ? 1 : 2), codewords);
            // Only data positions are written back, so corrected error codewords never change the
            // input array; the return value is what decode returned.
            for (int index = 0; index < dataCount; index++) {
                if (half == 0 || index % 2 == half - 1) {
                    codewordBytes[index + offset] = (byte) codewords[index / (half == 0 ? 1 : 2)];
                }
            }
            return corrected;
        } catch (ReedSolomonException e) {
            throw ChecksumException.getChecksumInstance();
        }
    }

    /**
     * Repeats passes over the elements until none makes progress, and returns whether any pass
     * did.
     */
    @Override
    public boolean continueLoading(long positionUs) {
        long nextLoadPosition;
        boolean madeProgress = false;
        boolean madeProgressThisIteration;
        do {
            // Recomputed each pass because loading changes positions; MIN_VALUE means nothing is
            // left to load.
            nextLoadPosition = getNextLoadPositionUs();
            if (nextLoadPosition == Long.MIN_VALUE) {
                return madeProgress;
            }
            madeProgressThisIteration = false;
            for (SequenceableLoader loader : (SequenceableLoader[]) this.target) {
                long loaderPosition = loader.getNextLoadPositionUs();
                // Loads the elements sitting at the earliest next position, plus any whose next
                // position is already at or before positionUs, so lagging ones catch up.
                if (loaderPosition == nextLoadPosition || (loaderPosition != Long.MIN_VALUE && loaderPosition <= positionUs)) {
                    madeProgressThisIteration |= loader.continueLoading(positionUs);
                }
            }
            madeProgress |= madeProgressThisIteration;
        } while (madeProgressThisIteration);
        return madeProgress;
    }

    @Override
    public void onFinalResult(String str) {
        // Like onPartialResult, only the current session counts; the final text is stored in
        // pendingText, not displayed.
        if (VoiceInputHelper.currentSession != ((AzureSpeechRecognizer) this.target) || TextUtils.isEmpty(str)) {
            return;
        }
        VoiceInputHelper.pendingText = str;
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void setVisible(boolean visible) {
    }

    @Override
    public void setModel(wakeup.WakeupResult model) {
    }

    /**
     * Runs only while the creation is still listed; it records a network error, persists, notifies
     * listeners and schedules another poll, so the creation keeps polling instead of being marked
     * failed.
     */
    @Override
    public void onError2(String errorDetail) {
        app.log.DispatchRunnable holder = (app.log.DispatchRunnable) this.target;
        MusicCreationManager musicCreationManager = (MusicCreationManager) holder.target;
        ArrayList creations = musicCreationManager.creations;
        MusicCreation musicCreation = (MusicCreation) holder.arg;
        if (!creations.contains(musicCreation)) {
            return;
        }
        musicCreation.error = "\u7f51\u7edc\u6ce2\u52a8\uff0c\u6b63\u5728\u91cd\u8bd5";
        musicCreation.errorCode = "NETWORK";
        musicCreation.errorDetail = errorDetail;
        musicCreationManager.saveIndex();
        musicCreationManager.notifyListeners();
        MusicCreationManager.repostStatusPoll(musicCreationManager, musicCreation);
    }

    /**
     * Acts only when the insets differ from the layout's last insets; a top inset above zero
     * sets its status bar background flag, and the view skips drawing only when it has neither an
     * inset nor a background.
     */
    @Override
    public K.WindowInsetsHolder onApplyWindowInsets(View view, K.WindowInsetsHolder insets) {
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        if (!androidx.core.util.ObjectsCompat.equals(coordinatorLayout.getLastWindowInsets(), insets.impl.insets)) {
            CoordinatorInsets.setLastInsets(coordinatorLayout, insets.impl.insets);
            int topInset = insets.systemWindowInsetTop();
            int i = 0;
            boolean hasInset;
            if (topInset > 0) {
                hasInset = true;
            } else {
                hasInset = false;
            }
            CoordinatorInsets.setDrawStatusBarBackground(coordinatorLayout, hasInset);
            coordinatorLayout.setWillNotDraw(!hasInset && coordinatorLayout.getBackground() == null);
            K.WindowInsetsImpl insetsImpl = insets.impl;
            if (!insetsImpl.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (; i < childCount; i++) {
                    View childAt = coordinatorLayout.getChildAt(i);
                    if (ViewCompat.getFitsSystemWindows(childAt) && ((CoordinatorLayout.LayoutParams) childAt.getLayoutParams()).getBehavior() != null && insetsImpl.isConsumed()) {
                        break;
                    }
                }
            }
            // Asks for a new layout whenever the insets change, and the same insets object is
            // returned unconsumed.
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    @Override
    public void onResult(TaggedValue result) {
        C.PrefixLog.debugAppended(new StringBuilder("\u6536\u5230\u56fe\u50cf\u8bc6\u522b\u62cd\u7167\u5b8c\u6210\u901a\u77e5: \u65b9\u5f0f=")
                .append(result.flag).append(", \u5185\u5bb9="), result.text, "DraggableComponent");
        ((com.pelverex.ai.view.VoiceCommandView) this.target).getClass();
    }

    @Override
    public void setLoading(boolean loading) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void onTranslated(String source, String translated, boolean isFinal) {
    }

    @Override
    public void onTimestamp(int progress, int max, long timeMs) {
    }

    @Override
    public void onCancel2() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    @Override
    public void onJsonReceived(JSONObject jSONObject) {
        // Kind 1 delivers a CounterState whose value is "total", or 0 when missing; other kinds
        // deliver the "unread" count, defaulting to 0, to a MessageCenterCallback.
        switch (this.kind) {
            case 1: {
                CounterState unreadSummary = new CounterState();
                unreadSummary.value = jSONObject.optInt("total", 0);
                jSONObject.optInt("system", 0);
                jSONObject.optInt("custom", 0);
                CallbackPoster.deliver((DeviceEventDispatcher) this.target, unreadSummary);
                return;
            }
            default: {
                Integer unread = jSONObject.optInt("unread", 0);
                CallbackPoster.deliver((MessageCenterCallback) this.target, unread);
                return;
            }
        }
    }

    public void onComplete(String message) {
        // Called after leaving a room: kind 4 joins the room from the room-join RoomManager's data,
        // target and entries on the client in store, and other kinds create the room from a
        // RoomManagerCallback.
        switch (this.kind) {
            case 4: {
                Log.d("RoomManager",
                        "\u6210\u529f\u9000\u51fa\u539f\u623f\u95f4\uff0c\u91cd\u65b0\u52a0\u5165\u65b0\u623f\u95f4");
                app.room.RoomManager joinArgs = (app.room.RoomManager) this.target;
                ((RoomHttpClient) joinArgs.store).joinRoom((String) joinArgs.data, (String) joinArgs.target, (RoomCallback) joinArgs.entries);
                return;
            }
            default: {
                Log.d("RoomManager",
                        "\u6210\u529f\u9000\u51fa\u5f53\u524d\u623f\u95f4\uff0c\u91cd\u65b0\u5c1d\u8bd5\u521b\u5efa\u623f\u95f4");
                RoomManagerCallback task = (RoomManagerCallback) this.target;
                RoomHttpClient manager = task.roomManager;
                RoomCallback callback = task.roomCallback;
                manager.createRoom(task.roomName, task.userName, callback);
                return;
            }
        }
    }

    @Override
    public void onError(String message) {
        // Kind 0 reports a login failure, kinds 4 and 5 go ahead with the join or create anyway,
        // kind 6 schedules a recognition restart, and any other kind shows an error in voice
        // input.
        switch (this.kind) {
            case 0: {
                WorkerHolder authTask = (WorkerHolder) this.target;
                ((KefuChatService) authTask.context).logger.error("KefuChatService", "\u8ba4\u8bc1\u5b8c\u5168\u5931\u8d25: " + message);
                Handler mainHandler = ((KefuChatService) authTask.context).mainHandler;
                CustomerServiceHandler handler = (CustomerServiceHandler) authTask.extra;
                // Posted to the service's main handler, so the handler sees the failure on that
                // handler's thread, as CallbackDispatcher kind 4.
                mainHandler.post(new CallbackDispatcher(handler, 4, message));
                return;
            }
            case 4: {
                com.baidu.mapapi.map.f_2.v("\u9000\u51fa\u539f\u623f\u95f4\u5931\u8d25: ", message, "RoomManager");
                app.room.RoomManager joinArgs = (app.room.RoomManager) this.target;
                ((RoomHttpClient) joinArgs.store).joinRoom((String) joinArgs.data, (String) joinArgs.target, (RoomCallback) joinArgs.entries);
                return;
            }
            case 5: {
                Log.e("RoomManager", "\u9000\u51fa\u5f53\u524d\u623f\u95f4\u5931\u8d25: " + message);
                Log.d("RoomManager",
                        "\u9000\u51fa\u5931\u8d25\uff0c\u4ecd\u7136\u5c1d\u8bd5\u91cd\u65b0\u521b\u5efa\u623f\u95f4");
                RoomManagerCallback task = (RoomManagerCallback) this.target;
                RoomHttpClient manager = task.roomManager;
                RoomCallback callback = task.roomCallback;
                manager.createRoom(task.roomName, task.userName, callback);
                return;
            }
            case 6: {
                VoiceWakeForegroundService service = (VoiceWakeForegroundService) this.target;
                HybridSpeechRecognitionManager sharedManager = VoiceWakeForegroundService.sSharedRecognizer;
                service.broadcastEvent("error", message);
                Log.e("VoiceWakeForegroundService", "\u8bed\u97f3\u8bc6\u522b\u9519\u8bef: " + message);
                // No restart while external recording is active or auto restart is off; the error
                // broadcast above has already been sent.
                if (((VoiceWakeForegroundService) this.target).externalRecordingActive) {
                    Log.i("VoiceWakeForegroundService",
                            "\u5916\u90e8\u5f55\u97f3\u6d3b\u52a8\u4e2d\uff0c\u8df3\u8fc7\u81ea\u52a8\u91cd\u542f");
                } else if (((VoiceWakeForegroundService) this.target).autoRestartEnabled) {
                    ((VoiceWakeForegroundService) this.target).getClass();
                    // Messages about permission, found through lowercase "permission" or "denied"
                    // or the two checked phrases, end here without a restart, since retrying would
                    // fail the same way.
                    if (message != null && !message.isEmpty()) {
                        String lowerMessage = message.toLowerCase(Locale.ROOT);
                        if (message.contains("\u6743\u9650") || lowerMessage.contains("permission") || lowerMessage.contains("denied")
                                || lowerMessage.contains("\u8bf7\u6388\u4e88\u9ea6\u514b\u98ce\u6743\u9650")) {
                            Log.w("VoiceWakeForegroundService",
                                    "\u68c0\u6d4b\u5230\u4e0d\u53ef\u6062\u590d\u9519\u8bef\uff0c\u8df3\u8fc7\u81ea\u52a8\u91cd\u542f: "
                                            .concat(message));
                            return;
                        }
                    }
                    VoiceWakeForegroundService retryService = (VoiceWakeForegroundService) this.target;
                    retryService.getClass();
                    long elapsedRealtime = SystemClock.elapsedRealtime();
                    // Errors more than 20s apart start a new retry series
                    if (elapsedRealtime - retryService.lastErrorTime > 20000L) {
                        retryService.restartCount = 0;
                    }
                    // attempt is the count before the increment; the delay is min(6000, attempt ×
                    // 1000 + 1500), so attempt 0 gives 1500 ms, 2 gives 3500 ms and 5 or more
                    // gives 6000 ms.
                    int attempt = retryService.restartCount++;
                    retryService.lastErrorTime = elapsedRealtime;
                    retryService.restartDelayMs = Math.min(6000L, Math.max(0, attempt) * 1000L + 1500L);
                    VoiceWakeForegroundService failingService = (VoiceWakeForegroundService) this.target;
                    // From the third failure in a series restartAfterErrors is called, yet the
                    // restart below is still scheduled.
                    if (failingService.restartCount >= 3) {
                        VoiceWakeForegroundService.restartAfterErrors(failingService);
                    }
                    VoiceWakeForegroundService restartService = (VoiceWakeForegroundService) this.target;
                    // stopRetryPending keeps only one restart pending, so quick repeated errors do
                    // not stack posted runnables.
                    if (!restartService.stopRetryPending) {
                        restartService.stopRetryPending = true;
                        restartService.handler.postDelayed(restartService.stopRetryTask, restartService.restartDelayMs);
                    }
                }
                return;
            }
            default:
                // Only the current session shows errors; a null message gets a default text,
                // messages with the first checked phrase stay as they are, the second phrase and
                // the four connection strings each map to their own text, and everything else gets
                // a generic retry text.
                if (VoiceInputHelper.currentSession == (AzureSpeechRecognizer) this.target) {
                    C.PrefixLog.error("\u8bc6\u522b\u51fa\u9519: ", message, "VoiceInput");
                    if (message == null) {
                        message = "\u8bed\u97f3\u8bc6\u522b\u5931\u8d25\uff0c\u518d\u8bd5\u4e00\u6b21";
                    } else if (!message.contains("\u9ea6\u514b\u98ce\u6743\u9650")) {
                        if (message.contains("\u97f3\u9891\u6e90\u5931\u6548")) {
                            message = "\u9ea6\u514b\u98ce\u88ab\u522b\u7684\u529f\u80fd\u5360\u7740\uff0c\u5148\u5173\u6389\u518d\u8bd5";
                        } else if (!message.contains("Connection failed") && !message.contains("no connection")
                                && !message.contains("Connection refused") && !message.contains("timed out")) {
                            message = "\u6ca1\u542c\u6e05\uff0c\u518d\u6309\u4e00\u6b21\u8bd5\u8bd5";
                        } else {
                            message = "\u8fde\u4e0d\u4e0a\u7f51\uff0c\u68c0\u67e5\u4e0b\u7f51\u7edc\u518d\u8bd5";
                        }
                    }
                    VoiceInputHelper.finishWithMessage(message);
                }
                return;
        }
    }

    /**
     * Handles one poll result; it is ignored, and the id's polling dropped, when the creation was
     * removed or is no longer in progress.
     */
    @Override
    public void onSuccess(Object o) {
        MusicTask result = (MusicTask) o;
        app.log.DispatchRunnable holder = (app.log.DispatchRunnable) this.target;
        MusicCreationManager musicCreationManager = (MusicCreationManager) holder.target;
        ArrayList creations = musicCreationManager.creations;
        MusicCreation musicCreation = (MusicCreation) holder.arg;
        if (creations.contains(musicCreation) && musicCreation.isProcessing()) {
            musicCreation.actualDuration = result.duration;
            musicCreation.resultLyrics = result.lyrics;
            // "success" with an audio URL clears the errors, stops polling and starts the
            // download; "success" without a URL stays "generating" and polls again.
            boolean succeeded = "success".equals(result.status);
            String defaultStage = "generating";
            String empty = "";
            if (succeeded) {
                if (TextUtils.isEmpty(result.audioUrl)) {
                    musicCreation.stage = "generating";
                    musicCreationManager.saveIndex();
                    musicCreationManager.notifyListeners();
                    MusicCreationManager.repostStatusPoll(musicCreationManager, musicCreation);
                } else {
                    musicCreation.audioUrl = result.audioUrl;
                    musicCreation.stage = "downloading";
                    musicCreation.error = "";
                    musicCreation.errorCode = "";
                    musicCreation.errorDetail = "";
                    musicCreationManager.retryTasks.remove(musicCreation.localId);
                    musicCreationManager.saveIndex();
                    musicCreationManager.notifyListeners();
                    musicCreationManager.downloadAudio(musicCreation);
                }
            } else if ("failed".equals(result.status)) {
                musicCreationManager.retryTasks.remove(musicCreation.localId);
                MusicCreationManager.markFailed(musicCreationManager, musicCreation, result.errorCode, result.error, result.errorDetail);
            } else {
                // Any other status copies the stage, falling back to "generating", copies error
                // fields with null turned into "", and schedules another poll.
                musicCreation.stage = !TextUtils.isEmpty(result.stage) ? result.stage : defaultStage;
                String error = result.error;
                musicCreation.error = error == null ? "" : error;
                String errorCode = result.errorCode;
                musicCreation.errorCode = errorCode == null ? "" : errorCode;
                String errorDetail = result.errorDetail;
                musicCreation.errorDetail = errorDetail != null ? errorDetail : empty;
                musicCreationManager.saveIndex();
                musicCreationManager.notifyListeners();
                MusicCreationManager.repostStatusPoll(musicCreationManager, musicCreation);
            }
        } else {
            musicCreationManager.retryTasks.remove(musicCreation.localId);
        }
    }

    /**
     * The response is stored on the service before ResultTask mode 2 is posted to the main
     * handler, so the posted task runs after authResponse is set.
     */
    @Override
    public void onAuthSuccess(KefuAuthResponse response) {
        WorkerHolder authTask = (WorkerHolder) this.target;
        KefuChatService chatService = (KefuChatService) authTask.context;
        chatService.authResponse = response;
        String message = "\u767b\u5f55\u6210\u529f userId=" + response.getUserId();
        chatService.logger.info("KefuChatService", message);
        Handler mainHandler = ((KefuChatService) authTask.context).mainHandler;
        CustomerServiceHandler handler = (CustomerServiceHandler) authTask.extra;
        mainHandler.post(new KefuAuthTask(handler, response, 2));
    }
}
