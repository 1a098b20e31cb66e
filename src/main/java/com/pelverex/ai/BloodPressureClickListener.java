/*
 * Dispatches taps on the blood-pressure screen's buttons to one of several behaviours, chosen by
 * the action code fixed at construction, so one listener class serves many views. Each branch
 * reads or changes state held on the shared BloodPressureActivity, such as the current advice
 * text, the selected person's fields, the connection state and the voice flag. It then calls back
 * into that activity or its AiAdviceSpeechHelper. Branches that need a selected person or
 * non-empty advice check for it first and show a short toast instead of acting.
 */
package com.pelverex.ai;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.AiAdviceSpeechHelper;

import java.util.UUID;

import refreshReviews.MessageCodeMapper;

public final class BloodPressureClickListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value other than 0 to 9 falls to the default branch,
     * which copies the advice to the clipboard.
     */
    public final int action;
    public final BloodPressureActivity activity;

    public BloodPressureClickListener(BloodPressureActivity bloodPressureActivity, int i) {
        this.action = i;
        this.activity = bloodPressureActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            // Opens device selection with extra intent flags, then finishes this activity so the
            // blood-pressure screen does not remain behind it.
            case 0:
                UUID uuid = BloodPressureActivity.SERVICE_UUID;
                BloodPressureActivity bloodPressureActivity = this.activity;
                bloodPressureActivity.getClass();
                Intent intent = new Intent(bloodPressureActivity, (Class<?>) DeviceSelectActivity.class);
                intent.setFlags(603979776);
                bloodPressureActivity.startActivity(intent);
                bloodPressureActivity.finish();
                break;
            case 1:
                BloodPressureActivity bloodPressureActivity2 = this.activity;
                // TextUtils.isEmpty treats both null and "" as empty, so either gives a "nothing
                // to share" toast rather than an empty share sheet.
                if (TextUtils.isEmpty(bloodPressureActivity2.currentAdvice)) {
                    Toast.makeText(bloodPressureActivity2, "暂无可分享内容", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // A plain-text ACTION_SEND is wrapped in a chooser, so the user picks the
                    // target app on every share.
                    Intent intent2 = new Intent("android.intent.action.SEND");
                    intent2.setType("text/plain");
                    intent2.putExtra("android.intent.extra.TEXT", bloodPressureActivity2.currentAdvice);
                    bloodPressureActivity2.startActivity(Intent.createChooser(intent2, "分享AI问诊结果"));
                    break;
                }
            case 2:
                UUID uuid2 = BloodPressureActivity.SERVICE_UUID;
                BloodPressureActivity bloodPressureActivity3 = this.activity;
                bloodPressureActivity3.getClass();
                Intent intent3 = new Intent(bloodPressureActivity3, (Class<?>) InstructionListActivity.class);
                // The key extra is a fixed percent-encoded string handed to
                // InstructionListActivity unchanged.
                intent3.putExtra("extra_keyvalue", "%E8%A1%80%E5%8E%8B%E8%AE%A1");
                bloodPressureActivity3.startActivity(intent3);
                break;
            case 3:
                UUID uuid3 = BloodPressureActivity.SERVICE_UUID;
                this.activity.showPersonPicker();
                break;
            case 4:
                BloodPressureActivity bloodPressureActivity4 = this.activity;
                // History is kept per person, so a null personId stops here with a "select a
                // tester first" toast.
                if (bloodPressureActivity4.personId == null) {
                    Toast.makeText(bloodPressureActivity4, "请先选择测试人", Toast.LENGTH_SHORT).show();
                    break;
                } else {
                    // All six person fields travel as extras under the keys HealthHistoryActivity
                    // reads back; there, missing age, height and weight default to 0 and are left
                    // out of its title.
                    Intent intent4 = new Intent(bloodPressureActivity4, (Class<?>) HealthHistoryActivity.class);
                    intent4.putExtra("selectedPersonId", bloodPressureActivity4.personId);
                    intent4.putExtra("selectedPersonName", bloodPressureActivity4.personName);
                    intent4.putExtra("selectedPersonGender", bloodPressureActivity4.personGender);
                    intent4.putExtra("selectedPersonAge", bloodPressureActivity4.personAge);
                    intent4.putExtra("selectedPersonHeight", bloodPressureActivity4.personHeight);
                    intent4.putExtra("selectedPersonWeight", bloodPressureActivity4.personWeight);
                    bloodPressureActivity4.startActivity(intent4);
                    break;
                }
            case 5:
                BloodPressureActivity bloodPressureActivity5 = this.activity;
                // The connection state is mapped to an ordinal. Ordinal 0 and any unlisted value
                // start a measurement, while 1 to 4 (scanning, connecting, handshaking, measuring,
                // per the toasts) only ask the user to wait. A tap during a step already in
                // progress therefore starts nothing new.
                switch (MessageCodeMapper.ordinalOf(bloodPressureActivity5.connectState)) {
                    case 0:
                        bloodPressureActivity5.startMeasurement(false);
                        break;
                    case 1:
                        Toast.makeText(bloodPressureActivity5, "正在扫描设备，请稍候", Toast.LENGTH_SHORT).show();
                        break;
                    case 2:
                        Toast.makeText(bloodPressureActivity5, "正在连接设备，请稍候", Toast.LENGTH_SHORT).show();
                        break;
                    case 3:
                        Toast.makeText(bloodPressureActivity5, "正在握手，请稍候", Toast.LENGTH_SHORT).show();
                        break;
                    case 4:
                        Toast.makeText(bloodPressureActivity5, "正在测量中，请稍候", Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        bloodPressureActivity5.startMeasurement(false);
                        break;
                }
                break;
            // Actions 6 and 7 both open the same record-tongue dialog.
            case 6:
                UUID uuid4 = BloodPressureActivity.SERVICE_UUID;
                this.activity.showRecordTongueDialog();
                break;
            case 7:
                UUID uuid5 = BloodPressureActivity.SERVICE_UUID;
                this.activity.showRecordTongueDialog();
                break;
            // Hides the advice overlay and stops speech; with a null helper only the overlay is
            // hidden.
            case 8:
                UUID uuid6 = BloodPressureActivity.SERVICE_UUID;
                BloodPressureActivity bloodPressureActivity6 = this.activity;
                bloodPressureActivity6.adviceOverlay.setVisibility(View.GONE);
                AiAdviceSpeechHelper aiAdviceSpeechHelper = bloodPressureActivity6.aiHelper;
                if (aiAdviceSpeechHelper != null) {
                    aiAdviceSpeechHelper.stopSpeaking();
                    break;
                }
                break;
            // z keeps the old flag value, so when voice was on and is now off, speech is stopped
            // as soon as the helper's flag is updated.
            case 9:
                BloodPressureActivity bloodPressureActivity7 = this.activity;
                boolean z = bloodPressureActivity7.voiceEnabled;
                bloodPressureActivity7.voiceEnabled = !z;
                AiAdviceSpeechHelper aiAdviceSpeechHelper2 = bloodPressureActivity7.aiHelper;
                if (aiAdviceSpeechHelper2 != null) {
                    // The helper's speechEnabled is written while holding its lock object, keeping
                    // it in step with voiceEnabled.
                    synchronized (aiAdviceSpeechHelper2.lock) {
                        aiAdviceSpeechHelper2.speechEnabled = bloodPressureActivity7.voiceEnabled;
                    }
                    if (z) {
                        aiAdviceSpeechHelper2.stopSpeaking();
                    }
                }
                bloodPressureActivity7.refreshVoiceButton();
                // Trace: turning voice on while advice exists clears the helper's last text and
                // submits the current advice again. Turning voice off, or having no advice, stops
                // speech instead. In every case the button is refreshed first to show the new
                // state.
                if (!bloodPressureActivity7.voiceEnabled || TextUtils.isEmpty(bloodPressureActivity7.currentAdvice)) {
                    AiAdviceSpeechHelper aiAdviceSpeechHelper3 = bloodPressureActivity7.aiHelper;
                    if (aiAdviceSpeechHelper3 != null) {
                        aiAdviceSpeechHelper3.stopSpeaking();
                        break;
                    }
                } else {
                    AiAdviceSpeechHelper aiAdviceSpeechHelper4 = bloodPressureActivity7.aiHelper;
                    if (aiAdviceSpeechHelper4 != null) {
                        aiAdviceSpeechHelper4.clearLastText();
                    }
                    String str2 = bloodPressureActivity7.currentAdvice;
                    if (bloodPressureActivity7.voiceEnabled) {
                        AiAdviceSpeechHelper aiAdviceSpeechHelper5 = bloodPressureActivity7.aiHelper;
                        if (aiAdviceSpeechHelper5 != null) {
                            aiAdviceSpeechHelper5.submitText(str2);
                            break;
                        }
                    } else {
                        return;
                    }
                }
                break;
            // Copies the advice under a fixed clip label. A null ClipboardManager gives a "copy
            // failed" toast, and empty advice gives a "nothing to copy" toast.
            default:
                BloodPressureActivity bloodPressureActivity8 = this.activity;
                if (!TextUtils.isEmpty(bloodPressureActivity8.currentAdvice)) {
                    ClipboardManager clipboardManager = (ClipboardManager) bloodPressureActivity8.getSystemService("clipboard");
                    if (clipboardManager == null) {
                        Toast.makeText(bloodPressureActivity8, "复制失败", Toast.LENGTH_SHORT).show();
                        break;
                    } else {
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("AI问诊结果", bloodPressureActivity8.currentAdvice));
                        Toast.makeText(bloodPressureActivity8, "AI问诊结果已复制", Toast.LENGTH_SHORT).show();
                        break;
                    }
                } else {
                    Toast.makeText(bloodPressureActivity8, "暂无可复制内容", Toast.LENGTH_SHORT).show();
                    break;
                }
        }
    }
}
