/*
 * Confirms the add-test-person dialog for BloodPressureActivity. Inputs are checked in order,
 * stopping with a toast at the first failure: name required, age required and within 1 to 120, and
 * height and weight optional but bounded when given. A name already found by
 * personStore.findByAltKey is selected instead of added, so the typed gender, age, height and
 * weight are ignored for it. Otherwise a new TestPerson with a random UUID and the current time is
 * appended and saved. On either path the activity's person fields are overwritten, sessionId
 * becomes null, and the label and preferences are refreshed.
 */
package com.pelverex.ai;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.TestPersonStore;

import java.util.List;
import java.util.UUID;

/**
 * 添加测试人对话框的确认按钮：校验输入，同名时选中已有的人，否则新建并保存后选中。
 */
public final class AddPersonClickListener implements DialogInterface.OnClickListener {

    public final BloodPressureActivity activity;
    public final EditText nameInput;
    public final RadioGroup genderGroup;
    public final RadioButton femaleButton;
    public final EditText ageInput;
    public final EditText heightInput;
    public final EditText weightInput;

    public AddPersonClickListener(BloodPressureActivity activity,
            EditText nameInput,
            RadioGroup genderGroup,
            RadioButton femaleButton,
            EditText ageInput,
            EditText heightInput,
            EditText weightInput) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.genderGroup = genderGroup;
        this.femaleButton = femaleButton;
        this.ageInput = ageInput;
        this.heightInput = heightInput;
        this.weightInput = weightInput;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        UUID serviceUuid = BloodPressureActivity.SERVICE_UUID;
        BloodPressureActivity bp = this.activity;
        String name = f_2.i(this.nameInput);
        if (name.isEmpty()) {
            Toast.makeText(bp, "请输入姓名", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any checked button other than femaleButton, including no selection (id -1), yields male.
        String gender = (this.genderGroup.getCheckedRadioButtonId() == this.femaleButton.getId())
                ? "女" : "男";

        String ageStr = f_2.i(this.ageInput);
        if (ageStr.isEmpty()) {
            Toast.makeText(bp, "请输入年龄", Toast.LENGTH_SHORT).show();
            return;
        }
        int age;
        try {
            // parseInt rejects decimals, so "25.5" reaches the catch. "0" parses but then fails
            // the range check.
            age = Integer.parseInt(ageStr);
        } catch (NumberFormatException e) {
            Toast.makeText(bp, "请输入有效年龄", Toast.LENGTH_SHORT).show();
            return;
        }
        if (age < 1 || age > 120) {
            Toast.makeText(bp, "年龄范围: 1-120", Toast.LENGTH_SHORT).show();
            return;
        }
        String heightStr = f_2.i(this.heightInput);
        // An empty field leaves height at 0.0 and skips both parsing and the range check. A given
        // value must lie in 30 to 250, so 25 is rejected.
        double height = 0.0;
        if (!heightStr.isEmpty()) {
            try {
                height = Double.parseDouble(heightStr);
                if (height < 30.0 || height > 250.0) {
                    Toast.makeText(bp, "身高范围: 30-250 cm", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(bp, "请输入有效身高", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        String weightStr = f_2.i(this.weightInput);
        // Weight follows the same pattern: empty leaves 0.0, and a given value must lie in 1 to
        // 300.
        double weight = 0.0;
        if (!weightStr.isEmpty()) {
            try {
                weight = Double.parseDouble(weightStr);
                if (weight < 1.0 || weight > 300.0) {
                    Toast.makeText(bp, "体重范围: 1-300 kg", Toast.LENGTH_SHORT).show();
                    return;
                }
            } catch (NumberFormatException e) {
                Toast.makeText(bp, "请输入有效体重", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // The lookup uses only the name. A match is selected with its stored attributes, not the
        // ones just typed, and nothing is saved.
        TestPerson exists = bp.personStore.findByAltKey(name);
        if (exists != null) {
            Toast.makeText(bp, "该姓名已存在，已自动选中", Toast.LENGTH_SHORT).show();
            bp.personId = exists.getId();
            bp.personName = exists.getName();
            bp.personGender = exists.getGender();
            bp.personAge = exists.getAge();
            bp.personHeight = exists.getHeight();
            bp.personWeight = exists.getWeight();
            bp.tonguePhotoPath = null;
        } else {
            TestPerson newPerson = new TestPerson(UUID.randomUUID().toString(), name,
                    System.currentTimeMillis(), gender, age, height, weight);
            TestPersonStore store = bp.personStore;
            // The whole list is loaded, appended to and written back in one saveAll call, so
            // adding one person rewrites the stored list.
            List<TestPerson> persons = store.loadAll();
            persons.add(newPerson);
            store.saveAll(persons);
            bp.personId = newPerson.getId();
            bp.personName = newPerson.getName();
            bp.personGender = newPerson.getGender();
            bp.personAge = newPerson.getAge();
            bp.personHeight = newPerson.getHeight();
            bp.personWeight = newPerson.getWeight();
            // sessionId is reset on both paths whenever the selected person changes.
            bp.tonguePhotoPath = null;
            Toast.makeText(bp, "添加成功", Toast.LENGTH_SHORT).show();
        }
        // These two calls run after either branch has filled the person fields, so they always see
        // the current selection.
        bp.refreshPersonLabel();
        bp.saveLastPerson();
    }
}
