/*
 * Dispatches clicks on the vocabulary practice screen to the activity, chosen by action code. The
 * actions are: closing the screen; speaking the current word in English after trying to connect a
 * stored earphone; opening a dialog to pick a daily goal of 10, 20, 30 or 50 words; recording an
 * answer as -1, 0 or 1 (again, good, easy); and advancing the queue index to show the next word.
 */
package com.pelverex.ai;

import android.view.View;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppUtils;

public final class VocabularyPracticeClickListener implements View.OnClickListener {
    public final int action;
    public final VocabularyPracticeActivity activity;

    public VocabularyPracticeClickListener(VocabularyPracticeActivity practiceActivity, int action) {
        this.action = action;
        activity = practiceActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (action){
            case 0:
                int defaultIndex = VocabularyPracticeActivity.DEFAULT_INDEX;
                activity.finish();
                break;
            case 1:
                VocabularyPracticeActivity practice = activity;
                // Pronunciation needs a current word, an audio helper and granted permissions. If
                // any of them is missing, the click does nothing.
                if ((practice.currentWord != null && practice.audioHelper != null && AppUtils.checkNetworkOrWarn(practice))) {
                    if (practice.bluetoothManager != null) {
                        String screenEarphoneMac = App.getInstance().getScreenEarphoneMac();
                        // The screen earphone address is tried first, and the classic one only
                        // when the first is null or empty. If both are empty, no connection is
                        // attempted, but the word is still spoken.
                        if (screenEarphoneMac == null || screenEarphoneMac.isEmpty()) {
                            screenEarphoneMac = App.getInstance().getScreenEarphoneClassicMac();
                        }
                        if (screenEarphoneMac != null && !screenEarphoneMac.isEmpty())
                            practice.bluetoothManager.connectDevice(screenEarphoneMac);
                    }
                    // The word is spoken with language "en", and a DeviceEventDispatcher with code
                    // 20 is passed as the callback.
                    practice.audioHelper.speak(practice.currentWord.getWord(), "en", new DeviceEventDispatcher(practice, 20));
                }
                break;
            case 2:
                int defaultIndex_5 = VocabularyPracticeActivity.DEFAULT_INDEX;
                int[] goals = new int[]{10, 20, 30, 50};
                String[] labels = new String[4];
                for (int i = 0; i < 4; i++) {
                    StringBuilder builder = new StringBuilder();
                    builder.append(goals[i]);
                    builder.append(" 词/天");
                    com.pelverex.ai.service.VocabularyProgressStore store = activity.progressStore;
                    String suffix;
                    // The stored goal defaults to 20 when "daily_goal" is unset. On first use,
                    // only the 20 label gets the current-goal suffix; any other stored value marks
                    // its own label.
                    if (store.progressPrefs.getInt("daily_goal", 20) == goals[i])
                        suffix = "\uff08\u5f53\u524d\uff09";
                    else
                        suffix = "";
                    builder.append(suffix);
                    labels[i] = builder.toString();
                }
                androidx.appcompat.app.AlertDialog.Builder dialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle("\u6bcf\u65e5\u65b0\u8bcd\u76ee\u6807");
                // The goals array is passed with the listener, in the same order as the labels, so
                // the item at position i matches goals[i].
                DialogClickListener listener = new DialogClickListener(activity, 6, goals);
                dialogBuilder.setItems(labels, listener);
                dialogBuilder.show();
                break;
            case 3:
                int defaultIndex_1 = VocabularyPracticeActivity.DEFAULT_INDEX;
                activity.recordAnswer(-1);
                break;
            case 4:
                int defaultIndex_2 = VocabularyPracticeActivity.DEFAULT_INDEX;
                activity.recordAnswer(0);
                break;
            case 5:
                int defaultIndex_3 = VocabularyPracticeActivity.DEFAULT_INDEX;
                activity.recordAnswer(1);
                break;
            default:
                int defaultIndex_4 = VocabularyPracticeActivity.DEFAULT_INDEX;
                // The index is incremented before showNextWord runs, so that call sees the
                // advanced position.
                ++activity.queueIndex;
                activity.showNextWord();
                break;
        }
    }
}
