/*
 * Shows translation history rows, each with a language pair, a relative age, and the source and
 * translated text, with words from the keywords set given a background highlight. onBindViewHolder
 * clears any leftover swipe state, fills the row and attaches new listeners that hold that row's
 * item. onWordTouch takes a touch on either text block, finds the word under the finger and opens
 * a dialog offering to add it to the activity's vocabulary store. highlightColor is filled in by
 * onCreateViewHolder, which RecyclerView always runs before binding. toLanguageName turns language
 * codes into display names.
 */
package app.adapter;

import android.icu.text.BreakIterator;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.ActivityHolder;
import com.pelverex.ai.DismissClickListener;
import com.pelverex.ai.DialogueSocketListener;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.R;
import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.service.VocabularyAddClickListener;
import com.pelverex.ai.service.VocabularyStore;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.WordRange;
import com.pelverex.ai.view.SwipeActionLayout;
import strings.StringUtil;
import compat.ColorResolver;
import speech.locale.VoiceLocaleTable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

// RecyclerView adapter for translation history cards.
public final class TranslationHistoryAdapter extends RecyclerView.Adapter {
    public final ActivityHolder host;
    /**
     * Holds TranslationHistoryItem objects in display order; positions passed to onBindViewHolder
     * index straight into it and getItemCount reports its size, so the adapter must be notified
     * after the list changes.
     */
    public final ArrayList items = new ArrayList();
    public DialogueSocketListener listener;
    /**
     * While this is null, onWordTouch returns false and word taps open no dialog.
     */
    public ActivityHolder activityHost;
    /**
     * Matched against each word after trim and toLowerCase(Locale.ROOT), so entries containing
     * capitals never match. It is empty by default, which makes highlightKnownWords return the
     * text unchanged.
     */
    public Set keywords = Collections.emptySet();
    /**
     * Zero means not yet resolved.
     */
    public int highlightColor;

    public TranslationHistoryAdapter(ActivityHolder host) {
        this.host = host;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = com.baidu.mapapi.map.f_2.d(parent, R.layout.item_translation_history, parent, false);
        // The colour is resolved from the first parent's context and reused for every later row.
        if (highlightColor == 0) {
            highlightColor = ColorResolver.getColor(parent.getContext(), R.color.highlightKnownWord);
        }
        return new TranslationViewHolder(itemView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        TranslationViewHolder translationHolder = (TranslationViewHolder) holder;
        TranslationHistoryItem item = (TranslationHistoryItem) items.get(position);
        // A recycled row must not stay swiped open.
        SwipeActionLayout swipeLayout = translationHolder.swipeLayout;
        if (SwipeActionLayout.activeLayout == swipeLayout) {
            SwipeActionLayout.activeLayout = null;
        }
        // The running animation is cancelled before translationX is zeroed so that a slide still
        // in flight cannot move the reused content out again.
        View contentView = swipeLayout.contentView;
        if (contentView != null) {
            contentView.animate().cancel();
            swipeLayout.contentView.setTranslationX(0.0F);
        }

        // A code that toLanguageName cannot match shows as the raw code, and a missing code shows
        // as --.
        String title = toLanguageName(item.getLanguageA()) + " ⇄ " + toLanguageName(item.getLanguageB());
        translationHolder.nameText.setText(title);
        translationHolder.contentText.setText(formatRelativeTime(item.getCreatedAt()));

        // The field names do not match their contents: nameText gets the language pair,
        // contentText the relative age, timeText the source text and statusText the translated
        // text.
        translationHolder.timeText.setText(highlightKnownWords(item.getSourceText()));
        translationHolder.statusText.setText(highlightKnownWords(item.getTranslatedText()));
        // New listeners are made on every bind, so a recycled view never acts on the item it
        // showed before.
        translationHolder.timeText.setOnTouchListener(new MultiModeTouchListener(this, 0, item));
        translationHolder.statusText.setOnTouchListener(new MultiModeTouchListener(this, 1, item));

        translationHolder.actionContainer.setOnClickListener(new ActionClickListener(this, 21, item));
        translationHolder.leftAction.setOnClickListener(new TranslationMenuListener(this, translationHolder, item, 0));
        translationHolder.rightAction.setOnClickListener(new TranslationMenuListener(this, translationHolder, item, 1));
    }

    private static String formatRelativeTime(long ts) {
        // A future timestamp is clamped to zero and reads as just now. Below a week, the largest
        // fitting unit is used with integer division: 150000 ms gives 2 minutes ago and 5400000 ms
        // gives 1 hour ago. From seven days on, the month, day and time are printed in the default
        // time zone.
        long diff = Math.max(0L, System.currentTimeMillis() - ts);
        if (diff < 60000L) return "刚刚";
        if (diff < 3600000L) return StringUtil.concat(new StringBuilder(), diff / 60000L, "分钟前");
        if (diff < 86400000L) return StringUtil.concat(new StringBuilder(), diff / 3600000L, "小时前");
        if (diff < 604800000L) return StringUtil.concat(new StringBuilder(), diff / 86400000L, "天前");
        return new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA).format(new Date(ts));
    }

