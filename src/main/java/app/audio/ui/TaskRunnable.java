/*
 * Runs one of several follow-up steps for a FileFragment, chosen by the action number fixed at
 * construction. The cases refresh the list, sync the select-all and delete-mode labels with the
 * fragment's state, show toasts, clear the loading flag, and handle reconnect and import-start
 * timeouts. They read and write the fragment's shared fields (connected, index, total, handle,
 * startRetries, skippedHandles), so each run acts on whatever state exists when it executes, not
 * when it was created. Several cases use getActivity() without a check and touch views, so they
 * need the fragment attached and the UI thread; case 12 shows how a run is moved there.
 */
package app.audio.ui;

import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.R;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;

public final class TaskRunnable implements Runnable {

    public final int action;
    public final FileFragment fragment;

    public TaskRunnable(FileFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        FileFragment fragment;
        switch (action) {
            case 0:
                this.fragment.refreshList();
                Log.i("Oscillator", "已通知FileFragment刷新文件列表");
                return;
            case 1:
                fragment = this.fragment;
                // Acts only while both flags are set, and clears reconnectPending first so a
                // second timeout does nothing. handle & 0xFF logs the handle as 0–255, index + 1
                // makes it one-based, and Math.max(1, total) keeps the count at least 1: index 0
                // with total 0 logs "1/1".
                if (fragment.connected && fragment.reconnectPending) {
                    fragment.reconnectPending = false;
                    fragment.logMessage("session_reconnect_timeout handle=" + (fragment.handle & 0xFF) + ", index=" + (fragment.index + 1) + "/" + Math.max(1, fragment.total));
                    StringBuilder sb = new StringBuilder();
                    sb.append("蓝牙连接已断开，请回到连接页重新连接眼镜后重试");
                    fragment.statusMessage = sb.toString();
                    fragment.refreshState(false);
                    return;
                }
                return;
            case 2:
                TextView selectAllText = this.fragment.getActivity().findViewById(R.id.select_all_text);
                if (selectAllText != null) {
                    // The label offers the opposite of the current state: with everything selected
                    // it reads "取消全选".
                    selectAllText.setText(this.fragment.allSelected() ? "取消全选" : "全选");
                }
                return;
            case 3:
                this.fragment.refreshList();
                return;
            case 4:
                RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = this.fragment.adapter;
                // The adapter may not be set yet, so the redraw is skipped then.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            case 5:
                fragment = this.fragment;
                RecyclerView.Adapter<RecyclerView.ViewHolder> listAdapter = fragment.adapter;
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }

                RecyclerView recyclerView = fragment.recyclerView;
                if (recyclerView != null) {
                    recyclerView.scrollToPosition(0);
                    return;
                }
                return;
            case 6:
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(this.fragment.getContext(), "视频已下载到本地", Toast.LENGTH_SHORT).show();
                return;
            case 7:
                Toast.makeText(this.fragment.getContext(), "视频下载完成", Toast.LENGTH_SHORT).show();
                return;
            case 8:
                fragment = this.fragment;
                // Loading is cleared so the failure does not leave it set; the list itself is left
                // as it is.
                fragment.loading = false;
                Log.w("FileFragment", "无法解析文件列表API");
                return;
            case 9:
                fragment = this.fragment;
                fragment.loading = false;
                // The automatic click on the all button happens only when connected is false.
                if (!fragment.connected) {
                    TextView allButton = this.fragment.getActivity().findViewById(R.id.action_all);
                    if (allButton != null) {
                        allButton.performClick();
                        Log.d("FileFragment", "自动触发全部按钮点击事件");
                    }
                }

                return;
            case 10:
                fragment = this.fragment;
                fragment.clearSelected();
                // The selection is cleared before select mode is turned on, so the mode always
                // starts with nothing selected.
                fragment.setSelectMode(true);
                return;
            case 11:
                fragment = this.fragment;
                TextView deleteText = fragment.getActivity().findViewById(R.id.delete_mode_text);
                TextView selectAllLabel = fragment.getActivity().findViewById(R.id.select_all_text);
                // Both label states are kept in step with selectionMode, and the adapter is
                // redrawn afterwards in either branch so the rows match.
                if (fragment.selectionMode) {
                    if (deleteText != null) {
                        deleteText.setText("完成");
                    }
                    if (selectAllLabel != null) {
                        selectAllLabel.setVisibility(View.VISIBLE);
                        selectAllLabel.setText(fragment.allSelected() ? "取消全选" : "全选");
                    }
                } else {
                    if (deleteText != null) {
                        deleteText.setText("删除");
                    }
                    if (selectAllLabel != null) {
                        selectAllLabel.setVisibility(View.GONE);
                    }
                }
                RecyclerView.Adapter<RecyclerView.ViewHolder> fileAdapter = fragment.adapter;
                if (fileAdapter != null) {
                    fileAdapter.notifyDataSetChanged();
                }
                return;
            case 12:
                fragment = this.fragment;
                // Re-posts case 4 through runOnUiThread, so this case can be run from a background
                // thread while the redraw still happens on the UI thread.
                fragment.getActivity().runOnUiThread(new TaskRunnable(fragment, 4));
                return;
            case 13:
                fragment = this.fragment;
                // wifiBusy keeps a second reconnect from starting while one is already running.
                if (fragment.connected && !fragment.wifiBusy) {
                    FileFragment.showStatus("正在重连设备WiFi...");
                    fragment.reconnectWifi();
                    return;
                }
                return;
            case 14:
                Toast.makeText(this.fragment.getContext(), "图片解析失败", Toast.LENGTH_SHORT).show();
                return;
            case 15:
                Toast.makeText(this.fragment.getContext(), "图片加载失败: 未知错误", Toast.LENGTH_SHORT).show();
                return;
            case 16:
                fragment = this.fragment;
                // The unimported count is queried only when connected is false and no BLE file
                // transfer is running, so the query does not interrupt a transfer.
                if (!fragment.connected && !App.getInstance().isBleFileTransferInProgress()) {
                    BleCommandSender.queryUnimportedCount();
                    return;
                }

                return;
            case 17:
                fragment = this.fragment;
                // The import uses the fragment's pendingImport value as it stands when this runs;
                // the list is refreshed right after.
                fragment.startImport(fragment.pendingImport);
                fragment.refreshList();
                return;
            default:
                fragment = this.fragment;
                // The start timeout acts only when connected with no pending commands or starts.
                // Each file gets one retry: with startRetries at 0 it becomes 1, the start command
                // is sent again and the current file is restarted and requested; a second timeout
                // takes the skip branch instead.
                if (fragment.connected && fragment.pendingCommands <= 0 && fragment.pendingStart <= 0) {
                    if (fragment.startRetries < 1) {
                        fragment.startRetries++;
                        fragment.logMessage("file_start_timeout_retry handle=" + (fragment.handle & 0xFF) + ", retry=" + fragment.startRetries + ", index=" + (fragment.index + 1) + "/" + fragment.total);
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("导入中 ");
                        sb2.append(fragment.index + 1);
                        sb2.append("/");
                        sb2.append(fragment.total);
                        sb2.append("，重试中...");
                        FileFragment.showStatus(sb2.toString());
                        BleCommandSender.startFileFetch(fragment.handle);
                        fragment.restartCurrent(true);
                        fragment.requestCurrent();
                        return;
                    }

                    // The skipped handle is stored masked to 0–255, the same form the logs show.
                    fragment.skippedHandles.add((fragment.handle & 0xFF));
                    fragment.logMessage("file_start_timeout_skip handle=" + (fragment.handle & 0xFF) + ", index=" + (fragment.index + 1) + "/" + fragment.total);
                    // startRetries goes back to 0 so the next file gets its own retry, and index
                    // moves on before advance() continues with it.
                    fragment.startRetries = 0;
                    fragment.index++;
                    fragment.advance();
                    return;
                }

                return;
        }
    }
}
