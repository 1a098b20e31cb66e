/*
 * Handles the camera-permission result, the tongue-photo capture result and the person-picker
 * actions of HealthDetectorActivity, chosen by the kind given at construction. State lives on the
 * activity and this class reads and writes it directly. When the permission is granted,
 * lastUpdateTime records when the capture began and the capture intent is launched. The capture
 * result checks the photo against that time. Both outcomes then clear bloodDropPending and
 * lastUpdateTime and may start intelligentDiagnosis. Person actions copy the chosen TestPerson
 * into the activity's selectedPerson fields, persist them with savePersonPrefs, or open the edit
 * and delete dialogs.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Intent;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.PersonSelectListener;

import java.io.File;

public final class HealthDetectorCallback implements ActivityResultCallback, PersonSelectListener {
    /**
     * Chooses the branch. In onActivityResult, 0 handles a permission result and any other value
     * handles a capture result. In onSelected, 2 to 5 and the default each handle a different
     * person action. Case 3 passes 6 so that the saved person comes back through the default
     * branch.
     */
    public final int kind;
    public final HealthDetectorActivity activity;

    public HealthDetectorCallback(HealthDetectorActivity healthDetectorActivity, int i) {
        this.kind = i;
        this.activity = healthDetectorActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 0: {
                // The permission launcher delivers a Boolean here, so this instance must only be
                // registered where the result is a Boolean, or the cast throws.
                Boolean isGranted = (Boolean) obj;
                HealthDetectorActivity healthDetectorActivity = this.activity;
                if (isGranted) {
                    // The start time is stored before launching so the capture result can tell a
                    // freshly written photo from an older file at the same path.
                    healthDetectorActivity.lastUpdateTime = System.currentTimeMillis();
                    Intent intent = HexUtil.createImageCaptureIntent(healthDetectorActivity, healthDetectorActivity.selectedPersonId);
                    healthDetectorActivity.pairingLauncher.launch(intent);
                    return;
                }
                // A denied permission still ends the pending flow: the flag is read and cleared
                // below, and diagnosis runs with no photo path.
                Toast.makeText(healthDetectorActivity, "\u9700\u8981\u76f8\u673a\u6743\u9650\u624d\u80fd\u62cd\u6444\u820c\u8c61\u7167\u7247", Toast.LENGTH_LONG).show();
                // The flag is copied before it is cleared so the reset happens even when the
                // activity is finishing and diagnosis is skipped.
                boolean z = healthDetectorActivity.bloodDropPending;
                healthDetectorActivity.bloodDropPending = false;
                healthDetectorActivity.lastUpdateTime = 0L;
                if (z && !healthDetectorActivity.isFinishing() && !healthDetectorActivity.isDestroyed()) {
                    healthDetectorActivity.startCombinedAnalysis(null);
                }
                return;
            }
            default: {
                ActivityResult activityResult = (ActivityResult) obj;
                HealthDetectorActivity healthDetectorActivity2 = this.activity;
                // A result code of -1 is Activity.RESULT_OK.
                boolean saved = activityResult.getResultCode() == -1;
                // A result other than OK still counts when a non-empty photo was written after the capture started
                if (!saved) {
                    String personId = healthDetectorActivity2.selectedPersonId;
                    if (personId != null) {
                        File file = HexUtil.getTongueImageFile(healthDetectorActivity2, personId);
                        // The file also needs lastUpdateTime above 0 and a modification time no
                        // more than 2000 ms before the capture started. For example, with a start
                        // at 100000 ms, a file stamped 98500 is accepted (98500 >= 98000), but one
                        // stamped 97000 is rejected.
                        saved = file.exists() && file.length() > 0 && healthDetectorActivity2.lastUpdateTime > 0
                                && file.lastModified() >= healthDetectorActivity2.lastUpdateTime - 2000;
                    }
                }
                String absolutePath = null;
                String g;
                // Even when the photo counts as saved, a null selectedPersonId sends control to
                // the failure toast, and diagnosis then gets a null path.
                if (saved && (g = healthDetectorActivity2.selectedPersonId) != null) {
                    absolutePath = HexUtil.getTongueImageFile(healthDetectorActivity2, healthDetectorActivity2.selectedPersonId).getAbsolutePath();
                    Toast.makeText(healthDetectorActivity2, "\u820c\u8c61\u7167\u7247\u5df2\u4fdd\u5b58", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(healthDetectorActivity2, "\u62cd\u7167\u53d6\u6d88\u6216\u5931\u8d25", Toast.LENGTH_SHORT).show();
                }
                // Both outcomes clear the pending flag and the start time, so a pending diagnosis
                // runs at most once per capture and a later result cannot match this start time.
                boolean z = healthDetectorActivity2.bloodDropPending;
                healthDetectorActivity2.bloodDropPending = false;
                healthDetectorActivity2.lastUpdateTime = 0L;
                if (z && !healthDetectorActivity2.isFinishing() && !healthDetectorActivity2.isDestroyed()) {
                    healthDetectorActivity2.startCombinedAnalysis(absolutePath);
                }
                return;
            }
        }
    }

    @Override
    public final void onSelected(TestPerson person) {
        switch (this.kind) {
            case 2:
                TestPerson selectedPerson2 = person;
                HealthDetectorActivity healthDetectorActivity2 = this.activity;
                // Case 2 makes the chosen person current, persists it, and recomputes the health
                // summary for that person.
                healthDetectorActivity2.selectedPersonId = selectedPerson2.getId();
                healthDetectorActivity2.selectedPersonName = selectedPerson2.getName();
                healthDetectorActivity2.selectedPersonGender = selectedPerson2.getGender();
                healthDetectorActivity2.selectedPersonAge = selectedPerson2.getAge();
                healthDetectorActivity2.selectedPersonHeight = selectedPerson2.getHeight();
                healthDetectorActivity2.selectedPersonWeight = selectedPerson2.getWeight();
                healthDetectorActivity2.updateSelectedPersonName();
                healthDetectorActivity2.savePersonPrefs();
                healthDetectorActivity2.refreshHealthSummary();
                return;
            case 3:
                TestPerson canDelete = person;
                HealthDetectorActivity healthDetectorActivity3 = this.activity;
                // The callback built with kind 6 is handed to the add/edit dialog, so the person
                // it returns is handled by the default branch below.
                AppUtils.showAddEditPersonDialog(healthDetectorActivity3, healthDetectorActivity3.personRepository, canDelete, true, "\u68c0\u6d4b\u4eba", new HealthDetectorCallback(healthDetectorActivity3, 6));
                return;
            case 4:
                TestPerson canDelete2 = person;
                HealthDetectorActivity healthDetectorActivity4 = this.activity;
                // The message embeds the person's name. Confirming goes to DialogActionCallback
                // kind 16 with this person, and cancel has no callback.
                Dialog showConfirmDialog = AppUtils.showConfirmDialog(healthDetectorActivity4, "\u786e\u8ba4\u5220\u9664", "\u5c06\u540c\u65f6\u5220\u9664\u300c" + canDelete2.getName() + "\u300d\u7684\u6240\u6709\u68c0\u6d4b\u8bb0\u5f55\uff0c\u786e\u5b9a\u7ee7\u7eed\uff1f", "\u5220\u9664", new TaskRunnable(healthDetectorActivity4, 16, canDelete2), "\u53d6\u6d88", null);
                // showConfirmDialog may return null, so cancelability is set only on a real
                // dialog.
                if (showConfirmDialog != null) {
                    showConfirmDialog.setCancelable(true);
                }
                return;
            case 5:
                TestPerson selectedPerson3 = person;
                HealthDetectorActivity healthDetectorActivity5 = this.activity;
                // Case 5 is the same as case 2 except that the health summary is not refreshed.
                healthDetectorActivity5.selectedPersonId = selectedPerson3.getId();
                healthDetectorActivity5.selectedPersonName = selectedPerson3.getName();
                healthDetectorActivity5.selectedPersonGender = selectedPerson3.getGender();
                healthDetectorActivity5.selectedPersonAge = selectedPerson3.getAge();
                healthDetectorActivity5.selectedPersonHeight = selectedPerson3.getHeight();
                healthDetectorActivity5.selectedPersonWeight = selectedPerson3.getWeight();
                healthDetectorActivity5.updateSelectedPersonName();
                healthDetectorActivity5.savePersonPrefs();
                return;
            default:
                TestPerson selectedPerson4 = person;
                HealthDetectorActivity healthDetectorActivity6 = this.activity;
                // After an edit, the cached fields are refreshed only when the edited person is
                // the current one. The id is compared and kept, and a null selectedPersonId never
                // matches.
                if (selectedPerson4.getId().equals(healthDetectorActivity6.selectedPersonId)) {
                    healthDetectorActivity6.selectedPersonName = selectedPerson4.getName();
                    healthDetectorActivity6.selectedPersonGender = selectedPerson4.getGender();
                    healthDetectorActivity6.selectedPersonAge = selectedPerson4.getAge();
                    healthDetectorActivity6.selectedPersonHeight = selectedPerson4.getHeight();
                    healthDetectorActivity6.selectedPersonWeight = selectedPerson4.getWeight();
                    healthDetectorActivity6.updateSelectedPersonName();
                    healthDetectorActivity6.savePersonPrefs();
                }
                // An open dialog is closed before the picker is reopened with a fresh list from
                // the repository, so the edited values show in the list.
                Dialog activeDialog = healthDetectorActivity6.activeDialog;
                if (activeDialog != null && activeDialog.isShowing()) {
                    healthDetectorActivity6.activeDialog.dismiss();
                }
                healthDetectorActivity6.showPersonPicker(healthDetectorActivity6.personRepository.loadAll());
                return;
        }
    }
}
