/*
 * Applies a name typed into the rename dialog. It records the new display name against the
 * original name and saves the whole mapping to shared preferences as JSON. It then rewrites the
 * matching entry in the activity's display list, refreshes the file adapter, closes the dialog and
 * schedules a rescan. Empty input does nothing and leaves the dialog open.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/* 重命名按钮点击监听器 */
public final class RenameClickListener implements View.OnClickListener {

    public final RecorderActivity activity;

    public final EditText nameInput;
    public final String originalName;
    public final String suffix;
    public final androidx.appcompat.app.AlertDialog dialog;

    /**
     * Position in displayList to overwrite. An out-of-range value skips the write, but the adapter
     * is still refreshed.
     */
    public final int finalIndex;
    public final String itemName;


    public RenameClickListener(
            RecorderActivity recorderActivity,
            EditText editText,
            String str,
            String str2,
            int i,
            String str3,
            androidx.appcompat.app.AlertDialog alertDialog) {
        activity = recorderActivity;
        nameInput = editText;
        originalName = str;
        suffix = str2;
        finalIndex = i;
        itemName = str3;
        dialog = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View v) {
        int i = RecorderActivity.BASE_VALUE;

        RecorderActivity activity = this.activity;

        String newDisplayName =
                com.baidu.mapapi.map.f_2.i(nameInput);

        if (!newDisplayName.isEmpty()) {

            // Renaming the same original name again overwrites the earlier entry, so the map keeps
            // one display name per file.
            activity.customNames.put(
                    originalName,
                    newDisplayName);

            HashMap map = activity.customNames;
            if (!map.isEmpty()) {
                try {
                    // The whole map is written again each time under file_name_map in
                    // recorder_state_prefs. apply() writes asynchronously, and a JSON error is
                    // logged without stopping the rename.
                    JSONObject object = new JSONObject();
                    for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                        object.put((String) entry.getKey(), entry.getValue());
                    }
                    activity.getSharedPreferences("recorder_state_prefs", 0).edit().putString("file_name_map", object.toString()).apply();
                } catch (Exception e) {
                    Log.e("RecorderActivity", "保存文件名映射失败", e);
                }
            }

            // The list text is assembled from the new name, " (", the suffix and ")", in that
            // order.
            String updatedFilename =
                    resetPayState.StringUtil.appendToString(
                            refreshReviews.MessageCodeMapper.builderOf(
                                    newDisplayName,
                                    " ("),
                            suffix,
                            ")");

            ArrayList displayList = activity.displayList;

            int index = finalIndex;
            if (index >= 0
                    && index < displayList.size()) {

                displayList.set(index, updatedFilename);
            }

            ArrayList displayItems =
                    activity.buildDisplayItems(
                            displayList);

            activity.fileListAdapter.replaceItems(displayItems);

            Log.d(
                    "RecorderActivity",
                    "文件已重命名: "
                            + itemName
                            + " -> "
                            + updatedFilename);

            dialog.dismiss();
            // RecorderScanTask mode 7 runs 300 ms later on the looper of the calling thread, after
            // the dialog has been dismissed.
            new Handler().postDelayed(new RecorderScanTask(activity, 7), 300L);
        }
    }
}
