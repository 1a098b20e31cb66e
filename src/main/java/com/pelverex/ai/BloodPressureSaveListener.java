/*
 * Saves the edits from the test-person dialog of the blood pressure screen when its button is
 * pressed. Fields are checked in order (name, age, height, weight) and the first failure stops
 * with a toast and saves nothing. On success the values are written into the TestPerson and
 * stored; when it is the active person they are also copied into the activity's fields, and the
 * manage dialog is reopened with the full list.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.TestPerson;

import java.util.UUID;

public final class BloodPressureSaveListener implements DialogInterface.OnClickListener {
    public final BloodPressureActivity activity;
    public final EditText nameInput;
    public final RadioGroup genderGroup;
    public final RadioButton femaleButton;
    public final EditText ageInput;
    public final EditText heightInput;
    public final EditText weightInput;
    /**
     * The person being edited; its id lets the duplicate-name check tell it apart from others and
     * shows whether it is the active person.
     */
    public final TestPerson person;

    public BloodPressureSaveListener(BloodPressureActivity bloodPressureActivity, EditText editText, RadioGroup radioGroup, RadioButton radioButton, EditText editText2, EditText editText3, EditText editText4, TestPerson testPerson) {
        this.activity = bloodPressureActivity;
        this.nameInput = editText;
        this.genderGroup = radioGroup;
        this.femaleButton = radioButton;
        this.ageInput = editText2;
        this.heightInput = editText3;
        this.weightInput = editText4;
        this.person = testPerson;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int i2;
        double d;
        UUID uuid = BloodPressureActivity.SERVICE_UUID;
        final BloodPressureActivity bloodPressureActivity = this.activity;
        bloodPressureActivity.getClass();
        // The value f_2.i returns for the name field must be non-empty; the age, height and weight
        // fields go through f_2.i the same way.
        String text2 = f_2.i(this.nameInput);
        final TestPerson testPerson = this.person;
        if (text2.isEmpty()) {
            Toast.makeText(bloodPressureActivity, "请输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any selection other than the female button, including none, is saved as male.
        String str2 = this.genderGroup.getCheckedRadioButtonId() == this.femaleButton.getId() ? "女" : "男";
        String text3 = f_2.i(this.ageInput);
        if (text3.isEmpty()) {
            Toast.makeText(bloodPressureActivity, "请输入年龄", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            i2 = Integer.parseInt(text3);
        } catch (NumberFormatException unused) {
            Toast.makeText(bloodPressureActivity, "请输入有效年龄", Toast.LENGTH_SHORT).show();
            return;
        }
        // Age must parse as an integer in 1..120; 0 and 121 are rejected, and 25.5 already fails
        // parsing.
        if (i2 < 1 || i2 > 120) {
            Toast.makeText(bloodPressureActivity, "年龄范围: 1-120", Toast.LENGTH_SHORT).show();
            return;
        }
        String text4 = f_2.i(this.heightInput);
        double d2 = 0.0d;
        // An empty height is allowed and saved as 0; otherwise it must be a number in 30..250 cm.
        if (!text4.isEmpty()) {
            try {
                d = Double.parseDouble(text4);
            } catch (NumberFormatException unused2) {
                Toast.makeText(bloodPressureActivity, "请输入有效身高", Toast.LENGTH_SHORT).show();
                return;
            }
            if (d < 30.0d || d > 250.0d) {
                Toast.makeText(bloodPressureActivity, "身高范围: 30-250 cm", Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            d = 0.0d;
        }
        String text5 = f_2.i(this.weightInput);
        // Weight follows the same rule: empty stays 0, otherwise it must be within 1..300 kg.
        if (!text5.isEmpty()) {
            try {
                d2 = Double.parseDouble(text5);
            } catch (NumberFormatException unused3) {
                Toast.makeText(bloodPressureActivity, "请输入有效体重", Toast.LENGTH_SHORT).show();
                return;
            }
            if (d2 < 1.0d || d2 > 300.0d) {
                Toast.makeText(bloodPressureActivity, "体重范围: 1-300 kg", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        TestPerson findByName = bloodPressureActivity.personStore.findByAltKey(text2);
        // A name may be reused only by the same person; a match with another id blocks the save.
        if (findByName != null && !findByName.getId().equals(testPerson.getId())) {
            Toast.makeText(bloodPressureActivity, "该姓名已被其他测试人使用", Toast.LENGTH_SHORT).show();
            return;
        }
        testPerson.setName(text2);
        testPerson.setGender(str2);
        testPerson.setAge(i2);
        testPerson.setHeight(d);
        testPerson.setWeight(d2);
        bloodPressureActivity.personStore.update(testPerson);
        // Only when the edited person is the one currently selected are the activity's fields and
        // label refreshed and its preferences saved.
        if (testPerson.getId().equals(bloodPressureActivity.personId)) {
            bloodPressureActivity.personName = testPerson.getName();
            bloodPressureActivity.personGender = testPerson.getGender();
            bloodPressureActivity.personAge = testPerson.getAge();
            bloodPressureActivity.personHeight = testPerson.getHeight();
            bloodPressureActivity.personWeight = testPerson.getWeight();
            bloodPressureActivity.refreshPersonLabel();
            bloodPressureActivity.saveLastPerson();
        }
        Toast.makeText(bloodPressureActivity, "保存成功", Toast.LENGTH_SHORT).show();
        // The manage dialog is closed and rebuilt from getAll so its list shows the saved values.
        Dialog dialog = bloodPressureActivity.manageDialog;
        if (dialog != null && dialog.isShowing()) {
            bloodPressureActivity.manageDialog.dismiss();
        }
        bloodPressureActivity.showManagePersonsDialog(bloodPressureActivity.personStore.loadAll());
    }
}
