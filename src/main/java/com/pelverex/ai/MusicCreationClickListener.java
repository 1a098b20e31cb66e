/*
 * Click handler for the music creation screen, with mode choosing the action. Modes 0 to 7 close
 * the screen, pick a style or duration from the clicked view's tag, open saved creations, switch
 * the creation type, or turn lyrics off or on. The default mode submits: it checks the style and
 * lyrics, refuses while any existing creation is processing, builds a MusicCreation, puts it first
 * in the manager's list, saves and notifies, then passes it to submitCreation and clears the
 * inputs. The fields creationType, lyricsEnabled, language and selectedDuration set by the other
 * modes feed that submit path.
 */
package com.pelverex.ai;

import android.view.View;

import com.baidu.mapapi.map.f_2;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.service.MusicCreationManager;

import java.util.UUID;

import strings.StringUtil;

public final class MusicCreationClickListener implements View.OnClickListener {
    public final int mode;
    public final MusicCreationActivity activity;

    public MusicCreationClickListener(MusicCreationActivity musicCreationActivity, int i10) {
        this.mode = i10;
        this.activity = musicCreationActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MusicCreationActivity musicCreationActivity = this.activity;
        switch (this.mode) {
            case 0:
                musicCreationActivity.finish();
                break;
            case 1:
                // The clicked view's tag must be a String here; a tag of any other type throws
                // ClassCastException.
                musicCreationActivity.selectStyle((String) view.getTag());
                break;
            case 2:
                // The tag must be an Integer, e.g. a view tagged 60 sets selectedDuration to 60
                // before the duration views are redrawn.
                musicCreationActivity.selectedDuration = (Integer) view.getTag();
                musicCreationActivity.updateDurationViews();
                break;
            case 3:
                musicCreationActivity.openMyCreations();
                break;
            case 4:
                musicCreationActivity.setCreationType("instrumental");
                break;
            case 5:
                musicCreationActivity.setCreationType("vocal");
                break;
            case 6:
                musicCreationActivity.setLyricsEnabled(false);
                break;
            case 7:
                musicCreationActivity.setLyricsEnabled(true);
                break;
            default: {
                String style;
                // A null Editable is treated as empty text, so the empty-style check below also
                // catches it.
                if (musicCreationActivity.styleInput.getText() == null) {
                    style = "";
                } else {
                    style = f_2.i(musicCreationActivity.styleInput);
                }
                // A style is required for both creation types. Without one a toast is shown, focus
                // moves to the style box and nothing is submitted.
                if (style.isEmpty()) {
                    musicCreationActivity.showToast("\u8bf7\u5148\u586b\u5199\u6b4c\u66f2\u98ce\u683c");
                    musicCreationActivity.styleInput.requestFocus();
                    break;
                }
                // Only one creation may be in progress at a time
                for (MusicCreation existing : musicCreationActivity.manager.creations) {
                    if (existing.isProcessing()) {
                        musicCreationActivity.showToast("\u8fd8\u6709\u4f5c\u54c1\u5728\u521b\u4f5c\u4e2d\uff0c\u8bf7\u7a0d\u5019");
                        return;
                    }
                }
                String lyrics;
                // Lyrics are read and checked only for vocal creations with lyrics turned on.
                // Otherwise lyrics are empty and any text in the lyrics box is ignored.
                if ("vocal".equals(musicCreationActivity.creationType) && musicCreationActivity.lyricsEnabled) {
                    boolean english = "English".equals(musicCreationActivity.language);
                    // The length limit depends on the chosen language: English allows up to 2000
                    // characters and every other language up to 700. For example, 800 characters
                    // pass in English but are rejected in Chinese.
                    int maxLength = english ? 2000 : 700;
                    if (musicCreationActivity.lyricsInput.getText() == null) {
                        lyrics = "";
                    } else {
                        lyrics = f_2.i(musicCreationActivity.lyricsInput);
                    }
                    // Both bounds are inclusive: lengths 5 and maxLength pass, while 4 and
                    // maxLength + 1 show the toast and abort.
                    if (lyrics.length() < 5 || lyrics.length() > maxLength) {
                        musicCreationActivity.showToast(english
                                ? "\u82f1\u6587\u6b4c\u8bcd\u9700\u8981 5~2000 \u4e2a\u5b57\u7b26"
                                : "\u6b4c\u8bcd\u9700\u8981 5~700 \u4e2a\u5b57");
                        return;
                    }
                } else {
                    lyrics = "";
                }
                String prompt;
                if (musicCreationActivity.promptInput.getText() == null) {
                    prompt = "";
                } else {
                    prompt = f_2.i(musicCreationActivity.promptInput);
                }
                musicCreationActivity.hideKeyboard();
                MusicCreationManager manager = musicCreationActivity.manager;
                String type = musicCreationActivity.creationType;
                int duration = musicCreationActivity.selectedDuration;
                String languageChoice = musicCreationActivity.language;
                MusicCreation creation = new MusicCreation();
                creation.localId = UUID.randomUUID().toString();
                // Any type other than vocal is stored as instrumental, so the record only ever
                // holds one of these two values.
                creation.type = "vocal".equals(type) ? "vocal" : "instrumental";
                // Language defaults to Chinese. Only a vocal creation can take English or
                // Cantonese, so an instrumental creation made with English selected is still
                // stored as Chinese.
                String language = "Chinese";
                if (creation.isVocal()) {
                    if ("English".equals(languageChoice)) {
                        language = "English";
                    } else if ("Cantonese".equals(languageChoice)) {
                        language = "Cantonese";
                    }
                }
                creation.language = language;
                creation.style = style.trim();
                creation.requestDuration = duration;
                creation.prompt = prompt == null ? "" : prompt.trim();
                creation.lyrics = creation.isVocal() ? lyrics.trim() : "";
                // An empty style already returned above, so the fallback title is used only when
                // the style was non-empty but all whitespace, which trims to empty.
                String title = creation.style == null ? "" : creation.style.trim();
                if (title.isEmpty()) {
                    title = creation.isVocal() ? "\u6211\u7684\u6b4c\u66f2" : "\u6211\u7684\u7eaf\u97f3\u4e50";
                }
                // The title joins the style-based name, a separator and a type label, e.g. a vocal
                // creation in style Jazz gets Jazz, then the separator, then the vocal label.
                creation.title = StringUtil.builderOf(title, " \u00b7 ")
                        .append(creation.isVocal() ? "\u5e26\u6b4c\u8bcd" : "\u7eaf\u97f3\u4e50").toString();
                // A new record starts with status processing and stage submitting, and createdAt
                // is wall-clock milliseconds.
                creation.status = "processing";
                creation.stage = "submitting";
                creation.createdAt = System.currentTimeMillis();
                // Inserting at index 0 keeps the newest creation first. The index is saved and
                // listeners are notified before submitCreation, so the entry is already listed and
                // stored when the submission starts.
                manager.creations.add(0, creation);
                manager.saveIndex();
                manager.notifyListeners();
                manager.submitCreation(creation);
                // Only the lyrics and prompt boxes are cleared after submitting; the style box
                // keeps its text for the next creation.
                musicCreationActivity.lyricsInput.setText("");
                musicCreationActivity.promptInput.setText("");
                musicCreationActivity.showToast("\u5df2\u63d0\u4ea4\uff0c\u521b\u4f5c\u4e2d\u2026");
                musicCreationActivity.refreshCreationList();
                break;
            }
        }
    }
}
