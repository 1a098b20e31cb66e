/*
 * Click handler for the recorder file list whose behaviour is fixed by the action code given at
 * construction. It reads and changes the recorder activity's selection state through the
 * presenter's activity reference.
 */
package app.adapter;

import android.util.Log;
import android.view.View;

import com.pelverex.ai.RecorderCallback;

import java.util.AbstractCollection;

/**
 * 录音机操作监听器 — 统一处理录音文件列表的三种操作。
 * <p>
 * 通过 action 类型区分不同操作：
 * <ul>
 *   <li>0 → 全选/取消全选</li>
 *   <li>1 → 退出管理模式</li>
 *   <li>其他 → 进入管理模式</li>
 * </ul>
 */
public final class RecorderActionListener implements View.OnClickListener {

    // ==================== 依赖字段 / Dependency Fields ====================
    /** 操作类型编码（0=全选, 1=退出管理, 其他=进入管理） */
    public final int action;
    /** RecorderCallback 引用，通过其 activity 访问录音页 */
    public final RecorderCallback presenter;

    // ==================== 构造注入 / Constructor Injection ====================
    public RecorderActionListener(RecorderCallback presenter, int action) { this.action = action; this.presenter = presenter; }

    // ==================== 点击事件 / Click Dispatch ====================
    @Override
    public final void onClick(View v) {
        // 根据 action 类型分发到对应操作，统一使用 presenter.activity 访问 Activity 成员
        switch (action) {
            // Works as a select-all toggle. If every collected name is already selected (same size
            // and containsAll), the selection ends up empty. Otherwise it is replaced by all
            // names. An empty name list never counts as all selected, so it simply clears. The
            // adapter's g() is called afterwards when an adapter exists.
            case 0: { AbstractCollection names = presenter.activity.collectSelectedNames(); boolean allSelected = !names.isEmpty() && presenter.activity.selectedItems.size() == names.size() && presenter.activity.selectedItems.containsAll(names); presenter.activity.selectedItems.clear(); if (!allSelected) presenter.activity.selectedItems.addAll(names); if (presenter.activity.fileListAdapter != null) presenter.activity.fileListAdapter.notifyDataSetChanged(); break; }
            case 1: presenter.activity.exitManageMode(); break;
            // Entering management mode is refused while recording or when there are no names. The
            // selection always starts empty on entry, and the adapter's g() is then called if an
            // adapter is set.
            default: if (!presenter.activity.isRecording && !presenter.activity.collectSelectedNames().isEmpty()) { presenter.activity.manageMode = true; presenter.activity.selectedItems.clear(); if (presenter.activity.fileListAdapter != null) presenter.activity.fileListAdapter.notifyDataSetChanged(); Log.d("RecorderActivity", "进入管理态"); } break;
        }
    }
}
