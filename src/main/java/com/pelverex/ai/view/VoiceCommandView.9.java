/*
 * Turns one recognized utterance, given as text plus a pinyin form, into at most one eye-massager
 * action. executeEyeCommand first tests the utterance against phrase lists for every intent, then
 * runs only the first matching intent in a fixed order: power, temperature off, both, cold, heat,
 * music off, music on, named mode, next mode, next temperature, stop, start. Each branch usually
 * checks isDuplicateCommand, sends to the commander, records the mode, temperature, power or music
 * state, updates both text views, speaks and broadcasts a confirmation, then calls
 * scheduleStatusRestore. Mode indices 0 to 4 and temperature indices 0 to 3 index MODE_LABELS and
 * TEMP_LABELS directly.
 */
package com.pelverex.ai.view;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.service.TaskDispatcher;

public final class VoiceCommandView extends LinearLayout {
    /**
     * Set to 3 once an eye command is handled, including the not-connected case; an unrecognized
     * utterance leaves it unchanged.
     */
    public int captureMode = 1;
    public boolean isExpanded = false;


    /**
     * Five entries indexed by mode. The named-mode checks below test these same literals in the
     * same order, so targetMode i always names entry i. Cycling uses % 5, so the array must keep
     * exactly five entries.
     */
    public static final String[] MODE_LABELS = {"\u81ea\u52a8\u6a21\u5f0f", "\u773c\u4fdd\u5065\u64cd", "\u6d3b\u529b\u6a21\u5f0f", "\u62a4\u773c\u6a21\u5f0f", "\u9707\u52a8\u5173\u95ed"};
    /**
     * Four entries indexed by temperature. The direct temperature branches use heat 0, cold 1,
     * both 2, off 3, and rotation uses % 4, so those indices must keep matching these positions.
     */
    public static final String[] TEMP_LABELS = {"\u70ed\u6577\u6a21\u5f0f", "\u51b7\u6577\u6a21\u5f0f", "\u51b7\u70ed\u6a21\u5f0f", "\u51b7\u70ed\u5173\u95ed"};
    public static final String[] EXTRA_LABELS;
    public long lastCommandTime = 0;

    public boolean awaitingCommand;
    public final DispatchingCallback photoMatcher;
    public final DispatchingCallback batteryController;
    public final TextView statusText;
    public final TextView hintText2;

    public float lastTouchY = 0;

