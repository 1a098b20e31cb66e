/*
 * Keeps PhotoTranslateActivity.languageCode in step with an AdapterView selection. The selected
 * position indexes the languages array, and a real change is written to the activity and announced
 * with a toast.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

/**
 * 语言选择事件监听器。
 * 选择语言后更新 PhotoTranslateActivity 的识别语言，并弹 Toast 提示语言已切换。
 */
public final class PhotoLanguageSelectListener implements AdapterView.OnItemSelectedListener {
    public final PhotoTranslateActivity activity;
    public final String[] languages;
    public PhotoLanguageSelectListener(PhotoTranslateActivity activity, String[] languages) {
        this.activity = activity;
        this.languages = languages;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // pos must be a valid index into languages, so the array has to match the adapter's items
        // one to one; otherwise ArrayIndexOutOfBoundsException is thrown.
        String newLang = languages[pos];
        // Selecting the language already in use, including an initial selection that matches it,
        // changes nothing and shows no toast.
        if (!newLang.equals(activity.languageCode)) {
            activity.languageCode = newLang;
            Toast.makeText(activity, "识别语言已切换", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) { }
}
