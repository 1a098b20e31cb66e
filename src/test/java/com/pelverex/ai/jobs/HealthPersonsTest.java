package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverex.ai.BloodPressureActivity;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.HealthDetectorActivity;
import com.pelverex.ai.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test persons on the health detector and on the blood-pressure meter: add (an empty name refused), select, edit, delete. */
public class HealthPersonsTest extends JobTest {

    /** The first text view whose text starts with the given text. */
    static TextView withText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(text)) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static View dialogView() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void fillPerson(String name, String age) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.etPersonName)).setText(name);
        ((EditText) d.findViewById(R.id.etPersonAge)).setText(age);
        d.findViewById(R.id.btnPersonDialogSave).performClick();
        idle();
    }

    @Test
    public void addSelectEditAndDeleteAPerson() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_health_detector);
        HealthDetectorActivity detector = follow(launcher, HealthDetectorActivity.class);
        TextView shown = detector.findViewById(R.id.personNameText);
        assertEquals("请选择", shown.getText().toString());

        click(detector, R.id.combinedCard);
        assertEquals("选择检测人", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvPersonPickerTitle)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_person_add_confirm).performClick();
        idle();
        fillPerson("", "35");
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        fillPerson("王芳", "35");
        assertEquals("王芳", shown.getText().toString());
        click(detector, R.id.combinedCard);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_person_add_confirm).performClick();
        idle();
        fillPerson("李雷", "40");
        assertEquals("李雷", shown.getText().toString());
        click(detector, R.id.combinedCard);
        withText(dialogView(), "王芳").performClick();
        idle();
        assertEquals("王芳", shown.getText().toString());

        click(detector, R.id.combinedCard);
        withText(dialogView(), "管理检测人").performClick();
        idle();
        assertEquals("管理检测人", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogTitle)).getText().toString());
        withText(dialogView(), "编辑").performClick();
        idle();
        fillPerson("王芳芳", "36");
        assertEquals("王芳芳", shown.getText().toString());
        assertTrue(withText(dialogView(), "删除") != null);

        withText(dialogView(), "删除").performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm.findViewById(R.id.btn_dialog_confirm) != null) {
            confirm.findViewById(R.id.btn_dialog_confirm).performClick();
            idle();
        }
        assertEquals("请选择", shown.getText().toString());
        assertTrue(withText(dialogView(), "李雷") != null && withText(dialogView(), "王芳") == null);
    }

    /** The meter's add form, built in code: its inputs by their hints, then 确认. */
    static void addOnMeter(String name, String age) {
        androidx.appcompat.app.AlertDialog form = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        View root = form.getWindow().getDecorView();
        byHint(root, "请输入姓名").setText(name);
        byHint(root, "请输入年龄").setText(age);
        form.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static EditText byHint(View root, String hint) {
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = byHint(((ViewGroup) root).getChildAt(i), hint);
                if (found != null) return found;
            }
        }
        return null;
    }

    private androidx.appcompat.app.AlertDialog pickerOf(BloodPressureActivity meter) {
        click(meter, R.id.tongueCard);
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The blood-pressure meter: its person card picks from its own list; add (an empty name refused), select, edit, delete. */
    @Test
    public void theBloodPressureMeterAddsPicksAndDeletesAPerson() {
        DeviceSelectActivity launcher = launcher();
        click(launcher, R.id.btn_blood_pressure);
        BloodPressureActivity meter = follow(launcher, BloodPressureActivity.class);
        TextView shown = meter.findViewById(R.id.personLabel);
        assertEquals("请选择", shown.getText().toString());

        androidx.appcompat.app.AlertDialog picker = pickerOf(meter);
        assertEquals("暂无测试人，请添加", ((TextView) picker.findViewById(android.R.id.message)).getText().toString());
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        addOnMeter("", "50");
        assertEquals("请输入姓名", ShadowToast.getTextOfLatestToast());
        pickerOf(meter).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        addOnMeter("张伟", "50");
        assertEquals("张伟", shown.getText().toString());
        pickerOf(meter).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        addOnMeter("李娜", "33");
        assertEquals("李娜", shown.getText().toString());
        pickerOf(meter).getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals("张伟", shown.getText().toString());

        pickerOf(meter).getButton(android.content.DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        withText(dialogView(), "\u270f\ufe0f 编辑").performClick();
        idle();
        ((EditText) withText(dialogView(), "张伟")).setText("张伟伟");
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("张伟伟", shown.getText().toString());
        withText(dialogView(), "\ud83d\uddd1\ufe0f 删除").performClick();
        idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        if (confirm instanceof androidx.appcompat.app.AlertDialog && confirm.isShowing()
                && ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE) != null) {
            ((androidx.appcompat.app.AlertDialog) confirm).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals("请选择", shown.getText().toString());
    }
}
