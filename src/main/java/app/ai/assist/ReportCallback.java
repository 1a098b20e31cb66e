/*
 * Puts media-codec queries, profile-installer result logging, a one-line profile reader and
 * report-response checks on one object; kind only chooses the map type construct() returns. Codec
 * lookups go straight to the platform MediaCodecList. The report callbacks judge an upload by the
 * JSON code field of the reply. Install results are mapped from integer codes to names and logged
 * at error or debug level. A static helper rejects camera parameters the opened camera does not
 * list as supported.
 */
package app.ai.assist;

import AppLog.AppLogger;

import camera.params.CameraOptions;
import camera.params.CameraParameter;

import app.speech.Util2;

import decoder.Decoder;
import decoder.DecoderListener;
import decoder.DecoderSurface;
import decoder.DiagnosticInfo;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.ResultCallback;
import com.pelverex.ai.service.ListCallback;
import com.pelverex.ai.util.JsonCallback;

import codec.MediaLoader;

import profile.DiagnosticsCallback;

import upstream.ProfileCallback;
import upstream.SourceInputStream;

import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import com.google.gson.internal.ObjectConstructor;

import org.json.JSONObject;

public class ReportCallback implements DecoderListener, DiagnosticsCallback, ResultCallback, ListCallback, JsonCallback, MediaLoader, ObjectConstructor, ProfileCallback {
    /**
     * Set by the constructor; read only by construct.
     */
    public final int kind;

    @Override
    public MediaCodecInfo getCodecInfo(int index) {
        // index must lie between 0 and codecCount() minus one, as MediaCodecList requires.
        return MediaCodecList.getCodecInfoAt(index);
    }

    @Override
    public boolean supportsCodec(String name, MediaCodecInfo.CodecCapabilities capabilities) {
        // Always false, so this check reports no codec as supported.
        return false;
    }

    @Override
    public void onInstallResult(int code, Serializable details) {
        String message;
        // Each code maps to its constant name; any code not listed logs an empty message.
        switch (code) {
            case 6: message = "RESULT_BASELINE_PROFILE_NOT_FOUND"; break;
            case 7: message = "RESULT_IO_EXCEPTION"; break;
            case 8: message = "RESULT_PARSE_EXCEPTION"; break;
            case 1: message = "RESULT_INSTALL_SUCCESS"; break;
            case 10: message = "RESULT_INSTALL_SKIP_FILE_SUCCESS"; break;
            case 11: message = "RESULT_DELETE_SKIP_FILE_SUCCESS"; break;
            case 2: message = "RESULT_ALREADY_INSTALLED"; break;
            case 3: message = "RESULT_UNSUPPORTED_ART_VERSION"; break;
            case 4: message = "RESULT_NOT_WRITABLE"; break;
            case 5: message = "RESULT_DESIRED_FORMAT_UNSUPPORTED"; break;
            default: message = ""; break;
        }
        // Only codes 6, 7 and 8 are logged as errors, and details is cast to Throwable for them,
        // so details must then be a Throwable or null.
        if (code == 6 || code == 7 || code == 8) {
            Log.e("ProfileInstaller", message, (Throwable) details);
        } else {
            Log.d("ProfileInstaller", message);
        }
    }

    @Override
    public Object readProfile(Uri profileLocation, SourceInputStream inputStream) throws IOException {
        // Only the first line of the stream is read and passed to Util2.parseDateTime; an empty
        // stream hands the parser a null line.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        return Util2.parseDateTime(reader.readLine());
    }

    public Signature[] getSignatures(PackageManager packageManager, String packageName) throws PackageManager.NameNotFoundException {
        // The signatures field is filled only when the flags request signatures; an unknown
        // package throws NameNotFoundException.
        return packageManager.getPackageInfo(packageName, 64).signatures;
    }

    @Override
    public void onError(String s) {
        f_2.v("加载房间成员失败: ", s, "SpeakDoubleActivity");
    }

    @Override
    public void onResult(ArrayList list) {
        // list must not be null, since its size goes into the log line.
        Log.d("SpeakDoubleActivity", "房间成员加载成功，共 " + list.size() + " 人");
    }

    @Override
    public void onResult(String ssid, String info) {
        AppLogger.info("实时录像准备: 收到AP信息回调，SSID=", ssid, "MainActivity");
    }

    @Override
    public void onStart() {
    }

    @Override
    public void logCompressed() {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED");
    }

    @Override
    public void onDiagnosticInfo(DiagnosticInfo info) {
    }

    // 按 kind 创建对应的容器实例
    @Override
    public Object construct() {
        // Every kind except 12 gets a ConcurrentSkipListMap; kind 12 gets a LinkedHashMap.
        switch (this.kind) {
            default:
            case 3:
                return new ConcurrentSkipListMap();
            case 12:
                return new LinkedHashMap();
        }
    }

    @Override
    public int codecCount() {
        return MediaCodecList.getCodecCount();
    }

    @Override
    public boolean isSecurePlayback(String codecName, String mimeType, MediaCodecInfo.CodecCapabilities capabilities) {
        // True only for the exact pair "secure-playback" and "video/avc"; codecName is compared as
        // a feature string, and capabilities is not consulted.
        return "secure-playback".equals(codecName) && "video/avc".equals(mimeType);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public DecoderSurface createSurface(int width, int height) {
        // width and height are ignored; every call returns a new Decoder.
        return new Decoder();
    }

    @Override
    public void onText(String response) {
        // A null or empty response, a reply that fails to parse, and any code other than "0" all
        // count as failure. optString turns a numeric code into text, so {"code":0} and
        // {"code":"0"} both succeed, while {"code":1} is logged as a platform failure.
        boolean isSuccess = false;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONObject json = new JSONObject(response);
                isSuccess = "0".equals(json.optString("code", ""));
            } catch (Exception e) {
                isSuccess = false;
            }
        }
        if (isSuccess) {
            AppLogger.info("上报成功: ", response, "UserProfileReporter");
        } else {
            AppLogger.warn("上报失败(平台返回): ", response, "UserProfileReporter");
        }
    }

    @Override
    public void onPartialText(String error) {
        AppLogger.warn("上报失败: ", error, "UserProfileReporter");
    }


    public static void checkCameraOption(CameraOptions option, CameraParameter cameraParameter) {
        // Throws when the supported map has no entry for this parameter; the message names the
        // parameter in lower case.
        if (option.supported.get(cameraParameter) == null) {
            throw new IllegalArgumentException("Opened camera does not support the selected " + cameraParameter.name().toLowerCase() + " options.");
        }
    }

    public ReportCallback(int i) {
        kind = i;
    }
}
