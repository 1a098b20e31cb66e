/*
 * Handles the three buttons of the simultaneous-interpretation screen, choosing the action by the
 * mode fixed at construction. Mode 0 opens the invite dialog, mode 1 tears the session down, and
 * any other value builds a chat transcript and opens the summary screen. Every value it reads or
 * resets lives on the shared activity: roomId, pollTimer, translating, sessionRecord, mode and the
 * room and socket clients. Each click therefore sees whatever state earlier clicks and callbacks
 * left behind. In the invite dialog, a background MultiTaskRunnable and the scan button's listener
 * work on the same adapter and title view.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.OnlineUserAdapter;
import com.pelverex.ai.model.InterpretationMessage;
import com.pelverex.ai.service.SimultaneousTranslationService;
import com.pelverex.ai.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/** 同声传译页面点击处理：邀请、断开同声传译、生成AI总结 */
public final class SimultaneousActionListener implements View.OnClickListener {
    /**
     * Read on every click; any value other than 0 or 1 falls through to the summary branch.
     */
    public final int mode;
    public final SimultaneousInterpretationActivity activity;
    public SimultaneousActionListener(SimultaneousInterpretationActivity a, int m) { mode = m; activity = a; }
    @Override public final void onClick(View v) {
        switch (mode) {
            case 0: {
                // The network check runs before the room check, so being offline wins even when a
                // room already exists.
                if (!activity.isNetworkAvailable()) {
                    Log.w("SimultaneousInterpretationActivity", "网络不可用，无法发送邀请");
                    activity.showToast("当前无网络连接，无法发送邀请，请检查网络设置");
                } else if (activity.roomId != null && !activity.roomId.isEmpty()) {
                    Log.w("SimultaneousInterpretationActivity", "用户在线状态服务未连接");
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.si_dialog_qr, null);
                    builder.setView(dialogView);
                    TextView tvInviteTitle = dialogView.findViewById(R.id.tv_invite_title);
                    ListView lvOnlineUsers = dialogView.findViewById(R.id.si_list_view);
                    TextView btnCancel = dialogView.findViewById(R.id.btn_cancel);
                    TextView btnScanQr = dialogView.findViewById(R.id.btn_scan_qr);
                    // Starts empty and is handed to the adapter; later changes reach the list only
                    // through that adapter.
                    ArrayList onlineUsers = new ArrayList<>();
                    // The dialog is created before the adapter and buttons because their listeners
                    // receive this exact dialog instance.
                    AlertDialog dialog = builder.create();
                    AppUtils.styleDialogWindow(dialog, 0);
                    OnlineUserAdapter adapter = new OnlineUserAdapter(activity, onlineUsers, new DispatchingCallback(activity, 0, dialog));
                    lvOnlineUsers.setAdapter(adapter);
                    // Runs off the UI thread with the adapter, title and dialog view, and starts
                    // before show(), so it can finish before the dialog is visible.
                    new Thread(new MultiTaskRunnable(activity, adapter, tvInviteTitle, dialogView, 12)).start();
                    btnCancel.setOnClickListener(new DialogDismissListener2(dialog, 7));
                    btnScanQr.setOnClickListener(new ActionClickListener2(activity, dialogView, adapter, tvInviteTitle, 5));
                    dialog.show();
                } else {
                    Log.w("SimultaneousInterpretationActivity", "请先创建房间");
                    activity.showToast("房间尚未创建，请等待房间创建完成后再邀请");
                }
                break;
            }
            case 1: {
                Log.d("SimultaneousInterpretationActivity", "断开同声传译");
                // The poll timer is cancelled and cleared first, so no poll fires while
                // translation, speech and the room are being torn down below.
                if (activity.pollTimer != null) { activity.pollTimer.cancel(); activity.pollTimer = null; }
                if (activity.translating) { activity.stopTranslation(); }
                activity.stopSpeaking();
                // The stop request goes to the service as an Intent action, and failures are
                // caught here. Leaving the room and closing the socket below still run if it
                // throws.
                try {
                    Intent si = new Intent(activity, SimultaneousTranslationService.class);
                    si.setAction("com.pelverex.ai.action.si.STOP_SERVICE");
                    try { activity.startForegroundService(si); } catch (Exception e) { Log.e("SimultaneousTransSvc", "启动同声传译前台服务失败: " + e.getMessage()); }
                    Log.d("SimultaneousInterpretationActivity", "断开连接：同声传译前台服务已停止");
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("停止同声传译前台服务失败: "), "SimultaneousInterpretationActivity");
                }
                // With a room and a room service, leaving is asynchronous and reported to
                // RoomEventListener mode 5. Otherwise the translation state is reset here
                // directly.
                if (activity.roomId != null && !activity.roomId.isEmpty() && activity.roomService != null) {
                    activity.roomService.leaveRoom(activity.roomId, new RoomEventListener(activity, 5));
                } else { activity.resetTranslationState(); }
                if (activity.webSocketClient != null) { activity.webSocketClient.sendLeaveMessage(); activity.webSocketClient.disconnect(); }
                // These resets happen immediately and do not wait for the leaveRoom callback, so
                // the view is redrawn with mode 1 and no room at once.
                activity.mode = 1; activity.targetUserId = null; activity.roomId = null; activity.refreshRoomView();
                break;
            }
            default: {
                // Stays empty unless messages produce text, which lets the fallback and empty
                // checks below decide the outcome.
                String chatHistory = "";
                if (activity.sessionRecord != null && activity.sessionRecord.messages != null && activity.sessionRecord.messages.size() > 0) {
                    if (activity.sessionRecord.messages != null && !activity.sessionRecord.messages.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (InterpretationMessage msg : activity.sessionRecord.messages) {
                            if (sb.length() > 0) sb.append("\n");
                            // Each message becomes one line such as "[14:03:07] 我：hello", with
                            // newlines only between lines, never after the last. The time uses the
                            // device's default locale.
                            sb.append("[").append(new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(msg.timestamp))).append("] ");
                            // Only the role "self" is labelled 我; any other or null role is
                            // labelled 对方.
                            sb.append("self".equals(msg.speakerRole) ? "我" : "对方").append("：");
                            // Translated text is preferred, then original text, then an empty
                            // string. The time and speaker prefix are still written when both
                            // texts are missing.
                            String text = (msg.translatedText != null && !msg.translatedText.isEmpty()) ? msg.translatedText : (msg.originalText != null ? msg.originalText : "");
                            sb.append(text);
                        }
                        chatHistory = sb.toString();
                    }
                }
                // With no usable messages, the hint view's current text becomes the history. If
                // that view is null, the history stays empty.
                if (chatHistory.isEmpty()) {
                    chatHistory = activity.hintText != null ? activity.hintText.getText().toString() : "";
                }
                Log.d("SimultaneousInterpretationActivity", "generateAiSummary: 聊天记录长度=" + chatHistory.length());
                if (chatHistory.isEmpty()) { activity.showToast("聊天记录为空，无法生成总结"); }
                else {
                    // The end time is stamped only when the summary is actually launched, not when
                    // the empty-history toast is shown.
                    if (activity.sessionRecord != null) { activity.sessionRecord.endTime = System.currentTimeMillis(); }
                    Intent summaryIntent = new Intent(activity, SimultaneousSummaryActivity.class);
                    summaryIntent.putExtra("extra_room_id", activity.roomId != null ? activity.roomId : "");
                    // The task id extra carries previousRoomId, not roomId. Both extras fall back
                    // to an empty string instead of null.
                    summaryIntent.putExtra("extra_task_id", activity.previousRoomId != null ? activity.previousRoomId : "");
                    summaryIntent.putExtra("extra_chat_history", chatHistory);
                    activity.startActivity(summaryIntent);
                }
                break;
            }
        }
    }
}
