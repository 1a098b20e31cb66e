/*
 * A holder with several uses, each through its own constructor:
 * - TaskHolder(File): an atomically replaced file (write to "<name>.new", then rename over the
 *   base file), read with readFully;
 * - obtain(...): the styled attributes of a view (array is the TypedArray; getColorStateList also
 *   resolves colour-state-list resources); recycle when done;
 * - getInstance(): the ECG sample session of the YC SDK (primary = heart rates, secondary = RR
 *   intervals, target = the receiver of derived values), cleared by resetSdkState;
 * - TaskHolder(kind, target, primary, secondary) / TaskHolder(target, primary, secondary, kind):
 *   a task's owner and arguments; kinds 15 to 21 hand a device setting (primary = the device,
 *   secondary = the value) to the ICBleBridge in target when invoked; kind 27 is the result of
 *   saving robot settings on the RobotSettingsActivity in target (secondary = the success hint).
 */
package app.core;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.content.res.AppCompatResources;

import com.melnovel.melnovel.platforms.welland.ICBleBridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.CombinedResultTask2;
import com.pelverex.ai.DispatchRunnable2;
import com.pelverex.ai.RobotSettingsActivity;
import com.pelverex.ai.service.StatusCallback;
import com.pelverex.ai.service.ResultListener;

import app.logging.Callback2;
import icdevice.ConfigWifiState;
import icdevice.RulerMeasureMode;
import icdevice.RulerUnit;
import icdevice.WeightUnit;
import icinfo.BleDevice2;
import icinfo.UserProfile2;

/**
 * Each callback method checks kind first and returns without doing anything for kinds it does not
 * handle, so one instance only answers the interface its kind belongs to.
 */
public class TaskHolder implements Callback2, ResultListener, StatusCallback {
    /**
     * Created lazily by getInstance under the class monitor and then kept for the whole process.
     */
    private static TaskHolder instance;

    /**
     * Holders built by the file constructor, getInstance and obtain all have kind 0.
     */
    public final int kind;
    public Object target;
    public Object primary;
    public Object secondary;
    public Context context;
    public TypedArray array;
    /**
     * Holds the last complete content; writes never touch it until finishWrite renames newFile
     * over it.
     */
    public File baseFile;
    public File newFile;

    public TaskHolder(int kind, Object target, Object primary, Object secondary) {
        this.kind = kind;
        this.target = target;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Same holder as the other constructor, with the arguments in a different order; kind still
     * picks the behaviour.
     */
    public TaskHolder(Object target, Object primary, Object secondary, int kind) {
        this(kind, target, primary, secondary);
    }

    public TaskHolder(File baseFile) {
        this.kind = 0;
        this.baseFile = baseFile;
        // For example, "settings.json" gets the sibling "settings.json.new" in the same directory,
        // so the later rename stays within one directory.
        this.newFile = new File(baseFile.getPath() + ".new");
    }

    /** 设备设置结果交给桥接层 */
    @Override
    public void invoke() {
        // Both casts run before the switch, so target and primary must be an ICBleBridge and a
        // BleDevice2 (or null) even for kinds outside 15 to 21.
        ICBleBridge bridge = (ICBleBridge) target;
        BleDevice2 device = (BleDevice2) primary;
        switch (kind) {
            case 15:
                bridge.onReceiveWeightUnitChanged(device, (WeightUnit) secondary);
                return;
            case 16:
                bridge.onReceiveRulerUnitChanged(device, (RulerUnit) secondary);
                return;
            case 17:
                bridge.onReceiveRulerMeasureModeChanged(device, (RulerMeasureMode) secondary);
                return;
            case 18:
                bridge.onReceiveConfigWifiResult(device, (ConfigWifiState) secondary);
                return;
            case 19:
                bridge.onReceiveUserInfo(device, (UserProfile2) secondary);
                return;
            case 20:
                bridge.onReceiveUserInfoList(device, (List) secondary);
                return;
            case 21:
                bridge.onReceiveDeviceLightSetting(device, secondary);
                return;
            default:
                return;
        }
    }

    /** 机器人设置保存结果（kind 27） */
    @Override
    public void onSuccess(Object result) {
        // Only the robot-settings save result is handled here.
        if (kind != 27) {
            return;
        }
        RobotSettingsActivity activity = (RobotSettingsActivity) target;
        // The result can be reported on any thread, so the view updates are posted to the UI
        // thread.
        activity.runOnUiThread(() -> {
            activity.setSaving(false);
            activity.showHint((String) secondary);
        });
    }

    @Override
    public void onError(String message) {
        // A failed submission still goes on to CombinedResultTask2 kind 6, the same step onStatus
        // takes on success. Both runnables are posted in order, so the status text is set before
        // that task runs.
        if (kind == 24) {
            // 结果页转写任务提交失败：提示后按已有 taskId 决定是否继续获取结果
            Log.e("CombinedResultActivity", "2.2提交转写任务失败: " + message);
            CombinedResultActivity combined = (CombinedResultActivity) target;
            combined.runOnUiThread(() -> combined.statusText.setText("2.2提交转写任务失败: " + message));
            combined.runOnUiThread(new CombinedResultTask2(combined, 6));
            return;
        }
        if (kind != 27) {
            return;
        }
        RobotSettingsActivity activity = (RobotSettingsActivity) target;
        activity.runOnUiThread(() -> {
            activity.setSaving(false);
            activity.showError(message);
        });
    }

    // ---- 结果页转写任务提交（kind 24：target 为 CombinedResultActivity，primary 为文件 URL，secondary 为音频文件名） ----

    /** 提交开始 */
    @Override
    public void onMessage(String message) {
        // The start of a submission is reported to the screen through DispatchRunnable2 kind 9,
        // which gets this holder.
        if (kind != 24) {
            return;
        }
        ((CombinedResultActivity) target).runOnUiThread(new DispatchRunnable2(this, 9));
    }

    /** 提交成功：开始获取转写和摘要结果 */
    @Override
    public void onStatus(String status) {
        if (kind != 24) {
            return;
        }
        Log.i("CombinedResultActivity", "2.2提交转写任务成功: " + secondary);
        CombinedResultActivity combined = (CombinedResultActivity) target;
        // This is the same follow-up task as the failure path in onError.
        combined.runOnUiThread(new CombinedResultTask2(combined, 6));
    }

    // ---- ECG 会话 ----

    public static synchronized TaskHolder getInstance() {
        // Because the method is synchronized, two concurrent first calls still share one session
        // holder.
        if (instance == null) {
            // target is null; primary and secondary are the empty heart-rate and RR lists that
            // resetSdkState clears.
            instance = new TaskHolder(0, null, new ArrayList(), new ArrayList());
        }
        return instance;
    }

    /** 新的测量开始前清空心率和 RR 间期 */
    public void resetSdkState() {
        ((ArrayList) primary).clear();
        ((ArrayList) secondary).clear();
    }

    // ---- 样式属性 ----

    public static TaskHolder obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        TaskHolder holder = new TaskHolder(0, null, null, null);
        holder.context = context;
        // defStyleRes is 0, so defaults come only from defStyleAttr and the theme.
        holder.array = context.obtainStyledAttributes(set, attrs, defStyleAttr, 0);
        return holder;
    }

