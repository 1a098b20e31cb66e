package com.pelverex.ai.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.HealthDetectorActivity;
import com.pelverex.ai.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Test persons on the health detector: add (an empty name refused), select, edit, delete. */
public class HealthPersonsTest extends JobTest {

    static TextView withText(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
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

        click(detector, R.id.btnPersonManage);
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
        assertEquals("暂无检测人，请添加", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.hd_empty_text)).getText().toString());
    }
}
