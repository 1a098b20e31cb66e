/*
 * Click handler shared by two dialogs, with the constructor choosing the mode. Action 0 saves an
 * edited robot memory to the server. Action 1 saves the gender, contact and identity picked in a
 * profile dialog. The fields hold different types per mode: source is the activity or the gender
 * group, secondary the memory or the identity group, and payload the category holder or the
 * activity. onClick casts them back according to the action.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import L4.ComponentHolder;

import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.service.ProfileSync;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.UserProfileService;
import com.pelverex.ai.util.ActivityTask;
import com.pelverex.ai.util.AppConstants;

import okhttp3.MediaType;

import org.json.JSONObject;

public final class DialogClickListener3 implements View.OnClickListener {
    public final int action;
    public final KeyEvent.Callback source;
    public final EditText input;
    public final AlertDialog dialog;
    public final Object secondary;

    public final Object payload;

    /**
     * Memory-edit mode. categoryHolder is a one-element array that is read at click time, so a
     * category picked after construction is still used.
     */
    public DialogClickListener3(RobotMemoryActivity activity, EditText input, AlertDialog dialog, RobotMemory memory, String[] categoryHolder) {
        this.action = 0;
        this.source = activity;
        this.input = input;
        this.dialog = dialog;
        this.secondary = memory;
        this.payload = categoryHolder;
    }

    /**
     * Profile mode; all three inputs come from the same dialog.
     */
    public DialogClickListener3(AlertDialog dialog, RadioGroup genderGroup, EditText contactInput, RadioGroup identityGroup, Activity activity) {
        this.action = 1;
        this.dialog = dialog;
        this.source = genderGroup;
        this.input = contactInput;
        this.secondary = identityGroup;
        this.payload = activity;
    }

    @Override
    public final void onClick(View view) {
        Object payload = this.payload;
        Object secondary = this.secondary;
        EditText input = this.input;
        KeyEvent.Callback source = this.source;
        Dialog dialog = this.dialog;
        String gender;
        String identity;
        switch (this.action) {
            case 0: {
                RobotMemoryActivity activity = (RobotMemoryActivity) source;
                String content = com.baidu.mapapi.map.f_2.i(input);
                // Empty content keeps the dialog open and shows a toast.
                if (TextUtils.isEmpty(content)) {
                    Toast.makeText(activity, "内容不能为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                dialog.dismiss();
                String category = ((String[]) payload)[0];
                // While loaded is set, the click only dismisses the dialog and nothing is sent.
                if (activity.loaded) {
                    return;
                }
                activity.loaded = true;
                RobotMemory edit = (RobotMemory) secondary;
                long id = edit.getId();
                ComponentHolder cb = new ComponentHolder(activity, edit, content, category, 11, false);
                MediaType mediaType = RobotApi.JSON_MEDIA_TYPE;
                JSONObject body = new JSONObject();
                // A null content or category is left out of the body. A JSON failure is reported
                // through the callback instead of being thrown.
                try {
                    if (content != null) body.put("content", content);
                    if (category != null) body.put("category", category);
                } catch (Exception e) {
                    RobotApi.postError(cb, "构造请求失败: " + e.getMessage());
                    return;
                }
                String token = RobotApi.encodeUrlSegment(RelayHttp.getStoredToken(activity));
                // The stored token is encoded as a path segment. The PUT targets the memory by its
                // id, and the response goes to ResponseHandler with the playback callback.
                RobotApi.sendRequest("https://www.service.example:5001/api/v1/yueyue/robots/" + token + "/memories/" + id, "PUT", body.toString(), new ResponseHandler(cb, 4));
                return;
            }
            default: {
                // Profile mode dismisses the dialog first and then reads its views.
                dialog.dismiss();
                RadioGroup genderGroup = (RadioGroup) source;
                int gId = genderGroup.getCheckedRadioButtonId();
                // An unchecked group matches none of the button ids and yields an empty gender;
                // identity below works the same way.
                if (gId == R.id.rbMale) gender = "男";
                else if (gId == R.id.rbFemale) gender = "女";
                else if (gId == R.id.rbPrivate) gender = "不公开";
                else gender = "";
                String contact = com.baidu.mapapi.map.f_2.i(input);
                RadioGroup identityGroup = (RadioGroup) secondary;
                int iId = identityGroup.getCheckedRadioButtonId();
                if (iId == R.id.rbStudent) identity = "学生";
                else if (iId == R.id.rbWorker) identity = "上班族";
                else if (iId == R.id.rbEntrepreneur) identity = "创业者";
                else if (iId == R.id.rbFreelancer) identity = "自由职业";
                else if (iId == R.id.rbOther) identity = "其他";
                else identity = "";
                Activity activity = (Activity) payload;
                // The values are saved through ProfileSync first, then saved again together with
                // the phone and the stored tags, and then uploaded.
                ProfileSync.saveProfile(activity, gender, contact, identity);
                SharedPreferences prefs = activity.getSharedPreferences(AppConstants.prefsName, Context.MODE_PRIVATE);
                String phone = prefs.getString(AppConstants.userPhoneKey, "");
                // When the main phone key is empty, the phone is read from a second key.
                if (TextUtils.isEmpty(phone)) phone = prefs.getString("phone_number", "");
                UserProfileService.saveProfile(activity, phone, gender, UserProfileService.parseTags(prefs.getString(AppConstants.userTagsKey, "")), contact);
                ProfileSync.syncProfile(activity, true, new ActivityTask(activity, 2));
                return;
            }
        }
    }
}
