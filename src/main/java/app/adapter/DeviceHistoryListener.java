/*
 * Select and delete callbacks for a device history row.
 */
package app.adapter;

import com.pelverex.ai.model.DeviceHistoryItem;

/**
 * 设备历史列表项的操作回调
 */
public interface DeviceHistoryListener {
    void onSelect(DeviceHistoryItem item);
    void onDelete(DeviceHistoryItem item);
}
