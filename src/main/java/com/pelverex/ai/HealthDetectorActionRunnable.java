/*
 * Runs one of nine actions on a HealthDetectorActivity, chosen by the action code, for code that
 * posts it as a Runnable. The actions are: start a camera capture for the selected person, run
 * combined analysis, open device selection, add or pick a person, and jump to a measurement screen
 * once a strip or device type is detected. The jump actions first check isFinishing and
 * isDestroyed, so no screen is started from an activity that is closing. Each jump passes the
 * selected person along through buildPersonIntent.
 */
package com.pelverex.ai;

import android.content.pm.PackageManager;
import android.content.Intent;
import android.widget.Toast;

import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;

public final class HealthDetectorActionRunnable implements Runnable {
    public final int action;
    public final HealthDetectorActivity activity;

    public HealthDetectorActionRunnable(HealthDetectorActivity healthDetectorActivity, int i) {
        this.action = i;
        this.activity = healthDetectorActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        HealthDetectorActivity healthDetectorActivity = this.activity;
        switch (this.action) {
            case 0:
                // A capture needs a selected person; without one only a toast is shown and no
                // state changes.
                if (healthDetectorActivity.selectedPersonId == null) {
                    Toast.makeText(healthDetectorActivity, "请先选择检测人", Toast.LENGTH_SHORT).show();
                    return;
                }
                // bloodDropPending is set before the permission check, so it is still set while
                // the camera permission request is pending.
                healthDetectorActivity.bloodDropPending = true;
                // A result of 0 (PERMISSION_GRANTED) stamps lastUpdateTime and launches the
                // capture intent at once; otherwise the other launcher is handed the CAMERA
                // permission string.
                if (healthDetectorActivity.checkSelfPermission("android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
                    healthDetectorActivity.lastUpdateTime = System.currentTimeMillis();
                    Intent intentM = HexUtil.buildCaptureIntent(healthDetectorActivity, healthDetectorActivity.selectedPersonId);
                    healthDetectorActivity.pairingLauncher.launch(intentM);
                    return;
                }
                healthDetectorActivity.settingsLauncher.launch("android.permission.CAMERA");
                return;
            case 1:
                int i2 = HealthDetectorActivity.DEFAULT_STATE;
                healthDetectorActivity.startCombinedAnalysis(null);
                return;
            case 2:
                int i3 = HealthDetectorActivity.DEFAULT_STATE;
                healthDetectorActivity.getClass();
                AppUtils.openDeviceSelect(healthDetectorActivity);
                return;
            case 3:
                // The add-person dialog is given HealthDetectorCallback with code 5 as its
                // callback.
                AppUtils.showAddEditPersonDialog(healthDetectorActivity, healthDetectorActivity.personRepository, null, true, "检测人", new HealthDetectorCallback(healthDetectorActivity, 5));
                return;
            case 4:
                healthDetectorActivity.showPersonPicker(healthDetectorActivity.personRepository.loadAll());
                return;
            case 5:
                int i4 = HealthDetectorActivity.DEFAULT_STATE;
                if (healthDetectorActivity.isFinishing() || healthDetectorActivity.isDestroyed()) {
                    return;
                }
                Toast.makeText(healthDetectorActivity, "检测到血糖试纸，开始跳转...", Toast.LENGTH_SHORT).show();
                healthDetectorActivity.startActivity(healthDetectorActivity.buildPersonIntent(BloodSugarActivity.class));
                return;
            case 6:
                int i5 = HealthDetectorActivity.DEFAULT_STATE;
                if (healthDetectorActivity.isFinishing() || healthDetectorActivity.isDestroyed()) {
                    return;
                }
                Toast.makeText(healthDetectorActivity, "检测到血酮/尿酸试纸，开始跳转...", Toast.LENGTH_SHORT).show();
                healthDetectorActivity.startActivity(healthDetectorActivity.buildPersonIntent(KetoneUricAcidActivity.class));
                return;
            case 7:
                int i6 = HealthDetectorActivity.DEFAULT_STATE;
                if (healthDetectorActivity.isFinishing() || healthDetectorActivity.isDestroyed()) {
                    return;
                }
                Toast.makeText(healthDetectorActivity, "检测到血压测量，开始跳转...", Toast.LENGTH_SHORT).show();
                healthDetectorActivity.startActivity(healthDetectorActivity.buildPersonIntent(BloodPressureMelnovelActivity.class));
                return;
            // Any code above 7 opens the blood-lipid screen and adds stripInPlace=true, an extra
            // the other jump targets do not receive.
            default:
                int i7 = HealthDetectorActivity.DEFAULT_STATE;
                if (healthDetectorActivity.isFinishing() || healthDetectorActivity.isDestroyed()) {
                    return;
                }
                Toast.makeText(healthDetectorActivity, "检测到血脂试纸，开始跳转...", Toast.LENGTH_SHORT).show();
                Intent intentBuildPersonIntent = healthDetectorActivity.buildPersonIntent(BloodLipidActivity.class);
                intentBuildPersonIntent.putExtra("stripInPlace", true);
                healthDetectorActivity.startActivity(intentBuildPersonIntent);
                return;
        }
    }
}
