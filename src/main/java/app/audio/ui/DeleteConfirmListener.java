/*
 * Handles the buttons of FileFragment's delete confirmation dialog. Mode 0 removes every selected
 * item from the list and, for absolute paths, from disk, then saves the list, redraws the current
 * category and leaves selection mode. Any other mode only cancels selection mode. Both branches
 * finish with updateSelectionUi.
 */
package app.audio.ui;

import android.content.DialogInterface;
import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.fragment.FileItem;

import java.io.File;
import java.util.ArrayList;

import common.AppLogger;

public final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final FileFragment fragment;

    public DeleteConfirmListener(final FileFragment fragment, final int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public void onClick(final DialogInterface dialogInterface, final int n) {
        switch (this.mode) {
            case 0: {
                final ArrayList<FileItem> selectedItems = this.fragment.selectedItems;
                // An empty selection returns early, with no save, redraw, toast or exit from
                // selection mode.
                if (selectedItems.isEmpty()) {
                    return;
                }
                // The count is taken before the selection is cleared below, so the toast reports
                // how many items were deleted.
                final int size = selectedItems.size();
                for (final FileItem fileItem : selectedItems) {
                    this.fragment.fileItems.remove(fileItem);
                    // Only paths starting with a slash are treated as local files; other items
                    // leave the list only. A missing file is skipped, and a failed delete only
                    // logs, but the item stays out of the list either way.
                    if (fileItem.path.startsWith("/")) {
                        final String path = fileItem.path;
                        try {
                            final File file = new File(path);
                            if (file.exists()) {
                                if (file.delete()) {
                                    Log.d("FileFragment", "\uD83D\uDDD1\uFE0F \u672C\u5730\u6587\u4EF6\u5DF2\u5220\u9664: " + path);
                                }
                                else {
                                    Log.w("FileFragment", "\u26A0\uFE0F \u672C\u5730\u6587\u4EF6\u5220\u9664\u5931\u8D25: " + path);
                                }
                            }
                        }
                        catch (final Exception ex) {
                            com.baidu.mapapi.map.f_2.t(ex, new StringBuilder("\u5220\u9664\u672C\u5730\u6587\u4EF6\u5F02\u5E38: "), "FileFragment");
                        }
                    }
                    AppLogger.log(new StringBuilder("\uD83D\uDDD1\uFE0F \u5DF2\u5220\u9664\u6587\u4EF6: "), fileItem.name, "FileFragment");
                }
                // The list is saved once after the loop. The redraw happens before the selection
                // is cleared, and updateSelectionUi runs after both.
                this.fragment.saveFileItems();
                this.fragment.showCategory(this.fragment.currentCategory);
                selectedItems.clear();
                this.fragment.selectionMode = false;
                this.fragment.updateSelectionUi();
                Toast.makeText(this.fragment.getContext(), "\u5DF2\u5220\u9664 " + size + " \u4E2A\u6587\u4EF6", Toast.LENGTH_SHORT).show();
                return;
            }
            default: {
                this.fragment.selectionMode = false;
                this.fragment.selectedItems.clear();
                this.fragment.updateSelectionUi();
                return;
            }
        }
    }
}
