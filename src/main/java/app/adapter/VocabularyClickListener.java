/*
 * Handles clicks on a vocabulary entry for MultiTypeAdapter, choosing its behaviour by the action
 * number fixed at construction. Action 0 sends the word off for translation after turning its
 * language codes into display names. Any other value speaks the word aloud, first connecting a
 * stored earphone over Bluetooth when the activity has a helper for it. Both paths do nothing when
 * the owner.s owner is null, and both require AppUtils.checkNetworkOrWarn to pass.
 */
package app.adapter;

import android.view.View;

import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.VocabularyActivity;
import com.pelverex.ai.model.VocabularyItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.util.AppUtils;
import speech.locale.VoiceLocaleTable;

public final class VocabularyClickListener implements View.OnClickListener {
    public final VocabularyItem item;
    public final MultiTypeAdapter owner;
    public final int action;

    public VocabularyClickListener(MultiTypeAdapter owner, VocabularyItem item, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                // owner is cast to VocabularyActivity, so it must be that activity or null.
                VocabularyActivity activity = (VocabularyActivity) owner.owner;
                if (activity == null) {
                    return;
                }
                VocabularyItem item = this.item;
                if (AppUtils.checkNetworkOrWarn(activity)) {
                    long id = item.getId();
                    String word = item.getWord();
                    String languageFrom = item.getLanguageFrom();
                    String languageTo = item.getLanguageTo();
                    String[] codes = VoiceLocaleTable.getCodes();
                    String[] names = VoiceLocaleTable.getNames();
                    // Each code is replaced by the name at the same index in the first 87 table
                    // entries; a code with no match, or a null code, is passed on unchanged.
                    for (int i = 0; i < 87; ++i) {
                        if (codes[i].equals(languageFrom)) {
                            languageFrom = names[i];
                            break;
                        }
                    }
                    codes = VoiceLocaleTable.getCodes();
                    names = VoiceLocaleTable.getNames();
                    for (int i = 0; i < 87; ++i) {
                        if (codes[i].equals(languageTo)) {
                            languageTo = names[i];
                            break;
                        }
                    }
                    // The callback is built from the activity and the item's id.
                    HexUtil.translate(word, languageFrom, languageTo, new app.media2.PositionedInput(activity, id, 6));
                }
                break;
            }
            default: {
                VocabularyActivity activity = (VocabularyActivity) owner.owner;
                if (activity == null) {
                    return;
                }
                VocabularyItem item = this.item;
                // A null or blank word returns before the network check, so no player is released
                // and no connection is made.
                if (item.getWord() == null || item.getWord().trim().isEmpty()) {
                    return;
                }
                if (AppUtils.checkNetworkOrWarn(activity)) {
                    activity.releasePlayer();
                    if (activity.bluetoothHelper != null) {
                        // The screen earphone address is preferred, with the classic one as a
                        // fallback. If neither is set, no connection is attempted and the word is
                        // still spoken.
                        String mac = App.getInstance().getScreenEarphoneMac();
                        if (mac == null || mac.isEmpty()) {
                            mac = App.getInstance().getScreenEarphoneClassicMac();
                        }
                        if (mac != null && !mac.isEmpty()) {
                            activity.bluetoothHelper.connectDevice(mac);
                        }
                    }
                    // Any Han character means the word is spoken as Chinese.
                    String word = item.getWord();
                    // Example: "hello" stays en, while "你好" or a mixed word such as "A股" becomes
                    // cn.
                    String language = "en";
                    if (word != null) {
                        for (int i = 0; i < word.length(); i++) {
                            if (Character.UnicodeScript.of(word.charAt(i)) == Character.UnicodeScript.HAN) {
                                language = "cn";
                                break;
                            }
                        }
                    }
                    activity.speechManager.speak(item.getWord(), language, new DeviceEventDispatcher(activity, 19));
                }
                break;
            }
        }
    }
}
