/*
 * Holds one of several unrelated roles, picked by the constructor, and reuses state, lock, handler
 * and listeners differently in each. One role is an ECG pipeline that logs packets, decodes their
 * payloads and passes samples to a filter thread. Another watches connectivity broadcasts and
 * notifies weakly held IntCallbacks when the state changes. A third is an image-recognition
 * callback for a VoiceCommandView that retries transient errors, and a fourth forwards upgrade
 * progress when invoked. getInstance lazily builds the connectivity role and getSharedInstance
 * builds an instance whose handler is a map.
 */
package app.speech;

import app.buffer.IndexBuffer;
import app.callback.IntCallback;
import app.dispatch2.MultiCallback;
import app.config.WordProgress;
import app.logging.AppLogger;
import app.logging.Callback2;
import app.protocol.MessageBean;
import app.receiver.DispatchingReceiver;
import app.recognition.ImageRecognitionCallback;
import app.room.FontFamilyResult;
import app.signal.SampleBuffers;
import app.signal.SignalFilter;
import app.signal.SignalWindow;

import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.BackgroundTask;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.service.UiDispatchTask;
import com.pelverex.ai.view.VoiceCommandView;

import ecg.EcgFilterHandler;
import icdevice.UpgradeStatus;
import measure.BleCommandListener;
import icinfo.BleDevice2;