    public float lastLevel = 0f;
    /**
     * cmd is the raw recognized text. pinyin is passed with it to matchesAnyPinyin, but power and
     * named-mode checks use cmd alone. Every handled path returns after a single action.
     */
    public final void executeEyeCommand(String cmd, String pinyin) {
        AppLog.AppLogger.w("执行护眼仪指令: ", cmd, "DraggableComponent");
        EyeMassagerCommander manager = getEyeMassagerManager();

        // Without a commander, nothing is sent. The user still gets text, speech and a toast, and
        // scheduleStatusRestore runs as on a handled command.
        if (manager == null) {
            captureMode = 3;
            hintText2.setText("护眼仪未连接");
            hintText2.invalidate();
            statusText.setText("请先连接护眼仪设备");
            routeTtsOutput("护眼仪还没连接");
            Toast.makeText(getContext(), "护眼仪未连接，无法执行语音控制", Toast.LENGTH_SHORT).show();
            scheduleStatusRestore();
            return;
        }

        // Power intents use plain containsAny against the shared command arrays, with no pinyin
        // fallback.
        boolean wantsPowerOn = containsAny(cmd, POWER_ON_COMMANDS);
        boolean wantsPowerOff = containsAny(cmd, POWER_OFF_COMMANDS);
        boolean wantsStopMassage = matchesAnyPinyin(cmd, pinyin,
                "停止按摩", "停止", "别按了", "停下",
                "不按了", "停掉", "关掉按摩", "关闭按摩",
                "不要按摩", "别按摩了");
        // Start is cleared whenever stop matched, because a stop phrase such as 停止按摩 also contains
        // the start phrase 按摩.
        boolean wantsStartMassage = matchesAnyPinyin(cmd, pinyin,
                "开始按摩", "启动", "按摩") && !wantsStopMassage;
        boolean wantsTempOff = matchesAnyPinyin(cmd, pinyin,
                "冷热关闭", "关闭冷热", "关掉冷热", "关冷热",
                "冷热关掉", "冷热都关", "不要冷热", "取消冷热",
                "冷热停");
        // 冷热模式 also contains the heat phrase 热模式, so this check must stay ahead of the heat branch
        // below or the request would switch to heat only.
        boolean wantsBothMode = matchesAnyPinyin(cmd, pinyin,
                "冷热模式", "冷热一起", "冷热都开",
                "冷热同时", "冷热一块", "冷热都要",
                "冷和热");
        boolean wantsCold = matchesAnyPinyin(cmd, pinyin,
                "切换冷敷模式", "冷敷模式", "切到冷敷", "冷敷",
                "冷模式", "制冷", "冷一点", "冷夫", "冷服", "冷乎", "凉一点");
        boolean wantsHeat = matchesAnyPinyin(cmd, pinyin,
                "切换热敷模式", "热敷模式", "切到热敷", "热敷", "热模式",
                "加热", "热一点", "热夫", "热服", "热乎");
        boolean wantsRotateTemp = matchesAnyPinyin(cmd, pinyin,
                "切换冷热", "换冷热", "下一个冷热",
                "冷热切换", "换个冷热");
        boolean wantsMusicOff = matchesAnyPinyin(cmd, pinyin,
                "关闭音乐", "关音乐", "音乐关闭", "音乐关掉",
                "把音乐关了", "停止音乐", "不要音乐", "别放音乐",
                "音乐停止", "关掉音乐", "音乐停了");
        boolean wantsMusicOn = matchesAnyPinyin(cmd, pinyin,
                "打开音乐", "开启音乐", "播放音乐", "来点音乐",
                "放音乐", "音乐开启", "音乐打开", "播音乐",
                "播歌", "放首歌");
        boolean wantsSwitchMode = matchesAnyPinyin(cmd, pinyin,
                "切换模式", "模式切换", "换个模式", "下一个模式",
                "下1个模式", "换模式", "切模式", "膜式切换",
                "模试切换", "切换模试");

        // The first literal found wins, in label order, and -1 means no mode was named.
        int targetMode = -1;
        if (containsAny(cmd, "\u81ea\u52a8\u6a21\u5f0f")) {
            targetMode = 0;
        } else if (containsAny(cmd, "\u773c\u4fdd\u5065\u64cd")) {
            targetMode = 1;
        } else if (containsAny(cmd, "\u6d3b\u529b\u6a21\u5f0f")) {
            targetMode = 2;
        } else if (containsAny(cmd, "\u62a4\u773c\u6a21\u5f0f")) {
            targetMode = 3;
        } else if (containsAny(cmd, "\u9707\u52a8\u5173\u95ed")) {
            targetMode = 4;
        }

        // Power counts only when exactly one of on or off matched. An utterance that hits both
        // power lists and nothing else is treated as unrecognized.
        boolean hasAction = wantsPowerOff && !wantsPowerOn
                || wantsPowerOn && !wantsPowerOff
                || wantsTempOff
                || wantsBothMode
                || wantsCold
                || wantsHeat
                || wantsMusicOff
                || wantsMusicOn
                || targetMode >= 0
                || wantsSwitchMode
                || wantsRotateTemp
                || wantsStopMassage
                || wantsStartMassage;
        // This path leaves captureMode alone and skips scheduleStatusRestore, unlike every other
        // exit.
        if (!hasAction) {
            hintText2.setText("未识别到护眼仪指令");
            hintText2.invalidate();
            Log.d("DraggableComponent", "护眼仪指令未命中，保持唤醒等待重说: " + cmd);
            return;
        }

        // Set before the branches, so duplicate, success and exception paths all leave captureMode
        // at 3.
        captureMode = 3;
        try {
            if (wantsPowerOff && !wantsPowerOn) {
                // Power actions pass a window of 3000 and all other checked actions pass 1800,
                // each under its own key. A duplicate sends nothing but still schedules the
                // restore.
                if (isDuplicateCommand(3000, "eye_power_off")) {
                    scheduleStatusRestore();
                    return;
                }
                // Both power branches send command 5, with 0 for off and 1 for on, before updating
                // the recorded power state.
                manager.sendCommand(5, 0);
                setEyePowerOn(false);
                hintText2.setText("已关机");
                statusText.setText("护眼仪已关机");
                hintText2.invalidate();
                routeTtsOutput("已关机");
                sendEyeMassagerVoiceBroadcast(-1, "power_off");
                scheduleStatusRestore();
                return;
            }

            if (wantsPowerOn && !wantsPowerOff) {
                if (isDuplicateCommand(3000, "eye_power_on")) {
                    scheduleStatusRestore();
                    return;
                }
                manager.sendCommand(5, 1);
                setEyePowerOn(true);
                hintText2.setText("已开机");
                statusText.setText("护眼仪已开机");
                hintText2.invalidate();
                routeTtsOutput("已开机");
                sendEyeMassagerVoiceBroadcast(-1, "power_on");
                scheduleStatusRestore();
                return;
            }

            if (wantsTempOff) {
                if (isDuplicateCommand(1800, "eye_temp_off")) {
                    scheduleStatusRestore();
                    return;
                }
                // Temperature branches pass the temperature index, not the mode index, to
                // setEyeMassagerMode. Every temperature branch except off also marks the device as
                // powered on.
                setEyeMassagerMode(manager, 3);
                setEyeTempIndex(3);
                hintText2.setText("已切换到冷热关闭");
                statusText.setText("护眼仪已切换到冷热关闭");
                hintText2.invalidate();
                routeTtsOutput("已切换到冷热关闭");
                sendEyeMassagerVoiceBroadcast(-1, "temp_off");
                scheduleStatusRestore();
                return;
            }

            if (wantsBothMode) {
                if (isDuplicateCommand(1800, "eye_temp_both")) {
                    scheduleStatusRestore();
                    return;
                }
                setEyeMassagerMode(manager, 2);
                setEyeTempIndex(2);
                setEyePowerOn(true);
                hintText2.setText("已切换到冷热模式");
                statusText.setText("护眼仪已切换到冷热模式");
                hintText2.invalidate();
                routeTtsOutput("已切换到冷热模式");
                sendEyeMassagerVoiceBroadcast(-1, "temp_both");
                scheduleStatusRestore();
                return;
            }

            if (wantsCold) {
                if (isDuplicateCommand(1800, "eye_temp_cold")) {
                    scheduleStatusRestore();
                    return;
                }
                setEyeMassagerMode(manager, 1);
                setEyeTempIndex(1);
                setEyePowerOn(true);
                hintText2.setText("已切换到冷敷模式");
                statusText.setText("护眼仪已切换到冷敷模式");
                hintText2.invalidate();
                routeTtsOutput("已切换到冷敷模式");
                sendEyeMassagerVoiceBroadcast(-1, "temp_cold");
                scheduleStatusRestore();
                return;
            }

            if (wantsHeat) {
                if (isDuplicateCommand(1800, "eye_temp_hot")) {
                    scheduleStatusRestore();
                    return;
                }
                setEyeMassagerMode(manager, 0);
                setEyeTempIndex(0);
                setEyePowerOn(true);
                hintText2.setText("已切换到热敷模式");
                statusText.setText("护眼仪已切换到热敷模式");
                hintText2.invalidate();
                routeTtsOutput("已切换到热敷模式");
                sendEyeMassagerVoiceBroadcast(-1, "temp_hot");
                scheduleStatusRestore();
                return;
            }

            if (wantsMusicOff) {
                if (isDuplicateCommand(1800, "eye_music_off")) {
                    scheduleStatusRestore();
                    return;
                }
                // 按摩已停止时只记下待执行的关音乐，不直接下发
                if (getSavedEyeModeIndex() == 4) {
                    getEyeMassagerPrefs().edit()
                            .putString("eye_pending_music", "off")
                            .apply();
                } else {
                    // While massage is running the command is sent at once, and any pending value
                    // left from an idle period is removed.
                    manager.sendCommand(4, 0);
                    getEyeMassagerPrefs().edit()
                            .remove("eye_pending_music")
                            .apply();
                }
                // The music flag is cleared whether the command was sent or only recorded as
                // pending.
                getEyeMassagerPrefs().edit().putBoolean("eye_music_on", false).apply();
                hintText2.setText("音乐已关闭");
                statusText.setText("护眼仪音乐已关闭");
                hintText2.invalidate();
                routeTtsOutput("音乐已关闭");
                sendEyeMassagerVoiceBroadcast(-1, "music_off");
                scheduleStatusRestore();
                return;
            }

            if (wantsMusicOn) {
                if (isDuplicateCommand(1800, "eye_music_on")) {
                    scheduleStatusRestore();
                    return;
                }
                // Read before anything changes. Mode 4 is the index the stop branch records, so
                // this means massage is stopped.
                boolean wasIdle = getSavedEyeModeIndex() == 4;
                getEyeMassagerPrefs().edit().remove("eye_pending_music").apply();
                if (wasIdle) {
                    // When stopped, music-on also restarts massage in mode 0 instead of calling
                    // sendDefaultCommand.
                    applyEyeModeAndResume(manager, 0);
                    setEyeModeIndex(0);
                } else {
                    manager.sendDefaultCommand();
                }
                getEyeMassagerPrefs().edit().putBoolean("eye_music_on", true).apply();
                setEyePowerOn(true);
                if (wasIdle) {
                    // View.postDelayed runs the TaskDispatcher, built with the manager and 14, 250
                    // ms later on this view's UI thread, after the mode change above has been
                    // issued.
                    postDelayed(new TaskDispatcher(manager, 14), 250);
                    hintText2.setText("已开始按摩，音乐已打开");
                    statusText.setText("护眼仪已开始按摩，音乐已打开");
                    hintText2.invalidate();
                    routeTtsOutput("已开始按摩，音乐已打开");
                } else {
                    hintText2.setText("音乐已打开");
                    statusText.setText("护眼仪音乐已开启");
                    hintText2.invalidate();
                    routeTtsOutput("音乐已打开");
                }
                sendEyeMassagerVoiceBroadcast(-1, "music_on");
                scheduleStatusRestore();
                return;
            }

            // All five named modes share one duplicate key. The broadcast carries the mode index.
            if (targetMode >= 0) {
                if (isDuplicateCommand(1800, "eye_mode_select")) {
                    scheduleStatusRestore();
                    return;
                }
                applyEyeModeAndResume(manager, targetMode);
                setEyeModeIndex(targetMode);
                hintText2.setText("已切换到" + MODE_LABELS[targetMode]);
                statusText.setText("护眼仪模式已切换");
                hintText2.invalidate();
                routeTtsOutput("已切换到" + MODE_LABELS[targetMode]);
                sendEyeMassagerVoiceBroadcast(targetMode, "mode_next");
                scheduleStatusRestore();
                return;
            }

            if (wantsSwitchMode) {
                if (isDuplicateCommand(1800, "eye_mode_next")) {
                    scheduleStatusRestore();
                    return;
                }
                int currentMode = getSavedEyeModeIndex();
                // Wraps past the last mode. For example, saved mode 4 gives (4 + 1) % 5 = 0 and
                // mode 2 gives 3. The saved index must lie in 0..4 or MODE_LABELS will be indexed
                // out of range.
                int nextMode = (currentMode + 1) % 5;
                applyEyeModeAndResume(manager, nextMode);
                setEyeModeIndex(nextMode);
                hintText2.setText("已切换到" + MODE_LABELS[nextMode]);
                statusText.setText("护眼仪模式已切换");
                hintText2.invalidate();
                routeTtsOutput("已切换到" + MODE_LABELS[nextMode]);
                sendEyeMassagerVoiceBroadcast(nextMode, "mode_next");
                scheduleStatusRestore();
                return;
            }

            if (wantsRotateTemp) {
                if (isDuplicateCommand(1800, "eye_temp_next")) {
                    scheduleStatusRestore();
                    return;
                }
                // Example: saved temperature 3 (off) becomes (3 + 1) % 4 = 0 (heat), and 1 (cold)
                // becomes 2 (both).
                int nextTemp = (getSavedEyeTempIndex() + 1) % 4;
                setEyeMassagerMode(manager, nextTemp);
                setEyeTempIndex(nextTemp);
                setEyePowerOn(true);
                hintText2.setText("已切换到" + TEMP_LABELS[nextTemp]);
                statusText.setText("护眼仪冷热已切换");
                hintText2.invalidate();
                routeTtsOutput("已切换到" + TEMP_LABELS[nextTemp]);
                sendEyeMassagerVoiceBroadcast(nextTemp, "temp_next");
                scheduleStatusRestore();
                return;
            }

            // Stop and start skip the duplicate check. Stop records mode 4 and leaves the recorded
            // power state unchanged.
            if (wantsStopMassage) {
                applyEyeModeAndResume(manager, 4);
                setEyeModeIndex(4);
                hintText2.setText("已停止按摩");
                statusText.setText("护眼仪已停止按摩");
                hintText2.invalidate();
                routeTtsOutput("已停止按摩");
                sendEyeMassagerVoiceBroadcast(4, "mode_next");
                scheduleStatusRestore();
                return;
            }

            // Start always uses mode 0 and marks power on, whatever mode was saved before.
            if (wantsStartMassage) {
                applyEyeModeAndResume(manager, 0);
                setEyeModeIndex(0);
                setEyePowerOn(true);
                hintText2.setText("已开始按摩");
                statusText.setText("护眼仪已启动（自动模式）");
                hintText2.invalidate();
                routeTtsOutput("已开始按摩");
                sendEyeMassagerVoiceBroadcast(0, "mode_next");
                scheduleStatusRestore();
                return;
            }

            hintText2.setText("未识别到护眼仪指令");
            hintText2.invalidate();
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("执行护眼仪指令失败: "), "DraggableComponent", e);
            // Any exception from the commander, the state helpers or the preferences ends up here.
            // The error is shown and spoken, and control falls through to the shared restore
            // below.
            hintText2.setText("护眼仪控制失败");
            hintText2.invalidate();
            routeTtsOutput("执行失败");
        }
        // Reached after the catch block, so a failed command still gets its status restored like a
        // successful one.
        scheduleStatusRestore();
    }
}
