/*
 * Has two click modes: mode 0 opens an invite dialog listing online users, and any other mode
 * starts the AI summary of the last recording. The invite path first requires the active network
 * to report capability 12, then fills the list from a background MultiTaskRunnable that shares the
 * adapter and status view. The summary runs only when no summary is in progress, no call or
 * summary recording is active, and a recording of at least 10240 bytes exists.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.OnlineUserAdapter;

import com.pelverex.ai.util.AppUtils;

import java.io.File;
import java.util.ArrayList;

public final class SpeakDoubleClickListener implements View.OnClickListener {
    public final int mode;
    public final SpeakDoubleActivity activity;

    public SpeakDoubleClickListener(SpeakDoubleActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    public final void onClick(View view) {
        switch (this.mode) {
        case 0:
            int unsetValue = SpeakDoubleActivity.UNSET_VALUE;
            SpeakDoubleActivity activity = this.activity;

            // The labelled block leaves early only when the manager, the active network and its
            // capabilities all exist; if any is missing, the flag falls through to false.
            boolean hasCapability;
            label38:
            {
                ConnectivityManager cm = (ConnectivityManager) activity.getSystemService("connectivity");
                if (cm != null) {
                    Network network = cm.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                        if (caps != null) {
                            hasCapability = caps.hasCapability(12);
                            break label38;
                        }
                    }
                }

                hasCapability = false;
            }

            if (!hasCapability) {
                Log.w("SpeakDoubleActivity", "网络不可用，无法发送邀请");
                Toast.makeText(activity, "当前无网络连接，无法发送邀请，请检查网络设置", Toast.LENGTH_SHORT).show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_online_user, null);
                builder.setView(dialogView);

                TextView statusView = dialogView.findViewById(R.id.tv_dialog_status);
                ListView userListView = dialogView.findViewById(R.id.lv_online_users);
                View cancelView = (TextView) dialogView.findViewById(R.id.btnCancel);
                TextView confirmView = dialogView.findViewById(R.id.tv_dialog_confirm);
                // The list starts empty. The same adapter goes to the loader thread and to the
                // confirm listener, so both work on the rows that were loaded.
                ArrayList users = new ArrayList();
                AlertDialog dialog = builder.create();
                AppUtils.styleDialogWindow(dialog, 0);

                OnlineUserAdapter userAdapter = new OnlineUserAdapter(activity, users, new DispatchingCallback(activity, 2, dialog));

                userListView.setAdapter(userAdapter);
                (new Thread(new MultiTaskRunnable(activity, userAdapter, statusView, dialogView, 14))).start();

                cancelView.setOnClickListener(new DialogDismissListener2(dialog, 8));
                confirmView.setOnClickListener(new ActionClickListener2(activity, dialogView, userAdapter, statusView, 6));
                dialog.show();
            }
            break;
        default:
            SpeakDoubleActivity speakActivity = this.activity;
            // While a summary is in progress, clicks are ignored without a log.
            if (!speakActivity.summarizing) {
                if (!speakActivity.inCall && !speakActivity.summaryRecording) {
                    File recordingFile = speakActivity.summaryRecordingFile;
                    if (recordingFile != null && recordingFile.exists()) {
                        // Files under 10240 bytes are dropped: for example, an 8000-byte file
                        // clears the reference, while a 20000-byte file is uploaded.
                        if (recordingFile.length() < 10240L) {
                            Log.i("SpeakDoubleActivity", "录音文件过短，跳过AI总结");
                            speakActivity.summaryRecordingFile = null;
                            speakActivity.refreshControlButtons();
                        } else {
                            // The flag is set before the upload, so a second click during it takes
                            // the first check and does nothing.
                            speakActivity.summarizing = true;
                            speakActivity.refreshControlButtons();
                            speakActivity.uploadRecording(recordingFile, 0);
                        }
                    } else {
                        Log.w("SpeakDoubleActivity", "未找到可总结录音，忽略AI总结触发");
                        speakActivity.refreshControlButtons();
                    }
                } else {
                    Log.d("SpeakDoubleActivity", "当前仍在通话或录音中，忽略AI总结触发");
                }
            }
        }

    }
}
