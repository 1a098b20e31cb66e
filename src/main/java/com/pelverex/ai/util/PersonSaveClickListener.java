/*
 * Handles the save button of a person form. It reads name, gender, age, height and weight from the
 * form fields and checks them. It then either updates the given person or adds a new one through
 * TestPersonStore. When validateInput is false, numbers that are missing or unparsable quietly
 * become 0, and range checks and some toasts are skipped. A failed check shows a toast and returns
 * with the dialog still open. Every successful path dismisses the dialog and then passes the
 * resulting person to the listener.
 */
package com.pelverex.ai.util;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.TestPersonStore;

import java.util.List;
import java.util.UUID;

public final class PersonSaveClickListener implements View.OnClickListener {
    public final EditText nameInput;
    public final Activity activity;
    public final RadioGroup genderGroup;
    public final RadioButton femaleButton;
    public final EditText ageInput;
    /**
     * When true, age is required, parse failures and out-of-range numbers stop the save with a
     * toast, and the "found" and "added" toasts are shown.
     */
    public final boolean validateInput;
    public final EditText heightInput;
    public final EditText weightInput;
    /**
     * Chooses between changing person in place and creating a new stored entry.
     */
    public final boolean editingExisting;
    public final TestPersonStore personStore;
    public final TestPerson person;
    public final String pageName;
    public final AlertDialog dialog;
    public final PersonSelectListener listener;

    public PersonSaveClickListener(EditText nameInput, Activity activity, RadioGroup genderGroup, RadioButton femaleButton, EditText ageInput, boolean validateInput, EditText heightInput, EditText weightInput, boolean editingExisting, TestPersonStore personStore, TestPerson person, String pageName, AlertDialog dialog, PersonSelectListener listener) {
        this.nameInput = nameInput;
        this.activity = activity;
        this.genderGroup = genderGroup;
        this.femaleButton = femaleButton;
        this.ageInput = ageInput;
        this.validateInput = validateInput;
        this.heightInput = heightInput;
        this.weightInput = weightInput;
        this.editingExisting = editingExisting;
        this.personStore = personStore;
        this.person = person;
        this.pageName = pageName;
        this.dialog = dialog;
        this.listener = listener;
    }

    @Override
    public final void onClick(View view) {
        int age;
        double height;
        // Stays 0.0 when the weight field is empty or, without validation, cannot be parsed.
        double weight = 0.0;
        EditText nameField = this.nameInput;
        // A null getText() counts as an empty name, and an empty name always stops the save,
        // whatever validateInput is.
        String name = nameField.getText() == null ? "" : f_2.i(nameField);
        if(name.isEmpty()) {
            Toast.makeText(this.activity, "请输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any checked button other than femaleButton, including none at all, gives the other
        // gender.
        String gender = this.genderGroup.getCheckedRadioButtonId() == this.femaleButton.getId() ? "女" : "男";
        EditText ageField = this.ageInput;
        String ageText = ageField.getText() == null ? "" : f_2.i(ageField);
        // Age is the only required number, and only when validating; height and weight may always
        // be left empty.
        if(ageText.isEmpty()) {
            if(this.validateInput) {
                Toast.makeText(this.activity, "请输入年龄", Toast.LENGTH_SHORT).show();
                return;
            }

            age = 0;
        }
        else {
            try {
                age = Integer.parseInt(ageText);
            }
            catch(NumberFormatException e) {
                if(this.validateInput) {
                    Toast.makeText(this.activity, "请输入有效年龄", Toast.LENGTH_SHORT).show();
                    return;
                }

                age = 0;
            }

            // The range check runs only on a parsed value: "150" parses but fails 1-120 and
            // returns, while without validation 150 is saved as typed.
            if(this.validateInput) {
                if(age >= 1 && age <= 120) {
                }
                else {
                    Toast.makeText(this.activity, "年龄范围: 1-120", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        EditText heightField = this.heightInput;
        String heightText = heightField.getText() == null ? "" : f_2.i(heightField);
        if(heightText.isEmpty()) {
            height = 0.0;
        }
        else {
            try {
                height = Double.parseDouble(heightText);
            }
            catch(NumberFormatException e) {
                if(this.validateInput) {
                    Toast.makeText(this.activity, "请输入有效身高", Toast.LENGTH_SHORT).show();
                    return;
                }

                height = 0.0;
            }

            // For example "180.5" passes the 30-250 cm range, while "20" fails it and the save
            // stops.
            if(this.validateInput) {
                if(height >= 30.0 && height <= 250.0) {
                }
                else {
                    Toast.makeText(this.activity, "身高范围: 30-250 cm", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        EditText weightField = this.weightInput;
        String weightText = weightField.getText() == null ? "" : f_2.i(weightField);
        if(!weightText.isEmpty()) {
            try {
                double parsed = Double.parseDouble(weightText);
                weight = parsed;
            }
            catch(NumberFormatException e) {
                if(this.validateInput) {
                    Toast.makeText(this.activity, "请输入有效体重", Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // With validation on, a typed "0" is rejected because the range starts at 1.
            if(this.validateInput) {
                if(weight >= 1.0 && weight <= 300.0) {
                }
                else {
                    Toast.makeText(this.activity, "体重范围: 1-300 kg", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }

        // Names act as the lookup key through findByAltKey, so both branches first look for a
        // stored person with the same name.
        if(this.editingExisting) {
            TestPerson current = this.person;
            TestPerson existing = this.personStore.findByAltKey(name);
            // A match carrying the edited person's own id is allowed, so saving without renaming
            // is not a clash; a real clash leaves the dialog open.
            if(existing != null && !existing.getId().equals(current.getId())) {
                Toast.makeText(this.activity, "该姓名已被其他" + this.pageName + "使用", Toast.LENGTH_SHORT).show();
            }
            else {
                current.setName(name);
                current.setGender(gender);
                current.setAge(age);
                current.setHeight(height);
                current.setWeight(weight);
                // The person object is changed in place before update, so the listener receives
                // that same instance.
                this.personStore.update(current);
                Toast.makeText(this.activity, "保存成功", Toast.LENGTH_SHORT).show();
                this.dialog.dismiss();
                this.listener.onSelected(current);
            }
        }
        else {
            TestPerson existing = this.personStore.findByAltKey(name);
            // An existing name is never duplicated: the stored person is selected instead, and the
            // typed gender, age, height and weight are discarded.
            if(existing != null) {
                if(this.validateInput) {
                    Toast.makeText(this.activity, "该姓名已存在，已自动选中", Toast.LENGTH_SHORT).show();
                }

                this.dialog.dismiss();
                this.listener.onSelected(existing);
            }
            else {
                // A fresh random UUID becomes the id, and the current time in milliseconds becomes
                // the creation timestamp.
                TestPerson created = new TestPerson(UUID.randomUUID().toString(), name, System.currentTimeMillis(), gender, age, height, weight);
                // The whole list is read, extended and written back, so the new person ends up
                // after all stored ones.
                List people = this.personStore.loadAll();
                people.add(created);
                this.personStore.saveAll(people);
                if(this.validateInput) {
                    Toast.makeText(this.activity, "添加成功", Toast.LENGTH_SHORT).show();
                }

                this.dialog.dismiss();
                this.listener.onSelected(created);
            }
        }
    }
}
