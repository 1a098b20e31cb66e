/*
 * Handles every button of the assistant settings screen, with one listener per button chosen by
 * action; all state lives on the owning RobotSettingsActivity. Saving (7) checks the busy and
 * autoReplySaving flags and the loaded robot and persona data. It then validates the name and
 * nickname, builds a JSON body and sends it with RobotApi.updateRobot and a PersonaSaveCallback.
 * Reloading (4) clears the error, drops busy and calls RobotApi.loadRobot. The profile-chip dialog
 * (3) fills gender, identity and city from SharedPreferences, guessing missing values from stored
 * tags. The other actions finish the screen, open the memory screen, add a tag or ask before
 * deleting.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.service.StringPair2;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.SilentCallback;
import com.pelverex.ai.util.CommonUtils;
import com.pelverex.ai.util.NicknameUtils;
import com.pelverex.ai.util.MatchInterviewPrompts;
import com.pelverex.ai.util.AppConstants;

import app.room.RoomManager;

import java.util.ArrayList;
import java.util.Iterator;

import sytafen.retrofit2.MultiCallbackHolder;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AI 助手设置页各按钮的点击处理，由 action 区分按钮。
 */
public final class RobotSettingsClickListener implements View.OnClickListener {

    /**
     * Button selector: each value maps to one branch of onClick, and values not listed there open
     * the delete confirmation.
     */
    public final int action;
    public final RobotSettingsActivity activity;

