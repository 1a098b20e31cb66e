/*
 * Handles spinner selections for the source language (kind 0) or the target language (any other
 * kind) in SimultaneousInterpretationActivity. options and labels are parallel arrays, so pos
 * indexes both. Choosing the language already set does nothing, so re-selecting the same entry
 * never restarts anything. Otherwise the field is updated and the translator rebuilt; if
 * translation is running, it goes through stop, init and start so the new language takes effect at
 * once.
 */
package com.pelverex.ai;

import android.util.Log;

// ============ 语言选择监听器 ============
public final class LanguageSelectListener implements android.widget.AdapterView.OnItemSelectedListener {
    public final int kind;
    public final SimultaneousInterpretationActivity activity;
    /**
     * Language values compared with and stored into sourceLang or targetLang; labels must have at
     * least as many entries, since labels[pos] is read for the log.
     */
    public final String[] options;
    public final String[] labels;

    public LanguageSelectListener(SimultaneousInterpretationActivity activity, String[] options, String[] labels, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.options = options;
        this.labels = labels;
    }

    @Override
    public final void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int pos, long id) {
        switch (kind) {
            case 0:
                {
                    String selectedSrc = options[pos];
                    SimultaneousInterpretationActivity act = this.activity;
                    if (!selectedSrc.equals(act.sourceLang)) {
                        act.sourceLang = selectedSrc;
                        // Stop comes before initTranslator so the running session is not left on
                        // the old translator, and start then resumes with the new one.
                        if (act.translating) {
                            act.stopTranslation();
                            act.initTranslator();
                            act.startTranslation();
                            LogHelper.AppLogger.appendAndLog(new StringBuilder("识别语言已切换为"), labels[pos], "SimultaneousInterpretationActivity");
                        } else {
                            act.initTranslator();
                            LogHelper.AppLogger.appendAndLog(new StringBuilder("识别语言已设置为"), labels[pos], "SimultaneousInterpretationActivity");
                        }
                    }
                    return;
                }
            default:
                {
                    String selectedTarget = options[pos];
                    SimultaneousInterpretationActivity act = this.activity;
                    if (!selectedTarget.equals(act.targetLang)) {
                        // A target change drops queued, not-yet-spoken output in the old language;
                        // the speech already playing is not touched.
                        act.speechQueue.clear();
                        Log.d("SimultaneousInterpretationActivity", "语言已切换，已清空未播放语音队列（保留当前播报）");
                        act.targetLang = selectedTarget;
                        if (act.translating) {
                            act.stopTranslation();
                            act.initTranslator();
                            act.startTranslation();
                            LogHelper.AppLogger.appendAndLog(new StringBuilder("语言已切换为"), labels[pos], "SimultaneousInterpretationActivity");
                        } else {
                            act.initTranslator();
                            LogHelper.AppLogger.appendAndLog(new StringBuilder("目标语言已设置为"), labels[pos], "SimultaneousInterpretationActivity");
                        }
                    }
                    return;
                }
        }
    }

    @Override
    public final void onNothingSelected(android.widget.AdapterView<?> parent) {
        // Losing the selection leaves both languages unchanged for every kind.
        switch (kind) {
            default:
                // 默认情况：不处理
        }
    }
}
