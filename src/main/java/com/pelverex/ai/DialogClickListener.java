/*
 * Handles a dialog button or list click for one of several screens, with kind choosing the branch
 * when onClick runs. Each branch casts owner to its screen and payload to the item the dialog was
 * opened for, then deletes or updates that item in storage, in the screen's in-memory state and in
 * its visible labels. Deletion branches touch storage first and then refresh the UI from what is
 * left. The goal branch saves a preference, and the memory branch sends a network request whose
 * result goes to a callback.
 */
package com.pelverex.ai;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.MusicCreationManager;
import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.VocabularyProgressStore;
import com.pelverex.ai.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;

/**
 * Shared dialog button handler; kind selects the screen and owner is the screen object
 * (activity, view holder) that the dialog belongs to.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {

    public final int kind;
    public final Object owner;
    /**
     * The payload type depends on kind: TestPerson, HealthTestRecord, EditText, MusicCreation,
     * boolean[], RobotMemory, and int[] for any other kind.
     */
    public final Object payload;

    public DialogClickListener(Object owner, int kind, Object payload) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                BloodPressureActivity a10 = (BloodPressureActivity) owner;
                HealthRecordStore store10 = new HealthRecordStore(a10);
                TestPerson p10 = (TestPerson) payload;
                // Health records stored under the person's id are removed together with the
                // person, before the person entry itself is deleted.
                store10.removeByKey(p10.getId());
                a10.personStore.delete(p10.getId());
                // The activity's current-person fields are reset only when the deleted person is
                // the one in use, so the screen never points at a person who no longer exists.
                if (p10.getId().equals(a10.personId)) {
                    a10.personId = null;
                    a10.personName = null;
                    a10.personGender = null;
                    a10.personAge = 0;
                    a10.personHeight = 0;
                    a10.personWeight = 0;
                    a10.tonguePhotoPath = null;
                    BloodPressureActivity.clearLastPerson();
                    a10.refreshPersonLabel();
                }
                Toast.makeText(a10, "已删除", Toast.LENGTH_SHORT).show();
                // The open manage dialog is closed and rebuilt from a fresh loadAll, so the
                // deleted entry drops out of the list.
                if (a10.manageDialog != null && a10.manageDialog.isShowing()) {
                    a10.manageDialog.dismiss();
                }
                a10.showManagePersonsDialog(a10.personStore.loadAll());
                break;
            case 1:
                ItemViewHolder2 holder11 = (ItemViewHolder2) owner;
                MultiTypeAdapter adapter = holder11.adapter;
                HealthRecordStore repo = ((HealthHistoryActivity) adapter.activity).recordRepository;
                HealthTestRecord r11 = (HealthTestRecord) payload;
                String id = r11.getId();
                // A record with a null id can't be matched in storage, so only the in-memory list
                // below changes for it.
                if (id != null) {
                    List<HealthTestRecord> all = repo.loadAll();
                    Iterator<HealthTestRecord> it = all.iterator();
                    while (it.hasNext()) {
                        // Only the first stored record with a matching id is removed; saveAll then
                        // writes back the shortened list.
                        if (HealthRecordStore.equalsSafe(it.next().getId(), id)) {
                            it.remove();
                            break;
                        }
                    }
                    repo.saveAll(all);
                }
                HealthHistoryActivity healthAct = (HealthHistoryActivity) adapter.activity;
                // The in-memory list is changed by object identity, and counts and filtering are
                // then recomputed from it.
                healthAct.records.remove(r11);
                healthAct.updateCounts();
                healthAct.applyFilter();
                Toast.makeText(holder11.itemView.getContext(), "已删除", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                MainActivity.runCommandInputDialogAction((MainActivity) owner, (EditText) payload, dialog, which);
                break;
            case 3:
                MusicCreationManager mgr2 = ((MusicCreationActivity) owner).creationManager;
                MusicCreation c2 = (MusicCreation) payload;
                // A null creation makes this branch do nothing.
                if (c2 != null) {
                    String localId = c2.localId;
                    // Playback is released only if this creation is the one currently loaded in
                    // the player.
                    if (localId != null && localId.equals(mgr2.currentId)) {
                        mgr2.releasePlayer();
                        mgr2.notifyListeners();
                        mgr2.notifyProgress();
                    }
                    String localId2 = c2.localId;
                    if (localId2 != null) {
                        String id2 = c2.localId;
                        if (id2 != null) {
                            // A retry runnable that is still posted for this creation is taken out
                            // of the map and removed from mainHandler, so it can't fire for a
                            // deleted item.
                            Runnable retryTask = mgr2.retryTasks.remove(id2);
                            if (retryTask != null) {
                                mgr2.mainHandler.removeCallbacks(retryTask);
                            }
                        }
                        mgr2.pendingSubmitIds.remove(c2.localId);
                        mgr2.completedIds.remove(c2.localId);
                        // The current and pending references are compared by identity, so only
                        // this exact object is cleared.
                        if (mgr2.currentCreation == c2) {
                            mgr2.currentCreation = null;
                        }
                        if (mgr2.pendingCreation == c2) {
                            mgr2.pendingCreation = null;
                        }
                    }
                    File localFile = c2.getLocalFile();
                    if (localFile != null && localFile.exists()) {
                        localFile.delete();
                    }
                    // The creation is removed from the list, and the index is saved before
                    // listeners are told, so they read the updated state.
                    mgr2.creations.remove(c2);
                    mgr2.saveIndex();
                    mgr2.notifyListeners();
                }
                break;
            case 4:
                RobotCreateActivity a12 = (RobotCreateActivity) owner;
                ArrayList<String> dlgTagList0 = a12.tagList;
                dlgTagList0.clear();
                boolean[] dlgTagChecked0 = (boolean[]) payload;
                // The first 15 checked flags map one-to-one onto interestTags, so both arrays need
                // at least 15 entries.
                for (int dlgTagIndex0 = 0; dlgTagIndex0 < 15; dlgTagIndex0++) {
                    if (dlgTagChecked0[dlgTagIndex0]) dlgTagList0.add(AppUtils.interestTags[dlgTagIndex0]);
                }
                // With no tags selected, the label shows a placeholder in semi-transparent white;
                // otherwise it shows the joined tags in opaque colour.
                if (dlgTagList0.isEmpty()) {
                    a12.counterText.setText("点击选择标签");
                    a12.counterText.setTextColor(0x70FFFFFF);
                } else {
                    a12.counterText.setText(TextUtils.join("  ·  ", dlgTagList0));
                    a12.counterText.setTextColor(0xFFBFFFF5);
                }
                break;
            case 5:
                RobotMemoryActivity act = (RobotMemoryActivity) owner;
                // The loaded flag lets only one delete request go out, however often the button is
                // pressed; this branch never resets it.
                if (act.loaded) break;
                act.loaded = true;
                RobotMemory mem = (RobotMemory) payload;
                long memId = mem.getId();
                app.dispatch2.MultiCallback cb = new app.dispatch2.MultiCallback(act, false, mem, 29);
                MediaType mediaType = RobotApi.JSON_MEDIA_TYPE;
                String token = RelayHttp.getStoredToken(act);
                // Sends an HTTP DELETE with no body to a path built from the URL-encoded stored
                // token and the memory id; ResponseHandler kind 5 passes the reply to cb.
                RobotApi.sendRequest(
                        "https://service.example:5001/api/v1/yueyue/robots/" + RobotApi.encodeUrlSegment(token) + "/memories/" + memId,
                        "DELETE",
                        null,
                        new ResponseHandler(cb, 5));
                break;
            // Every kind other than 0 to 5 is treated as the daily-goal picker.
            default:
                VocabularyPracticeActivity act2 = (VocabularyPracticeActivity) owner;
                VocabularyProgressStore ps = act2.progressStore;
                int[] goals = (int[]) payload;
                // which is used as an index into goals, so this branch only suits list-item
                // clicks; a negative button constant such as BUTTON_POSITIVE would throw here.
                int goal = goals[which];
                // Only the stored preference and the label change; nothing else in the running
                // practice session is updated here.
                ps.progressPrefs.edit().putInt("daily_goal", goal).apply();
                act2.goalText.setText("目标 " + goals[which]);
                Toast.makeText(act2, "已设为 " + goals[which] + " 词/天，下次进入生效", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
