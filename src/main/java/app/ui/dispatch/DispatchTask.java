/*
 * Runs one deferred UI action on a target object, chosen by kind, with two integer arguments. Kind
 * 1 reads them as a status pair answering the blood pressure activity's pending command. Kinds 0,
 * 2 and 3 forward them to the target, and any other kind shows album import progress. All fields
 * are final, so running the task later always uses the values given at construction.
 */
package app.ui.dispatch;

import android.os.Handler;
import android.view.View;

import com.melnovel.melnovel.Notify;
import com.pelverex.ai.AlbumActivity;
import com.pelverex.ai.BloodPressureActivity;
import com.pelverex.ai.BloodPressureTask;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.util.MusicLyricsOverlay;

public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final int firstValue;
    public final int secondValue;

    /**
     * Arguments arrive as owner, first, second, kind, which is a different order from the fields,
     * so swapping them at a call site silently selects the wrong branch.
     */
    public DispatchTask(Object owner, int firstValue, int secondValue, int kind) {
        this.kind = kind;
        this.target = owner;
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }

    @Override // java.lang.Runnable
    public final void run() {
        String string;
        int firstValue = this.firstValue;
        int secondValue = this.secondValue;
        Object target = this.target;
        // The target is cast according to kind, so an owner of a mismatched type throws
        // ClassCastException here.
        switch (this.kind) {
            case 0:
                ((Notify) target).dispatchRange(firstValue, secondValue);
                return;
            case 1:
                BloodPressureActivity activity = (BloodPressureActivity) target;
                // A pair of zeros means success, and what follows depends on which command is
                // pending; a success for any other command changes nothing.
                if (firstValue == 0 && secondValue == 0) {
                    Handler handler = activity.mainHandler;
                    // After a successful handshake, measurement starts 450 ms later if one was
                    // requested; otherwise only connectState is set to 1.
                    if ("握手".equals(activity.pendingCommand)) {
                        activity.cancelConnectTimeout();
                        activity.setStatus("握手成功，正在开始测量...");
                        activity.stateLabel.setText("已就绪");
                        activity.gaugeView.setProgress(0.55f);
                        if (activity.measuring) {
                            handler.postDelayed(new BloodPressureTask(activity, 6), 450L);
                            return;
                        } else {
                            activity.connectState = 1;
                            return;
                        }
                    } else if ("开始测量".equals(activity.pendingCommand)) {
                        activity.cancelNotifyTimeout();
                        activity.setStatus("测量中，请保持安静并不要移动");
                        activity.stateLabel.setText("测量中");
                        activity.gaugeView.setProgress(0.66f);
                        activity.connectState = 5;
                        activity.cancelNotifyTimeout();
                        // The new task replaces the one just cancelled in notifyTimeoutTask and is
                        // posted to run after 6000 ms unless it is removed first.
                        BloodPressureTask timeoutTask = new BloodPressureTask(activity, 9);
                        activity.notifyTimeoutTask = timeoutTask;
                        handler.postDelayed(timeoutTask, 6000L);
                        return;
                    }
                    return;
                } else {
                    // Known failure pairs get a fixed label and others are shown as four hex
                    // digits, so 0x12 and 0x34 give 0x1234; the text is appended to the pending
                    // command name inside 失败(...).
                    if (firstValue == 0 && secondValue == 238) {
                        string = "指令未定义";
                    } else if (firstValue == 0 && secondValue == 255) {
                        string = "指令无效";
                    } else if (firstValue == 255 && secondValue == 255) {
                        string = "设备忙";
                    } else {
                        string = String.format("0x%02X%02X", Integer.valueOf(firstValue), Integer.valueOf(secondValue));
                    }
                    activity.handleConnectionError(activity.pendingCommand + "失败(" + string + ")", false);
                    return;
                }
            case 2:
                MainActivity.invokeRequestVideoPreparationWifiInfoPair((MainActivity) target, firstValue, secondValue);
                return;
            case 3:
                ((MusicLyricsOverlay) target).scrollToLine(firstValue, secondValue - 1);
                return;
            default:
                AlbumActivity albumActivity = (AlbumActivity) target;
                // Both counts are clamped to at least zero, and the done count is capped at the
                // total only when a total is known: 12 of 10 shows 10/10, while a total of 0 hides
                // the counter.
                int max = Math.max(0, secondValue);
                int max2 = Math.max(0, firstValue);
                if (max > 0 && max2 > max) {
                    max2 = max;
                }
                // Each view is null-checked before use, so absent views are skipped; visibility 0
                // is VISIBLE and 8 is GONE.
                albumActivity.importing = true;
                View view = albumActivity.containerView;
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
                View view2 = albumActivity.emptyHintView;
                if (view2 != null) {
                    view2.setVisibility(View.GONE);
                }
                View view3 = albumActivity.errorView;
                if (view3 != null) {
                    view3.setVisibility(View.VISIBLE);
                    albumActivity.errorView.setText("导入中，请别离开应用");
                    albumActivity.errorView.setTextColor(albumActivity.getColor(R.color.pelverex_text_secondary));
                }
                View view4 = albumActivity.statusView;
                if (view4 != null) {
                    if (max > 0) {
                        view4.setVisibility(View.VISIBLE);
                        albumActivity.statusView.setText(max2 + "/" + max);
                    } else {
                        view4.setVisibility(View.GONE);
                    }
                }
                View view5 = albumActivity.loadingBar;
                if (view5 != null) {
                    view5.setVisibility(View.VISIBLE);
                    albumActivity.loadingBar.setIndeterminate(true);
                }
                View view6 = albumActivity.hintButton;
                if (view6 != null) {
                    view6.setVisibility(View.VISIBLE);
                }
                return;
        }
    }
}
