/*
 * Delete-button handler that acts only when its mode flag is set and the activity is in management
 * mode with something selected. It then blocks the delete, warns about a transfer, or asks for
 * confirmation. The deletion itself is not done here. It is handed to an ActivityTask with code
 * 21, which runs from the confirmation dialog.
 */
package app.adapter;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.ActivityTask;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.RecorderDeviceManager;

import java.util.ArrayList;

/**
 * 录音机删除操作监听器 — 处理"删除选中录音"逻辑。
 * <p>
 * 点击删除按钮后执行以下判断流程：
 * <ol>
 *   <li>管理模式 + 已选中文件 → 检查录音状态</li>
 *   <li>正在录音 → 提示"录音中不能删除"并退出管理模式</li>
 *   <li>正在传输录音文件 → 提示"请稍后再删除"</li>
 *   <li>其他情况 → 弹窗确认删除（警告"不可恢复"）</li>
 * </ol>
 */
public final class RecorderDeleteListener implements View.OnClickListener {

    // ==================== 依赖字段 / Dependency Fields ====================
    public final boolean mode;
    public final RecorderCallback presenter;

    // ==================== 构造注入 / Constructor Injection ====================
    public RecorderDeleteListener(boolean mode, RecorderCallback presenter) { this.mode = mode; this.presenter = presenter; }

    // ==================== 点击事件 / Click Dispatch ====================
    @Override
    public final void onClick(View v) {
        // Any failed precondition returns silently, with no toast.
        if (!mode || !presenter.activity.manageMode || presenter.activity.selectedItems.isEmpty()) return;
        // Recording takes priority over transfer checks and also leaves management mode, dropping
        // the selection state.
        if (presenter.activity.isRecording) { Toast.makeText(presenter.activity, "录音中不能删除文件，请先停止录音", Toast.LENGTH_SHORT).show(); presenter.activity.exitManageMode(); return; }
        // The dialog opens only when no download name is set and the device manager is either
        // absent or not downloading. Every other path falls through to the transfer toast.
        if (presenter.activity.downloadingName == null || presenter.activity.downloadingName.isEmpty()) {
            RecorderDeviceManager recorderDeviceManager = App.getInstance().getRecorderDeviceManager();
            if (recorderDeviceManager == null || !recorderDeviceManager.downloading) {
                // Copying takes a snapshot of the selection at click time. The count shown and the
                // list given to the task therefore do not follow later changes to selectedItems.
                final ArrayList<String> toDelete = new ArrayList<String>(presenter.activity.selectedItems);
                presenter.activity.showDialog("确认删除选中的录音？", "将删除 " + toDelete.size() + " 个录音文件，删除后无法恢复。", "删除", new ActivityTask(presenter.activity, 21, toDelete), "取消");
                return;
            }
        }
        Toast.makeText(presenter.activity, "正在传输录音文件，请稍后再删除", Toast.LENGTH_SHORT).show();
    }
}
