/*
 * Routes every click on the health detector screen to one action chosen by the integer the
 * listener was built with, so one class serves many buttons. Each case reads state held on
 * HealthDetectorActivity, such as the selected person, the filter rows and the analyzer manager,
 * and hands the work back to that activity's methods. The AI analysis case checks its
 * preconditions in order before it chooses between starting analysis at once and asking for a
 * tongue photo first. The measurement cases all gate on the same connection check.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.model.HealthTestRecord;

import java.io.File;
import java.util.List;

/**
 * HealthDetectorActivity 内联点击回调
 */
public final class HealthDetectorClickListener implements View.OnClickListener {
    /**
     * Selects the switch case in onClick and is fixed at construction, so each button needs its
     * own instance.
     */
    public final int action;
    public final HealthDetectorActivity activity;
    public HealthDetectorClickListener(HealthDetectorActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        HealthDetectorActivity activity = this.activity;
        // Codes 0 to 17 have their own cases; any other value, including a negative one, falls to
        // the default and opens the instruction list.
        switch (action) {
            case 0: {
                // Checks run cheapest first: with no selected person the click stops here, before
                // any record lookup.
                if (activity.selectedPersonId == null) {
                    Toast.makeText(activity, "请先选择检测人", Toast.LENGTH_SHORT).show();
                    return;
                }
                // An empty result from latestRecordsPerType means there is nothing to analyse, so
                // analysis never starts without at least one record.
                if (com.pelverex.ai.service.CombinedAiAdvice.latestRecordsPerType(activity, activity.selectedPersonId).isEmpty()) {
                    Toast.makeText(activity, "暂无可用的检测记录，请先完成检测", Toast.LENGTH_SHORT).show();
                    return;
                }
                String facePhotoPath = null;
                String personId = activity.selectedPersonId;
                // Besides repeating the null check, this also skips the store lookup for an empty
                // id.
                if (personId != null && !personId.isEmpty()) {
                    com.pelverex.ai.service.HealthRecordStore store = new com.pelverex.ai.service.HealthRecordStore(activity);
                    List<HealthTestRecord> records = store.listByKey(personId);
                    // Takes the first record, in the order listByKey returns them, whose face
                    // photo path names a file that exists and is longer than zero bytes; null
                    // records, empty paths and missing or empty files are passed over.
                    for (HealthTestRecord rec : records) {
                        if (rec == null) continue;
                        String p = rec.getFacePhotoPath();
                        if (p == null || p.isEmpty()) continue;
                        File f = new File(p);
                        if (f.exists() && f.length() > 0) {
                            facePhotoPath = p;
                            break;
                        }
                    }
                }
                // A usable stored photo lets analysis start at once; otherwise the user is asked
                // for a tongue photo, with runnables 0 and 1 given to the dialog for its two
                // outcomes.
                if (facePhotoPath != null) {
                    activity.startCombinedAnalysis(facePhotoPath);
                    return;
                }
                String tongueMsg = "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。";
                com.pelverex.ai.util.AppUtils.showTonguePhotoDialog(activity, tongueMsg,
                        new HealthDetectorActionRunnable(activity, 0),
                        new HealthDetectorActionRunnable(activity, 1));
                return;
            }
            case 1:
                // The picker gets the full person list, runnables 3 and 4 and callback 2, all
                // built against the same activity.
                com.pelverex.ai.util.AppUtils.showPersonPickerDialog(activity,
                        activity.personRepository.loadAll(), true, "检测人",
                        new HealthDetectorActionRunnable(activity, 3),
                        new HealthDetectorActionRunnable(activity, 4),
                        new HealthDetectorCallback(activity, 2));
                return;
            case 2:
                activity.switchTab(true);
                return;
            case 3:
                activity.switchTab(false);
                return;
            case 4:
                // Each filter case passes the row to highlight together with the key string that
                // selectFilter receives for it.
                activity.selectFilter(activity.filterAllRow, "all");
                return;
            case 5:
                activity.selectFilter(activity.filterBloodSugarRow, "blood_sugar");
                return;
            case 6:
                activity.selectFilter(activity.filterKetoneRow, "ketone_uric_acid");
                return;
            case 7:
                activity.selectFilter(activity.filterUrineRow, "urine");
                return;
            case 8:
                activity.selectFilter(activity.filterPressureRow, "blood_pressure");
                return;
            case 9:
                activity.selectFilter(activity.filterLipidRow, "blood_lipid");
                return;
            case 10:
                Intent deviceIntent = new Intent(activity, DeviceSelectActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings back an existing DeviceSelectActivity below
                // this one instead of stacking a new copy, and finish removes this screen as well.
                deviceIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                activity.startActivity(deviceIntent);
                activity.finish();
                return;
            case 11:
                activity.selectFilter(activity.filterCombinedRow, "combined");
                return;
            case 12:
                // Every measurement case from 12 to 16 checks the same urineAnalyzerManager for
                // being non-null and connected; if it is not, the not-connected dialog shows and
                // no activity starts.
                if (activity.urineAnalyzerManager != null && activity.urineAnalyzerManager.isConnected()) {
                    activity.startActivityChecked(com.pelverex.ai.BloodSugarActivity.class);
                    return;
                } else {
                    activity.showDeviceNotConnectedDialog();
                    return;
                }
            case 13:
                if (activity.urineAnalyzerManager != null && activity.urineAnalyzerManager.isConnected()) {
                    activity.startActivityChecked(com.pelverex.ai.KetoneUricAcidActivity.class);
                    return;
                } else {
                    activity.showDeviceNotConnectedDialog();
                    return;
                }
            case 14:
                if (activity.urineAnalyzerManager != null && activity.urineAnalyzerManager.isConnected()) {
                    activity.startActivityChecked(com.pelverex.ai.UrineAnalyzerActivity.class);
                    return;
                } else {
                    activity.showDeviceNotConnectedDialog();
                    return;
                }
            case 15:
                if (activity.urineAnalyzerManager != null && activity.urineAnalyzerManager.isConnected()) {
                    activity.startActivityChecked(com.pelverex.ai.BloodPressureMelnovelActivity.class);
                    return;
                } else {
                    activity.showDeviceNotConnectedDialog();
                    return;
                }
            case 16:
                if (activity.urineAnalyzerManager != null && activity.urineAnalyzerManager.isConnected()) {
                    activity.startActivityChecked(com.pelverex.ai.BloodLipidActivity.class);
                    return;
                } else {
                    activity.showDeviceNotConnectedDialog();
                    return;
                }
            case 17:
                activity.showPersonPicker(activity.personRepository.loadAll());
                return;
            default:
                Intent instructionIntent = new Intent(activity, InstructionListActivity.class);
                // The extra value is passed already percent-encoded, under the key extra_keyvalue.
                instructionIntent.putExtra("extra_keyvalue", "%E5%81%A5%E5%BA%B7%E4%BB%AA");
                activity.startActivity(instructionIntent);
                return;
        }
    }
}