    public ColorStateList getColorStateList(int index) {
        // A value given as a resource is loaded through AppCompatResources first. A literal colour
        // has no resource id (0), so it falls through to the TypedArray's own lookup.
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList value = AppCompatResources.getColorStateList(context, resourceId);
                if (value != null) {
                    return value;
                }
            }
        }
        return array.getColorStateList(index);
    }

    public void recycle() {
        // array must not be read after this call.
        array.recycle();
    }

    // ---- 原子替换的文件 ----

    /** 读取整个文件；上次写到一半留下的 .new 文件被丢弃 */
    public byte[] readFully() throws IOException {
        // A leftover .new means a write never reached finishWrite, so the base file still holds
        // the previous complete content.
        if (newFile.exists()) {
            newFile.delete();
        }
        try (FileInputStream in = new FileInputStream(baseFile)) {
            // The array length is fixed from the length read here; if fewer bytes arrive before
            // end of stream, the rest of the array stays zero.
            byte[] data = new byte[(int) baseFile.length()];
            int pos = 0;
            int read;
            while (pos < data.length && (read = in.read(data, pos, data.length - pos)) > 0) {
                pos += read;
            }
            return data;
        }
    }

    /**
     * The caller writes to the returned stream and then must pass it to finishWrite on success or
     * failWrite otherwise.
     */
    public FileOutputStream startWrite() throws IOException {
        File parent = newFile.getParentFile();
        // The parent directory is created on demand. An IOException is thrown only when it is
        // missing and cannot be made.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("Failed to create directory for " + newFile);
        }
        try {
            return new FileOutputStream(newFile);
        } catch (FileNotFoundException e) {
            throw new IOException("Failed to create new file " + newFile, e);
        }
    }

    public void finishWrite(FileOutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            // Data is synced to disk before the rename makes it visible as the base file. A failed
            // sync or close is only logged, and the rename still happens.
            stream.getFD().sync();
        } catch (IOException e) {
            Log.w("TaskHolder", "Failed to sync file output stream", e);
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.w("TaskHolder", "Failed to close file output stream", e);
        }
        rename(newFile, baseFile);
    }

    public void failWrite(FileOutputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            Log.w("TaskHolder", "Failed to close file output stream", e);
        }
        // Removing the partial file leaves the base file as it was before the write started.
        if (!newFile.delete()) {
            Log.w("TaskHolder", "Failed to delete new file " + newFile);
        }
    }

    public static void rename(File source, File target) {
        // 目标是目录时无法覆盖
        if (target.isDirectory() && !target.delete()) {
            Log.e("TaskHolder", "Failed to delete file which is a directory " + target);
        }
        // A failed rename is only logged, so callers of finishWrite get no error.
        if (!source.renameTo(target)) {
            Log.e("TaskHolder", "Failed to rename " + source + " to " + target);
        }
    }
}
