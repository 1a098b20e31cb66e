/*
 * Handles a click on a test person's action: action type 0 opens an edit dialog prefilled from the
 * TestPerson, and any other value opens a delete confirmation. The edit dialog is built entirely
 * in code as a vertical form with a name field, a gender radio pair, an age field, and
 * side-by-side height and weight fields. Those live views are handed to BloodPressureSaveListener
 * for the save button. The delete path hands the person to DialogClickListener with mode 0. The
 * listener keeps only its three constructor values and changes no state of its own.
 */
package com.pelverex.ai;

import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelverex.ai.model.TestPerson;

import java.util.UUID;

public final class PersonActionListener implements android.view.View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 means edit, and every other value, including negatives,
     * means delete.
     */
    public final int actionType;
    public final BloodPressureActivity activity;
    public final TestPerson person;

    public PersonActionListener(BloodPressureActivity bloodPressureActivity, TestPerson testPerson, int i) {
        this.actionType = i;
        this.activity = bloodPressureActivity;
        this.person = testPerson;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.actionType) {
            case 0:
                BloodPressureActivity bloodPressureActivity = this.activity;
                TestPerson testPerson = this.person;
                UUID uuid = BloodPressureActivity.SERVICE_UUID;
                // Throws NullPointerException here if the activity is null, before any view is
                // built.
                bloodPressureActivity.getClass();
                AlertDialog.Builder editBuilder = new AlertDialog.Builder(bloodPressureActivity);
                editBuilder.setTitle("编辑测试人");
                LinearLayout linearLayout = new LinearLayout(bloodPressureActivity);
                // Orientation 1 is LinearLayout.VERTICAL, so the name, labels, gender group, age
                // and measurement row stack top to bottom in the order they are added.
                linearLayout.setOrientation(LinearLayout.VERTICAL);
                EditText editText = new EditText(bloodPressureActivity);
                // Input type 1 is plain text. The name is prefilled from the person, and this same
                // EditText is what the save listener is given.
                editText.setInputType(1);
                editText.setText(testPerson.getName());
                // -16777216 is opaque black (0xFF000000), which is set explicitly on every label
                // and field here.
                editText.setTextColor(Color.BLACK);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. Margins passed to setMargins are
                // raw pixels, not dp.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                layoutParams.setMargins(48, 24, 48, 0);
                editText.setLayoutParams(layoutParams);
                linearLayout.addView(editText);
                TextView textView = new TextView(bloodPressureActivity);
                textView.setText("性别");
                textView.setTextColor(Color.BLACK);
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
                radioButton.setTextColor(Color.BLACK);
                // RadioGroup.check selects by id, so each button gets a generated id that does not
                // clash with resource ids.
                radioButton.setId(View.generateViewId());
                RadioButton radioButton2 = new RadioButton(bloodPressureActivity);
                radioButton2.setText("女");
                radioButton2.setTextColor(Color.BLACK);
                radioButton2.setId(View.generateViewId());
                radioGroup.addView(radioButton);
                radioGroup.addView(radioButton2);
                // Any gender other than exactly "女", including null, preselects the first button,
                // so the group always starts with one choice checked.
                if ("女".equals(testPerson.getGender())) {
                    radioGroup.check(radioButton2.getId());
                } else {
                    radioGroup.check(radioButton.getId());
                }
                linearLayout.addView(radioGroup);
                TextView textView2 = new TextView(bloodPressureActivity);
                textView2.setText("年龄");
                textView2.setTextColor(Color.BLACK);
                textView2.setTextSize(14.0f);
                LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams4.setMargins(48, 24, 48, 0);
                textView2.setLayoutParams(layoutParams4);
                linearLayout.addView(textView2);
                EditText editText2 = new EditText(bloodPressureActivity);
                // Input type 2 accepts digits only. An age of 0 or less leaves the field empty
                // instead of showing 0.
                editText2.setInputType(2);
                if (testPerson.getAge() > 0) {
                    editText2.setText(String.valueOf(testPerson.getAge()));
                }
                editText2.setTextColor(Color.BLACK);
                editText2.setHintTextColor(Color.parseColor("#888888"));
                LinearLayout.LayoutParams layoutParams5 = new LinearLayout.LayoutParams(-1, -2);
                layoutParams5.setMargins(48, 8, 48, 24);
                editText2.setLayoutParams(layoutParams5);
                linearLayout.addView(editText2);
                TextView textView3 = new TextView(bloodPressureActivity);
                textView3.setText("身体指标");
                textView3.setTextColor(Color.BLACK);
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
                // 8194 is numeric with the decimal flag (2 | 8192), so values such as 172.5 can be
                // typed.
                editText3.setInputType(8194);
                editText3.setHint("请输入身高 (cm)");
                if (testPerson.getHeight() > 0.0d) {
                    // A whole value drops its fraction, so 170.0 shows as 170, while 170.5 keeps
                    // the String.valueOf text. A height of 0 or less leaves only the hint.
                    if (testPerson.getHeight() == Math.floor(testPerson.getHeight())) {
                        editText3.setText(String.valueOf((int) testPerson.getHeight()));
                    } else {
                        editText3.setText(String.valueOf(testPerson.getHeight()));
                    }
                }
                editText3.setTextColor(Color.BLACK);
                editText3.setHintTextColor(Color.parseColor("#888888"));
                // Width 0 with weight 1 on both fields splits the row evenly between height and
                // weight. The gap between them is made from the two 12 px inner margins.
                LinearLayout.LayoutParams layoutParams8 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                layoutParams8.setMargins(0, 0, 12, 0);
                editText3.setLayoutParams(layoutParams8);
                linearLayout2.addView(editText3);
                EditText editText4 = new EditText(bloodPressureActivity);
                editText4.setInputType(8194);
                editText4.setHint("请输入体重 (kg)");
                if (testPerson.getWeight() > 0.0d) {
                    // The weight field follows the same rule as height: for example, 65.0 shows as
                    // 65, 65.5 stays 65.5, and 0 or less shows only the hint.
                    if (testPerson.getWeight() == Math.floor(testPerson.getWeight())) {
                        editText4.setText(String.valueOf((int) testPerson.getWeight()));
                    } else {
                        editText4.setText(String.valueOf(testPerson.getWeight()));
                    }
                }
                editText4.setTextColor(Color.BLACK);
                editText4.setHintTextColor(Color.parseColor("#888888"));
                LinearLayout.LayoutParams layoutParams9 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                layoutParams9.setMargins(12, 0, 0, 0);
                editText4.setLayoutParams(layoutParams9);
                linearLayout2.addView(editText4);
                linearLayout.addView(linearLayout2);
                editBuilder.setView(linearLayout);
                // The save listener receives the views themselves rather than values read from
                // them now, along with the second radio button and the person being edited.
                // Whatever the user has typed when it runs is therefore what it can see.
                editBuilder.setPositiveButton("保存", new BloodPressureSaveListener(bloodPressureActivity, editText, radioGroup, radioButton2, editText2, editText3, editText4, testPerson));
                editBuilder.setNegativeButton("取消", null);
                editBuilder.show();
                return;
            default:
                BloodPressureActivity bloodPressureActivity2 = this.activity;
                TestPerson testPerson2 = this.person;
                UUID uuid2 = BloodPressureActivity.SERVICE_UUID;
                bloodPressureActivity2.getClass();
                AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(bloodPressureActivity2);
                deleteBuilder.setTitle("确认删除");
                // The message names the person and warns that all of their records go with them. A
                // null name is appended as the text null.
                StringBuilder sb = new StringBuilder("将同时删除「");
                sb.append(testPerson2.getName());
                sb.append("」的所有检测记录，确定继续？");
                deleteBuilder.setMessage(sb.toString());
                // The confirm action goes to DialogClickListener with mode 0 and this person. Both
                // branches return right after the dialog call, so nothing else runs per click.
                deleteBuilder.setPositiveButton("删除", new DialogClickListener(bloodPressureActivity2, 0, testPerson2));
                deleteBuilder.setNegativeButton("取消", null);
                deleteBuilder.show();
                return;
        }
    }
}
