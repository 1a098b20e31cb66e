/*
 * Single click listener shared by several screens, where mode picks the behaviour and fixes the
 * runtime type target must have. The mapping is PostComposeActivity (0),
 * VocabularyPracticeActivity (1), WriteReviewActivity (2), AddressActivityHolder (3 to 5),
 * ChatMessageAdapter (6) and HistoryAdapter (any other value). A mismatched target throws
 * ClassCastException on click. position is the index captured when the listener was built, so it
 * goes stale if the backing list changes before the click.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import app.adapter.ChatMessageAdapter;
import app.adapter.HistoryAdapter;
import compat.ColorResolver;
import app.dispatch2.DispatchRunnable;

import com.pelverex.ai.model.Address;
import com.pelverex.ai.service.VocabularyProgressStore;
import com.pelverex.ai.util.AppUtils;

public final class ItemClickListener implements View.OnClickListener {

    public final int mode;
    public final Object target;
    public final int position;

    public ItemClickListener(int position, int mode, Object target) {
        this.mode = mode;
        this.target = target;
        this.position = position;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {

        case 0: {
            PostComposeActivity a = (PostComposeActivity) target;
            // Removal is bounds-checked, so a stale index past the end does nothing;
            // refreshImageGrid runs only after an actual removal.
            if (position >= 0) {
                if (position < a.selectedImages.size()) {
                    a.selectedImages.remove(position);
                    a.refreshImageGrid();
                }
            } else {
                int DEFAULT_MODE = PostComposeActivity.DEFAULT_MODE;
                a.getClass();
            }
            break;
        }

        case 1: {
            VocabularyPracticeActivity a = (VocabularyPracticeActivity) target;
            // answered makes grading happen once per word, and later taps on the options are
            // ignored until something resets it.
            if (a.answered || a.currentWord == null) return;
            // Guards against an index beyond the option views, which would otherwise throw.
            if (position >= a.optionViews.length) return;
            a.answered = true;

            // Matching is by displayed text, so every option whose text equals the answer gets
            // highlighted.
            String chosen = a.optionViews[position].getText().toString();
            boolean correct = chosen.equals(a.currentWord.getMeaning());

            // Disable all options & highlight correct
            for (TextView opt : a.optionViews) {
                opt.setEnabled(false);
                if (opt.getText().toString().equals(a.currentWord.getMeaning())) {
                    opt.setBackgroundResource(R.drawable.bg_option_normal);
                    opt.setTextColor(ColorResolver.getColor(a, R.color.album_filter_selected_text));
                }
            }

            // On a correct pick only answerLayout is shown. Saving progress, recording the daily
            // answer and showing the next button all happen on the wrong-answer path only.
            if (correct) {
                a.answerLayout.setVisibility(View.VISIBLE);
            } else {
                a.optionViews[position].setBackgroundResource(R.drawable.bg_option_selected);
                a.optionViews[position].setTextColor(ColorResolver.getColor(a, R.color.album_filter_selected_text));

                long now = System.currentTimeMillis();
                VocabularyProgressStore store = a.progressStore;
                String key = a.currentWord.getWord();
                int i = VocabularyProgressStore.lastIntervalIndex;
                int nextIdx = Math.max(0, Math.min(0, i));
                // The word is stored as wrong, keyed by its text, with its next review time set to
                // now plus reviewIntervalsMs[nextIdx].
                store.saveWordProgress(VocabularyProgressStore.reviewIntervalsMs[nextIdx] + now, false, 0, key);

                a.progressStore.recordDailyAnswer(false, a.currentIsNew);
                a.nextButton.setVisibility(View.VISIBLE);
            }
            break;
        }

        case 2: {
            // position is a 0-based star index, so stars runs 1 to 5. Tapping the current rating
            // clears it: with rating 3, tapping the third star (position 2) gives stars 3 and
            // rating 0, while tapping the fifth sets rating 5.
            int stars = position + 1;
            WriteReviewActivity a = (WriteReviewActivity) target;
            if (a.rating == stars) a.rating = 0;
            else a.rating = stars;

            // Exactly five star images are assumed: the first rating of them get the filled image
            // and the rest the empty one.
            for (int i = 0; i < 5; i++) {
                if (i < a.rating) a.starImages[i].setImageResource(R.drawable.ic_star_full);
                else a.starImages[i].setImageResource(R.drawable.ic_star_empty);
            }
            if (a.rating > 0) {
                // RATING_LABELS is indexed by rating minus 1, so it needs at least five entries.
                a.ratingText.setText(WriteReviewActivity.RATING_LABELS[a.rating - 1]);
                a.ratingText.setTextColor(-18432);
            } else {
                a.ratingText.setText("请评分");
                a.ratingText.setTextColor(ColorResolver.getColor(a, R.color.text_normal));
            }
            a.updateSubmitState();
            break;
        }

        case 3: {
            AddressActivityHolder holder = (AddressActivityHolder) target;
            if (holder == null) return;
            AddressActivity act = holder.activity;
            Address addr = (Address) act.addresses.get(position);
            // In selection mode the tapped address goes back to the caller with result code -1
            // (Activity.RESULT_OK) and the screen closes. Otherwise AddAddressActivity opens in
            // edit mode for that index.
            if (act.selectionMode) {
                Intent resultIntent = new Intent();
                AddressActivity.putAddressExtras(resultIntent, addr);
                act.setResult(-1, resultIntent);
                act.finish();
            } else {
                Intent editIntent = new Intent(act, AddAddressActivity.class);
                editIntent.putExtra("edit_mode", true);
                editIntent.putExtra("address_index", position);
                AddressActivity.putAddressExtras(editIntent, addr);
                act.startActivity(editIntent);
            }
            break;
        }

        case 4: {
            // Always opens the editor, whatever selectionMode is, with the same extras as the edit
            // path of mode 3.
            AddressActivityHolder holder = (AddressActivityHolder) target;
            if (holder == null) return;
            AddressActivity act = holder.activity;
            Address addr = (Address) act.addresses.get(position);
            Intent i2 = new Intent(act, AddAddressActivity.class);
            i2.putExtra("edit_mode", true);
            i2.putExtra("address_index", position);
            AddressActivity.putAddressExtras(i2, addr);
            act.startActivity(i2);
            break;
        }

        case 5: {
            AddressActivityHolder holder = (AddressActivityHolder) target;
            if (holder == null) return;
            AddressActivity act = holder.activity;
            Address addr = (Address) act.addresses.get(position);
            // Nothing is deleted here: the confirm button runs a DispatchRunnable carrying
            // position and the activity, and cancel passes no action.
            Dialog dialog = AppUtils.showConfirmDialog(act, "删除地址",
                "确定要删除「" + addr.getContactName() + " " + addr.getPhoneNumber() + "」的地址吗？",
                "删除", new DispatchRunnable(position, 3, act), "取消", null);
            // showConfirmDialog may return null, so the cancelable flag is set only when a dialog
            // came back.
            if (dialog != null) dialog.setCancelable(true);
            break;
        }

        case 6: {
            ChatMessageAdapter adapter = (ChatMessageAdapter) target;
            BundleRestorer b = (BundleRestorer) adapter.avatarUrl;
            // Only logs the tapped banner position, and only when avatarUrl is non-null; a
            // non-null object that is not a BannerItem throws on the cast above.
            if (b != null) {
                int dv = AIShopActivity.defaultValue;
                Log.d("AIShopActivity", "Banner点击: 第" + position + "张");
            }
            break;
        }

        default: {
            HistoryAdapter adapter = (HistoryAdapter) target;
            // connectionStates must hold a ReviewCallback. Removal acts on the activity's
            // historyAdapter reached through it, which need not be this adapter.
            ReviewCallback histListener = (ReviewCallback) adapter.connectionStates;
            if (histListener != null) {
                HistoryAdapter a = histListener.activity.imageAdapter;
                if (position >= 0) {
                    // Bounds-checked like mode 0, with refresh called only after an actual
                    // removal.
                    if (position < a.items.size()) {
                        a.items.remove(position);
                        a.notifyDataSetChanged();
                    }
                } else {
                    a.getClass();
                }
            }
            break;
        }
    }
    }
}
