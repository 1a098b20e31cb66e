/*
 * Binds one RecyclerView list that mixes section headers, recording files and plain text rows, all
 * kept in the untyped items list. SectionHeaderItem rows get the header view type. Every other row
 * uses the file layout, where a RecorderFileItem is drawn according to its view state and a String
 * is shown as a single message line. normalHost receives play, rename and delete taps. selectHost
 * supplies the manage-mode flag, the selection set and the select actions from its activity.
 * indexByName maps each file's originalFileName to its row, so a single item can be found by name,
 * and it has to be rebuilt whenever items is replaced.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.model.RecorderFileItem;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public final class RecorderFileAdapter extends RecyclerView.Adapter {

    /**
     * onCreateViewHolder picks the file layout for type 1 and the header layout for type 0, and
     * onBindViewHolder then dispatches on the holder class that was created.
     */
    private static final int VIEW_TYPE_FILE = 1;
    private static final int VIEW_TYPE_HEADER = 0;
    /**
     * Matches a string that is nothing but a date: a 4-digit year, then 1–2 digit month and day
     * separated by - or /, optionally followed by whitespace and an hour:minute time with optional
     * seconds. The colon may be ASCII or full-width.
     */
    public static final Pattern DATE_PATTERN = Pattern.compile("^\\d{4}[-/]\\d{1,2}[-/]\\d{1,2}(\\s+\\d{1,2}[:：]\\d{2}([:：]\\d{2})?)?$");
    /**
     * Target of play, rename and delete actions on file rows, and of the row tap outside manage
     * mode; when it is null, those listeners are still created with it.
     */
    public RecorderCallback normalHost;
    /**
     * When null, the list never enters manage mode and no header or row selection listeners get a
     * host.
     */
    public RecorderCallback selectHost;
    /**
     * Maps a non-empty originalFileName to its row position; when two items share a name, the
     * later row wins because put overwrites. The constructor leaves it empty, and only
     * rebuildNameIndex fills it.
     */
    public final HashMap indexByName = new HashMap();
    /**
     * Holds SectionHeaderItem, RecorderFileItem and String rows in display order; anything that is not
     * a SectionHeaderItem is bound with the file layout.
     */
    public ArrayList items;

    /**
     * Copies the given list into a new one, so later changes to the caller's list don't reach the
     * adapter; a null list gives an empty adapter.
     */
    public RecorderFileAdapter(final ArrayList list) {
        items = new ArrayList();
        if (list != null) {
            items.addAll(list);
        }
    }

    /**
     * Used only when an item has neither a custom name nor a title. If the trimmed displayName is
     * exactly a date per DATE_PATTERN and the file name has at least 14 digits, the first 14
     * digits win; e.g. "rec_12345678901234567.wav" yields "12345678901234". Otherwise the trimmed
     * displayName is returned, or "" when it is null. fileItem itself must not be null.
     */
    public static String displayTitle(final RecorderFileItem fileItem) {
        String displayName = fileItem.displayName != null ? fileItem.displayName.trim() : "";
        String originalFileName = fileItem.originalFileName != null ? fileItem.originalFileName.replaceAll("\\D", "") : "";
        if (originalFileName.length() >= 14 && DATE_PATTERN.matcher(displayName).matches()) {
            return originalFileName.substring(0, 14);
        }
        return displayName;
    }

    /**
     * Clears and rescans every row, so positions always match the current items list; headers,
     * strings and files without a name are left out.
     */
    public void rebuildNameIndex() {
        indexByName.clear();
        for (int i = 0; i < items.size(); i++) {
            final Object item = items.get(i);
            if (item instanceof RecorderFileItem) {
                final RecorderFileItem fileItem = (RecorderFileItem) item;
                final String originalFileName = fileItem.originalFileName;
                if (originalFileName != null && !originalFileName.isEmpty()) {
                    indexByName.put(fileItem.originalFileName, i);
                }
            }
        }
    }

    /**
     * The argument must be non-null because addAll is called on it directly. The name index is
     * rebuilt before the full refresh, so lookups by name match the new rows as soon as binding
     * starts.
     */
    public void replaceItems(final ArrayList arrayList) {
        items = new ArrayList();
        items.addAll(arrayList);
        rebuildNameIndex();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        final ArrayList arrayList = items;
        return arrayList != null ? arrayList.size() : 0;
    }

    @Override
    public int getItemViewType(final int n) {
        // Anything that is not a SectionHeaderItem, including plain strings, is drawn with the file
        // layout.
        return items.get(n) instanceof SectionHeaderItem ? VIEW_TYPE_HEADER : VIEW_TYPE_FILE;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, int n) {
        if (viewHolder instanceof RecorderHeaderHolder) {
            final SectionHeaderItem header = (SectionHeaderItem) items.get(n);
            final RecorderHeaderHolder holder = (RecorderHeaderHolder) viewHolder;
            final RecorderCallback selectHost = this.selectHost;
            holder.titleView.setText(header.text);

            // Without a selectHost the header is never in manage mode.
            final boolean manageMode = selectHost != null && selectHost.activity.manageMode;
            final boolean selectable = header.selectable;
            final View subtitleView = holder.subtitleView;
            // Visibility 0 shows a view and 8 hides it: a selectable header shows its subtitle
            // outside manage mode and its selection container inside it, never both.
            subtitleView.setVisibility(selectable && !manageMode ? 0 : 8);
            holder.container.setVisibility(selectable && manageMode ? 0 : 8);
            if (selectable && manageMode && selectHost != null) {
                RecorderActivity activity = selectHost.activity;
                AbstractCollection set = activity.selectedItems;
                final int selectedCount = set.size();
                // Shows the current selection count between the two fixed text pieces.
                String formatWithSuffix1 = AppLog.AppLogger.formatWithSuffix(selectedCount, "已选 ", " 个");
                holder.priceView.setText(formatWithSuffix1);
                int baseValue = RecorderActivity.BASE_VALUE;
                AbstractCollection collection = activity.collectSelectedNames();
                // The toggle reads as deselect-all only when every name from collectSelectedNames
                // is already selected: equal sizes and full containment. E.g. 3 collected with all
                // 3 selected gives deselect-all, 2 of 3 gives select-all, and an empty collection
                // always gives select-all.
                String text = !collection.isEmpty() && set.size() == collection.size() && set.containsAll(collection)
                        ? "取消全选"
                        : "全选";
                TextView statusView = holder.statusView;
                statusView.setText(text);
                // The delete control is enabled and fully opaque only when at least one item is
                // selected; otherwise it is disabled and drawn at 0.35 alpha.
                final boolean enabled = selectedCount > 0;
                TextView countView = holder.countView;
                countView.setEnabled(enabled);
                countView.setAlpha(enabled ? 1.0f : 0.35f);
                // Action 0 is wired to the toggle label and action 1 to timeView on the same host;
                // the delete listener gets the enabled flag it was built with.
                statusView.setOnClickListener(new RecorderActionListener(selectHost, 0));
                countView.setOnClickListener(new RecorderDeleteListener(enabled, selectHost));
                holder.timeView.setOnClickListener(new RecorderActionListener(selectHost, 1));
            } else {
                // Outside manage mode the subtitle gets action 2, and only when the header is
                // selectable and a host exists. Otherwise null clears any listener left on a
                // recycled holder.
                subtitleView.setOnClickListener(!selectable || selectHost == null ? null : new RecorderActionListener(selectHost, 2));
            }
        }
        else if (viewHolder instanceof RecorderFileHolder) {
            final Object value = items.get(n);
            if (value instanceof RecorderFileItem) {
                final RecorderFileHolder recorderFileHolder = (RecorderFileHolder) viewHolder;
                final RecorderFileItem recorderFileItem = (RecorderFileItem) value;
                final RecorderCallback normalHost = this.normalHost;
                RecorderCallback selectHost = this.selectHost;
                // Background and checkbox icon are reset first because holders are reused; the
                // manage-mode block at the end turns them back on for selectable rows.
                recorderFileHolder.itemView.setBackgroundResource(R.drawable.bg_item_ripple);
                recorderFileHolder.iconView.setVisibility(View.GONE);
                final RecorderFileItem.ItemViewState viewState = recorderFileItem.viewState;
                final boolean recording = viewState == RecorderFileItem.ItemViewState.RECORDING;
                // Recording and saving rows count as busy: they can't be selected and get the
                // reduced layout below.
                final boolean busy = recording || viewState == RecorderFileItem.ItemViewState.SAVING;
                boolean manageMode = (selectHost != null && selectHost.activity.manageMode);
                boolean selectable = false;
                // A row is selectable only when it is idle or otherwise not downloading, has a
                // non-empty file name, a selectHost exists, and the activity reports the name as
                // deletable.
                if (!busy && viewState != RecorderFileItem.ItemViewState.DOWNLOADING && recorderFileItem.originalFileName != null && !recorderFileItem.originalFileName.isEmpty() && selectHost != null) {
                    int baseValue = RecorderActivity.BASE_VALUE;
                    selectable = selectHost.activity.isDeletable(recorderFileItem.originalFileName);
                }
                final boolean selectableInManage = manageMode && selectable;
                // Selection is looked up by originalFileName in the activity's selectedItems, so
                // two rows with the same name are selected together.
                final boolean selected = selectableInManage && recorderFileItem.originalFileName != null && selectHost.activity.selectedItems.contains(recorderFileItem.originalFileName);
                final boolean loadingDuration = recorderFileItem.isDownloaded && "--".equals(recorderFileItem.duration);
                View.OnClickListener onClickListener;
                // In manage mode a row tap goes to the selection listener, which also receives
                // selectable; otherwise the play listener gets the busy and loading-duration flags
                // to decide what a tap does.
                if (manageMode) {
                    onClickListener = new SelectClickListener(selectable, selectHost, recorderFileItem, n);
                } else {
                    onClickListener = new PlayClickListener(recorderFileHolder, loadingDuration, normalHost, busy, recorderFileItem, n);
                }
                recorderFileHolder.itemView.setOnClickListener(onClickListener);
                // Busy rows keep only the name, colored by recording versus saving, and hide the
                // progress area and all three action buttons.
                if (busy) {
                    recorderFileHolder.rootLayout.setVisibility(View.GONE);
                    recorderFileHolder.actionsLayout.setVisibility(View.VISIBLE);
                    recorderFileHolder.dateView.setText(recorderFileItem.displayName);
                    recorderFileHolder.dateView.setTextColor(recording ? -65536 : -16121);
                    recorderFileHolder.statusView.setText("");
                    recorderFileHolder.durationView.setText("--");
                    recorderFileHolder.timeView.setText("");
                    recorderFileHolder.playButton.setVisibility(View.GONE);
                    recorderFileHolder.renameButton.setVisibility(View.GONE);
                    recorderFileHolder.deleteButton.setVisibility(View.GONE);
                }
                else if (recorderFileItem.viewState == RecorderFileItem.ItemViewState.DOWNLOADING) {
                    recorderFileHolder.actionsLayout.setVisibility(View.GONE);
                    recorderFileHolder.rootLayout.setVisibility(View.VISIBLE);
                    // n is reused here for the clamped progress, so values such as -1 become 0 and
                    // 130 becomes 100; the row position is not needed again in this branch. The
                    // percentage text uses the unclamped value.
                    n = Math.max(0, Math.min(100, recorderFileItem.downloadProgress));
                    recorderFileHolder.progressBar.setProgress(n);
                    recorderFileHolder.nameView.setText(resetPayState.TextTruncator.appendIntAndBuild(recorderFileItem.downloadProgress, "%", new StringBuilder()));
                    final String downloadSpeed = recorderFileItem.downloadSpeed;
                    recorderFileHolder.sizeView.setText(downloadSpeed != null ? downloadSpeed : "");
                }
                else {
                    recorderFileHolder.rootLayout.setVisibility(View.GONE);
                    recorderFileHolder.actionsLayout.setVisibility(View.VISIBLE);
                    String displayTitle;
                    // Title order: a non-empty custom name on a renamed item, then a non-empty
                    // title, then displayTitle's fallback.
                    if (recorderFileItem.isRenamed && recorderFileItem.customName != null && !recorderFileItem.customName.isEmpty()) {
                        displayTitle = recorderFileItem.customName;
                    }
                    else if (recorderFileItem.title == null || recorderFileItem.title.isEmpty()) {
                        displayTitle = displayTitle(recorderFileItem);
                    }
                    else {
                        displayTitle = recorderFileItem.title;
                    }
                    recorderFileHolder.dateView.setText(displayTitle);
                    recorderFileHolder.dateView.setTextColor(-15066598);
                    // Shows the digits of the file name as a date and time where there are enough of them
                    String formattedRecordingTime;
                    if (recorderFileItem.originalFileName == null || recorderFileItem.originalFileName.isEmpty()) {
                        formattedRecordingTime = "";
                    } else {
                        String replaceAll;
                        String substring;
                        String substring2;
                        String substring3;
                        String substring4;
                        String substring5;
                        try {
                            // All non-digits are dropped, e.g. "rec_12345678901234.m4a" keeps
                            // "12345678901234", which becomes "1234-56-78 90:12:34".
                            replaceAll = recorderFileItem.originalFileName.replaceAll("\\D", "");
                            if (replaceAll.length() >= 14) {
                                substring = replaceAll.substring(0, 4);
                                substring2 = replaceAll.substring(4, 6);
                                substring3 = replaceAll.substring(6, 8);
                                substring4 = replaceAll.substring(8, 10);
                                substring5 = replaceAll.substring(10, 12);
                                formattedRecordingTime = substring + "-" + substring2 + "-" + substring3 + " " + substring4 + ":" + substring5 + ":" + replaceAll.substring(12, 14);
                            }
                            else {
                                // With 8 to 13 digits only the first 8 are shown, as
                                // year-month-day; with fewer than 8 the raw file name is shown.
                                formattedRecordingTime = recorderFileItem.originalFileName;
                                if (replaceAll.length() >= 8) {
                                    formattedRecordingTime = replaceAll.substring(0, 4) + "-" + replaceAll.substring(4, 6) + "-" + replaceAll.substring(6, 8);
                                }
                            }
                        }
                        catch (Exception ignored) {
                            // Any failure while slicing falls back to the raw file name.
                            formattedRecordingTime = recorderFileItem.originalFileName;
                        }
                    }

                    recorderFileHolder.statusView.setText(formattedRecordingTime);
                    recorderFileHolder.statusView.setTextColor(-7697782);
                    recorderFileHolder.durationView.setText(recorderFileItem.duration != null ? recorderFileItem.duration : "--");
                    // A downloaded file whose duration is still "--" shows the loading text in its
                    // own color until a duration is known.
                    if (recorderFileItem.isDownloaded && "--".equals(recorderFileItem.duration)) {
                        recorderFileHolder.durationView.setText("加载中...");
                        recorderFileHolder.durationView.setTextColor(-14575885);
                    }
                    else {
                        recorderFileHolder.durationView.setTextColor(-7697782);
                    }
                    recorderFileHolder.timeView.setText(recorderFileItem.fileSize != null ? recorderFileItem.fileSize : "");
                    recorderFileHolder.renameButton.setVisibility(View.VISIBLE);
                    recorderFileHolder.deleteButton.setVisibility(View.VISIBLE);
                    // Downloaded items hide and disable the play button; the row tap is still
                    // handled by the listener set above.
                    if (recorderFileItem.isDownloaded) {
                        recorderFileHolder.playButton.setEnabled(false);
                        recorderFileHolder.playButton.setVisibility(View.GONE);
                    }
                    else {
                        recorderFileHolder.playButton.setEnabled(true);
                        recorderFileHolder.playButton.setVisibility(View.VISIBLE);
                    }
                    // Action codes 0, 1 and 2 on normalHost stand for play, rename and delete,
                    // each carrying the item and its row position.
                    recorderFileHolder.playButton.setOnClickListener(new FileActionListener(normalHost, recorderFileItem, n, 0));
                    recorderFileHolder.renameButton.setOnClickListener(new FileActionListener(normalHost, recorderFileItem, n, 1));
                    recorderFileHolder.deleteButton.setOnClickListener(new FileActionListener(normalHost, recorderFileItem, n, 2));
                }
                // Manage mode overrides the state layouts: all action buttons are hidden, and only
                // selectable rows show a checkbox, with the selected background when chosen.
                if (manageMode) {
                    recorderFileHolder.playButton.setVisibility(View.GONE);
                    recorderFileHolder.renameButton.setVisibility(View.GONE);
                    recorderFileHolder.deleteButton.setVisibility(View.GONE);
                    if (selectable) {
                        recorderFileHolder.iconView.setVisibility(View.VISIBLE);
                        recorderFileHolder.iconView.setImageResource(selected ? R.drawable.icon_recorder_checkbox_selected : R.drawable.icon_recorder_checkbox_normal);
                        if (selected) {
                            recorderFileHolder.itemView.setBackgroundResource(R.drawable.bg_item_selected);
                        }
                    }
                }
            }
            else if (value instanceof String) {
                // String rows keep only the message line; every other field is blanked and the
                // buttons hidden, so nothing from a recycled file row remains.
                final RecorderFileHolder recorderFileHolder2 = (RecorderFileHolder) viewHolder;
                final String text = (String) value;
                recorderFileHolder2.rootLayout.setVisibility(View.GONE);
                recorderFileHolder2.actionsLayout.setVisibility(View.VISIBLE);
                recorderFileHolder2.iconView.setVisibility(View.GONE);
                recorderFileHolder2.itemView.setBackgroundResource(R.drawable.bg_item_ripple);
                recorderFileHolder2.dateView.setText(text);
                recorderFileHolder2.dateView.setTextColor(-7697782);
                recorderFileHolder2.statusView.setText("");
                recorderFileHolder2.durationView.setText("");
                recorderFileHolder2.timeView.setText("");
                recorderFileHolder2.playButton.setVisibility(View.GONE);
                recorderFileHolder2.renameButton.setVisibility(View.GONE);
                recorderFileHolder2.deleteButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int n, final List list) {
        if (list.isEmpty()) {
            onBindViewHolder(viewHolder, n);
            return;
        }
        if (viewHolder instanceof RecorderFileHolder) {
            for (final Object payload : list) {
                if ("progress".equals(payload)) {
                    final Object value = items.get(n);
                    if (value instanceof RecorderFileItem) {
                        final RecorderFileHolder recorderFileHolder = (RecorderFileHolder) viewHolder;
                        final RecorderFileItem recorderFileItem = (RecorderFileItem) value;
                        recorderFileHolder.iconView.setVisibility(View.GONE);
                        recorderFileHolder.itemView.setBackgroundResource(R.drawable.bg_item_ripple);
                        // Switches the row to the progress layout only if it is not already
                        // showing, so repeated progress updates don't touch the rest of the row.
                        if (recorderFileHolder.rootLayout.getVisibility() != 0) {
                            recorderFileHolder.actionsLayout.setVisibility(View.GONE);
                            recorderFileHolder.rootLayout.setVisibility(View.VISIBLE);
                        }
                        // Same 0–100 clamp as the full bind, so the bar and the text agree with a
                        // full rebind of the same item.
                        final int max = Math.max(0, Math.min(100, recorderFileItem.downloadProgress));
                        recorderFileHolder.progressBar.setProgress(max);
                        recorderFileHolder.nameView.setText(resetPayState.TextTruncator.appendIntAndBuild(recorderFileItem.downloadProgress, "%", new StringBuilder()));
                        String downloadSpeed = recorderFileItem.downloadSpeed;
                        if (downloadSpeed == null) {
                            downloadSpeed = "";
                        }
                        recorderFileHolder.sizeView.setText(downloadSpeed);
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup viewGroup, final int n) {
        // Type 0 gets the section header layout; every other type gets the file layout.
        if (n == VIEW_TYPE_HEADER) {
            return new RecorderHeaderHolder(com.baidu.mapapi.map.f_2.d(viewGroup, R.layout.item_recorder_section_header, viewGroup, false));
        }
        return new RecorderFileHolder(com.baidu.mapapi.map.f_2.d(viewGroup, R.layout.item_recorder_file, viewGroup, false));
    }

    /**
     * Looks a file up by name and marks it as downloaded and idle: progress -1, empty speed,
     * NORMAL state. It doesn't notify the adapter, so the caller has to refresh the row for the
     * change to show.
     */
    public void resetDownloadState(final String s) {
        final Integer value = (Integer) indexByName.get(s);
        // Names missing from the index and positions past the end of items are ignored.
        if (value != null && value < items.size()) {
            final Object value2 = items.get(value);
            if (value2 instanceof RecorderFileItem) {
                final RecorderFileItem recorderFileItem = (RecorderFileItem) value2;
                recorderFileItem.downloadProgress = -1;
                recorderFileItem.downloadSpeed = "";
                recorderFileItem.viewState = RecorderFileItem.ItemViewState.NORMAL;
                recorderFileItem.isDownloaded = true;
            }
        }
    }

    /**
     * Marks the named file's row as downloading; unknown names are ignored. Like
     * resetDownloadState it doesn't notify the adapter.
     */
    public void setCurrentName(final String s) {
        final Integer value = (Integer) indexByName.get(s);
        if (value != null && value < items.size() && items.get(value) instanceof RecorderFileItem) {
            ((RecorderFileItem) items.get(value)).viewState = RecorderFileItem.ItemViewState.DOWNLOADING;
        }
    }
}
