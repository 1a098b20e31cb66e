/*
 * One handler class answers many unrelated callback interfaces, and its final errorCode decides
 * how some of them behave. onResult routes incoming WebSocket message maps: invitation responses
 * go to SpeakDoubleActivity, and everything else goes to App. openCodec uses the static
 * createCodec, then configures and starts the codec inside trace sections. checkBluetoothReady
 * separately checks for a Bluetooth adapter and the runtime permissions needed for the device's
 * API level.
 */
package speak;

import android.content.pm.PackageManager;
import app.ecg.EcgSender;

import app.logging.AppLogger;

import app.speech.Checks;

import listener.ResponseListener;

import camera.params.Size2;

import com.pelverex.ai.SpeakDoubleActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.service.PlaybackListener;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.util.CacheItem;
import com.pelverex.ai.util.MatchInterviewPrompts;

import mediacodec.TrackRequest;
import mediacodec.MediaListener;
import codec.Extractor;

import extractor.DecoderListener;
import extractor.DiagnosticInfo;
import extractor.DecoderSurface;

import paying.PermissionChecker;

import selection.ActionListener;
import camera.selector.ComparatorHolder;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.Build;
import android.support.v4.media.session.b_2;
import android.util.Log;

import com.baidu.mapapi.map.f_2;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.internal.ObjectConstructor;

public final class SpeakSocketHandler implements ActionListener, ResponseListener, DecoderListener, ResultListener, PlaybackListener, MediaListener, ObjectConstructor {
    /**
     * Every constructor sets this value. onError stays silent when it is 8, and the no-argument
     * constructor uses 10.
     */
    public final int errorCode;
    public static SpeakSocketHandler instance;

    public SpeakSocketHandler(int code) {
        this.errorCode = code;
    }

    /**
     * The receiver argument is not stored; only code is kept.
     */
    public SpeakSocketHandler(Object receiver, int code) {
        this.errorCode = code;
    }

    public SpeakSocketHandler() {
        this.errorCode = 10;
        // Reading this static array makes MatchInterviewPrompts initialize before the handler is
        // used.
        CacheItem[] prompts = MatchInterviewPrompts.questions;
    }

    public static MediaCodec createCodec(TrackRequest request) throws IOException {
        // getClass() works as a null check here: a null codecInfo throws NullPointerException
        // before any trace section opens.
        request.codecInfo.getClass();
        String codecName = request.codecInfo.name;
        Checks.beginSection("createCodec:" + codecName);
        MediaCodec codec;
        codec = MediaCodec.createByCodecName(codecName);
        Checks.endSection();
        return codec;
    }

    /**
     * Returns false when there is no adapter or when required permissions are missing, and true
     * only when every check passes.
     */
    public static boolean checkBluetoothReady() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            b_2.logDebug("手机不支持Ble");
            return false;
        }
        if (!adapter.isEnabled()) {
            EcgSender.getInstance().getClass();
            Intent enableIntent = new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE").setFlags(268435456);

            return false;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // Below API 31 the location permission is checked in the else branch further down.
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Any result other than 0 (PERMISSION_GRANTED) counts as denied, and both permissions
            // must be granted on API 31 and later.
            if (PermissionChecker.checkSelfPermission(null, "android.permission.BLUETOOTH_SCAN") != PackageManager.PERMISSION_GRANTED ||
                    PermissionChecker.checkSelfPermission(null, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                b_2.logDebug("没有权限 BLUETOOTH_SCAN and BLUETOOTH_CONNECT");
                return false;
            }
        } else {
            // Below API 31, fine location is the only permission checked.
            if (PermissionChecker.checkSelfPermission(null, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                b_2.logDebug("没有权限 ACCESS_FINE_LOCATION");
                return false;
            }
        }
        return true;
    }

    @Override
    public void onProgress(String s) {

        AppLogger.log("对讲页面 - WebSocket连接成功，sessionId: ", s, "SpeakDoubleActivity");
    }

    @Override
    public void onError(String s) {if (this.errorCode == 8) return;
        f_2.v("对讲页面 - WebSocket错误: ", s, "SpeakDoubleActivity");

    }

    @Override
    public void onFinished() {

        Log.d("SpeakDoubleActivity", "对讲页面 - WebSocket连接断开");
    }

    @Override
    public void onStarted() {

        Log.d("SpeakDoubleActivity", "对讲页面 - WebSocket连接关闭");
    }

    @Override
    public void onResult(HashMap map) {

        Log.d("SpeakDoubleActivity", "对讲页面收到WebSocket消息: type=" + map.get("type"));
        int mode = SpeakDoubleActivity.UNSET_VALUE;
        // A type that is not a String throws ClassCastException here. A missing type gives null,
        // which matches no branch and is forwarded.
        String type = (String) map.get("type");
        Object data = map.get("data");

        Log.d("SpeakDoubleActivity", "handleReceivedMessage: type=" + type);

        if ("room_invitation_response".equals(type)) {
            SpeakDoubleActivity.handleSpeakInviteResponse(map);
        } else if ("message".equals(type) && data instanceof Map) {
            Map dataMap = (Map) data;
            Object nestedData = dataMap.get("data");
            if (nestedData instanceof Map) {
                Map nestedMap = (Map) nestedData;
                // A messageType that is not a String throws ClassCastException. A missing one
                // fails the match.
                if ("room_invitation_response".equals((String) nestedMap.get("messageType"))) {
                    SpeakDoubleActivity.handleSpeakInviteResponse(nestedMap);
                    // Returning here stops the invitation response from also reaching App.
                    return;
                }
            }
            // Message frames whose nested data is missing or is not an invitation response are
            // forwarded as the whole outer map.
            App.getInstance().forwardWebSocketMessage(map);
        } else {
            App.getInstance().forwardWebSocketMessage(map);
        }
    }

    @Override
    public void onDataResponse(int code, float data, HashMap map) {}

    private void logStatus(String s) {}

    @Override
    public void onSuccess(Object object) {
        // Any object that is not an Integer throws ClassCastException here, while null passes.
        Integer result = (Integer) object;
    }

    @Override
    public Object construct() {
        return new com.google.gson.internal.LinkedTreeMap();
    }

    @Override
    public Object selectMinimum(Object collection) {
        Collection col = (Collection) collection;
        // An empty collection returns null, because Collections.min would throw
        // NoSuchElementException. Otherwise ComparatorHolder.INSTANCE picks the minimum, and the
        // cast means elements of another type fail.
        return col.isEmpty() ? null : Collections.min(col, ComparatorHolder.INSTANCE);
    }

    @Override
    public void finishInput() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setSeekMapListener(DiagnosticInfo diagnosticInfo) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Extractor openCodec(TrackRequest request) throws IOException {
        MediaCodec codec = null;
        try {
            codec = createCodec(request);
            Checks.beginSection("configureCodec");
            // Flag 0 leaves CONFIGURE_FLAG_ENCODE unset, so the codec is configured as a decoder.
            codec.configure(request.format, request.surface, request.crypto, 0);
            Checks.endSection();
            Checks.beginSection("startCodec");
            codec.start();
            Checks.endSection();
            return new WorkerHolder(codec);
        }
        catch (IOException | RuntimeException e) {
            // If configure or start fails, the codec is released so it does not keep its
            // resources. If creation failed, codec is still null and nothing is released. Either
            // way the original exception is rethrown.
            if (codec != null) {
                codec.release();
            }
            throw e;
        }
    }

    @Override
    public DecoderSurface track(int transactionId, int callback) {
        throw new UnsupportedOperationException();
    }
}
