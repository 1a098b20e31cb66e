/*
 * Toggles a recording's file name in the activity's selection set when its row is tapped, then
 * redraws the list so the row's selected state updates.
 */
package app.adapter;

import android.view.View;

import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.model.RecorderFileItem;

public final class SelectClickListener implements View.OnClickListener {
    public final RecorderCallback adapterCallback;
    public final RecorderFileItem fileItem;
    public final boolean selectable;

    public SelectClickListener(boolean selectable, RecorderCallback adapterCallback, RecorderFileItem fileItem, int position) {
        this.selectable = selectable;
        this.adapterCallback = adapterCallback;
        this.fileItem = fileItem;
    }

    @Override
    public void onClick(View view) {
        if (this.selectable) {
            RecorderCallback callback = this.adapterCallback;
            String fileName = this.fileItem.originalFileName;
            RecorderActivity activity = callback.activity;
            // Selection changes only while the activity is in manage mode and the file passes
            // isDeletable; otherwise the tap does nothing. Entries are keyed by originalFileName,
            // so two items with the same name share one selection entry.
            if (activity.manageMode && activity.isDeletable(fileName)) {
                // Toggle the selection state of this file
                if (!activity.selectedItems.remove(fileName)) {
                    activity.selectedItems.add(fileName);
                }
                if (activity.fileListAdapter != null) {
                    // The whole adapter is redrawn because the set gives no row index to notify.
                    activity.fileListAdapter.notifyDataSetChanged();
                }
            }
        }
    }
}
