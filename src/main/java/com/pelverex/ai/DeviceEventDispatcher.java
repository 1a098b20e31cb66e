/*
 * Routes events from BLE health and earphone devices, OkHttp calls, dialogs and repository results
 * to the screen that owns each dispatcher instance. One class implements every listener interface,
 * and the int kind chosen at construction decides how owner is cast and which branch a callback
 * takes. Callbacks that do not switch on kind assume one fixed owner type, for example an
 * ActivityHolder wrapping MainActivity or a VideoRecordActivity, so an instance may only be
 * registered for callbacks that match its owner. Most handlers log, update fields on the owner,
 * then post UI work through runOnUiThread with small Runnable tasks. The two largest paths
 * classify health-detector frames to open the matching test screen once, and reassemble a
 * packetized file transfer into a PieceTracker buffer.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.material.chip.Chip;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.Friend;
import com.pelverex.ai.model.MatchQuota;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.model.OrderItem;
import com.pelverex.ai.model.ReviewItem;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotMatch;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BatteryStatus;
import com.pelverex.ai.service.ServiceListener;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.BleDeviceCallback;
import com.pelverex.ai.service.ChatListener;
import com.pelverex.ai.service.CounterState;
import com.pelverex.ai.service.DeviceCallback;
import com.pelverex.ai.service.DeviceEvent;
import com.pelverex.ai.service.DiagnosticLog;
import com.pelverex.ai.service.LipidIndicators;
import com.pelverex.ai.service.PackedSize;
import com.pelverex.ai.service.ProfileSync;
import com.pelverex.ai.service.ResultCallback5;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.TaggedValue;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DialogActionCallback;
import com.pelverex.ai.util.HttpCallback;
import com.pelverex.ai.util.JsonCallback;

import app.adapter.FriendActionListener;
import audio.AudioPacket;
import handlers.ProactiveMatchCallback;
import app.dispatch2.DispatchRunnable;
import app.audio.ui.FileFragment;
import app.audio.ui.VideoFragment;
import app.audio.ui.VlcVideoFragment;
import logging.AppLogger;
import com.pelverex.ai.RefundQueryHolder;
import strings.StringUtil;
import tasks.FlagTask;
import wakeup.WakeupResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Callback shared by many screens; {@link #kind} selects the owner type and the behaviour.
 */
