/*
 * The KangYun test-strip camera screen. It hosts the scanning fragment (TakePicFragment); when a
 * strip image is captured it switches to the image fragment (Base64PicFragment) that sends the
 * picture off, and state 4 ends the scan. `dialog` is the one message dialog the screen may show.
 */
package com.kangyun.camera.ui.activity;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.pelverex.ai.R;

import app.calibrate.Base64PicFragment;
import app.calibrate.TakePicFragment;

public class KangYunUI extends AppCompatActivity {
    public static final int STATE_SCAN = 1;
    public static final int STATE_IMAGE = 2;
    public static final int STATE_FINISHED = 4;

    /** 拍照识别功能开关 */
    public static boolean enabled = true;

    public Dialog dialog;
    /** 识别结果的接收者（由启动方设置） */
    public Object listener;
    public int state;
    private String pendingImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kysdk_activity_camera);
        if (savedInstanceState == null) {
            updateState(STATE_SCAN);
        }
    }

    /** 拍到试纸图像（Base64）后转到图像页处理 */
    public void submitImage(String base64Image) {
        pendingImage = base64Image;
        runOnUiThread(() -> updateState(STATE_IMAGE));
    }

    public void updateState(int newState) {
        state = newState;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Fragment fragment;
        switch (newState) {
            case STATE_SCAN:
                fragment = new TakePicFragment();
                // TakePicFragment reads its arguments when its view is made
                fragment.setArguments(new Bundle());
                break;
            case STATE_IMAGE:
                Base64PicFragment picFragment = new Base64PicFragment();
                Bundle args = new Bundle();
                args.putString("base64Image", pendingImage);
                picFragment.setArguments(args);
                fragment = picFragment;
                break;
            case STATE_FINISHED:
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                dialog = null;
                finish();
                return;
            default:
                return;
        }
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.kysdk_fragment_container, fragment)
                .commitAllowingStateLoss();
    }

    @Override
    protected void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        super.onDestroy();
    }
}
