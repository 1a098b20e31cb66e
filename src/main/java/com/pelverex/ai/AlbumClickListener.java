/*
 * Handles clicks for AlbumActivity, with the action chosen by kind, which is fixed at
 * construction. The low kinds drive the diagnostic panel and its dialog: opening it, a manual BLE
 * refresh, clearing the log, closing it, and closing the screen. The higher kinds act on the file
 * list: filtering by the clicked view's tag, importing, refreshing and deleting. Every file action
 * first uses the FileFragment that App reports as active. When that is null, it falls back to the
 * fragment in file_fragment_container, so the same lookup order always applies.
 */
package com.pelverex.ai;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import app.audio.ui.FileFragment;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommand;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.DiagnosticLog;
import com.pelverex.ai.service.HexUtil;

/**
 * AlbumActivity 的点击处理，kind 区分九种操作。
 */
public final class AlbumClickListener implements View.OnClickListener {
    /**
     * Values 0 to 7 select specific actions; any other value deletes the selected files.
     */
    public final int kind;
    public final AlbumActivity activity;

    public AlbumClickListener(AlbumActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (kind) {
            case 0:
                activity.showDiagnosticPanel();
                break;
            case 1:
                // 手动触发刷新
                AlbumActivity activity = this.activity;
                DiagnosticLog.append2("PANEL", "手动触发刷新请求");
                BleCommandSender.queryUnimportedCount();
                BleCommandSender.queryWifiApi();
                // The storage-capacity request is built and queued only when checkWriteReady
                // passes. The two queries above are called without this check.
                if (BleCommandSender.checkWriteReady()) {
                    // Each command takes a fresh number from nextSequence. The same command code,
                    // 2313, goes to both the frame builder and the queued BleCommand entry.
                    byte[] storageCmd = HexUtil.buildCommand(2313, BleCommandSender.nextSequence());
                    DiagnosticLog.append2("0x0909", "发送获取磁盘容量API请求");
                    BleCommandSender.enqueue(new BleCommand(2313, "获取磁盘容量API", storageCmd), false);
                }
                activity.startBleSync();
                // logView may be null; when it exists, it is reloaded from DiagnosticLog so the
                // entry appended above appears.
                if (activity.logView != null) {
                    activity.logView.setText(DiagnosticLog.getLogText());
                }
                break;
            case 2:
                // 清空日志缓冲
                activity = this.activity;
                // The buffer is cleared under the DiagnosticLog class monitor, so code
                // synchronizing on that same monitor cannot interleave with the clear.
                synchronized (DiagnosticLog.class) {
                    DiagnosticLog.logBuffer.clear();
                }
                if (activity.logView != null) {
                    activity.logView.setText(DiagnosticLog.getLogText());
                }
                break;
            case 3:
                // 关闭对话框
                if (this.activity.diagnosticDialog != null) {
                    this.activity.diagnosticDialog.dismiss();
                }
                break;
            case 4:
                // 关闭页面
                this.activity.finish();
                break;
            case 5:
                // 按 tag 过滤文件列表，并记录埋点日志
                activity = this.activity;
                TextView selAll = activity.findViewById(R.id.sel_all);
                TextView selImage = activity.findViewById(R.id.sel_image);
                TextView selVideo = activity.findViewById(R.id.sel_video);
                TextView selRecording = activity.findViewById(R.id.sel_recording);
                // All four filter buttons go through applyButtonStyle first. The clicked view then
                // gets its own background and text color, so it is always styled last.
                activity.applyButtonStyle(selAll);
                activity.applyButtonStyle(selImage);
                activity.applyButtonStyle(selVideo);
                activity.applyButtonStyle(selRecording);
                // The cast requires this listener to be attached only to TextViews; any other view
                // type would throw ClassCastException here.
                TextView activeButton = (TextView) view;
                activeButton.setBackgroundResource(R.drawable.album_filter_selected_bg);
                activeButton.setTextColor(activity.getColor(R.color.album_filter_selected_text));
                String tagStr = (String) view.getTag();
                // Without a tag, no tracking event is sent, but filtering still runs with a null
                // tag. Any tag other than image, video or recording, for example "all", is tracked
                // as the all-files filter.
                if (tagStr != null) {
                    String item;
                    switch (tagStr) {
                        case "image":
                            item = "筛选照片";
                            break;
                        case "video":
                            item = "筛选视频";
                            break;
                        case "recording":
                            item = "筛选录音";
                            break;
                        default:
                            item = "筛选全部";
                            break;
                    }
                    HexUtil.trackEvent(App.getInstance().getItsid(), "AI眼镜", item);
                }
                // The error is logged only when both the App-tracked fragment and the container
                // lookup return null.
                FileFragment activeFragment = App.getInstance().getActiveFileFragment();
                if (activeFragment != null) {
                    activeFragment.filterByType(tagStr);
                    Log.d("AlbumActivity", "过滤文件列表，类型: " + tagStr);
                } else {
                    FileFragment fallbackFragment = (FileFragment) activity
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.file_fragment_container);
                    if (fallbackFragment != null) {
                        fallbackFragment.filterByType(tagStr);
                        Log.d("AlbumActivity", "过滤文件列表，类型: " + tagStr);
                    } else {
                        Log.e("AlbumActivity", "没有找到活动的FileFragment，无法过滤文件列表");
                    }
                }
                break;
            case 6:
                // 连接状态、WiFi 状态、待导入数三重校验后启动 FileFragment 的导入流程
                activity = this.activity;
                // Having any selected Bluetooth device counts as connected here.
                boolean isDeviceConnected = App.getInstance().getSelectedBluetoothDevice() != null;
                if (!isDeviceConnected) {
                    Toast.makeText(activity, "请先连接设备", Toast.LENGTH_SHORT).show();
                    break;
                }
                WifiManager wifiManager = (WifiManager)
                        activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A null WifiManager does not block the import; only a manager reporting Wi-Fi as
                // disabled does.
                if (wifiManager != null && !wifiManager.isWifiEnabled()) {
                    Log.w("AlbumActivity", "WiFi未打开，无法导入文件");
                    Toast.makeText(activity, "请打开WiFi后再使用导入功能", Toast.LENGTH_SHORT).show();
                    break;
                }
                // Zero or a negative pendingCount stops here. For example, 0 shows the no-files
                // toast and the import never starts.
                int pendingCnt = activity.pendingCount;
                if (pendingCnt <= 0) {
                    Toast.makeText(activity, "当前没有可导入文件", Toast.LENGTH_SHORT).show();
                    break;
                }
                // The tracking event is sent only after all three checks pass, but before the
                // fragment lookup, so it is recorded even if no fragment is found.
                HexUtil.trackEvent(App.getInstance().getItsid(), "AI眼镜", "导入文件");
                FileFragment sync2Fragment = App.getInstance().getActiveFileFragment();
                if (sync2Fragment != null) {
                    sync2Fragment.importFiles();
                } else {
                    FileFragment sync2Fallback = (FileFragment) activity
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.file_fragment_container);
                    if (sync2Fallback != null) {
                        sync2Fallback.importFiles();
                    } else {
                        Log.e("AlbumActivity", "文件功能未初始化，无法启动导入");
                    }
                }
                break;
            case 7:
                // Refresh uses the same lookup order but does nothing, and gives no feedback, when
                // neither fragment exists.
                FragmentActivity refreshHost = this.activity;
                FileFragment refreshFragment = App.getInstance().getActiveFileFragment();
                if (refreshFragment != null) {
                    refreshFragment.refreshFiles();
                } else {
                    FileFragment refreshFallback = (FileFragment) refreshHost
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.file_fragment_container);
                    if (refreshFallback != null) {
                        refreshFallback.refreshFiles();
                    }
                }
                break;
            default:
                // 删除文件，未找到活动 Fragment 时提示用户
                FragmentActivity deleteHost = this.activity;
                // The delete event is tracked before the fragment lookup, so it is recorded even
                // when the toast is shown instead of deleting.
                HexUtil.trackEvent(App.getInstance().getItsid(), "AI眼镜", "删除文件");
                FileFragment deleteFragment = App.getInstance().getActiveFileFragment();
                if (deleteFragment != null) {
                    deleteFragment.deleteSelectedFiles();
                } else {
                    FileFragment deleteFallback = (FileFragment) deleteHost
                            .getSupportFragmentManager()
                            .findFragmentById(R.id.file_fragment_container);
                    if (deleteFallback != null) {
                        deleteFallback.deleteSelectedFiles();
                    } else {
                        Toast.makeText(deleteHost, "文件功能未初始化，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