public final class DeviceEventDispatcher implements
        DeviceCallback,
        DialogActionCallback,
        JsonCallback,
        HttpCallback,
        FriendActionListener,
        Callback,
        BleDeviceCallback,
        ResultListener,
        ResultCallback5,
        ChatListener,
        ShareThumbnailCallback {
    /**
     * Branch selector read by the switch-based callbacks. The values tested here are 2, 3, 5, 6,
     * 8, 9, 10, 11, 12, 13, 15, 16, 19 and 22; any other value takes each switch's default branch,
     * which casts owner to that branch's screen type. A kind that does not match the owner's real
     * class fails with ClassCastException on the first cast.
     */
    public final int kind;
    /**
     * Target of every callback. Its runtime type depends on kind and on the callback: a screen
     * Activity, an ActivityHolder whose activity field is a MainActivity, a ProactiveMatchCallback whose
     * host is a MatchesActivity, or a TaskRunnable.
     */
    public final Object owner;

    /**
     * Stores the pair without checking it, so the caller must pass an owner whose class matches
     * what the callbacks for this kind cast it to.
     */
    public DeviceEventDispatcher(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    private void noteText(String text) {
    }

    private void noteDevice(BleDevice info) {
    }

    private void noteReady() {
    }

    private void noteLostDevice(BleDevice info) {
    }

    private void noteStatus(String message) {
    }

    /**
     * Handles the file list response. It logs the file name, and logs a hint only when the name is
     * non-empty; it starts no transfer itself.
     */
    @Override
    public void showMessage(String value) {
        AppLogger.logPair("收到文件列表响应: 文件名=", value, "MainActivity");

        // 检查文件名是否为空
        if (value != null && !value.isEmpty()) {
            Log.d("MainActivity", "可以调用文件上传接口(0x0C01)获取文件");
        }
    }

    /**
     * Voice dialog mode event. Per the log text, action 0 stops direct mode and 1 starts it. The
     * value is handed to an AiVoiceEventRunnable on MainActivity's UI thread, so owner must be an
     * ActivityHolder.
     */
    @Override
    public void setConnectionState(int state) {
        Log.d("MainActivity", "收到AI语音对话事件: action=" + state + " (0=停止直连模式, 1=启动直连模式)");
        ((MainActivity) ((ActivityHolder) this.owner).activity).runOnUiThread(new AiVoiceEventRunnable(state, 1));
    }

    /**
     * Main entry for health-detector frames. command names the protocol step and payload is
     * usually a HashMap of fields. With kind 6 the frame goes unclassified to
     * BloodPressureMelnovelActivity.onDeviceData. Every other kind treats owner as
     * HealthDetectorActivity and branches on command without regard to case: join/start classify
     * the strip and open its screen, pullout clears the strip flag, battery formats a label, error
     * opens an error page, message is forwarded, result/testResult go to the current test screen,
     * and anything else is forwarded unchanged.
     */
    @Override
    public void onDataReceived(String command, Object payload, byte[] rawData) {
        switch (this.kind) {
            case 6:
                ((BloodPressureMelnovelActivity) this.owner).onDeviceData(payload, command);
                return;
            default:
                AppLogger.logPair("收到设备数据 - 步骤: ", command, "HealthDetectorActivity");
                int defaultState = HealthDetectorActivity.DEFAULT_STATE;
                HealthDetectorActivity activity = (HealthDetectorActivity) this.owner;

                // 打印完整的数据内容
                Log.d("HealthDetectorActivity", "========== 收到设备数据 ==========");
                Log.d("HealthDetectorActivity", "步骤 (step): " + command);
                Log.d("HealthDetectorActivity", "数据类型: " + (payload != null ? payload.getClass().getName() : "null"));
                Log.d("HealthDetectorActivity", "数据内容: " + payload);
                Log.d("HealthDetectorActivity", "原始数据长度: " + (rawData != null ? rawData.length : 0));
                Log.d("HealthDetectorActivity", "==================================");

                // 打印当前Activity类型，用于调试设备数据分发逻辑
                Activity currentActivity = App.getInstance().getCurrentActivity();
                Log.d("HealthDetectorActivity", "当前Activity: " + (currentActivity != null ? currentActivity.getClass().getSimpleName() : "null"));

                // 根据数据步骤分发到对应页面
                if ("join".equalsIgnoreCase(command) || "start".equalsIgnoreCase(command)) {
                    // 根据 payload 数据判断是什么检测类型
                    String stripType = "unknown"; // 默认未知
                    // check=三合一 时停止继续匹配，等待stripName确认
                    boolean waitForStripName = false;
                    // Classification runs in stages: checkCode, then stripName, then check, then
                    // type, then every map value, then the whole payload string. Each stage runs
                    // only while stripType is still "unknown", so the first stage that matches
                    // decides the type. A non-map payload skips straight to the string fallback.
                    if (payload instanceof HashMap) {
                        HashMap<?, ?> mapData = (HashMap<?, ?>) payload;

                        // 优先通过 checkCode 判断
                        Object checkCodeObj = mapData.get("checkCode");
                        if (checkCodeObj != null) {
                            try {
                                // checkCode is parsed from its string form. For example "4" gives
                                // blood_lipid, 3 gives urine, and 14 or 15 give blood_pressure.
                                // Any other number, such as 1, leaves the type unknown for the
                                // later stages. A value that is not an integer is logged and
                                // ignored.
                                int checkCode = Integer.parseInt(checkCodeObj.toString());
                                Log.d("HealthDetectorActivity", "检测项代码(checkCode): " + checkCode);
                                if (checkCode == 4) {
                                    // 血脂
                                    stripType = "blood_lipid";
                                    Log.d("HealthDetectorActivity", "checkCode=4 识别为血脂");
                                } else if (checkCode == 3) {
                                    // 尿液
                                    stripType = "urine";
                                    Log.d("HealthDetectorActivity", "checkCode=3 识别为尿液");
                                } else if (checkCode == 14 || checkCode == 15) {
                                    stripType = "blood_pressure";
                                    Log.d("HealthDetectorActivity", "checkCode=" + checkCode + " 识别为血压(Melnovel Bp/BpD)");
                                }
                            } catch (NumberFormatException e) {
                                Log.w("HealthDetectorActivity", "checkCode 解析失败: " + checkCodeObj);
                            }
                        }

                        // 如果还未识别，通过 stripName 判断
                        if ("unknown".equals(stripType)) {
                            Object stripNameObj = mapData.get("stripName");
                            if (stripNameObj != null) {
                                // The name is lowercased so English keywords match in any case;
                                // Chinese keywords are unaffected. Branch order matters. The plain
                                // "blood" test sits in the last branch, so "Blood Lipid" hits the
                                // lipid branch first. Any name that merely contains "bp" is taken
                                // as blood pressure.
                                String stripNameStr = stripNameObj.toString().toLowerCase();
                                Log.d("HealthDetectorActivity", "试纸名称(stripName): " + stripNameStr);
                                if (stripNameStr.contains("血压") || stripNameStr.contains("blood pressure") || stripNameStr.contains("bp")) {
                                    stripType = "blood_pressure";
                                } else if (stripNameStr.contains("尿液") || stripNameStr.contains("urine")) {
                                    stripType = "urine";
                                } else if (stripNameStr.contains("血酮") || stripNameStr.contains("ketone") || stripNameStr.contains("尿酸") || stripNameStr.contains("uric")) {
                                    stripType = "ketone_uric_acid";
                                } else if (stripNameStr.contains("血脂") || stripNameStr.contains("blood lipid") || stripNameStr.contains("bloodlipid") || stripNameStr.contains("lipid")) {
                                    stripType = "blood_lipid";
                                    Log.d("HealthDetectorActivity", "stripName包含血脂，识别为血脂检测");
                                } else if (stripNameStr.contains("血糖") || stripNameStr.contains("blood") || stripNameStr.contains("glucose")) {
                                    Log.d("HealthDetectorActivity", "stripName包含血糖，识别为血糖检测");
                                    stripType = "blood_sugar";
                                }
                            }
                        }

                        // 如果还未识别，通过 check 字段判断
                        if ("unknown".equals(stripType)) {
                            Object checkObj = mapData.get("check");
                            if (checkObj != null) {
                                String lowerCheck = checkObj.toString().toLowerCase();
                                Log.d("HealthDetectorActivity", "检测项名称(check): " + lowerCheck);
                                // 优先处理三合一、血压
                                if (lowerCheck.contains("三合一")) {
                                    Log.d("HealthDetectorActivity", "check=三合一，等待stripName确认具体类型");
                                    // 不设置为特定类型，等待stripName
                                    stripType = "unknown";
                                    // waitForStripName turns off the type, key-scan and string
                                    // fallbacks. A three-in-one frame whose stripName and
                                    // checkCode did not identify it therefore stays unknown and is
                                    // forwarded as-is further down.
                                    waitForStripName = true;
                                } else if (lowerCheck.contains("血压") || lowerCheck.contains("blood pressure")) {
                                    stripType = "blood_pressure";
                                } else if (lowerCheck.contains("尿液") || lowerCheck.contains("urine")) {
                                    stripType = "urine";
                                } else if (lowerCheck.contains("血酮") || lowerCheck.contains("ketone") || lowerCheck.contains("尿酸") || lowerCheck.contains("uric")) {
                                    stripType = "ketone_uric_acid";
                                } else if (lowerCheck.contains("血脂") || lowerCheck.contains("blood lipid") || lowerCheck.contains("bloodlipid") || lowerCheck.contains("lipid")) {
                                    // 检测项名称包含血脂
                                    stripType = "blood_lipid";
                                    Log.d("HealthDetectorActivity", "check=血脂，识别为血脂检测");
                                } else if (lowerCheck.contains("血糖") || lowerCheck.contains("blood") || lowerCheck.contains("glucose")) {
                                    stripType = "blood_sugar";
                                }
                            }
                        }

                        // 如果还未识别，再检查 type 字段
                        if ("unknown".equals(stripType) && !waitForStripName) {
                            // The type field recognises only lipid, sugar and urine; pressure and
                            // ketone/uric acid are not tested at this stage.
                            Object typeObj = mapData.get("type");
                            if (typeObj != null) {
                                String typeStr = typeObj.toString().toLowerCase();
                                if (typeStr.contains("blood lipid") || typeStr.contains("bloodlipid") || typeStr.contains("lipid")) {
                                    stripType = "blood_lipid";
                                } else if (typeStr.contains("blood") || typeStr.contains("glucose")) {
                                    stripType = "blood_sugar";
                                } else if (typeStr.contains("urine")) {
                                    stripType = "urine";
                                }
                            }
                        }

                        // 如果还未识别，遍历所有key
                        if ("unknown".equals(stripType) && !waitForStripName) {
                            // Scans the values in HashMap iteration order, which is unspecified,
                            // and stops at the first value that hits any keyword. A map whose
                            // values name two different tests can therefore be classified
                            // differently depending on that order.
                            for (Object key : mapData.keySet()) {
                                Object value = mapData.get(key);
                                if (value != null) {
                                    String valueStr = value.toString().toLowerCase();
                                    if (valueStr.contains("血脂") || valueStr.contains("blood lipid") || valueStr.contains("bloodlipid")) {
                                        stripType = "blood_lipid";
                                        break;
                                    } else if (valueStr.contains("血糖")) {
                                        stripType = "blood_sugar";
                                        break;
                                    } else if (valueStr.contains("blood sugar") || valueStr.contains("glucose")) {
                                        stripType = "blood_sugar";
                                        break;
                                    } else if (valueStr.contains("尿酸") || valueStr.contains("uric") || valueStr.contains("血酮") || valueStr.contains("ketone")) {
                                        stripType = "ketone_uric_acid";
                                        break;
                                    } else if (valueStr.contains("尿液") || valueStr.contains("urine")) {
                                        stripType = "urine";
                                        break;
                                    } else if (valueStr.contains("血压") || valueStr.contains("blood pressure")) {
                                        stripType = "blood_pressure";
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // Last resort on the payload's toString, which also covers payloads that are
                    // not maps. Tests run in order and the first hit wins. Because "blood" is in
                    // the third test, any string containing it that did not already match lipid or
                    // ketone becomes blood_sugar before the urine and pressure tests are reached.
                    if ("unknown".equals(stripType) && !waitForStripName && payload != null) {
                        // 仍未识别时，直接转字符串判断
                        String str = payload.toString().toLowerCase();
                        if (str.contains("血脂") || str.contains("blood lipid") || str.contains("bloodlipid")) {
                            stripType = "blood_lipid";
                        } else if (str.contains("尿酸") || str.contains("uric") || str.contains("血酮") || str.contains("ketone")) {
                            stripType = "ketone_uric_acid";
                        } else if (str.contains("血糖") || str.contains("blood") || str.contains("glucose")) {
                            stripType = "blood_sugar";
                        } else if (str.contains("尿液") || str.contains("urine")) {
                            stripType = "urine";
                        } else if (str.contains("血压") || str.contains("blood pressure")) {
                            stripType = "blood_pressure";
                        }
                    }

                    androidx.recyclerview.widget.TextHelpers.o("检测到试纸类型(", command, "): ", stripType, "HealthDetectorActivity");

                    // 未识别类型时直接分发数据
                    if ("unknown".equals(stripType)) {
                        // An unrecognised strip type leaves every started flag alone and forwards
                        // the frame to the detector's listeners unchanged.
                        activity.onDeviceData(command, payload, rawData);
                        return;
                    }

                    // hasTestStrip below becomes true only for blood_sugar. Every other recognised
                    // type sets it false, even though a strip was detected.
                    boolean isBloodPressure = "blood_pressure".equals(stripType);

                    // 标记是否检测过试纸
                    activity.hasTestStrip = "blood_sugar".equals(stripType);

                    // 检查当前是否已经在对应的子检测页面
                    boolean isOnCorrectPage = false;
                    // Each type maps to the one screen class that handles it. If there is no
                    // current activity, or the switch matches nothing, the frame counts as not on
                    // the correct page.
                    Activity currentActivityNow = App.getInstance().getCurrentActivity();
                    if (currentActivityNow != null) {
                        switch (stripType) {
                            case "blood_pressure":
                                isOnCorrectPage = currentActivityNow instanceof BloodPressureMelnovelActivity;
                                break;
                            case "blood_lipid":
                                isOnCorrectPage = currentActivityNow instanceof BloodLipidActivity;
                                break;
                            case "blood_sugar":
                                isOnCorrectPage = currentActivityNow instanceof BloodSugarActivity;
                                break;
                            case "urine":
                                isOnCorrectPage = currentActivityNow instanceof UrineAnalyzerActivity;
                                break;
                            case "ketone_uric_acid":
                                isOnCorrectPage = currentActivityNow instanceof KetoneUricAcidActivity;
                                break;
                        }
                    }

                    // 如果已经在对应页面，直接分发数据，不需要跳转
                    if (isOnCorrectPage) {
                        // The user is already on the matching test screen, so the frame is
                        // forwarded to its listeners instead of opening the screen again.
                        Log.d("HealthDetectorActivity", "当前已在对应子检测页面，直接分发数据");
                        activity.onDeviceData(command, payload, rawData);
                    } else {
                        // 未在对应页面时，每种类型只启动一次
                        boolean needJump = "start".equalsIgnoreCase(command);

                        // Each type has a started flag on HealthDetectorActivity, so its screen is
                        // launched at most once. Later join/start frames of the same type,
                        // received while not on that screen, are dropped: they are neither
                        // launched nor forwarded. needJump is true only for a "start" command and
                        // is passed only to the urine FlagTask.
                        if ("blood_sugar".equals(stripType)) {
                            if (!activity.sugarStarted) {
                                activity.sugarStarted = true;
                                activity.runOnUiThread(new HealthDetectorActionRunnable(activity, 5));
                            }
                        } else if ("urine".equals(stripType)) {
                            if (!activity.urineStarted) {
                                activity.urineStarted = true;
                                activity.runOnUiThread(new FlagTask(activity, needJump, 2));
                            }
                        } else if ("ketone_uric_acid".equals(stripType)) {
                            if (!activity.ketoneStarted) {
                                activity.ketoneStarted = true;
                                activity.runOnUiThread(new HealthDetectorActionRunnable(activity, 6));
                            }
                        } else if ("blood_pressure".equals(stripType)) {
                            if (!activity.pressureStarted) {
                                activity.pressureStarted = true;
                                activity.runOnUiThread(new HealthDetectorActionRunnable(activity, 7));
                            }
                        } else if ("blood_lipid".equals(stripType)) {
                            if (!activity.lipidStarted) {
                                activity.lipidStarted = true;
                                activity.runOnUiThread(new HealthDetectorActionRunnable(activity, 8));
                            }
                        }
                    }
                } else if ("pullout".equalsIgnoreCase(command)) {
                    // Strip removal clears the flag before forwarding, so listeners that read
                    // hasTestStrip already see it cleared.
                    activity.hasTestStrip = false;
                    activity.onDeviceData(command, payload, rawData);
                } else if ("battery".equalsIgnoreCase(command)) {
                    Log.d("HealthDetectorActivity", "处理电池数据: " + payload);
                    // Battery label rules: a map with battery=80 gives "电量: 80%", and an Integer
                    // 80 gives the same text. Any other non-null payload is shown through toString
                    // without a percent sign. A null payload, or a map with no battery key, leaves
                    // an empty string. The label is posted to the UI, and the frame is still
                    // forwarded afterwards.
                    String batteryText = "";

                    if (payload instanceof HashMap) {
                        HashMap<?, ?> map = (HashMap<?, ?>) payload;
                        Object batteryValue = map.get("battery");
                        if (batteryValue != null) {
                            batteryText = "电量: " + batteryValue + "%";
                        }
                    } else if (payload instanceof Integer) {
                        batteryText = "电量: " + payload + "%";
                    } else if (payload != null) {
                        batteryText = "电量: " + payload.toString();
                    }
                    activity.runOnUiThread(new TaskRunnable(activity, 15, batteryText));

                    activity.onDeviceData(command, payload, rawData);
                } else if ("error".equalsIgnoreCase(command)) {
                    // If the lipid screen is in front, it alone handles the error: the payload
                    // goes to it through TaskRunnable2 and the generic error page below is
                    // skipped.
                    Activity critical = App.getInstance().getCurrentActivity();
                    if (critical instanceof BloodLipidActivity) {
                        // 在血脂页面，错误数据交给血脂页面处理
                        Activity lipidActivity = (BloodLipidActivity) critical;
                        lipidActivity.getClass();
                        Log.d("BloodLipidActivity", "收到设备错误: " + payload);
                        lipidActivity.runOnUiThread(new TaskRunnable2(lipidActivity, 6, payload));
                    } else {
                        List indicators = LipidIndicators.indicators;
                        String check = "";
                        String stripName = "";
                        String desc = "";
                        String suggestion = "";

                        // Decides whether this error belongs to a lipid test. Any of these marks
                        // it: checkCode "4" after trimming, a check or stripName containing 血脂, or
                        // code "131". For example {"code":131} gives String.valueOf "131", which
                        // matches. These checks accept any Map, while field extraction further
                        // down needs a HashMap.
                        boolean bloodLipidError = false;
                        if (payload instanceof Map) {
                            Map<?, ?> map = (Map<?, ?>) payload;
                            Object codeObj = map.get("checkCode");
                            if (codeObj != null && "4".equals(String.valueOf(codeObj).trim())) {
                                bloodLipidError = true;
                            }
                            Object checkObj = map.get("check");
                            if (!bloodLipidError && checkObj != null) {
                                String checkText = String.valueOf(checkObj);
                                if (checkText.contains("血脂")) {
                                    bloodLipidError = true;
                                }
                            }
                            Object stripObj = map.get("stripName");
                            if (!bloodLipidError && stripObj != null) {
                                String stripText = String.valueOf(stripObj);
                                if (stripText.contains("血脂")) {
                                    bloodLipidError = true;
                                }
                            }
                            Object codeObjRaw = map.get("code");
                            if (!bloodLipidError && codeObjRaw != null) {
                                String codeText = String.valueOf(codeObjRaw).trim();
                                if ("131".equals(codeText)) {
                                    bloodLipidError = true;
                                }
                            }
                        }

                        // 不在血脂页时忽略血脂错误帧
                        if (bloodLipidError) {
                            // The lipid screen is not in front here (that case returned above), so
                            // lipid error frames are dropped without opening any page.
                            Log.d("HealthDetectorActivity", "血脂错误帧（当前不在血脂页），忽略: " + payload);
                            return;
                        }

                        Log.d("HealthDetectorActivity", "========== 处理错误数据 ==========");
                        Log.d("HealthDetectorActivity", "数据内容: " + payload);

                        // combinedStarted lets only the first error frame open the error page. It
                        // is set before the UI task is posted, so repeated error frames arriving
                        // before that page shows are ignored. This method never clears it.
                        if (activity.combinedStarted) {
                            Log.d("HealthDetectorActivity", "已在跳转错误页面，忽略重复数据");
                            return;
                        }

                        activity.combinedStarted = true;

                        // Fields are read only from a HashMap payload. Any other payload reaches
                        // the error page with all four strings empty.
                        if (payload instanceof HashMap) {
                            HashMap<?, ?> map = (HashMap<?, ?>) payload;
                            Set<?> keys = map.keySet();
                            for (Object key : keys) {
                                Object value = map.get(key);
                                Log.d("HealthDetectorActivity", "  [" + key + "] = " + value);
                            }

                            // 读取错误字段
                            Object descObj = map.get("desc");
                            Object suggestionObj = map.get("suggestion");
                            Object checkObj = map.get("check");
                            Object stripObj = map.get("stripName");
                            desc = descObj != null ? descObj.toString() : "";
                            suggestion = suggestionObj != null ? suggestionObj.toString() : "";
                            check = checkObj != null ? checkObj.toString() : "";
                            stripName = stripObj != null ? stripObj.toString() : "";
                        }

                        Log.d("HealthDetectorActivity", "错误描述: " + desc);
                        Log.d("HealthDetectorActivity", "建议: " + suggestion);
                        Log.d("HealthDetectorActivity", "==================================");

                        // ActionRunnable2 receives desc, suggestion, check and stripName on the UI
                        // thread, in that argument order.
                        activity.runOnUiThread(new ActionRunnable2(activity, desc, suggestion, check, stripName, 2));
                    }
                } else if ("message".equalsIgnoreCase(command)) {
                    Log.d("HealthDetectorActivity", "========== 收到消息数据 ==========");
                    Log.d("HealthDetectorActivity", "数据类型: " + (payload != null ? payload.getClass().getName() : "null"));
                    Log.d("HealthDetectorActivity", "数据内容: " + payload);

                    // These parsed fields feed only the log line below. Listeners receive the
                    // original payload, with rawData dropped to null and the command always sent
                    // as lowercase "message", even when it arrived as "MESSAGE".
                    String checkObj = "";
                    String descObj = "";
                    String codeObj = "";
                    String suggestionObj = "";

                    if (payload instanceof HashMap) {
                        HashMap<?, ?> map = (HashMap<?, ?>) payload;
                        Log.d("HealthDetectorActivity", "消息字段列表:");
                        for (Object key : map.keySet()) {
                            Log.d("HealthDetectorActivity", "  [" + key + "] = " + map.get(key));
                        }

                        Object checkFromMap = map.get("check");
                        Object descFromMap = map.get("desc");
                        Object codeFromMap = map.get("code");
                        Object suggestionFromMap = map.get("suggestion");

                        checkObj = checkFromMap != null ? checkFromMap.toString() : "";
                        descObj = descFromMap != null ? descFromMap.toString() : "";
                        codeObj = codeFromMap != null ? codeFromMap.toString() : "";
                        suggestionObj = suggestionFromMap != null ? suggestionFromMap.toString() : "";
                    }

                    Log.d("HealthDetectorActivity", androidx.recyclerview.widget.TextHelpers.g("解析结果: check=", checkObj,
                            ", desc=", descObj, ", code=").append(codeObj).toString());
                    Log.d("HealthDetectorActivity", "==================================");

                    // 分发 message 命令给监听器
                    activity.onDeviceData("message", payload, null);
                } else if ("result".equalsIgnoreCase(command) || "testResult".equalsIgnoreCase(command)) {
                    // Only a HashMap result is handled; any other payload is dropped without a
                    // log.
                    if (payload instanceof HashMap) {
                        HashMap<?, ?> resultData = (HashMap<?, ?>) payload;

                        // 取消超时定时器
                        Handler timeoutHandler = activity.timeoutHandler;
                        // Cancels the pending timeout before routing, so a result that arrives in
                        // time does not also trigger the timeout path. The timeout is cancelled
                        // even when no screen takes the result.
                        if (timeoutHandler != null) {
                            timeoutHandler.removeCallbacks(activity.timeoutRunnable);
                        }

                        // 获取当前Activity
                        Activity resultActivity = App.getInstance().getCurrentActivity();
                        Log.d("HealthDetectorActivity", "分发检测结果，当前Activity: " + (resultActivity != null ? resultActivity.getClass().getSimpleName() : "null"));

                        // The result goes to whichever test screen is in front, regardless of
                        // which strip type was classified earlier. Each screen gets its own task
                        // class and action number on its own UI thread. If none of the five
                        // screens is in front, the result is logged and discarded.
                        if (resultActivity instanceof BloodSugarActivity) {
                            // 当前已经在血糖页面，直接处理
                            BloodSugarActivity bloodSugarActivity = (BloodSugarActivity) resultActivity;
                            bloodSugarActivity.getClass();
                            Log.d("BloodSugarActivity", "收到检测结果: " + resultData.toString());
                            bloodSugarActivity.runOnUiThread(new TaskRunnable2(bloodSugarActivity, 14, resultData));
                        } else if (resultActivity instanceof UrineAnalyzerActivity) {
                            // 当前已经在尿液页面，直接处理
                            UrineAnalyzerActivity urineActivity = (UrineAnalyzerActivity) resultActivity;
                            urineActivity.getClass();
                            Log.d("UrineAnalyzerActivity", "收到检测结果: " + resultData.toString());
                            urineActivity.runOnUiThread(new DispatchRunnable3(urineActivity, 11, resultData));
                        } else if (resultActivity instanceof KetoneUricAcidActivity) {
                            // 当前已经在血酮尿酸页面，直接处理
                            KetoneUricAcidActivity ketoneActivity = (KetoneUricAcidActivity) resultActivity;
                            ketoneActivity.getClass();
                            Log.d("KetoneUricAcidActivity", "收到检测结果: " + resultData.toString());
                            ketoneActivity.runOnUiThread(new TaskRunnable(ketoneActivity, 24, resultData));
                        } else if (resultActivity instanceof BloodPressureMelnovelActivity) {
                            // 当前已经在血压页面，直接处理
                            BloodPressureMelnovelActivity bloodPressureActivity = (BloodPressureMelnovelActivity) resultActivity;
                            bloodPressureActivity.getClass();
                            Log.d("BloodPressureMelnovelAct", "收到检测结果: " + resultData.toString());
                            bloodPressureActivity.runOnUiThread(new TaskRunnable2(bloodPressureActivity, 12, resultData));
                        } else if (resultActivity instanceof BloodLipidActivity) {
                            // 当前已经在血脂页面，直接处理
                            BloodLipidActivity lipidActivity = (BloodLipidActivity) resultActivity;
                            lipidActivity.getClass();
                            Log.d("BloodLipidActivity", "收到检测结果: " + resultData);
                            lipidActivity.runOnUiThread(new TaskRunnable2(lipidActivity, 7, resultData));
                        } else {
                            Log.d("HealthDetectorActivity", "当前页面不处理检测结果");
                        }
                    }
                } else {
                    // 其他命令分发给监听器
                    activity.onDeviceData(command, payload, rawData);
                }
        }
    }

    /**
     * Acknowledgement that the WiFi password was set; it is only logged.
     */
    @Override
    public void onDisconnected2() {
        Log.d("MainActivity", "设置WIFI 密码成功");
    }

    /**
     * Owner is an AIEarphoneActivity here; the dialog's cancel action sends the user to the system
     * Bluetooth settings.
     */
    @Override
    public void onCancel() {
        AppUtils.openBluetoothSettings((AIEarphoneActivity) this.owner);
    }

    /** Closing the guide without a choice clears the pending dialog and MAC as onConfirm does. */
    @Override
    public void onSkip() {
        onConfirm();
    }

    /**
     * Video preview control succeeded. Each video fragment that exists on MainActivity gets its
     * preview status updated.
     */
    @Override
    public void onStart() {
        Log.d("MainActivity", "视频预览控制成功");

        // The update is posted only when the fragment is added and its switch view exists, since a
        // detached fragment has no activity to post to.
        ActivityHolder holder = (ActivityHolder) this.owner;
        VideoFragment videoFragment = MainActivity.getVideoFragment((MainActivity) holder.activity);
        MainActivity activity2 = (MainActivity) holder.activity;
        if (videoFragment != null) {
            VideoFragment videoFragment2 = MainActivity.getVideoFragment(activity2);
            if (videoFragment2.enableSwitch != null && videoFragment2.isAdded()) {
                videoFragment2.getActivity().runOnUiThread(new app.callbacks.BackgroundTask(18));
            }
        }

        // VLC视频Fragment
        if (MainActivity.getVlcVideoFragment(activity2) != null) {
            // The VLC fragment follows the same readiness rule. When its views are not ready, the
            // update is skipped, not queued.
            VlcVideoFragment vlcVideoFragment = MainActivity.getVlcVideoFragment(activity2);
            vlcVideoFragment.getClass();
            Log.d("VLCVideoFragment", "updateVideoPreviewStatus开始执行，状态: true");
            Log.d("VLCVideoFragment", "检查UI控件状态");
            Log.d("VLCVideoFragment", "switchVideoPreview: " + (vlcVideoFragment.previewSwitch != null ? "非空" : "空"));
            Log.d("VLCVideoFragment", "isAdded(): " + vlcVideoFragment.isAdded());
            if (vlcVideoFragment.previewSwitch != null && vlcVideoFragment.isAdded()) {
                vlcVideoFragment.getActivity().runOnUiThread(new app.callbacks.BackgroundTask(17));
            } else {
                Log.d("VLCVideoFragment", "UI控件未就绪，跳过状态更新");
            }
        }
    }

    /**
     * The SSID is stored on MainActivity and the shared dispatch is attempted. onApPassword does
     * the same for the password, so the SSID and password can arrive in either order.
     */
    @Override
    public void onStatus(String value) {
        Log.d("MainActivity", "收到AP SSID: ".concat(value));
        MainActivity activity = (MainActivity) ((ActivityHolder) this.owner).activity;
        activity.mLastApSsid = value;
        MainActivity.invokeDispatchWifiApInfoIfReady(activity);
    }

    /**
     * kind 6 ignores disconnects. Other kinds post HealthDetectorTask action 2 on the detector's
     * UI thread.
     */
    @Override
    public void onDisconnected() {
        switch (this.kind) {
            case 6:
                return;
            default:
                Log.d("HealthDetectorActivity", "设备已断开");
                HealthDetectorTask task = new HealthDetectorTask(this, 2);
                ((HealthDetectorActivity) this.owner).runOnUiThread(task);
        }
    }

    /**
     * Acknowledgement for the local recording prompt setting; it is only logged.
     */
    @Override
    public void onStop() {
        Log.d("MainActivity", "本地录音提示设置响应: " + "成功");
    }

    /**
     * Receives one piece of a file transfer: totalPackets is the size of the stream and
     * packetIndex is zero-based. Pieces are stored in MainActivity's PieceTracker, the idle
     * watchdog and progress bar are refreshed, and once every piece is present they are joined and
     * handed on. data must not be null, because its length is read first.
     */
    @Override
    public void onDataReceived(int totalPackets, int packetIndex, byte[] data) {
        StringBuilder builder = androidx.recyclerview.widget.TextHelpers.f(totalPackets, packetIndex,
                "收到文件数据: 总包数=", ", 包序号=", ", 数据长度=");
        AppLogger.logInt(data.length, "MainActivity", builder);

        ActivityHolder holder = (ActivityHolder) this.owner;
        PieceTracker fileUploadManager = MainActivity.getFileUploadManager((MainActivity) holder.activity);
        fileUploadManager.getClass();
        MainActivity activity = (MainActivity) holder.activity;

        // 收到新的文件数据流时重建传输上下文
        boolean needResetPacketContext = totalPackets > 0
                && packetIndex >= 0
                && packetIndex < totalPackets
                && (fileUploadManager.pieceDone == null
                || fileUploadManager.pieceCount != totalPackets
                || (fileUploadManager.completedCount != 0
                && (fileUploadManager.completedCount >= fileUploadManager.pieceCount
                || MainActivity.isCurrentFileTransferEndDispatched(fileUploadManager.owner))
                && packetIndex == 0));
        // Rebuilds the tracker when a new stream shows up without a start-file response. This
        // requires a positive total and an in-range index, plus one of: no buffers yet, a
        // different piece count, or a finished previous transfer (some pieces done and either all
        // done or the end already dispatched) when this piece is index 0. For example, after a
        // finished 10-piece transfer, a new piece 0 of 10 resets, while a stray piece 3 of 10 does
        // not and is treated as a duplicate.
        if (needResetPacketContext) {
            Log.w("MainActivity", androidx.recyclerview.widget.TextHelpers.f(totalPackets, packetIndex,
                    "检测到新文件数据流，自动重建传输上下文: totalPackets=", ", packetIndex=", ", dispatched=")
                    .append(MainActivity.isCurrentFileTransferEndDispatched(activity)).toString());
            PieceTracker fileUploadManager2 = MainActivity.getFileUploadManager(activity);
            if (totalPackets <= 0) {
                fileUploadManager2.reset();
            } else {
                fileUploadManager2.allocate(totalPackets);
            }
            // Same reset sequence as onTimestamp: clear retransmission bookkeeping and the
            // end-dispatched flag, mark BLE transfer active with a reason tag, and re-arm the idle
            // watchdog.
            MainActivity.invokeResetMissingPacketRetransmissionState(activity);
            MainActivity.resetFileTransferEndDispatched(activity);
            MainActivity.invokeSetBleFileTransferActive(activity, "incoming_file_stream_reset");
            MainActivity.invokeScheduleFileTransferIdleWatchdog(activity);

            // The progress UI is reset only if the active file fragment is in a transfer. Math.max
            // keeps the total at least 1.
            FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
            if (activeFileFragment != null && activeFileFragment.transferring) {
                activeFileFragment.resetProgress();
                activeFileFragment.totalPackets = Math.max(1, totalPackets);
                activeFileFragment.receivedPackets = 0;
                activeFileFragment.setProgressVisible(true);
                activeFileFragment.updateProgress();
            }
        }

        PieceTracker fileUploadManager3 = MainActivity.getFileUploadManager(activity);
        boolean isComplete = false;
        // A piece is stored only when its index is in range and not already received, so
        // completedCount counts distinct pieces and duplicates change nothing. The bytes are
        // copied, so later reuse of the caller's array cannot alter stored pieces.
        if (packetIndex >= 0 && packetIndex < fileUploadManager3.pieceCount && !fileUploadManager3.pieceDone[packetIndex]) {
            fileUploadManager3.pieceBuffers[packetIndex] = Arrays.copyOf(data, data.length);
            fileUploadManager3.pieceLengths[packetIndex] = data.length;
            fileUploadManager3.pieceDone[packetIndex] = true;
            fileUploadManager3.completedCount++;
            Log.d("MainActivity", AppLogger.builderOf(packetIndex, "包 ", " 接收成功，已接收 ")
                    .append(fileUploadManager3.completedCount).append("/").append(fileUploadManager3.pieceCount)
                    .append(" 个包").toString());
            // Completion fires once, on the piece that brings the count up to pieceCount. A later
            // duplicate fails the pieceDone test and cannot fire it again.
            if (fileUploadManager3.completedCount == fileUploadManager3.pieceCount) {
                isComplete = true;
            }
        } else if (packetIndex < 0 || packetIndex >= fileUploadManager3.pieceCount) {
            Log.e("MainActivity", "无效的包序号: " + packetIndex);
        }

        // The watchdog is re-armed for every piece, including duplicates and invalid ones, so any
        // traffic keeps the transfer alive.
        MainActivity.invokeScheduleFileTransferIdleWatchdog(activity);

        // 更新文件传输进度条
        FileFragment activeFileFragment3 = App.getInstance().getActiveFileFragment();
        if (activeFileFragment3 != null && activeFileFragment3.transferring) {
            // Progress follows the highest index seen, not the number of distinct pieces. With
            // total 8 and index 2, current becomes 3. A late index 1 then gives 2, but
            // receivedPackets keeps 3 because it only grows. Current is clamped to [0, total], and
            // the total falls back to the fragment's value when totalPackets is not positive.
            int total = Math.max(1, totalPackets > 0 ? totalPackets : activeFileFragment3.totalPackets);
            int current = Math.max(0, packetIndex + 1);
            if (current > total) {
                current = total;
            }
            activeFileFragment3.totalPackets = total;
            activeFileFragment3.receivedPackets = Math.max(activeFileFragment3.receivedPackets, current);
            activeFileFragment3.setProgressVisible(true);
            activeFileFragment3.updateProgress();
        }

        if (isComplete) {
            PieceTracker fileUploadManager4 = MainActivity.getFileUploadManager(activity);
            byte[] receivedData = null;
            // Joins the pieces in index order into one array, which is cached in data so a repeat
            // call reuses it. For example, pieces of 20, 20 and 7 bytes give a 47-byte array with
            // copies at offsets 0, 20 and 40. Pieces that are null or zero-length are skipped
            // without moving the offset.
            if (fileUploadManager4.completedCount == fileUploadManager4.pieceCount) {
                if (fileUploadManager4.data == null) {
                    int totalSize = 0;
                    for (int i = 0; i < fileUploadManager4.pieceCount; i++) {
                        totalSize += Math.max(0, fileUploadManager4.pieceLengths[i]);
                    }
                    fileUploadManager4.data = new byte[totalSize];
                    int offset = 0;
                    for (int i = 0; i < fileUploadManager4.pieceCount; i++) {
                        byte[] buffer = fileUploadManager4.pieceBuffers[i];
                        int length = fileUploadManager4.pieceLengths[i];
                        if (buffer != null && length > 0) {
                            System.arraycopy(buffer, 0, fileUploadManager4.data, offset, length);
                            offset += length;
                        }
                    }
                }
                receivedData = fileUploadManager4.data;
            }
            if (receivedData != null) {
                // The joined bytes are saved as the recognition result. The end-of-transfer
                // handler then runs even when no bytes were produced.
                MainActivity.invokeSaveImageRecognitionResult(activity, receivedData);
            }
            MainActivity.callHandleUploadFileEndInternal(activity);
        }
    }

    /**
     * Count of files ready to import. Negative counts are stored as 0, and a count of 0 also
     * empties the fragment's pending handles. The album screen, when in front, receives the raw
     * unclamped value.
     */
    @Override
    public void onProgress(int value) {
        Log.d("MainActivity", "收到文件个数更新: " + value);
        DiagnosticLog.append2("0x0916/0x0905", "收到可导入文件数: " + value);
        FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
        if (activeFileFragment != null) {
            int safeCount = Math.max(0, value);
            activeFileFragment.pendingFileCount = safeCount;
            if (safeCount == 0) {
                activeFileFragment.pendingHandles.clear();
            }
        }

        // 检查当前是否在AlbumActivity
        if (App.getInstance().getCurrentActivity() instanceof AlbumActivity) {
            Activity currentActivity = (AlbumActivity) App.getInstance().getCurrentActivity();
            currentActivity.runOnUiThread(new DispatchRunnable(value, 13, currentActivity));
        }
    }

    /**
     * Photo-taken result for image recognition. flag 1 carries an HTTP API string and flag 2
     * carries a file handle; other flags only notify the listener.
     */
    @Override
    public void onResult(TaggedValue result) {
        byte flag = result.flag;
        String value = result.text;
        Log.d("MainActivity", "图像识别拍照完成: 方式=" + (int) flag + ", 内容=" + value);

        // 通知拍照完成监听器
        DeviceCallback listener = App.getInstance().getPhotoCompleteCallback();
        // The photo-complete listener is notified first, and any exception it throws is logged and
        // swallowed, so routing below always runs.
        if (listener != null) {
            try {
                listener.onResult(result);
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("通知拍照完成监听器时出错: "), "MainActivity");
            }
        }

        ActivityHolder holder = (ActivityHolder) this.owner;
        if (result.flag == 1) {
            AppLogger.logPair("HTTP请求API: ", value, "MainActivity");
            MainActivity.invokeHandleImageRecognitionHttpResult((MainActivity) holder.activity, value);
        } else if (result.flag == 2) {
            // 语音拍照待走HTTP兜底时，跳过BLE文件句柄链路
            if (App.getInstance().consumeVoicePhotoForceHttpIfPending()) {
                // When the pending voice-photo HTTP fallback is consumed, the BLE handle path is
                // skipped. If no WiFi API is cached (null or empty), it is requested from the
                // device. The pending import count is then refreshed immediately.
                Log.w("MainActivity", "语音拍照HTTP兜底生效：设备回包方式=2，跳过BLE文件传输(0x0C01)");
                String latestApi = MainActivity.getLatestWifiOperationApi((MainActivity) holder.activity);
                MainActivity activity = (MainActivity) holder.activity;
                if (latestApi == null || MainActivity.getLatestWifiOperationApi(activity).isEmpty()) {
                    Log.d("MainActivity", "当前无WiFi操作API缓存，主动请求0x090E");
                    BleCommandSender.queryWifiApi();
                }
                MainActivity.invokeTriggerVoicePhotoPendingImportCountRefreshNow(activity);
                return;
            }
            AppLogger.logPair("文件句柄: ", value, "MainActivity");
            if (value != null && !value.isEmpty()) {
                try {
                    // Byte.parseByte accepts only decimal text in -128 to 127. For example "5"
                    // starts fetching handle 5, while "200" or "a" throws NumberFormatException,
                    // which is logged. An empty or null value does nothing.
                    byte handle = Byte.parseByte(value);
                    // 文件传输：调用 startgetfile 接口 (0x0C01)，开始文件传输
                    ((MainActivity) holder.activity).sendStartGetFile(handle);
                } catch (NumberFormatException e) {
                    Log.e("MainActivity", "无效的文件句柄格式: " + value);
                }
            }
        }
    }

    /**
     * WiFi connection status; it is only logged.
     */
    @Override
    public void onTranslated(String ip, String ssid, boolean connected) {
        StringBuilder builder = new StringBuilder("WiFi连接状态: ");
        androidx.recyclerview.widget.TextHelpers.r(builder, connected ? "已连接" : "未连接", ", IP=", ip, ", SSID=");
        AppLogger.logBuilder(builder, ssid, "MainActivity");
    }

    /**
     * The password is masked in the log but stored as given, then the shared WiFi AP dispatch is
     * attempted, just as onStatus does for the SSID.
     */
    @Override
    public void onApPassword(String value) {
        Log.d("MainActivity", "收到AP 密码: ******");
        MainActivity activity = (MainActivity) ((ActivityHolder) this.owner).activity;
        activity.mLastApPassword = value;
        MainActivity.invokeDispatchWifiApInfoIfReady(activity);
    }

    @Override
    public void clearResults() {
        Log.d("MainActivity", "设置WIFI SSID成功");
    }

    /**
     * Start-file response. The tracker is reset and the transfer state cleared before
     * allocate(totalPackets), so no old pieces survive into the new transfer. packetSize and
     * totalBytes are only logged.
     */
    @Override
    public void onTimestamp(int packetSize, int totalPackets, long totalBytes) {
        Log.d("MainActivity", "开始获取文件响应: 文件总长度=" + totalBytes + ", 包大小=" + packetSize + ", 总包数=" + totalPackets);
        // 初始化文件上传管理器的上下文
        ActivityHolder holder = (ActivityHolder) this.owner;
        MainActivity.getFileUploadManager((MainActivity) holder.activity).reset();
        MainActivity activity = (MainActivity) holder.activity;
        MainActivity.invokeResetMissingPacketRetransmissionState(activity);
        MainActivity.resetFileTransferEndDispatched(activity);
        MainActivity.invokeSetBleFileTransferActive(activity, "start_get_file_response");
        MainActivity.invokeScheduleFileTransferIdleWatchdog(activity);
        MainActivity.getFileUploadManager(activity).allocate(totalPackets);

        // 更新文件传输进度条
        FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
        if (activeFileFragment != null && activeFileFragment.transferring) {
            activeFileFragment.resetProgress();
            activeFileFragment.totalPackets = Math.max(1, totalPackets);
            activeFileFragment.receivedPackets = 0;
            activeFileFragment.setProgressVisible(true);
            activeFileFragment.updateProgress();
        }
    }

    @Override
    public void showStatus(String value) {
        AppLogger.logPair("收到产品型号: ", value, "MainActivity");
    }

    /**
     * Success path for text responses. kind 2 posts AddAddressRunnable action 1, and kind 3 runs
     * the owning TaskRunnable on the calling thread. kind 8 (ChangingPasswordActivity) and the
     * default (RegisterActivity) parse JSON with code and desc fields.
     */
    @Override
    public void onText(String text) {
        switch (this.kind) {
            case 2:
                AddAddressRunnable task = new AddAddressRunnable(this, 1);
                ((AddAddressActivity) this.owner).runOnUiThread(task);
                return;
            case 3:
                ((app.receiver.TaskRunnable) this.owner).run();
                return;
            case 8:
                ChangingPasswordActivity passwordActivity = (ChangingPasswordActivity) this.owner;
                try {
                    Log.d("RegisterActivity", "注册成功: " + text);
                    // getString throws when code or desc is missing, and the catch below logs it.
                    // desc is shown as a short toast whatever the code. Only code "0" disables the
                    // button and finishes the screen 3000 ms later.
                    JSONObject response = new JSONObject(text);
                    String code = response.getString("code");
                    Toast.makeText(passwordActivity, response.getString("desc"), Toast.LENGTH_SHORT).show();
                    if (code.equals("0")) {
                        View submitButton = passwordActivity.registerButton;
                        if (submitButton != null) {
                            submitButton.setClickable(false);
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(passwordActivity::finish, 3000L);
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.B(e, new StringBuilder("处理注册响应失败: "), "RegisterActivity");
                }
                return;
            default:
                RegisterActivity registerActivity = (RegisterActivity) this.owner;
                try {
                    Log.d("RegisterActivity", "注册成功: " + text);
                    JSONObject response = new JSONObject(text);
                    String code = response.getString("code");
                    Toast.makeText(registerActivity, response.getString("desc"), Toast.LENGTH_SHORT).show();
                    if (code.equals("0")) {
                        View registerButton = registerActivity.registerButton;
                        if (registerButton != null) {
                            registerButton.setClickable(false);
                        }
                        new Handler(Looper.getMainLooper()).postDelayed(registerActivity::finish, 3000L);
                    }
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.B(e, new StringBuilder("处理注册响应失败: "), "RegisterActivity");
                }
        }
    }

    @Override
    public void resetState() {
        Log.d("MainActivity", "WiFi P2P控制响应: " + "成功");
    }

    /**
     * Failure path for repository calls. kind 11 hides the quota text, kind 12 toasts on the
     * MatchesActivity host, kind 15 toasts the message, and kind 16 shows the create panel with
     * the message or a network hint. The default handles RobotMemoryActivity.
     */
    @Override
    public void onError2(String message) {
        switch (this.kind) {
            case 11:
                View quotaText = ((MatchesActivity) this.owner).matchQuota;
                if (quotaText != null) {
                    quotaText.setVisibility(View.GONE);
                }
                return;
            case 12:
                ProactiveMatchCallback state = (ProactiveMatchCallback) this.owner;
                Toast.makeText(state.activity, "这个人暂时聊不了：" + message, Toast.LENGTH_LONG).show();
                return;
            case 15:
                Toast.makeText((RobotCreateActivity) this.owner, message, Toast.LENGTH_LONG).show();
                return;
            case 16:
                RobotHomeActivity activity3 = (RobotHomeActivity) this.owner;
                activity3.showPanel(activity3.createPanel);
                activity3.titleText.setText(TextUtils.isEmpty(message) ? "检查网络后重试" : message);
                return;
            default:
                RobotMemoryActivity activity4 = (RobotMemoryActivity) this.owner;
                // The memory screen is touched only while alive. An empty message falls back to a
                // generic text, and otherwise the message is appended to the failure prefix before
                // showEditor.
                if (!activity4.isFinishing() && !activity4.isDestroyed()) {
                    Log.w("RobotMemory", "拉记忆失败: " + message);
                    String detail = TextUtils.isEmpty(message)
                            ? "记忆加载失败，检查网络后重试"
                            : StringUtil.concat("记忆加载失败：", message);
                    String[] labels = RobotMemoryActivity.categoryLabels;
                    activity4.showEditor(detail, false);
                }
        }
    }

    /**
     * BLE audio frame. The sequence number, interval and length are logged, together with
     * MainActivity's decoding state.
     */
    @Override
    public void setConfig(AudioPacket packet) {
        byte[] audioFrame = packet.data;
        int frameSize = audioFrame.length;
        int sequence = packet.sequence;
        int interval = packet.interval;

        // 记录详细的接收日志
        Log.e("MainActivity", "BLE音频诊断[回调] 序列=" + sequence + ", 间隔=" + interval + "ms, 数据长度=" + frameSize);
        Log.d("MainActivity", androidx.recyclerview.widget.TextHelpers.f(sequence, interval,
                "收到BLE音频数据: 序列=", ", 间隔=", "ms, 数据长度=").append(frameSize).toString());

        // 检查activeBleAudioFragment状态
        String bleAudioFragment = String.valueOf(App.getInstance().getActiveBleAudioFragment());
        ActivityHolder holder = (ActivityHolder) this.owner;
        Log.d("MainActivity_DEBUG", "onBleAudioDataReceived被调用！！！activeBleAudioFragment=" + bleAudioFragment
                + ", isAudioDecodingActive=" + MainActivity.isAudioDecodingActive((MainActivity) holder.activity));
        // Empty frames are not passed to the decoder; only frames with at least one byte reach
        // processAudioData.
        if (audioFrame.length > 0) {
            ((MainActivity) holder.activity).processAudioData(audioFrame);
        }
    }

    /**
     * Failure path paired with onText. kind 2 posts AddAddressRunnable action 0, and kind 3 runs
     * the same TaskRunnable as on success. Every other kind only logs the failure text.
     */
    @Override
    public void onPartialText(String text) {
        // The text-request failure (JsonCallback/HttpCallback) is handled like a recognized text
        // failure below.
        onTextRecognized(text);
    }

    @Override
    public void onTextRecognized(String text) {
        switch (this.kind) {
            case 2:
                AddAddressRunnable task = new AddAddressRunnable(this, 0);
                ((AddAddressActivity) this.owner).runOnUiThread(task);
                return;
            case 3:
                ((app.receiver.TaskRunnable) this.owner).run();
                return;
            case 8:
                com.baidu.mapapi.map.f_2.v("注册失败: ", text, "RegisterActivity");
                return;
            default:
                com.baidu.mapapi.map.f_2.v("注册失败: ", text, "RegisterActivity");
        }
    }

    /**
     * Dismisses the dialog only if it is showing, but always clears it and the stored earphone
     * MAC. A later onConnected then skips connectDevice. The connection state is refreshed last.
     */
    @Override
    public void onConfirm() {
        int defaultFlag = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
        AIEarphoneActivity activity = (AIEarphoneActivity) this.owner;
        Dialog dialog = activity.dialog;
        if (dialog != null && dialog.isShowing()) {
            activity.dialog.dismiss();
        }
        activity.dialog = null;
        activity.earphoneMac = null;
        activity.refreshConnectionState();
    }

    /**
     * Wakeup keyword list. Each event is logged, and types 0, 1 and 2 are counted as AI wakeup,
     * Bluetooth and device control. Any other type is logged but not counted.
     */
    @Override
    public void setModel(WakeupResult wakeupResult) {
        Log.i("MainActivity", "========== 收到语音唤醒功能列表 (0x0F01 响应) ==========");
        Log.i("MainActivity", "关键词总数: " + wakeupResult.totalCount);

        int aiCount = 0;
        int bluetoothCount = 0;
        int deviceCount = 0;

        // 打印每个事件的详细信息
        for (DeviceEvent event : (ArrayList<DeviceEvent>) wakeupResult.items) {
            Log.i("MainActivity", "  ".concat(event.toString()));

            // 统计各类型数量
            switch (event.type) {
                case 0:
                    aiCount++;
                    break;
                case 1:
                    bluetoothCount++;
                    break;
                case 2:
                    deviceCount++;
                    break;
            }
        }

        Log.i("MainActivity", androidx.recyclerview.widget.TextHelpers.f(aiCount, bluetoothCount,
                "分类统计: AI唤醒=", ", 蓝牙功能=", ", 设备控制=").append(deviceCount).toString());
        Log.i("MainActivity", "========== 语音唤醒功能列表结束 ==========");
    }

    /**
     * Accept and reject (onReject) call the same method and differ only in the final boolean,
     * false here.
     */
    @Override
    public void onAccept(Friend friend) {
        AddFriendActivity.processFriendRequest((AddFriendActivity) this.owner, friend, false);
    }

    @Override
    public void onP2pName(String p2pName) {
        Log.d("MainActivity", "WiFi P2P名称: ".concat(p2pName));
    }

    /**
     * kind 6 ignores connection failures. Other kinds post HealthDetectorTask action 0 to report
     * them.
     */
    @Override
    public void onConnectFailed(String message) {
        switch (this.kind) {
            case 6:
                return;
            default:
                Log.e("HealthDetectorActivity", "连接失败: " + message);
                HealthDetectorTask task = new HealthDetectorTask(this, 0);
                ((HealthDetectorActivity) this.owner).runOnUiThread(task);
        }
    }

    /**
     * Despite the method name, this branch logs the device as connected and posts it to
     * TaskRunnable action 18. onDeviceConnected, by contrast, only logs it.
     */
    @Override
    public void onDeviceFound(BleDevice device) {
        switch (this.kind) {
            case 6:
                return;
            default:
                int defaultDelay = HealthDetectorActivity.DEFAULT_STATE;
                Activity activity = (HealthDetectorActivity) this.owner;
                activity.getClass();
                Log.d("HealthDetectorActivity", "设备已连接: " + HealthDetectorActivity.readDeviceModel(device));
                activity.runOnUiThread(new TaskRunnable(this, 18, device));
        }
    }

    @Override
    public void onTextSpoken(String value) {
        AppLogger.logPair("收到软件版本: ", value, "MainActivity");
    }

    /**
     * Recording started: RecordingStateUpdater action 0. onComplete uses action 1 for stopped.
     */
    @Override
    public void onMessage(String message) {
        Log.i("VideoRecordActivity", "录像开始: " + message);
        RecordingStateUpdater updater = new RecordingStateUpdater(this, 0);
        ((VideoRecordActivity) this.owner).runOnUiThread(updater);
    }

    @Override
    public void addListener(BatteryStatus listener) {
        // Each channel byte packs a charging flag in the high bit and the level in the low seven
        // bits. For example 0xD0 is -48 as a signed byte: AND with MIN_VALUE is non-zero, so it is
        // charging, and AND with MAX_VALUE gives 80.
        byte b = listener.left;
        boolean channel1Charging = (b & Byte.MIN_VALUE) != 0;
        int channel1Level = b & Byte.MAX_VALUE;
        byte c = listener.right;
        boolean channel2Charging = (c & Byte.MIN_VALUE) != 0;
        int channel2Level = c & Byte.MAX_VALUE;
        byte d = listener.chargingCase;
        boolean channel3Charging = (d & Byte.MIN_VALUE) != 0;
        int channel3Level = d & Byte.MAX_VALUE;
        String notificationText;
        // mode picks the layout: 1 shows a single level, 2 shows left and right, and 3 also adds
        // the charging case. Any other mode chooses among these by comparing the raw channel bytes
        // with 255.
        switch (listener.mode) {
            case 1:
                notificationText = channel1Charging
                        ? String.format("电量: %d%%(充电中)", channel1Level)
                        : String.format("电量: %d%%", channel1Level);
                break;
            case 2:
                if ((c & 0xFF) == 255) {
                    notificationText = String.format("电量: %d%%(%s)", channel1Level, channel1Charging ? "充电中" : "未充电");
                } else {
                    notificationText = String.format("左耳: %d%%(%s) 右耳: %d%%(%s)", channel1Level, channel1Charging ? "充电中" : "未充电", channel2Level, channel2Charging ? "充电中" : "未充电");
                }
                break;
            case 3:
                notificationText = String.format("左耳: %d%%(%s) 右耳: %d%%(%s) 充电仓: %d%%(%s)", channel1Level, channel1Charging ? "充电中" : "未充电", channel2Level, channel2Charging ? "充电中" : "未充电", channel3Level, channel3Charging ? "充电中" : "未充电");
                break;
            default:
                if ((c & 0xFF) == 255 && (d & 0xFF) == 255) {
                    // 单耳
                    notificationText = String.format("电量: %d%%(%s)", channel1Level, channel1Charging ? "充电中" : "未充电");
                } else if ((d & 0xFF) == 255) {
                    // 双耳
                    notificationText = String.format("左耳: %d%%(%s) 右耳: %d%%(%s)", channel1Level, channel1Charging ? "充电中" : "未充电", channel2Level, channel2Charging ? "充电中" : "未充电");
                } else {
                    // 双耳 + 充电仓
                    notificationText = String.format("左耳: %d%%(%s) 右耳: %d%%(%s) 充电仓: %d%%(%s)", channel1Level, channel1Charging ? "充电中" : "未充电", channel2Level, channel2Charging ? "充电中" : "未充电", channel3Level, channel3Charging ? "充电中" : "未充电");
                }
        }
        final String title = notificationText;
        ActivityHolder holder = (ActivityHolder) this.owner;
        // The text view is updated only when it exists. The update runs on the calling thread,
        // with no runOnUiThread.
        if (MainActivity.getTvBatteryInfo((MainActivity) holder.activity) != null) {
            MainActivity activity = (MainActivity) holder.activity;
            MainActivity.getTvBatteryInfo(activity).setText(title);
            MainActivity.getTvBatteryInfo(activity).setVisibility(View.VISIBLE);
        }
        Log.d("MainActivity", "收到电池信息: " + title);
    }

    /**
     * Live video URL. The URL is stored on both fragments. Only the standard VideoFragment starts
     * RTSP playback here, while the VLC fragment just keeps the URL.
     */
    @Override
    public void onUserInput(String url) {
        AppLogger.logPair("收到实时视频URL: ", url, "MainActivity");
        ActivityHolder holder = (ActivityHolder) this.owner;

        VideoFragment videoFragment = MainActivity.getVideoFragment((MainActivity) holder.activity);
        MainActivity activity2 = (MainActivity) holder.activity;
        if (videoFragment != null) {
            VideoFragment videoFragment2 = MainActivity.getVideoFragment(activity2);
            // The URL is saved before the readiness check, and playback starts even when the
            // fragment is not added; only the input field update is skipped then.
            videoFragment2.url = url; // 保存当前视频URL
            if (videoFragment2.urlInput != null && videoFragment2.isAdded()) {
                videoFragment2.getActivity().runOnUiThread(new ServiceTask(videoFragment2, 19, url));
            }
            videoFragment2.startRtspPlayback(url);
        }

        if (MainActivity.getVlcVideoFragment(activity2) != null) {
            VlcVideoFragment vlcVideoFragment = MainActivity.getVlcVideoFragment(activity2);
            vlcVideoFragment.getClass();

            Log.d("VLCVideoFragment", "updateVideoUrl开始执行，URL: " + url);
            vlcVideoFragment.streamUrl = url;

            Log.d("VLCVideoFragment", "检查UI控件状态");
            Log.d("VLCVideoFragment", "isAdded(): " + vlcVideoFragment.isAdded());

            Log.d("VLCVideoFragment", "已更新视频URL，等待WIFI连接成功后再播放");
        }
    }

    @Override
    public void onComplete() {
        Log.i("VideoRecordActivity", "录像状态变化: " + "停止录像");
        RecordingStateUpdater updater = new RecordingStateUpdater(this, 1);
        ((VideoRecordActivity) this.owner).runOnUiThread(updater);
    }

    /**
     * WiFi operation API. It is cached on MainActivity and parsed into pending import handles.
     */
    @Override
    public void onLatestApi(String api) {
        Log.d("MainActivity", "收到WiFi操作API数据: ".concat(api));
        DiagnosticLog.append2("0x090E", "收到WiFi操作API: ".concat(api));
        ActivityHolder holder = (ActivityHolder) this.owner;
        MainActivity.setLatestWifiOperationApi((MainActivity) holder.activity, api);

        List<Byte> parsedList = MainActivity.invokeParsePendingImportHandlesFromApi((MainActivity) holder.activity, api);
        if (!parsedList.isEmpty()) {
            Log.d("MainActivity", "解析到真实待导入句柄列表，数量=" + parsedList.size());
        }
        FileFragment activeFileFragment = App.getInstance().getActiveFileFragment();
        if (activeFileFragment != null) {
            activeFileFragment.updateWifiOperationApi(api);
            // The fragment's handles are always cleared, so an API with no parsable handles
            // empties the list. Nulls and repeats are skipped while order is kept: for example [3,
            // 3, null, 5] becomes [3, 5].
            activeFileFragment.pendingHandles.clear();
            if (!parsedList.isEmpty()) {
                for (Byte h : parsedList) {
                    if (h == null || activeFileFragment.pendingHandles.contains(h)) {
                        continue;
                    }
                    activeFileFragment.pendingHandles.add(h);
                }
            }
        }
    }

    /** Disk-capacity API (0x0909): MainActivity fetches it and logs the capacity. */
    @Override
    public void onDiskCapacityApi(String api) {
        DiagnosticLog.append2("0x0909", "收到磁盘容量API: ".concat(api));
        ((MainActivity) ((ActivityHolder) this.owner).activity).fetchAndLogDiskCapacity(api);
    }

    /**
     * Reconnects the earphone through the system Bluetooth manager only when both the manager and
     * a stored MAC exist. Polling is scheduled either way.
     */
    @Override
    public void onConnected() {
        BluetoothScoManager manager = App.getInstance().getSystemBluetoothManager();
        AIEarphoneActivity activity = (AIEarphoneActivity) this.owner;

        if (manager != null && activity.earphoneMac != null) {
            manager.connectDevice(activity.earphoneMac);
        }
        int defaultFlag = AIEarphoneActivity.REQUEST_CODE_INTERCOM_PERMISSION;
        activity.schedulePoll();
    }

    @Override
    public void setEnabled(boolean enabled) {
        Log.d("MainActivity", "本地录音提示状态: " + (enabled ? "启用提示" : "不提示"));
    }

    @Override
    public void onCancel2() {
        Log.d("MainActivity", "本地录音控制响应: " + "成功");
    }

    /**
     * Error path. kind 6 ignores it, and kind 9 posts the device error to the health detector.
     * kind 13 restores the unread badge from the shared static count. kind 19 and the default
     * forward the message to the vocabulary screens.
     */
    @Override
    public void onError(String message) {
        switch (this.kind) {
            case 6:
                return;
            case 9:
                Log.e("HealthDetectorActivity", "设备错误: " + message);
                TaskRunnable task = new TaskRunnable(this, 17, message);
                ((HealthDetectorActivity) this.owner).runOnUiThread(task);
                return;
            case 13:
                View badge = ((MineActivity) this.owner).unreadBadge;
                if (badge != null) {
                    badge.setVisibility(MineActivity.unreadCount > 0 ? View.VISIBLE : View.GONE);
                }
                return;
            case 19:
                ((VocabularyActivity) this.owner).runOnUiThread(new DispatchRunnable3(this, 17, message));
                return;
            default:
                ((VocabularyPracticeActivity) this.owner).runOnUiThread(new DispatchRunnable3(this, 19, message));
        }
    }

    /**
     * OkHttp calls this on a background thread. Most branches hop to the UI thread. The default
     * WaitShipActivity branch calls showMessage directly on the callback thread.
     */
    @Override
    public void onFailure(Call call, IOException exception) {
        switch (this.kind) {
            case 5:
                Log.e("AfterSale", "网络请求异常: " + exception.getMessage());
                AfterSaleActivity activity5 = (AfterSaleActivity) this.owner;
                activity5.runOnUiThread(new AfterSaleTask(activity5, 0));
                return;
            case 10:
                Log.e("ManualDetail", "获取说明书失败: " + exception.getMessage());
                ManualErrorRunnable task = new ManualErrorRunnable(this, 0);
                ((ManualDetailActivity) this.owner).runOnUiThread(task);
                return;
            case 22:
                com.baidu.mapapi.map.f_2.s(exception, new StringBuilder("网络请求异常: "), "WaitReviewActivity");
                int defaultCode = WaitReviewActivity.DEFAULT_CODE;
                Activity activity22 = (WaitReviewActivity) this.owner;
                activity22.getClass();
                activity22.runOnUiThread(new DispatchRunnable3(activity22, 25, "网络异常，请检查网络后重试"));
                return;
            default:
                com.baidu.mapapi.map.f_2.s(exception, new StringBuilder("网络请求异常: "), "WaitShipActivity");
                int defaultCode2 = WaitShipActivity.DEFAULT_CODE;
                ((WaitShipActivity) this.owner).showMessage("网络异常，请检查网络后重试");
        }
    }

    /**
     * Runs on OkHttp's callback thread. A response body can be read only once, so each branch
     * reads it a single time.
     */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        switch (this.kind) {
            case 5:
                AfterSaleActivity activity5 = (AfterSaleActivity) this.owner;
                if (!response.isSuccessful()) {
                    response.close();
                    activity5.runOnUiThread(new AfterSaleTask(activity5, 0));
                    return;
                } else {
                    // The after-sale list fans out into one detail request per order. An empty
                    // list posts AfterSaleTask action 1 instead.
                    ArrayList<Order> orders = Order.parseOrderList(response.body().string());
                    Log.d("AfterSale", "解析到 " + orders.size() + " 个订单");

                    if (orders.isEmpty()) {
                        activity5.runOnUiThread(new AfterSaleTask(activity5, 1));
                        return;
                    }

                    // A one-element array acts as a counter shared by every detail callback: 3
                    // orders start it at 3, one for each outstanding request.
                    final int[] pendingDetails = new int[]{orders.size()};

                    for (Order order2 : orders) {
                        app.receiver.TaskRunnable detailTask = new app.receiver.TaskRunnable(5, this, pendingDetails, orders);
                        int defaultCount = AfterSaleActivity.DEFAULT_COUNT;
                        activity5.getClass();
                        // The detail URL is AppConstants.weChatUrl plus fixed query parameters and
                        // the order id.
                        String url2 = AppConstants.weChatUrl + "itjid=11642&itcid=11642&order_no=" + order2.getId();
                        Request request2 = new Request.Builder().url(url2).get().build();
                        activity5.httpClient.newCall(request2).enqueue(new sytafen.retrofit2.MultiCallbackHolder(detailTask, 19, order2));
                    }
                    return;
                }
            case 10:
                // The body is read before the status check, so failing responses are also logged.
                // A null body is treated as an empty string.
                String responseText = response.body() != null ? response.body().string() : "";
                Log.d("ManualDetail", "说明书原始JSON: " + responseText);
                ManualDetailActivity activity = (ManualDetailActivity) this.owner;
                if (!response.isSuccessful()) {
                    activity.runOnUiThread(new ActivityTask(this, 4, response));
                    return;
                } else {
                    try {
                        JSONObject json = new JSONObject(responseText);
                        // A successful response is parsed here, on the callback thread. A JSON
                        // error posts ManualErrorRunnable action 1, and a non-success status posts
                        // ActivityTask action 4 with the response.
                        activity.runOnUiThread(new ActivityTask(this, 5, json));
                    } catch (Exception e) {
                        Log.e("ManualDetail", "解析说明书失败: " + e.getMessage());
                        activity.runOnUiThread(new ManualErrorRunnable(this, 1));
                    }
                    return;
                }
            case 22:
                WaitReviewActivity activity22 = (WaitReviewActivity) this.owner;
                if (!response.isSuccessful()) {
                    Log.e("WaitReviewActivity", "请求失败，状态码: " + response.code());
                    response.close();
                    int defaultCode = WaitReviewActivity.DEFAULT_CODE;
                    activity22.getClass();
                    activity22.runOnUiThread(new DispatchRunnable3(activity22, 25, "网络请求失败"));
                    return;
                } else {
                    String jsonData = response.body().string();
                    Log.d("WaitReviewActivity", "获取到数据: " + jsonData);
                    ArrayList<Order> orders = Order.parseOrderList(jsonData);
                    Log.d("WaitReviewActivity", "解析到 " + orders.size() + " 个订单");

                    // 拍平保留每个商品：只要没评价就显示，不合并
                    ArrayList<ReviewItem> items = new ArrayList<>();
                    // Flattens orders into one entry per unreviewed item, that is, an item whose
                    // text is null or empty. Orders without children are skipped. For example, an
                    // order with three items, one already reviewed, gives two entries.
                    for (Order order : orders) {
                        List<OrderItem> kids = order.getChildren();
                        if (kids == null) continue;
                        for (OrderItem item : kids) {
                            String s = item.getText();
                            if (s == null || s.isEmpty()) {
                                items.add(ReviewItem.fromOrder(order, item));
                            }
                        }
                    }
                    Log.d("WaitReviewActivity", "平铺后共 " + items.size() + " 个待评价商品（已过滤已评论）");

                    activity22.runOnUiThread(new DispatchRunnable3(this, 26, items));
                    return;
                }
            default:
                WaitShipActivity activity4 = (WaitShipActivity) this.owner;
                if (!response.isSuccessful()) {
                    Log.e("WaitShipActivity", "请求失败，状态码: " + response.code());
                    int defaultCode = WaitShipActivity.DEFAULT_CODE;
                    response.close();
                    activity4.showMessage("网络请求失败");
                    return;
                } else {
                    final int[] pendingDetails = new int[1];
                    final String jsonData = response.body().string();
                    Log.d("WaitShipActivity", "获取到数据: " + jsonData);
                    final ArrayList<Order> orders = Order.parseOrderList(jsonData);
                    Log.d("WaitShipActivity", "解析到 " + orders.size() + " 个订单");
                    pendingDetails[0] = orders.size();

                    // The filter task is built before the empty check, so the same task either
                    // runs at once on the callback thread when there are no orders, or is reached
                    // through the per-order countdowns.
                    OrderFilterTask filterTask = new OrderFilterTask(this, orders, 0);

                    if (orders.isEmpty()) {
                        filterTask.run();
                        return;
                    }

                    for (Order order3 : orders) {
                        // Each order's refund query carries a DispatchRunnable3 wrapping the
                        // shared counter and the filter task.
                        DispatchRunnable3 countdown = new DispatchRunnable3(pendingDetails, 29, filterTask);
                        int defaultCode = WaitShipActivity.DEFAULT_CODE;
                        activity4.getClass();
                        String url = AppConstants.weChatUrl + "itjid=11642&itcid=11642&order_no=" + order3.getId();
                        Request request = new Request.Builder().url(url).get().build();
                        activity4.httpClient.newCall(request).enqueue(new RefundQueryHolder(28, activity4, countdown, order3));
                    }
                }
        }
    }

    /**
     * Success path for repository calls, matched to onError2. kinds 11, 12, 13, 15 and 16 handle
     * quota, match retry, unread count, robot creation and robot home; the default loads robot
     * memories.
     */
    @Override
    public void onSuccess(Object data) {
        switch (this.kind) {
            case 11:
                MatchQuota quota = (MatchQuota) data;
                MatchesActivity quotaActivity = (MatchesActivity) this.owner;
                // A null quota or a closing screen is ignored. Otherwise the text shows either the
                // exhausted message or "level · 今日剩余 N 次".
                if (quotaActivity.isFinishing() || quotaActivity.isDestroyed() || quota == null) {
                    return;
                }
                quotaActivity.matchQuota.setVisibility(View.VISIBLE);
                if (quota.isExhausted()) {
                    quotaActivity.matchQuota.setText("今日次数已用完，明天再来");
                } else {
                    quotaActivity.matchQuota.setText(quota.getLevelName() + " · 今日剩余 " + quota.getRemaining() + " 次");
                }
                return;
            case 12:
                Void result = (Void) data;
                ProactiveMatchCallback chainTask = (ProactiveMatchCallback) this.owner;
                MatchesActivity activity12 = chainTask.activity;
                int initialValue = MatchesActivity.INITIAL_VALUE;
                // Repeats the proactive match request for the stored name and match, passing true.
                activity12.requestProactiveMatch(chainTask.targetId, chainTask.match, true);
                return;
            case 13:
                // The count is stored in the static MineActivity field, which onError kind 13
                // reads later to restore the badge.
                int count = MineActivity.unreadCount = ((CounterState) data).value;
                View badge = ((MineActivity) this.owner).unreadBadge;
                if (badge != null) {
                    badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
                return;
            case 15:
                Robot robot = (Robot) data;
                RobotCreateActivity activity15 = (RobotCreateActivity) this.owner;
                Toast.makeText(activity15, "创建成功", Toast.LENGTH_SHORT).show();
                // Tags are saved and the profile synced before the null check, so both happen even
                // when no robot is returned.
                ProfileSync.saveTags(activity15, activity15.tagList);
                ProfileSync.syncBasicProfile(activity15);

                if (robot == null) {
                    activity15.finish();
                    return;
                }
                // The name is always included, while greeting and persona are added only when
                // non-empty. trim removes the trailing blank lines, so a name-only robot gives
                // just "名字：X".
                StringBuilder summary = new StringBuilder();
                summary.append("名字：").append(robot.getName()).append("\n\n");
                if (robot.getGreeting() != null && !robot.getGreeting().isEmpty()) {
                    summary.append("开场白：").append(robot.getGreeting()).append("\n\n");
                }
                if (robot.getSystemPrompt() != null && !robot.getSystemPrompt().isEmpty()) {
                    summary.append("人设：").append(robot.getSystemPrompt());
                }
                new AlertDialog.Builder(activity15)
                        .setTitle("AI 助手创建成功")
                        .setMessage(summary.toString().trim())
                        .setCancelable(false)
                        .setPositiveButton("完成", new DialogClickListener2(activity15, 0))
                        .show();
                return;
            case 16:
                Robot homeRobot = (Robot) data;
                RobotHomeActivity activity16 = (RobotHomeActivity) this.owner;
                // A null robot shows the chat panel; a loaded robot shows the memory panel filled
                // in below.
                if (homeRobot == null) {
                    activity16.showPanel(activity16.chatPanel);
                    return;
                }
                activity16.showPanel(activity16.memoryPanel);
                String avatar = homeRobot.getAvatar();
                if (TextUtils.isEmpty(avatar)) {
                    activity16.avatarImage.setImageResource(R.drawable.ic_robot);
                } else {
                    Glide.with(activity16)
                            .load(avatar)
                            .placeholder(R.drawable.ic_robot)
                            .error(R.drawable.ic_robot)
                            .circleCrop()
                            .into(activity16.avatarImage);
                }
                activity16.nameText.setText(homeRobot.getName());
                String desc = homeRobot.getPersonalDesc();
                // The description text and the action button are mutually exclusive: a description
                // hides the button, and its absence hides the text.
                boolean hasDesc = !TextUtils.isEmpty(desc);
                activity16.actionText.setText(desc);
                activity16.actionText.setVisibility(hasDesc ? View.VISIBLE : View.GONE);
                activity16.actionButton.setVisibility(hasDesc ? View.GONE : View.VISIBLE);

                List<String> tags = homeRobot.getTags();
                // Old chips are removed first, so a refresh never keeps stale tags. Empty tags get
                // no chip, and the group stays hidden if nothing was added.
                activity16.tagGroup.removeAllViews();
                if (tags == null || tags.isEmpty()) {
                    activity16.tagGroup.setVisibility(View.GONE);
                    return;
                }
                LayoutInflater inflater = LayoutInflater.from(activity16);
                int displayed = 0;
                for (String tag : tags) {
                    if (TextUtils.isEmpty(tag)) continue;
                    Chip chip = (Chip) inflater.inflate(R.layout.item_memory_tag,
                            activity16.tagGroup, false);
                    // generateViewId gives each inflated chip a distinct id within the group.
                    chip.setId(View.generateViewId());
                    chip.setText(tag);
                    activity16.tagGroup.addView(chip);
                    displayed++;
                }
                activity16.tagGroup.setVisibility(displayed == 0 ? View.GONE : View.VISIBLE);
                return;
            default:
                List entries = (List) data;
                RobotMemoryActivity activity17 = (RobotMemoryActivity) this.owner;
                if (activity17.isFinishing() || activity17.isDestroyed()) {
                    return;
                }
                // The existing list object is refilled rather than replaced, so anything holding a
                // reference sees the new entries. A null result leaves it empty.
                ArrayList memories = activity17.memories;
                memories.clear();
                if (entries != null) {
                    memories.addAll(entries);
                }
                activity17.showEditor(null, false);
                RobotMemoryActivity.renderMemories(activity17);
        }
    }

    @Override
    public void onReject(Friend friend) {
        AddFriendActivity.processFriendRequest((AddFriendActivity) this.owner, friend, true);
    }

    /**
     * Upload-end notification from the device. It calls the same end handler as local reassembly
     * completion.
     */
    @Override
    public void onRetry() {
        Log.d("MainActivity", "上传文件结束通知");
        MainActivity.callHandleUploadFileEndInternal((MainActivity) ((ActivityHolder) this.owner).activity);
    }

    /**
     * Recording error: DispatchRunnable3 action 13 on the recording screen's UI thread.
     */
    @Override
    public void onChunk(String text) {
        Log.e("VideoRecordActivity", "录像错误: " + text);
        DispatchRunnable3 task = new DispatchRunnable3(this, 13, text);
        ((VideoRecordActivity) this.owner).runOnUiThread(task);
    }

    /**
     * Toast requests are posted through ActivityTask action 2, because callers may not be on the
     * UI thread.
     */
    @Override
    public void showToast(String message) {
        MainActivity activity = (MainActivity) ((ActivityHolder) this.owner).activity;
        activity.runOnUiThread(new ActivityTask(this, 2, message));
    }

    /** Device name, error and info notifications are only logged. */
    @Override
    public void onDeviceFound(String deviceName) {
        Log.d("MainActivity", "发现设备: " + deviceName);
    }

    @Override
    public void showError(String message) {
        Log.e("MainActivity", "设备错误: " + message);
    }

    @Override
    public void onInfo(String info) {
        Log.d("MainActivity", "设备信息: " + info);
    }

    /** No Bluetooth profile listener is kept by the dispatcher. */
    @Override
    public void addListener(ServiceListener listener) {
    }

    @Override
    public void setLoading(boolean loading) {
        Log.d("MainActivity", "WiFi P2P支持状态: " + (loading ? "支持" : "不支持"));
    }

    /**
     * kind 19 sends thumbnails to VocabularyActivity as action 16; every other kind sends them to
     * VocabularyPracticeActivity as action 20.
     */
    @Override
    public void onThumbnailReady(byte[] thumbnailData) {
        switch (this.kind) {
            case 19:
                ((VocabularyActivity) this.owner).runOnUiThread(new DispatchRunnable3(this, 16, thumbnailData));
                return;
            default:
                ((VocabularyPracticeActivity) this.owner).runOnUiThread(new DispatchRunnable3(this, 20, thumbnailData));
        }
    }

    /**
     * Only logs the device model for non-6 kinds; no UI work follows.
     */
    @Override
    public void onDeviceConnected(BleDevice connectedInfo) {
        switch (this.kind) {
            case 6:
                return;
            default:
                int defaultDelay = HealthDetectorActivity.DEFAULT_STATE;
                ((HealthDetectorActivity) this.owner).getClass();
                Log.d("HealthDetectorActivity", "发现设备: " + HealthDetectorActivity.readDeviceModel(connectedInfo));
        }
    }

    /**
     * Product info. width, height and flags are logged under the customer, product and colour
     * labels.
     */
    @Override
    public void setCallback(PackedSize packedSize) {
        StringBuilder builder = new StringBuilder("收到产品信息: 客户ID=").append(packedSize.width)
                .append(", 产品ID=").append(packedSize.height).append(", 颜色编码=");
        AppLogger.logInt(packedSize.flags, "MainActivity", builder);
    }

    @Override
    public void onUserInput2(String macAddress) {
        Log.d("MainActivity", "WiFi P2P MAC地址: ".concat(macAddress));
    }

    @Override
    public void setMode(int totalFiles) {
        AppLogger.logPrefixedInt(totalFiles, "本地录音文件数量: ", "MainActivity");
    }

    @Override
    public void setVisible(boolean visible) {
        Log.d("MainActivity", "本地录音状态: " + (visible ? "正在录音" : "停止录音"));
    }
}
