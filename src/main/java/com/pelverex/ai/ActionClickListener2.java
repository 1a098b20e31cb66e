/*
 * Dispatches a click to one of several screen actions, chosen by the mode fixed at construction.
 * The four Object fields hold that action's arguments and are cast back to the types each branch
 * expects. The generic constructor takes the mode directly. The typed constructors fix mode 4 for
 * memory category tabs, mode 8 for file export and mode 7 for order buttons, and they put their
 * arguments in the slots those branches read. Every cast depends on the mode, so a listener built
 * with mismatched arguments fails with ClassCastException only when it is clicked.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import dialog.MusicDialog;
import app.audio.ui.FileActionTask;
import app.audio.ui.FileFragment;
import logging.AppLogger;
import app.adapter.OnlineUserAdapter;

import com.pelverex.ai.fragment.FileItem;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.service.MusicCreationManager;

import java.util.ArrayList;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Selects the branch in onClick; any value with no case of its own, including 8, runs the file
     * export branch.
     */
    public final int mode;
    /**
     * The object the action runs against: an activity, a fragment or a pay listener, depending on
     * mode.
     */
    public final Object owner;
    public final Object first;
    public final Object second;
    public final Object third;

    public ActionClickListener2(AppCompatActivity activity, Object first, Object second, Object third, final int mode) {
        this.mode = mode;
        this.owner = activity;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes mode 4. The category goes into first and the one-element holder into second, which is
     * the order the mode 4 branch reads them in.
     */
    public ActionClickListener2(final RobotMemoryActivity activity, final String[] holder, final String category, final ArrayList list) {
        this.mode = 4;
        this.owner = activity;
        this.second = holder;
        this.first = category;
        this.third = list;
    }

    /**
     * Fixes mode 8, which has no case and so reaches the default branch. Third carries the file
     * item, first the primary target string and second the fallback.
     */
    public ActionClickListener2(final FileFragment fragment, final FileItem item, final String target, final String fallback) {
        this.mode = 8;
        this.owner = fragment;
        this.third = item;
        this.first = target;
        this.second = fallback;
    }

    /**
     * Fixes mode 7, with the pay listener in owner and the ship callback in third; either may be
     * null, and onClick checks both.
     */
    public ActionClickListener2(final String action, final WaitPayOrderListener payListener, final Order order, final WaitShipCallback shipCallback) {
        this.mode = 7;
        this.first = action;
        this.owner = payListener;
        this.second = order;
        this.third = shipCallback;
    }

    @Override
    public final void onClick(final View view) {
        switch (this.mode) {
            // File export: when first is non-null the task is built with it and kind 5, otherwise
            // with second and kind 4. The task is handed to the fragment's executor rather than
            // run inline.
            default: {
                final FileFragment fileFragment = (FileFragment) this.owner;
                fileFragment.getClass();
                AppLogger.logAppended(new StringBuilder("保存视频到相册按钮被点击: "), ((FileItem) this.third).name, "FileFragment");
                final String s = (String) this.first;
                if (s != null) {
                    fileFragment.executor.execute(new FileActionTask(fileFragment, (FileItem) this.third, s, 5));
                    return;
                }
                fileFragment.executor.execute(new FileActionTask(fileFragment, (FileItem) this.third, (String) this.second, 4));
                return;
            }
            case 7: {
                // Only the pay label reaches startPayment. Any other label, or a null pay
                // listener, falls through to the confirm-receipt dialog, and nothing happens if
                // that callback is also null.
                if ("去付款".equals(this.first)) {
                    final WaitPayOrderListener payListener = (WaitPayOrderListener) this.owner;
                    if (payListener != null) {
                        payListener.startPayment((Order) this.second);
                        return;
                    }
                }
                final WaitShipCallback shipCallback = (WaitShipCallback) this.third;
                if (shipCallback != null) {
                    shipCallback.showConfirmReceiptDialog((Order) this.second);
                }
                return;
            }
            case 6: {
                final SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.owner;
                // The status view is set first, then MultiTaskRunnable kind 14 gets the speech
                // item, text view and status view on a new thread, not the click thread.
                SpeakDoubleActivity.updateFriendStatusView((View) this.first, true);
                new Thread(new MultiTaskRunnable(speakDoubleActivity, (OnlineUserAdapter) this.second, (TextView) this.third, (View) this.first, 14)).start();
                return;
            }
            case 5: {
                final SimultaneousInterpretationActivity simultaneousInterpretationActivity = (SimultaneousInterpretationActivity) this.owner;
                // Same pattern as mode 6 (the same friend-list status helper), with
                // MultiTaskRunnable kind 12.
                SpeakDoubleActivity.updateFriendStatusView((View) this.first, true);
                new Thread(new MultiTaskRunnable(simultaneousInterpretationActivity, (OnlineUserAdapter) this.second, (TextView) this.third, (View) this.first, 12)).start();
                return;
            }
            case 4: {
                final RobotMemoryActivity robotMemoryActivity = (RobotMemoryActivity) this.owner;
                final String[] array = (String[]) this.second;
                // Writes the chosen category into slot 0 of the shared holder array, so the code
                // that owns the array can read the latest selection, then rebuilds the tabs with
                // it.
                final int n = 0;
                final Object category = this.first;
                array[n] = (String) category;
                robotMemoryActivity.updateCategoryTabs((String) category, (ArrayList) this.third);
                return;
            }
            case 3: {
                final OrderDetailActivity orderDetailActivity = (OrderDetailActivity) this.owner;
                orderDetailActivity.getClass();
                final Intent intent = new Intent((Context) orderDetailActivity, (Class) ExpressTrackActivity.class);
                intent.putExtra("order_id", orderDetailActivity.orderId);
                intent.putExtra("express_no", (String) this.first);
                intent.putExtra("express_code", (String) this.second);
                final String s3 = (String) this.third;
                // Only the last four characters of the phone are sent: for "0123456789" the extra
                // is "6789". An empty value, or one shorter than four characters, sends no phone
                // extra.
                if (!TextUtils.isEmpty((CharSequence) s3) && s3.length() >= 4) {
                    intent.putExtra("phone", s3.substring(s3.length() - 4));
                }
                orderDetailActivity.startActivity(intent);
                return;
            }
            case 2: {
                final MusicCreationActivity musicCreationActivity = (MusicCreationActivity) this.owner;
                musicCreationActivity.getClass();
                final EditText editText = (EditText) this.first;
                String title;
                if (editText.getText() != null) {
                    // The title comes from f_2.i only when the field has text; otherwise it is
                    // empty, the click does nothing and the dialog stays open.
                    title = com.baidu.mapapi.map.f_2.i(editText);
                }
                else {
                    title = "";
                }
                if (!title.isEmpty()) {
                    final MusicCreationManager manager = musicCreationActivity.creationManager;
                    final MusicCreation obj = (MusicCreation) this.second;
                    manager.getClass();
                    // A null creation, or a title that is blank after trimming, skips saving, but
                    // the dialog is still dismissed because the title was non-empty.
                    if (obj != null) {
                        final String trim = title.trim();
                        if (!trim.isEmpty()) {
                            String substring;
                            // Titles are capped at 30 characters, so a 45-character title keeps
                            // its first 30. The index is saved before listeners are notified.
                            if (trim.length() > 30) {
                                substring = trim.substring(0, 30);
                            }
                            else {
                                substring = trim;
                            }
                            obj.title = substring;
                            manager.saveIndex();
                            manager.notifyListeners();
                        }
                    }
                    ((MusicDialog) this.third).dismiss();
                }
                return;
            }
            case 1: {
                final MatchesActivity matchesActivity = (MatchesActivity) this.owner;
                matchesActivity.getClass();
                ((AlertDialog) this.first).dismiss();
                // The checked radio id maps to one of two gender values. Any other id, including
                // -1 when nothing is checked, maps to empty.
                final int checkedRadioButtonId = ((RadioGroup) this.second).getCheckedRadioButtonId();
                String s4;
                if (checkedRadioButtonId == R.id.rb_gender_male) {
                    s4 = "\u7537";
                }
                else if (checkedRadioButtonId == R.id.rb_gender_female) {
                    s4 = "\u5973";
                }
                else {
                    s4 = "";
                }
                // The old and new values are compared before overwriting. The new value is still
                // saved to preferences and the label updated, even when nothing changed.
                final boolean equals = TextUtils.equals((CharSequence)matchesActivity.filterGender, (CharSequence)s4);
                matchesActivity.filterGender = s4;
                matchesActivity.getSharedPreferences(com.pelverex.ai.util.AppConstants.prefsName, 0).edit().putString(com.pelverex.ai.util.AppConstants.matchFilterGenderKey, matchesActivity.filterGender).apply();
                matchesActivity.updateFilterLabel();
                // Only on a change are current results dropped: matching and result display are
                // turned off, requestSerial is incremented, the list is cleared, and g is called
                // on the adapter if there is one.
                if (!equals) {
                    matchesActivity.matchingEnabled = false;
                    matchesActivity.searchActive = false;
                    ++matchesActivity.requestId;
                    matchesActivity.matchedUsers.clear();
                    final MultiTypeAdapter matchAdapter = matchesActivity.matchAdapter;
                    if (matchAdapter != null) {
                        matchAdapter.notifyDataSetChanged();
                    }
                    matchesActivity.updateMatchHintText();
                    matchesActivity.hideEmptyViewIfShowing();
                }
                // The optional runnable runs last, after the filter state is settled, whether or
                // not the gender changed.
                final Runnable runnable = (Runnable) this.third;
                if (runnable != null) {
                    runnable.run();
                }
                return;
            }
            case 0: {
                final ManualDetailActivity manualDetailActivity = (ManualDetailActivity) this.owner;
                manualDetailActivity.getClass();
                final String s5 = (String) this.second;
                // If either the manual URL or the key value is present, this screen is opened
                // again with both as extras. Only when both are empty is first tried as a link
                // through ACTION_VIEW.
                if (!TextUtils.isEmpty((CharSequence) s5) || !TextUtils.isEmpty((String) this.third)) {
                    final Intent intent2 = new Intent((Context) manualDetailActivity, (Class) ManualDetailActivity.class);
                    intent2.putExtra("extra_manual_url", s5);
                    intent2.putExtra("extra_keyvalue", (String) this.third);
                    manualDetailActivity.startActivity(intent2);
                }
                else {
                    final String s6 = (String) this.first;
                    if (!TextUtils.isEmpty((CharSequence) s6)) {
                        // Starting the view intent can throw, for example when no app handles the
                        // URI; the failure is logged and a toast is shown instead.
                        try {
                            manualDetailActivity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(s6)));
                        }
                        catch (Exception ex) {
                            final StringBuilder sb = new StringBuilder("\u6253\u5f00\u6587\u6863\u5931\u8d25: ");
                            com.baidu.mapapi.map.f_2.t(ex, sb, "ManualDetail");
                            Toast.makeText((Context)manualDetailActivity, (CharSequence) "\u65e0\u6cd5\u6253\u5f00\u6587\u6863", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {
                        Toast.makeText((Context)manualDetailActivity, (CharSequence) "\u6682\u65e0\u53ef\u7528\u5185\u5bb9", Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
        }
    }
}
