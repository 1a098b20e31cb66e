/*
 * Click handler for the photo translation screen; the type code given at construction decides the
 * action, so one class serves several buttons. It reads and writes the activity's pending text and
 * its text and status views directly, and leaves speech and playback to the activity's own
 * methods. Type 5 checks the BLE link before telling the glasses to take a picture, and the
 * default type opens the system image picker. The results of both come back later through the
 * activity, not through this class.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.TextHelpers;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.DeviceConnectHandler;

import sytafen.retrofit2.MultiCallbackHolder;

public final class PhotoClickListener implements View.OnClickListener {

    public final PhotoTranslateActivity activity;

    public final int type;

    public PhotoClickListener(PhotoTranslateActivity photoTranslateActivity, int i) {
        this.type = i;
        this.activity = photoTranslateActivity;
    }

    @Override
    public final void onClick(View v) {
        PhotoTranslateActivity photoTranslateActivity = this.activity;
        switch (this.type) {
            case 0:
                // Null or blank pending text means nothing has been recognized yet. The user is
                // asked to take or pick a photo first, and nothing is spoken.
                if (photoTranslateActivity.pendingText == null || photoTranslateActivity.pendingText.trim().isEmpty()) {
                    Toast.makeText(photoTranslateActivity, "请先拍照或选图，识别到文字后再翻译", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // The pending text is shown as the translation unchanged and read aloud with
                    // the "cn" language code.
                    photoTranslateActivity.translatedTextView.setText(photoTranslateActivity.pendingText);
                    photoTranslateActivity.speakText(photoTranslateActivity.pendingText, "cn");
                    break;
                }
            case 1:
                photoTranslateActivity.speakTextView(photoTranslateActivity.recognizedTextView, photoTranslateActivity.languageCode);
                break;
            // Types 2 and 4 run the same step.
            case 2:
                photoTranslateActivity.stopPlayback();
                break;
            case 3:
                photoTranslateActivity.speakTextView(photoTranslateActivity.translatedTextView, "cn");
                break;
            case 4:
                photoTranslateActivity.stopPlayback();
                break;
            case 5:
                // z starts true and is cleared by any failed readiness check. An exception thrown
                // during the check also counts as not ready and is logged instead of propagating.
                boolean z = true;
                try {
                    BleConnectionManager bleConnectionManager = App.getInstance().getBleConnectionManager();
                    // All four must hold: the manager exists, refreshConnectionState returns true,
                    // isReady is true and a write characteristic is present. The refresh runs
                    // before isReady is read because of short-circuit order.
                    if (bleConnectionManager == null || !bleConnectionManager.refreshConnectionState() || !bleConnectionManager.isReady() || App.getInstance().getWriteCharacteristic() == null) {
                        z = false;
                    }
                } catch (Exception e) {
                    TextHelpers.m(e, new StringBuilder("检查蓝牙就绪失败: "), "PhotoTranslateActivity");
                    z = false;
                }
                // When the glasses are not ready, the screen only reports it and returns without
                // sending a command.
                if (!z) {
                    Toast.makeText(photoTranslateActivity, "AI眼镜未连接，无法拍照", Toast.LENGTH_SHORT).show();
                    if (photoTranslateActivity.statusTextView != null) {
                        photoTranslateActivity.statusTextView.setText("请先连接AI眼镜");
                    }
                    return;
                } else {
                    if (photoTranslateActivity.statusTextView != null) {
                        photoTranslateActivity.statusTextView.setText("正在拍照，请稍候…");
                    }
                    if (photoTranslateActivity.recognizedTextView != null) {
                        photoTranslateActivity.recognizedTextView.setText("");
                    }
                    if (photoTranslateActivity.translatedTextView != null) {
                        photoTranslateActivity.translatedTextView.setText("识别中…");
                    }
                    // The order is release, assign a new connector, start capture, then send the
                    // command, so the receiving side is set up before the glasses are asked to
                    // take the picture.
                    DeviceConnectHandler deviceConnectHandler = DeviceConnectHandler.getInstance();
                    deviceConnectHandler.release();
                    deviceConnectHandler.delegate = new MultiCallbackHolder(photoTranslateActivity, false, deviceConnectHandler, 24);
                    deviceConnectHandler.startCapture();
                    BleCommandSender.startImageRecognition();
                    Log.d("PhotoTranslateActivity", "已发送AI眼镜拍照命令，等待图片接收...");
                    return;
                }
            default:
                try {
                    Intent intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? new Intent("android.provider.action.PICK_IMAGES") : new Intent("android.intent.action.GET_CONTENT");
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        intent.setType("image/*");
                    }
                    intent.addCategory("android.intent.category.OPENABLE");
                    // Request code 2002 identifies this pick when the result returns to the
                    // activity.
                    photoTranslateActivity.startActivityForResult(intent, 2002);
                    break;
                } catch (Exception e2) {
                    // If launching the picker throws, for example because no app handles the
                    // intent, the error is logged and a toast is shown instead of crashing.
                    f_2.u(e2, new StringBuilder("调起相册失败: "), "PhotoTranslateActivity", e2);
                    Toast.makeText(photoTranslateActivity, "调起相册失败", Toast.LENGTH_SHORT).show();
                    break;
                }
        }
    }
}