    public RobotSettingsClickListener(RobotSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        RobotSettingsActivity robotSettingsActivity = activity;
        switch (action) {
            case 7:
                // A save click while busy is ignored silently, while switchLocked shows a hint
                // instead.
                if (!robotSettingsActivity.saving) {
                    if (robotSettingsActivity.switchLocked) {
                        robotSettingsActivity.showError("自动回复正在保存，稍等一下");
                    } else {
                        // 8 is View.GONE. It clears any earlier error before validation can show a
                        // new one.
                        robotSettingsActivity.errorText.setVisibility(View.GONE);
                        // 资料未读取完成时提交会把已有设定覆盖成空
                        if (robotSettingsActivity.robot != null && robotSettingsActivity.robotSettings != null) {
                            String name = RobotSettingsActivity.readText(robotSettingsActivity.nameInput);
                            if (TextUtils.isEmpty(name)) {
                                robotSettingsActivity.showError("助手名字不能为空。");
                                robotSettingsActivity.nameInput.requestFocus();
                            } else {
                                String callNameText = RobotSettingsActivity.readText(robotSettingsActivity.phoneInput);
                                // An empty field is allowed and skips the nickname update. Only
                                // input that normalize reduces to empty is rejected.
                                String nickname = NicknameUtils.normalize(callNameText);
                                if (TextUtils.isEmpty(nickname) && !TextUtils.isEmpty(callNameText)) {
                                    robotSettingsActivity.showError("没认出「怎么称呼你」这一栏，短一点试试，比如「小明」。");
                                    robotSettingsActivity.phoneInput.requestFocus();
                                } else {
                                    // The nickname is saved locally and sent as a memory item only
                                    // when it differs from the stored one. Saving again with the
                                    // same nickname adds no second memory.
                                    if (!TextUtils.isEmpty(nickname) && !nickname.equals(CommonUtils.getNickname(robotSettingsActivity))) {
                                        CommonUtils.saveNickname(robotSettingsActivity, nickname);
                                        if (!TextUtils.isEmpty(nickname)) {
                                            ArrayList arrayList = new ArrayList();
                                            arrayList.add(new StringPair2("用户希望大家称呼他".concat(nickname), "基本情况"));
                                            // This memory request runs separately from the robot
                                            // update below, and its result goes to SilentCallback.
                                            RobotApi.uploadMemories(robotSettingsActivity, arrayList, new SilentCallback());
                                        }
                                    }
                                    JSONObject jSONObject;
                                    // Tags come from collectTags and go into a JSONArray. Any
                                    // exception while building the body returns before setSaving,
                                    // so the screen never enters the saving state.
                                    try {
                                        String desc = RobotSettingsActivity.readText(robotSettingsActivity.noteInput);
                                        ArrayList tags = robotSettingsActivity.getSelectedTags();
                                        jSONObject = new JSONObject();
                                        jSONObject.put("name", name);
                                        jSONObject.put("tags", new JSONArray(tags));
                                        jSONObject.put("personal_desc", desc);
                                    } catch (Exception e) {
                                        robotSettingsActivity.showError("标签格式错误：" + e.getMessage());
                                        return;
                                    }
                                    // setSaving(true) runs before the request. RoomManager
                                    // receives the name, description and a fresh collectTags list,
                                    // plus onSaved, which carries the nickname.
                                    robotSettingsActivity.setSaving(true);
                                    ArrayList savedTags = robotSettingsActivity.getSelectedTags();
                                    String savedDesc = jSONObject.optString("personal_desc");
                                    MultiCallbackHolder onSaved = new MultiCallbackHolder(robotSettingsActivity, false, nickname, 28);
                                    RobotApi.updateRobot(robotSettingsActivity, jSONObject, new RoomManager(robotSettingsActivity, name, savedDesc, savedTags, onSaved));
                                }
                            }
                        } else {
                            robotSettingsActivity.showError("还没读到助手的资料，先重试一次再保存 —— 现在提交会把已有的设定覆盖成空。");
                        }
                    }
                }
                break;
            case 1:
                if (!robotSettingsActivity.saving) {
                    // 0 is Toast.LENGTH_SHORT. Unlike action 0, this exit is blocked while busy.
                    Toast.makeText(robotSettingsActivity, "好，以后想改随时回来", Toast.LENGTH_SHORT).show();
                    robotSettingsActivity.finish();
                }
                break;
            case 2:
                int i2 = RobotSettingsActivity.initFlag;
                // Opens the memory screen without finishing this one, so back returns here.
                robotSettingsActivity.startActivity(new Intent(robotSettingsActivity, RobotMemoryActivity.class));
                return;
            case 4:
                int i3 = RobotSettingsActivity.initFlag;
                robotSettingsActivity.updatePanels(null, true);
                robotSettingsActivity.updatePanels(null, true);
                robotSettingsActivity.errorText.setVisibility(View.GONE);
                // busy is cleared and the enable switch is disabled before loadRobot starts.
                // RobotSettingsCallback with flag 0 receives the result.
                robotSettingsActivity.saving = false;
                robotSettingsActivity.enableSwitch.setEnabled(false);
                RobotApi.getRobot(robotSettingsActivity, new RobotSettingsCallback(robotSettingsActivity, 0));
                break;
            case 0:
                int i4 = RobotSettingsActivity.initFlag;
                // Closes the screen whether or not busy is set, unlike action 1.
                robotSettingsActivity.finish();
                return;
            case 5:
                // 0 is View.VISIBLE. The header is shown and the tag input focused, so a tag can
                // be typed at once.
                robotSettingsActivity.headerView.setVisibility(View.VISIBLE);
                robotSettingsActivity.tagInput.requestFocus();
                return;
            case 3:
                int i5 = RobotSettingsActivity.initFlag;
                RobotSettingsActivity activity2 = robotSettingsActivity;
                // No dialog is built while the activity is finishing, so no window is shown for an
                // activity that is going away.
                if (!activity2.isFinishing()) {
                    View inflate = LayoutInflater.from(activity2).inflate(R.layout.dialog_persona_chips_edit, null);
                    RadioGroup radioGroup = (RadioGroup) inflate.findViewById(R.id.rgGender);
                    RadioGroup radioGroup2 = (RadioGroup) inflate.findViewById(R.id.rgIdentity);
                    EditText editText = (EditText) inflate.findViewById(R.id.etCity);
                    TextView textView = (TextView) inflate.findViewById(R.id.tvChipsHint);
                    // Mode 0 is MODE_PRIVATE. Tags, gender, identity and city are all read from
                    // this one preferences file.
                    SharedPreferences sharedPreferences = activity2.getSharedPreferences(AppConstants.prefsName, 0);
                    String string = sharedPreferences.getString(AppConstants.userTagsKey, "");
                    ArrayList arrayList2 = new ArrayList();
                    try {
                        // A null or malformed tag string leaves the list empty because the
                        // exception is swallowed. Empty entries are skipped, so the list holds
                        // only non-empty tags.
                        JSONArray jSONArray = new JSONArray(string != null ? string : "");
                        for (int i6 = 0; i6 < jSONArray.length(); i6++) {
                            String optString = jSONArray.optString(i6, "");
                            if (!TextUtils.isEmpty(optString)) {
                                arrayList2.add(optString);
                            }
                        }
                    } catch (Exception unused) {
                    }
                    String string2 = sharedPreferences.getString(AppConstants.userGenderKey, "");
                    String string3 = sharedPreferences.getString(AppConstants.userIdentityKey, "");
                    // 未保存性别时从兴趣标签推断
                    if (TextUtils.isEmpty(string2)) {
                        // The first tag that is 兄弟 or 姐妹 decides. For tags [姐妹, 兄弟] the result is
                        // 女; with neither tag, gender stays empty.
                        Iterator it = arrayList2.iterator();
                        while (true) {
                            if (!it.hasNext()) {
                                string2 = "";
                                break;
                            }
                            String str = (String) it.next();
                            if ("兄弟".equals(str)) {
                                string2 = "男";
                                break;
                            } else if ("姐妹".equals(str)) {
                                string2 = "女";
                                break;
                            }
                        }
                    }
                    String str2 = string3;
                    // 未保存身份时从兴趣标签推断
                    if (TextUtils.isEmpty(str2)) {
                        // The first of 学生, 打工 or 创业 found becomes the identity label. For tags
                        // [摄影, 打工] the result is 上班族.
                        Iterator it2 = arrayList2.iterator();
                        while (true) {
                            if (!it2.hasNext()) {
                                str2 = "";
                                break;
                            }
                            String str3 = (String) it2.next();
                            if ("学生".equals(str3)) {
                                str2 = "学生";
                                break;
                            } else if ("打工".equals(str3)) {
                                str2 = "上班族";
                                break;
                            } else if ("创业".equals(str3)) {
                                str2 = "创业者";
                                break;
                            }
                        }
                    }
                    // A value with no matching button leaves the group unchecked. Both 不公开 and 保密
                    // select the private option.
                    if ("男".equals(string2)) {
                        radioGroup.check(R.id.rbMale);
                    } else if ("女".equals(string2)) {
                        radioGroup.check(R.id.rbFemale);
                    } else if ("不公开".equals(string2) || "保密".equals(string2)) {
                        radioGroup.check(R.id.rbPrivate);
                    }
                    // 自由职业 and 其他 can only come from a saved identity, because tag inference never
                    // produces them.
                    if ("学生".equals(str2)) {
                        radioGroup2.check(R.id.rbStudent);
                    } else if ("上班族".equals(str2)) {
                        radioGroup2.check(R.id.rbWorker);
                    } else if ("创业者".equals(str2)) {
                        radioGroup2.check(R.id.rbEntrepreneur);
                    } else if ("自由职业".equals(str2)) {
                        radioGroup2.check(R.id.rbFreelancer);
                    } else if ("其他".equals(str2)) {
                        radioGroup2.check(R.id.rbOther);
                    }
                    editText.setText(sharedPreferences.getString(AppConstants.userCityKey, ""));
                    // The hint lists only stored tags outside MatchInterviewPrompts.tagNames. If 摄影 and
                    // 旅行 are both outside that set, it reads 兴趣标签：摄影、旅行 followed by the note in
                    // brackets.
                    ArrayList arrayList3 = new ArrayList();
                    Iterator it3 = arrayList2.iterator();
                    while (it3.hasNext()) {
                        String str4 = (String) it3.next();
                        if (!TextUtils.isEmpty(str4) && !MatchInterviewPrompts.tagNames.contains(str4)) {
                            arrayList3.add(str4);
                        }
                    }
                    textView.setText(arrayList3.isEmpty() ? "兴趣标签在「AI 助手设置」里修改。" : "兴趣标签：" + TextUtils.join("、", arrayList3) + "（在「AI 助手设置」里修改）");
                    AlertDialog create = new AlertDialog.Builder(activity2).setView(inflate).create();
                    inflate.findViewById(R.id.btnDialogCancel).setOnClickListener(new DismissClickListener(create, 1));
                    // The save listener gets the dialog, both radio groups, the city field and the
                    // activity, and reads them when pressed. Cancel uses DismissClickListener with
                    // flag 1.
                    inflate.findViewById(R.id.btnDialogSave).setOnClickListener(new DialogClickListener3(create, radioGroup, editText, radioGroup2, activity2));
                    create.setCancelable(true);
                    create.show();
                    // Window settings come after show(). A transparent ColorDrawable(0) lets the
                    // layout's own background show. The width is 85% of the screen, e.g. 918 px on
                    // a 1080 px display, and -2 is WRAP_CONTENT height.
                    if (create.getWindow() != null) {
                        create.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                        create.getWindow().setLayout((int) (activity2.getResources().getDisplayMetrics().widthPixels * 0.85f), -2);
                    }
                }
                return;
            case 6:
                int i7 = RobotSettingsActivity.initFlag;
                robotSettingsActivity.addCustomTag();
                return;
            default:
                RobotSettingsActivity robotSettingsActivity3 = robotSettingsActivity;
                // The delete confirmation is not offered while busy. Confirming runs
                // UiTaskRunnable2 with flag 1, and the cancel action is null.
                if (!robotSettingsActivity3.saving) {
                    Dialog dialog = CommonUtils.showConfirmDialog(robotSettingsActivity3, "删除 AI 助手", "确定要删除你的 AI 助手吗？\n\n此操作不可撤销，AI 助手资料及会话将被永久删除。", "删除", new UiTaskRunnable2(robotSettingsActivity3, 1), "取消", null);
                    // showConfirmDialog may return null, so cancelable is set only when a dialog
                    // exists.
                    if (dialog != null) {
                        dialog.setCancelable(true);
                    }
                }
                return;
        }
    }
}