import PostCallbacks.LikeCallback;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RecognitionManager implements ImageRecognitionCallback, com.pelverex.ai.service.TextCallback2, Callback2 {
    /**
     * Connectivity-role singleton created by getInstance.
     */
    public static RecognitionManager instance;
    public static RecognitionManager sharedInstance;
    /**
     * A network or ECG state, a retry attempt count, or an upgrade value, depending on the
     * constructor.
     */
    public int state;
    /**
     * The monitor for state in the connectivity role, otherwise the BleCommandListener,
     * VoiceCommandView or UpgradeStatus.
     */
    public Object lock;
    /**
     * A main-thread Handler, the EcgFilterHandler, a request string, a HashMap or an ICBleBridge.
     */
    public Object handler;
    /**
     * Weak IntCallback references, a FontFamilyResult for logging ECG packets, a second request
     * string, or a BleDevice.
     */
    public Object listeners;
    /**
     * Shared instance: the service UUIDs a scanned device must advertise to be reported.
     */
    public ArrayList whiteList = new ArrayList();

    /**
     * ECG role. It builds the filter handler with a 25-value signal window and a 128-sample filter
     * over a 250-sample queue, then drives that handler from its own thread.
     */
    public RecognitionManager(int state, BleCommandListener ecgDataListener) {
        this.state = state;
        this.lock = ecgDataListener;
        EcgFilterHandler ecgFilterHandler = new EcgFilterHandler();
        ecgFilterHandler.target = this;
        ecgFilterHandler.scale = new WordProgress();
        ecgFilterHandler.warmingUp = true;
        MultiCallback multiCallback = new MultiCallback(13);
        SignalWindow signalWindow = new SignalWindow();
        signalWindow.values = new float[25];
        signalWindow.filled = true;
        multiCallback.primary = signalWindow;
        SignalFilter signalFilter = new SignalFilter();
        signalFilter.processIndex = 64;
        signalFilter.inputIndex = 125;
        signalFilter.averages = new float[128];
        signalFilter.residuals = new float[128];
        signalFilter.smoothed = new float[128];
        signalFilter.weighted = new float[128];
        signalFilter.amplitudes = new LikeCallback(250);
        multiCallback.secondary = signalFilter;
        ecgFilterHandler.filterChain = multiCallback;
        ecgFilterHandler.bandState = new SampleBuffers();
        androidx.emoji2.text.SampleWindow windowBuffer = new androidx.emoji2.text.SampleWindow();
        windowBuffer.pending = new float[500];
        windowBuffer.history = new float[2500];
        IndexBuffer indexBuffer = new IndexBuffer();
        indexBuffer.indices = new int[2500];
        indexBuffer.ready = true;
        windowBuffer.analyzer = indexBuffer;
        ecgFilterHandler.windowBuffer = windowBuffer;
        HandlerThread handlerThread = new HandlerThread("TAG");
        // The HandlerThread is started before getLooper, which returns null for a thread that has
        // not started.
        handlerThread.start();
        ecgFilterHandler.handler = new Handler(handlerThread.getLooper(), ecgFilterHandler);
        this.handler = ecgFilterHandler;
    }

    /**
     * Connectivity role, starting at state 0 with no listeners and registered for
     * connectivity-change broadcasts on the given context.
     */
    public RecognitionManager(Context context) {
        this.handler = new Handler(Looper.getMainLooper());
        this.listeners = new CopyOnWriteArrayList<>();
        this.lock = new Object();
        this.state = 0;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(new DispatchingReceiver(this, 1), intentFilter);
    }

    /**
     * Recognition-retry role; state is the number of attempts already made.
     */
    public RecognitionManager(VoiceCommandView voiceCommandView, String str, int i, String str2) {
        this.lock = voiceCommandView;
        this.handler = str;
        this.state = i;
        this.listeners = str2;
    }

    public RecognitionManager() {
    }

    /**
     * Compare and set happen under the lock, and listeners are called outside it. Repeating the
     * current value returns early; at state 5, notifying 10 calls every live callback with 10, and
     * notifying 10 again does nothing.
     */
    public static void notifyState(RecognitionManager recognitionManager, int i) {
        synchronized (recognitionManager.lock) {
            if (recognitionManager.state == i) {
                return;
            }
            recognitionManager.state = i;
        }
        // The copy-on-write iterator walks a snapshot, so removing cleared references during the
        // loop is allowed and each live callback is visited once.
        Iterator it = ((CopyOnWriteArrayList) recognitionManager.listeners).iterator();
        while (it.hasNext()) {
            Reference reference = (WeakReference) it.next();
            IntCallback intCallback = (IntCallback) reference.get();
            if (intCallback != null) {
                intCallback.onChanged(i);
                continue;
            }
            ((CopyOnWriteArrayList) recognitionManager.listeners).remove(reference);
        }
    }

    public static synchronized RecognitionManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecognitionManager(context);
        }
        return instance;
    }

    /**
     * Built once with state 1 and a HashMap as its handler.
     */
    public static RecognitionManager getSharedInstance() {
        synchronized (Integer.valueOf(1)) {
            if (sharedInstance == null) {
                RecognitionManager recognitionManager = new RecognitionManager();
                recognitionManager.state = 1;
                new HashSet<>();
                recognitionManager.handler = new HashMap<>();
                sharedInstance = recognitionManager;
            }
        }
        return sharedInstance;
    }

    @Override
    public void onResult(String str) {
        AppLogger.logConcat("图像识别开始: ", str, "DraggableComponent");
    }

    @Override
    public void onError(String message) {
        com.baidu.mapapi.map.f_2.v("图像识别失败: ", message, "DraggableComponent");
        VoiceCommandView voiceCommandView = (VoiceCommandView) this.lock;
        int attempt = this.state;
        // Attempts 0 and 1 may retry. Once the count reaches 2 the error goes straight to
        // ServiceTask.
        if (attempt < 2) {
            if (message != null && !message.isEmpty()) {
                String lower = message.toLowerCase();
                // 连接类瞬时错误时自动重试
                if ((lower.contains("connection reset") || lower.contains("connection") || lower.contains("timeout")
                        || lower.contains("timed out") || lower.contains("reset")) && !voiceCommandView.eyeOn) {
                    Log.w("DraggableComponent",
                            "识别瞬时失败，自动重试 " + (attempt + 1) + "/2: " + message);
                    voiceCommandView.post(new BackgroundTask(this, (String) this.handler, (String) this.listeners, attempt, 2));
                    return;
                }
            }
        }
        // A null or empty message, a non-matching message, a cancelled view or too many attempts
        // all end here.
        voiceCommandView.post(new ServiceTask(this, 7, message));
    }

    @Override
    public void onError4(String message) {
        onError(message);
    }

    @Override
    public void onPartial(String str) {
        Log.d("DraggableComponent", "图像识别完成: ".concat(str));
        View voiceCommandView = (VoiceCommandView) this.lock;
        // Posts the result with the request string to the view's thread rather than handling it on
        // the callback thread.
        voiceCommandView.post(new UiDispatchTask(9, this, (String) this.handler, str));
    }

    public void onEcgData(MessageBean messageBean) {
        EcgFilterHandler ecgFilterHandler = (EcgFilterHandler) this.handler;
        int currentState = this.state;
        // States 0 and 3 create the packet log on first use with maxSeq -1; only state 0 also
        // writes the packet and tracks the highest sequence seen.
        if (currentState == 0 || currentState == 3) {
            if ((FontFamilyResult) this.listeners == null) {
                FontFamilyResult fontFamilyResult = new FontFamilyResult();
                fontFamilyResult.maxSeq = -1;
                this.listeners = fontFamilyResult;
            }
            if (currentState == 0) {
                FontFamilyResult fontFamilyResult2 = (FontFamilyResult) this.listeners;
                try {
                    fontFamilyResult2.ensureOpen();
                    fontFamilyResult2.maxSeq = Math.max(fontFamilyResult2.maxSeq, messageBean.seq);
                    ObjectOutputStream output = (ObjectOutputStream) fontFamilyResult2.output;
                    output.writeObject(messageBean);
                } catch (IOException e) {
                    // A write failure is printed and the payload is still decoded.
                    e.printStackTrace();
                }
            }
        }
        // The little-endian header is 11 bytes: lead byte, status, one skipped byte, one skipped
        // short, the readback short and one skipped int. It is followed by 125 shorts, so a full
        // payload is 261 bytes.
        ByteBuffer order = ByteBuffer.wrap(messageBean.payload).order(ByteOrder.LITTLE_ENDIAN);
        try {
            // The mask reads the lead byte as 0 to 255 instead of a signed value.
            int leadByte = order.get() & 255;
            byte status = order.get();
            order.get();
            order.getShort();
            short readbackValue = order.getShort();
            order.getInt();
            int windowSize = ecgFilterHandler.windowBuffer.lastResult;
            ((BleCommandListener) this.lock).onNoEcgData(messageBean.seq / 2, leadByte, status, windowSize, readbackValue);
            float[] samples = new float[125];
            for (int i = 0; i < 125; i++) {
                // Samples are raw 16-bit values widened to float without scaling.
                samples[i] = order.getShort();
            }
            int seq = messageBean.seq;
            Handler targetHandler = ecgFilterHandler.handler;
            // Message 0 carries the sequence in both arg1 and arg2, with the sample array as its
            // object, to the filter thread.
            targetHandler.obtainMessage(0, seq, seq, samples).sendToTarget();
        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    public int getState() {
        // Reads state under the same monitor that notifyState writes it with.
        synchronized (this.lock) {
            return this.state;
        }
    }

    /**
     * Upgrade-progress role: passes the device, the status and state as the percent to the bridge.
     */
    @Override
    public void invoke() {
        ((ICBleBridge) this.handler).onReceiveUpgradePercent((BleDevice2) this.listeners, (UpgradeStatus) this.lock, this.state);
    }
}
