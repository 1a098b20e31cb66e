/*
 * Routes HTTP, media and profile callbacks to log lines or fixed answers. kind decides which
 * screen's messages onText and onPartialText write and which container construct() creates. The
 * one non-trivial path is createCodecAdapter, which picks an asynchronous adapter or a
 * socket-handler codec by platform SDK level.
 */
package app.ai.assist;

import AppLog.AppLogger;

import android.util.Log;

import app.speech.Checks;
import app.speech.TrackTypes;
import app.speech.Util2;

import codec.Extractor;
import codec.MediaListener;
import codec.TrackRequest;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.PlaybackCallback2;
import com.pelverex.ai.util.HttpCallback;
import com.pelverex.ai.util.JsonCallback;

import decoder.DecoderCallback;

import events.ErrorListener;

import app.calibrate.TakePicFragment;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.TreeMap;

import com.google.gson.internal.ObjectConstructor;

import profile.DiagnosticsCallback;

import speak.SpeakSocketHandler;

import stream.StreamListener;

public final class ActionCallback implements ErrorListener, DecoderCallback, DiagnosticsCallback, HttpCallback, PlaybackCallback2, JsonCallback, MediaListener, ObjectConstructor, StreamListener {
    /**
     * Set once by the constructor; read only by onText, onPartialText and construct.
     */
    public final int kind;

    public ActionCallback(int i) {
        kind = i;
    }

    @Override
    public void onText(String response) {
        // Kind 8 logs an address-deletion response, kind 9 a room-leave success, and every other
        // kind a device report success.
        switch (this.kind) {
            case 8:
                AppLogger.info("删除地址响应: ", response, "AddressActivity");
                break;
            case 9:
                Log.d("SimultaneousInterpretationActivity", "离开房间成功");
                break;
            default:
                AppLogger.info("上报成功: ", response, "UserDeviceReporter");
                break;
        }
    }

    @Override
    public void onPartialText(String error) {
        // Unlike onText, kind 9 has no case of its own here, so it logs the device report failure.
        switch (this.kind) {
            default:
                AppLogger.warn("上报失败: ", error, "UserDeviceReporter");
                break;
            case 8:
                f_2.v("删除地址失败: ", error, "AddressActivity");
                break;
        }
    }


    // 按 kind 创建对应的容器实例
    @Override
    public Object construct() {
        // Every kind except 12 gets an ArrayList; kind 12 gets a TreeMap.
        switch (this.kind) {
            default:
            case 3:
                return new ArrayList();
            case 12:
                return new TreeMap();
        }
    }

    @Override
    public void onError(String errorMessage) {
        // Logs a room-leave failure whatever the kind.
        f_2.v("离开房间失败: ", errorMessage, "SimultaneousInterpretationActivity");
    }

    @Override
    public long peekLong() {
        // Both peeks always throw, so callers see this object as holding no values.
        throw new NoSuchElementException();
    }

    @Override
    public long peekValue() {
        throw new NoSuchElementException();
    }



    @Override
    public void onEvent(TakePicFragment videoSize) {
    }

    @Override
    public void onInstallResult(int miscInfo, Serializable miscObject) {
    }

    @Override
    public void start() {
    }

    @Override
    public void logCompressed() {
    }

    @Override
    public long identity(long timeUs) {
        // Returns the timestamp unchanged, in microseconds both in and out.
        return timeUs;
    }

    @Override
    public boolean next() {
        return false;
    }

    @Override
    public Extractor createCodecAdapter(TrackRequest configuration) throws IOException {
        int i = Util2.SDK_INT;
        // Only SDK level 31 or later reaches the asynchronous branch. The track type comes from
        // the format's sample MIME type and is logged before the adapter is built.
        if (i >= 23 && i >= 31) {
            int trackType = TrackTypes.getTrackType(configuration.format.sampleMimeType);
            Checks.warn("DMCodecAdapterFactory", "Creating an asynchronous MediaCodec adapter for track type " + Util2.getTrackTypeString(trackType));
            return new DispatchingCallback(trackType).createCodecAdapter(configuration);
        }
        // All earlier SDK levels open the codec through a SpeakSocketHandler of kind 11.
        return new SpeakSocketHandler(11).openCodec(configuration);
    }
}