    // Highlights known words inside a text block.
    public final CharSequence highlightKnownWords(String text) {
        // Null becomes an empty string, and empty text or an empty keyword set skips segmentation
        // altogether.
        if (text == null || text.isEmpty() || keywords.isEmpty()) {
            return text == null ? "" : text;
        }
        SpannableString spannable = new SpannableString(text);
        // Collect every segment that contains at least one letter or digit.
        ArrayList<WordRange> ranges = new ArrayList<>();
        // Consecutive boundaries form each start..end segment, including runs of spaces and
        // punctuation, which the letter-or-digit test then drops.
        BreakIterator iterator = AppUtils.getWordBreakIterator(text);
        iterator.setText(text);
        int start = iterator.first();
        int end = iterator.next();
        while (end != BreakIterator.DONE) {
            if (start >= 0 && end <= text.length() && start < end) {
                String segment = text.substring(start, end);
                for (int i = 0; i < segment.length(); i++) {
                    if (Character.isLetterOrDigit(segment.charAt(i))) {
                        ranges.add(new WordRange(start, end, segment));
                        break;
                    }
                }
            }
            start = end;
            end = iterator.next();
        }
        boolean changed = false;
        // Example: for "Hello, world" the ranges are Hello (0..5) and world (7..12); if keywords
        // holds "hello", only 0..5 gets a span.
        for (WordRange range : ranges) {
            if (keywords.contains(range.word.trim().toLowerCase(Locale.ROOT))) {
                spannable.setSpan(new BackgroundColorSpan(highlightColor), range.start, range.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                changed = true;
            }
        }
        // The original String is returned when nothing matched, so the spannable is only used when
        // it carries at least one span.
        return changed ? spannable : text;
    }

    public final boolean onWordTouch(TextView textView, MotionEvent event, TranslationHistoryItem item, boolean isSource) {
        if (activityHost == null) return false;
        // Returning true for every event before ACTION_UP keeps the gesture coming to this view;
        // only the UP event locates a word.
        if (event.getActionMasked() != MotionEvent.ACTION_UP) return true;

        CharSequence text = textView.getText();
        Layout layout = textView.getLayout();
        if (text == null || text.length() == 0 || layout == null) return false;

        // Padding is removed and scroll is added to reach layout coordinates. Taps above, below,
        // left of the text, or past the end of a line's text are rejected, so blank space to the
        // right of a short line opens nothing.
        int x = ((int) event.getX() - textView.getTotalPaddingLeft()) + textView.getScrollX();
        int y = ((int) event.getY() - textView.getTotalPaddingTop()) + textView.getScrollY();
        if (y < 0 || y > layout.getHeight() || x < 0) return false;
        int line = layout.getLineForVertical(y);
        if ((float) x > layout.getLineWidth(line)) return false;
        int offset = layout.getOffsetForHorizontal(line, (float) x);
        // Find the word under the touched offset.
        String content = text.toString();
        WordRange range = null;
        if (!content.isEmpty() && offset >= 0 && offset <= content.length()) {
            BreakIterator iterator = AppUtils.getWordBreakIterator(content);
            iterator.setText(content);
            // preceding(offset + 1) gives the boundary at or before offset, so a touch on a word's
            // first letter still selects that word. In "hi there", offset 3 gives start 3 and end
            // 8, the segment "there".
            int start = iterator.preceding(offset + 1);
            int end = iterator.next();
            if (start != BreakIterator.DONE && end != BreakIterator.DONE && start < end) {
                String segment = content.substring(start, end);
                for (int i = 0; i < segment.length(); i++) {
                    if (Character.isLetterOrDigit(segment.charAt(i))) {
                        range = new WordRange(start, end, segment);
                        break;
                    }
                }
            }
        }
        // A segment of only spaces or punctuation leaves range null.
        if (range == null) return false;

        String outputLanguage = item.getOutputLanguage();
        // An empty output language falls back to languageB. A tap on the source text translates
        // from languageA to the output language, and a tap on the translation reverses that
        // direction.
        if (outputLanguage == null || outputLanguage.isEmpty()) {
            outputLanguage = item.getLanguageB();
        }
        String fromLanguage = isSource ? item.getLanguageA() : outputLanguage;
        String toLanguage = isSource ? outputLanguage : item.getLanguageA();

        ActivityHolder holder = activityHost;
        String word = range.word;
        String sourceText = item.getSourceText();
        DialogueTranslationActivity activity = (DialogueTranslationActivity) holder.activity;
        // A blank word or a finishing activity skips the dialog but still returns true, so the tap
        // is consumed.
        if (!word.trim().isEmpty() && !activity.isFinishing()) {
            String trimmed = word.trim();
            View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_add_word, null);
            AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView).create();
            AppUtils.styleDialogWindow(dialog, 260);
            TextView wordView = (TextView) dialogView.findViewById(R.id.tv_dialog_word);
            TextView addButton = (TextView) dialogView.findViewById(R.id.btn_add_word);
            View closeButton = (TextView) dialogView.findViewById(R.id.btn_close_dialog);
            wordView.setText(trimmed);
            VocabularyStore store = activity.vocabularyStore;
            boolean saved = false;
            if (store != null) {
                // The lookup runs under the store's lock, loads the word list first if it has not
                // been loaded, and compares the normalize form of the trimmed word.
                synchronized (store) {
                    if (!store.cacheReady) {
                        store.loadItems();
                    }
                    saved = store.normalizedWords.contains(VocabularyStore.normalize(trimmed));
                }
            }
            // A word that is already saved gets a non-clickable button with its own background and
            // colour instead of a click listener.
            if (saved) {
                addButton.setText("已在生词本");
                addButton.setBackgroundResource(R.drawable.bg_word_saved);
                addButton.setTextColor(ColorResolver.getColor(activity, R.color.word_saved_text));
                addButton.setClickable(false);
            } else {
                // The listener carries the whole source sentence and the chosen language direction
                // along with the word.
                addButton.setOnClickListener(new VocabularyAddClickListener(activity, dialog, trimmed, sourceText, fromLanguage, toLanguage));
            }
            closeButton.setOnClickListener(new DismissClickListener(dialog, 3));
            dialog.show();
        }
        return true;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    /**
     * Scans the first 87 entries of the parallel code and name tables for an exact match. Null or
     * empty input gives --, and an unmatched code is returned as it is.
     */
    public static String toLanguageName(String code) {
        if (code == null || code.isEmpty()) return "--";
        String[] codes = VoiceLocaleTable.getCodes();
        String[] names = VoiceLocaleTable.getNames();
        for (int i = 0; i < 87; ++i) {
            if (code.equals(codes[i])) return names[i];
        }
        return code;
    }
}
