/*
 * Runs UI actions for BloodLipidActivity, chosen by kind. Kinds 0, 1 and 3 update the status label
 * when it exists, then show a failure toast, a disconnect dialog or a timeout dialog. Kind 2 shows
 * the tongue photo tip, kind 4 opens the camera, and any other kind restarts AI advice. Kind 2
 * creates two more instances of this class, with kinds 4 and 5, and passes them as the tip
 * dialog's actions, so the photo flow comes back through run.
 */
package com.pelverex.ai;

import android.content.pm.PackageManager;
import android.content.Intent;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;

/**
 * 血脂检测页面的界面回调：设备操作失败、设备断开、测量超时的提示，
 * 舌苔拍照提示与拍照，以及重新开始AI建议。
 */
public final class BloodLipidRunnable implements Runnable {
    public final BloodLipidActivity activity;
    public final int kind;

    public BloodLipidRunnable(BloodLipidActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:{
                TextView statusLabel = activity.statusLabel;
                if (statusLabel != null) {
                    statusLabel.setText("检测状态: 设备操作失败，请重试");
                }
                Toast.makeText(activity, "设备操作失败，请检查设备连接后重试", Toast.LENGTH_SHORT).show();
                return;
            }
            case 1:{
                TextView statusLabel = activity.statusLabel;
                if (statusLabel != null) {
                    statusLabel.setText("检测状态: 设备已断开，请重新连接");
                }
                AppUtils.showDisconnectedDialog(activity, "AI体检智诊仪");
                return;
            }
            case 2:{
                BloodLipidActivity host = activity;
                // A selected person is required, because the tongue record lookup and the camera
                // intent are both keyed by personId.
                String id = host.personId;
                if (id == null) {
                    Toast.makeText(host, "请先在首页选择测试人", Toast.LENGTH_SHORT).show();
                    return;
                }
                boolean hasRecord = HexUtil.hasTongueRecord(host, id);
                // Without a stored tongue record the user sees the full shooting guide; otherwise
                // the user sees a shorter note that a new photo is needed.
                String message = !hasRecord
                        ? "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。"
                        : "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。";
                // showPhotoTipDialog decides which of its actions runs kind 4 (take photo) and
                // which runs kind 5 (restart advice).
                AppUtils.showTonguePhotoDialog(host, message, new BloodLipidRunnable(host, 4), new BloodLipidRunnable(host, 5));
                return;
            }
            case 3:{
                TextView statusLabel = activity.statusLabel;
                if (statusLabel != null) {
                    statusLabel.setText("检测状态: 测量超时，请重试");
                }
                AppUtils.showConfirmDialog(activity, "测量超时", "请确认试纸和滴血位置后重试。", "知道了", null, "取消", null);
                return;
            }
            case 4:{
                BloodLipidActivity host = activity;
                if (host.personId == null) {
                    Toast.makeText(host, "请先选择测试人", Toast.LENGTH_SHORT).show();
                    return;
                }
                // 0 is PackageManager.PERMISSION_GRANTED. Only with camera permission is
                // lastResetTime stamped and the camera launched; otherwise photoPickerLauncher is
                // launched with the camera permission string.
                if (host.checkSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    host.lastResetTime = System.currentTimeMillis();
                    Intent cameraIntent = HexUtil.createTongueCameraIntent(host, host.personId);
                    host.cameraLauncher.launch(cameraIntent);
                } else {
                    host.photoPickerLauncher.launch(android.Manifest.permission.CAMERA);
                }
                return;
            }
            default:{
                BloodLipidActivity host = activity;
                // Clearing sessionId first means startAiAdvice runs with no session id set.
                host.sessionId = null;
                host.startAiAdvice();
                return;
            }
        }
    }
}
