/*
 * Runnable steps for RecorderActivity, each chosen by the action code. Action 0 scans the
 * recording directory and posts action 2 on success or 3 on failure back through runOnUiThread.
 * The other actions rebuild the file list from displayList, show error toasts and reload, show a
 * device-timeout dialog, or add and update the recording and saving rows. Every list change goes
 * through buildDisplayItems and fileListAdapter.setItems, and the special rows are found by the
 * text markers they contain.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;

import app.adapter.SearchResultAdapter;
import logging.AppLogger;

import java.io.File;
import java.util.ArrayList;

public final class RecorderScanTask implements Runnable {
    public final int action;

    public final RecorderActivity activity;
    public RecorderScanTask(RecorderActivity activity, int action) {
     this.action = action;
     this.activity = activity;
    }

    @Override
    public final void run() {
        RecorderActivity recorder = this.activity;
        switch (action) {
            case 0:
                // Both lists are cleared before scanning, so a failed or empty scan leaves them
                // empty instead of stale; any exception during scanning is caught and reported as
                // action 3.
                ArrayList files = recorder.rawFiles;
                try {
                    files.clear();
                    recorder.adapterItems.clear();
                    File dir = recorder.getRecordDir();
                    if (dir.exists() && dir.isDirectory()) {
                        // ExtensionFilenameFilter(0) chooses the accepted names, and listFiles
                        // returns null on an I/O error, which the null check covers.
                        File[] found = dir.listFiles(new ExtensionFilenameFilter(0));
                        if (found != null && found.length > 0) {
                            int count = found.length;

                            File file;
                            for(int index = 0; index < count; ++index) {
                                file = found[index];
                                // Directories and zero-length files are skipped, so an empty file
                                // never reaches the list.
                                if (file.isFile() && file.length() > 0L) {
                                    files.add(file);
                                }
                            }
                        }
                    }

                    // buildFileSections runs before the UI post so that action 2 can hand
                    // adapterItems to mp3Adapter; secondaryButton is re-enabled on both the
                    // success path and the failure path.
                    recorder.buildFileSections();
                    recorder.runOnUiThread(new RecorderScanTask(recorder, 2));
                    return;
                } catch (Exception e) {
                    Log.e("RecorderActivity", "扫描本地MP3文件失败: " + e.getMessage());
                    recorder.runOnUiThread(new RecorderScanTask(recorder, 3));
                    return;
                }
            case 1:
                int defaultValue1 = RecorderActivity.BASE_VALUE;
                // Stale selections are pruned before the rebuild. When both the built items and
                // displayList are empty, a single placeholder row is shown instead of an empty
                // list.
                recorder.pruneSelection();
                ArrayList entries = recorder.displayList;

                ArrayList items = recorder.buildDisplayItems(entries);
                if (items.isEmpty() && entries.isEmpty()) {
                    items.add("暂无录音文件");
                }

                recorder.fileListAdapter.replaceItems(items);
                return;

            case 2:
                int defaultSetValue2 = RecorderActivity.BASE_VALUE;
                Log.d("RecorderActivity", "扫描完成，找到 " + recorder.rawFiles.size() + " 个MP3文件");
                recorder.showMp3Records();
                SearchResultAdapter adapter = recorder.mp3Adapter;
                // The adapter receives a reference to the activity's adapterItems list rather than
                // a copy, so later changes to that list appear after the next
                // notifyDataSetChanged.
                adapter.items = recorder.adapterItems;
                adapter.notifyDataSetChanged();

                recorder.secondaryButton.setEnabled(true);
                return;
            case 3:
                recorder.secondaryButton.setEnabled(true);
                return;
            case 4:
                int defaultSetValue4 = RecorderActivity.BASE_VALUE;
                Toast.makeText(recorder, "文件删除失败，请重试", Toast.LENGTH_SHORT).show();
                recorder.loadFileList();
                return;
            case 5:
                // The loop replaces the first row marked as recording or already saving, or
                // appends the saving entry when no row matches. For example, with rows [a.mp3, a
                // recording row] the second row is replaced.
                String savingEntry = f_2.j(recorder.recordingFileName, " (保存中...)");
                ArrayList savingList = recorder.displayList;

                int savingIndex = 0;

                while(true) {
                    if (savingIndex >= savingList.size()) {
                        savingList.add(savingEntry);
                        break;
                    }

                    if (((String)savingList.get(savingIndex)).contains("🔴 正在录音") || ((String)savingList.get(savingIndex)).contains("保存中...")) {
                        savingList.set(savingIndex, savingEntry);
                        break;
                    }

                    ++savingIndex;
                }

                ArrayList savingItems = recorder.buildDisplayItems(savingList);
                recorder.fileListAdapter.replaceItems(savingItems);
                Log.d("RecorderActivity", "已添加新录制文件: " + savingEntry);
                AppLogger.debug(new StringBuilder("使用的文件名为: "), recorder.recordingFileName, "RecorderActivity");
                return;
            case 6:
                int defaultSetValue6 = RecorderActivity.BASE_VALUE;

                Toast.makeText(recorder, "设备未连接，请先连接录音机" , Toast.LENGTH_SHORT).show();

                recorder.loadFileList();
                return;
            case 7:
                int defaultSetValue7 = RecorderActivity.BASE_VALUE;
                // Ignored once the activity is finishing; otherwise listLoaded is cleared before
                // loadFileList is called.
                if (!recorder.isFinishing() && !recorder.isDestroyed()) {
                    recorder.listLoaded = false;
                    recorder.loadFileList();
                    return;
                }
                return;
            case 8:
                int defaultSetValue8 = RecorderActivity.BASE_VALUE;
                BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
                // The dialog appears only when there is no BLE manager or it is not connected, and
                // the activity is still alive. A connected device instead clears reconnectScheduled,
                // while a dying activity without a connection returns without touching that flag.
                if ((bleManager == null || !bleManager.isConnected()) && !recorder.isFinishing() && !recorder.isDestroyed()) {
                    if (!recorder.isFinishing() && !recorder.isDestroyed()) {
                        View dialogView = recorder.getLayoutInflater().inflate(R.layout.popup_service_timeout, null);
                        AlertDialog.Builder builder = new AlertDialog.Builder(recorder);
                        builder.setView(dialogView);
                        Dialog dialog = builder.create();
                        // The dialog cannot be cancelled, so it closes only through close_btn,
                        // whose ImageClickListener receives the dialog along with action 12.
                        dialog.setCancelable(false);
                        View closeButton = dialogView.findViewById(R.id.close_btn);
                        closeButton.setOnClickListener(new ImageClickListener(recorder, 12, dialog));
                        dialog.show();
                        if (dialog.getWindow() != null) {
                            // The window is styled after show(): a transparent background and a
                            // width of 85% of the screen with wrap-content height (-2). For
                            // example, a 1080-pixel-wide display gives 918 pixels.
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                            DisplayMetrics metrics = recorder.getResources().getDisplayMetrics();
                            dialog.getWindow().setLayout((int)((double)metrics.widthPixels * 0.85), -2);
                            return;
                        }
                    }
                    return;
                } else {
                    recorder.reconnectScheduled = false;
                }
                return;

            default:
                // Finds the first row that contains the recording marker, leaving statusIndex at
                // -1 when there is none.
                int statusIndex = 0;

                int entryCount;
                while(true) {
                    entryCount = recorder.displayList.size();
                    if (statusIndex >= entryCount) {
                        statusIndex = -1;
                        break;
                    }

                    if (recorder.displayList.get(statusIndex).contains("🔴 正在录音")) {
                        break;
                    }

                    ++statusIndex;
                }

                String currentTime = recorder.formatRecordingTime();
                Log.d("RecorderActivity", "showRecordingStatusInList: recordingStatusIndex=" + statusIndex + ", currentTime=" + currentTime);
                // An existing recording row only gets its time text replaced. Otherwise a new row
                // is appended and the list scrolls to position 0, so repeated ticks keep updating
                // one row instead of adding more.
                if (statusIndex >= 0) {
                    ArrayList updatedList = recorder.displayList;
                    updatedList.set(statusIndex, "🔴 正在录音          " + currentTime);
                    ArrayList updatedItems = recorder.buildDisplayItems(updatedList);
                    recorder.fileListAdapter.replaceItems(updatedItems);
                    Log.d("RecorderActivity", "更新录音状态时间: " + currentTime);
                } else {
                    ArrayList appendedList = recorder.displayList;

                    appendedList.add("🔴 正在录音          " + currentTime);
                    ArrayList appendedItems = recorder.buildDisplayItems(appendedList);
                    recorder.fileListAdapter.replaceItems(appendedItems);
                    Log.d("RecorderActivity", "已添加录音状态条目，总条目数: " + appendedList.size());
                    recorder.fileListView.scrollToPosition(0);
                }
        }
    }
}
