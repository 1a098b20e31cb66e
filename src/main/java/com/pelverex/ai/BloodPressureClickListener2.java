/*
 * Handles dialog button presses on the blood-pressure screen, with kind selecting one of three
 * actions. Kind 0 starts a camera capture for the selected test person, and kind 1 restarts AI
 * advice without the previous session. Any other kind builds and shows a form for adding a test
 * person. Every branch reads and writes BloodPressureActivity fields directly instead of keeping
 * state here.
 */
package com.pelverex.ai;

import android.content.pm.PackageManager;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.pelverex.ai.service.HexUtil;

public final class BloodPressureClickListener2 implements DialogInterface.OnClickListener {
    /**
     * Fixed per instance; every value other than 0 and 1 falls through to the add-person form.
     */
    public final int kind;
    public final BloodPressureActivity activity;

    public BloodPressureClickListener2(BloodPressureActivity bloodPressureActivity, int i) {
        this.kind = i;
        this.activity = bloodPressureActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        BloodPressureActivity bloodPressureActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Set before the person check, so it stays true even when the toast path returns
                // without opening the camera.
                bloodPressureActivity.adviceRequested = true;
                // With no person selected, a short toast (duration 0) asks the user to pick a
                // tester first, and nothing else happens.
                if (bloodPressureActivity.personId == null) {
                    Toast.makeText(bloodPressureActivity, "请先选择测试人", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Copying personId into pendingTag records which person the capture belongs to;
                // pendingTag is what createCameraIntent receives below.
                bloodPressureActivity.pendingTag = bloodPressureActivity.personId;
                // Any result other than 0 (granted) hands the permission name to cameraLauncher
                // and returns, so no capture starts in this call.
                if (bloodPressureActivity.checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                    bloodPressureActivity.cameraLauncher.launch("android.permission.CAMERA");
                    return;
                }
                // The timestamp is taken right before the capture intent is handed to
                // pickerLauncher.
                bloodPressureActivity.lastUpdateTime = System.currentTimeMillis();
                bloodPressureActivity.pickerLauncher.launch(
                        HexUtil.createCameraIntent(bloodPressureActivity, bloodPressureActivity.pendingTag));
                return;
            case 1:
                // requestAiAdvice is called with sessionId already null, so it sees no earlier
                // session.
                bloodPressureActivity.tonguePhotoPath = null;
                bloodPressureActivity.startAiAdvice();
                return;
            default:
                bloodPressureActivity.getClass();
                // The form is built entirely in code as a vertical column (orientation 1) holding
                // name, gender, age, and a horizontal row for height and weight. Width -1 fills
                // the dialog, height -2 wraps content, and margins are in pixels.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(bloodPressureActivity);
                dialogBuilder.setTitle("添加测试人");
                LinearLayout linearLayout = new LinearLayout(bloodPressureActivity);
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                EditText editText = new EditText(bloodPressureActivity);
                // Input type 1 is plain text for the name.
                editText.setInputType(1);
                editText.setHint("请输入姓名");
                editText.setTextColor(0xFF000000);
                editText.setHintTextColor(Color.parseColor("#888888"));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.setMargins(48, 24, 48, 0);
                editText.setLayoutParams(layoutParams);
                linearLayout.addView(editText);
                TextView textView = new TextView(bloodPressureActivity);
                textView.setText("性别");
                textView.setTextColor(0xFF000000);
                textView.setTextSize(14.0f);
                LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams2.setMargins(48, 24, 48, 0);
                textView.setLayoutParams(layoutParams2);
                linearLayout.addView(textView);
                RadioGroup radioGroup = new RadioGroup(bloodPressureActivity);
                radioGroup.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams3.setMargins(48, 8, 48, 0);
                radioGroup.setLayoutParams(layoutParams3);
                RadioButton radioButton = new RadioButton(bloodPressureActivity);
                radioButton.setText("男");
                radioButton.setTextColor(0xFF000000);
                radioButton.setId(View.generateViewId());
                RadioButton radioButton2 = new RadioButton(bloodPressureActivity);
                radioButton2.setText("女");
                radioButton2.setTextColor(0xFF000000);
                radioButton2.setId(View.generateViewId());
                radioGroup.addView(radioButton);
                radioGroup.addView(radioButton2);
                // The first button (male) is checked up front, so the group always has a selection
                // even if the user never touches it.
                radioGroup.check(radioButton.getId());
                linearLayout.addView(radioGroup);
                TextView textView2 = new TextView(bloodPressureActivity);
                textView2.setText("年龄");
                textView2.setTextColor(0xFF000000);
                textView2.setTextSize(14.0f);
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams4.setMargins(48, 24, 48, 0);
                textView2.setLayoutParams(layoutParams4);
                linearLayout.addView(textView2);
                EditText editText2 = new EditText(bloodPressureActivity);
                // Input type 2 is a whole number, so the age field accepts no decimal point.
                editText2.setInputType(2);
                editText2.setHint("请输入年龄");
                editText2.setTextColor(0xFF000000);
                editText2.setHintTextColor(Color.parseColor("#888888"));
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams5.setMargins(48, 8, 48, 24);
                editText2.setLayoutParams(layoutParams5);
                linearLayout.addView(editText2);
                TextView textView3 = new TextView(bloodPressureActivity);
                textView3.setText("身体指标");
                textView3.setTextColor(0xFF000000);
                textView3.setTextSize(14.0f);
                LinearLayout.LayoutParams layoutParams6 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams6.setMargins(48, 24, 48, 0);
                textView3.setLayoutParams(layoutParams6);
                linearLayout.addView(textView3);
                LinearLayout linearLayout2 = new LinearLayout(bloodPressureActivity);
                linearLayout2.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams layoutParams7 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams7.setMargins(48, 8, 48, 24);
                linearLayout2.setLayoutParams(layoutParams7);
                EditText editText3 = new EditText(bloodPressureActivity);
                // 8194 is 2 | 8192, number plus the decimal flag, so a height such as 172.5 can be
                // typed; the weight field below uses the same type.
                editText3.setInputType(8194);
                editText3.setHint("请输入身高 (cm)");
                editText3.setTextColor(0xFF000000);
                editText3.setHintTextColor(Color.parseColor("#888888"));
                // Width 0 with weight 1.0 on both fields splits the row evenly. The 12-pixel inner
                // margins on each side leave a 24-pixel gap between height and weight.
                LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                layoutParams8.setMargins(0, 0, 12, 0);
                editText3.setLayoutParams(layoutParams8);
                linearLayout2.addView(editText3);
                EditText editText4 = new EditText(bloodPressureActivity);
                editText4.setInputType(8194);
                editText4.setHint("请输入体重 (kg)");
                editText4.setTextColor(0xFF000000);
                editText4.setHintTextColor(Color.parseColor("#888888"));
                LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                layoutParams9.setMargins(12, 0, 0, 0);
                editText4.setLayoutParams(layoutParams9);
                linearLayout2.addView(editText4);
                linearLayout.addView(linearLayout2);
                dialogBuilder.setView(linearLayout);
                // The input views themselves go to AddPersonClickListener, not their text. Their
                // values are read only when that listener runs, after the user has filled the
                // form. The group and the second (female) button are passed together.
                dialogBuilder.setPositiveButton("确认", new AddPersonClickListener(bloodPressureActivity, editText, radioGroup, radioButton2, editText2, editText3, editText4));
                // The 取消 entry gets no listener, so this code adds no person through it.
                dialogBuilder.setNegativeButton("取消", null);
                dialogBuilder.show();
                return;
        }
    }
}
