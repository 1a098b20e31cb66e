/*
 * Routes taps on the ScreenEarphoneActivity buttons by the action code given at construction:
 * closing the screen, reconnecting audio, or opening one of the practice or translation screens.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.view.View;

/**
 * 可用按钮点击监听器
 */
public final class ScreenEarphoneClickListener implements View.OnClickListener {
    public final int action;
    public final ScreenEarphoneActivity activity;

    public ScreenEarphoneClickListener(ScreenEarphoneActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        // Any action value not listed, not just 5, falls to the dialogue translation branch.
        switch (action) {
            case 0:  // 返回
                activity.finish();
                break;
            case 1:  // 重连
                activity.reconnectAudio();
                break;
            case 2:  // 单词
                activity.startActivity(new Intent(activity, VocabularyActivity.class));
                break;
            case 3:
                activity.startActivity(new Intent(activity, VocabularyPracticeActivity.class));
                break;
            case 4:  // 口语
                activity.startActivity(new Intent(activity, SpeakingPracticeActivity.class));
                break;
            default:  // 对话翻译
                // Translation needs a ready audio connection; when it is not ready the tap only
                // triggers a reconnect, and the user must tap again once audioReady is set.
                if (!activity.audioReady) {
                    activity.reconnectAudio();
                    return;
                }
                Intent intent = new Intent(activity,
                        DialogueTranslationActivity.class);
                // The language pair is fixed to cn as source and en as target.
                intent.putExtra("source_language", "cn");
                intent.putExtra("target_language", "en");
                activity.startActivity(intent);
                break;
        }
    }
}
