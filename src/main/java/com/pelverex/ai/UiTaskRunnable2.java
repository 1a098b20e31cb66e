/*
 * One Runnable that carries fourteen different UI follow-ups chosen by mode: 0 through 12 each
 * have their own case, and every other value runs the default. target is typed Object and cast per
 * mode, either straight to an activity or to a callback or task whose field holds the activity. A
 * mismatched target and mode therefore throws ClassCastException when run. Most cases change
 * views, which Android allows only on the main thread.
 */
package com.pelverex.ai;

import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.service.RobotApi;

import net.HttpCallbackAdapter;
import com.pelverex.ai.RefundQueryHolder;

public final class UiTaskRunnable2 implements Runnable {
    public final int mode;

    public UiTaskRunnable2(Object target, int mode) {
        this.mode = mode;
        this.target = target;
    }
    public final Object target;
    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                 // Mode 0 reaches the chat activity through the listener's target field and sets
                 // its status to online when the view exists.
                 TextView statusText = ((RobotChatActivity) ((WebSocketDispatchListener) target).target).statusText;
                 if (statusText != null) {
                     statusText.setText("在线");
                 }
                 return;
            }
            
            case 1 -> {
                RobotSettingsActivity activity = (RobotSettingsActivity) target;
                RobotSettingsCallback callback = new RobotSettingsCallback(activity, 1);
                // The stored relay token is URL-encoded as the last path segment, so characters
                // such as / or ? in it cannot alter the path or start a query.
                String url = "https://www.service.example:5001/api/v1/yueyue/robots/" + RobotApi.encodeUrlSegment(RelayHttp.getStoredToken(activity));
                // No request body is sent; the reply handler is an HttpCallbackAdapter in mode 27
                // wrapping a RobotSettingsCallback in mode 1.
                RobotApi.sendRequest(url, "DELETE", null, new HttpCallbackAdapter(callback, 27));

                return;
            }
            
            case 2 -> {
                 ((ScreenEarphoneActivity)target).refreshStatus();
                 return;
            }
            
            case 3 -> {
                SimultaneousInterpretationActivity activity = (SimultaneousInterpretationActivity)((DispatchingCallback)target).secondary;
                activity.speaking = false;
                // The finished item is dropped from the head of the queue before the next starts;
                // poll returns null on an empty queue instead of throwing.
                activity.speechQueue.poll();
                activity.playNextSpeech();
                return;
            }
            
            case 4 -> {
                SimultaneousSummaryActivity activity = (SimultaneousSummaryActivity) target;
                View loadingLayout = activity.loadingLayout;
                // Swaps the loading view for the content view, skipping either one if it is null.
                if(loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                View contentScrollView = activity.contentScrollView;
                if(contentScrollView != null) {
                    contentScrollView.setVisibility(View.VISIBLE);
                }
                return;
            }
            
            case 5 -> {
                 SimultaneousSummaryActivity activity = ((SimulSummaryCallback) target).activity;
                 activity.optionFour.setText("重新生成");
                 activity.optionFour.setEnabled(true);
                 Toast.makeText(activity, "摘要已重新生成", Toast.LENGTH_SHORT).show();
                 // The summary is redrawn only while tab 2 is showing; other tabs just get the
                 // re-enabled button and the toast.
                 if(activity.currentTab == 2) {
                     activity.showSummary();
                     return;
                 }
                 return;
            }
            
            case 6 -> {
                 SpeakDoubleActivity activity = ((SpeakDoubleTask) target).activity;
                 // Skipped once the activity is finishing or destroyed; otherwise recording is
                 // stopped before it is started again.
                 if(!activity.isFinishing() && !activity.isDestroyed()) {
                     Log.w("SpeakDoubleActivity", "执行音频采集链路重建");
                     activity.stopRecording();
                     activity.startAudioRecording();
                 }
                return;
            }
            
            case 7 -> {
                SpeakingPracticeActivity activity = ((SpeakingPracticeCallback) target).activity;
                // greetingSent is reset before onMicButtonClick, so repeated posts trigger the mic
                // only once per time the flag is set.
                if(activity.greetingSent) {
                    activity.greetingSent = false;
                    activity.onMicButtonClick();
                }
                return;
            }
            
            case 8 -> {
                Toast.makeText(((UserProfileCallback) target).activity, "上传失败，头像已本地保存", Toast.LENGTH_SHORT).show();
                return;
            }
            
            case 9 -> {
                ((WaitPayOrderActivity)target).showState(3);
                return;
            }
            
            case 10 -> {
                 ((WaitReviewActivity)target).showState(3);
                 return;
            }
            
            case 11 ->  {
                 ((WaitShipActivity)target).showState(3);
                 return;
            }
            
            case 12 -> {
                ((WaitShipActivity)((RefundQueryHolder) target).target).adapter.notifyDataSetChanged();
                return;
            }
            
            // Any mode not listed, including negative values, lands here and treats target as
            // WriteReviewActivity.
            default -> {
                Toast.makeText(((WriteReviewActivity)target), "需要同意隐私政策才能使用此功能", Toast.LENGTH_SHORT).show();
                return;
            }
        }
    }
}
