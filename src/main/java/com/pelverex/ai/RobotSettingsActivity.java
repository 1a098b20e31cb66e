/*
 * Builds the robot settings screen: onCreate binds the layout's views, attaches click, switch,
 * text and editor listeners, fills one chip group with fifteen preset interest tags, then shows
 * the loading panel and disables the switch before asking RobotApi for the robot. Custom tags are
 * kept in customTags. addCustomTag checks input before adding to that list, refreshCustomTags
 * redraws the list into a second chip group, and getSelectedTags merges checked presets with it.
 * setSaving, showHint, showError and updatePanels are the shared view-state helpers. onDestroy
 * removes any queued pendingTask from mainHandler.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.pelverex.ai.model.Robot;
import com.pelverex.ai.model.RobotSettings;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;

import compat.ColorResolver;
import text.Strings;

public class RobotSettingsActivity extends BaseActivity {
    public static final int initFlag = 0;

    public static final int INITIAL_STATE = 0;

    public Robot robot;
    public RobotSettings robotSettings;

    public SwitchCompat enableSwitch;
    public TextView resetButton;
    public TextView statusText;
    public TextView saveButton;
    public TextView nextButton;
    public TextView finishButton;
    public TextView errorText;

    public EditText nameInput;
    public EditText phoneInput;
    public EditText tagInput;
    public EditText noteInput;
    public TextView titleView;
    public View addTagButton;
    public View headerView;
    public ChipGroup presetTagGroup;
    public ChipGroup customTagGroup;
    public TextView customCountText;

    public View emptyStateView;
    public View contentView;
    public View resultPanel;
    public View alternatePanel;
    public View hintPanel;
    public TextView messageView;

    /**
     * Taken from the launching intent's "onboarding" extra. When true, the finish button replaces
     * next, and setSaving leaves the save label alone.
     */
    public boolean onboarding = false;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public long lastActionTime = 0;

    /**
     * Tags the user typed, in insertion order. addCustomTag caps the list at 12 entries and never
     * admits a preset name or a duplicate.
     */
    public final ArrayList<String> customTags = new ArrayList<>();

    /**
     * Holds the last value passed to setSaving; onCreate resets it to false.
     */
    public boolean saving = false;
    /**
     * When true, setSaving does not touch the enable switch's enabled state.
     */
    public boolean switchLocked = false;
    public boolean dirty = false;
    /**
     * onDestroy removes this runnable from mainHandler so a queued run cannot reach the finished
     * activity.
     */
    public final PeriodicTaskRunnable pendingTask = new PeriodicTaskRunnable(this, 9);



    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_settings);

        // getIntent is null-checked first, and a missing extra defaults to false.
        onboarding = getIntent() != null && getIntent().getBooleanExtra("onboarding", false);

        findViewById(R.id.robot_settings_back).setOnClickListener(new RobotSettingsClickListener(this, 0));
        findViewById(R.id.robot_settings_tag_editor).setOnClickListener(new RobotSettingsClickListener(this, 3));

        enableSwitch = (SwitchCompat) findViewById(R.id.rs_enable_switch);
        enableSwitch.setOnCheckedChangeListener(new SettingsCheckedListener(this, 0));

        errorText = (TextView) findViewById(R.id.rs_error_text);

        saveButton = (TextView) findViewById(R.id.rs_save_button);
        nextButton = (TextView) findViewById(R.id.rs_next_button);
        finishButton = (TextView) findViewById(R.id.rs_finish_button);
        nameInput = (EditText) findViewById(R.id.rs_name_input);
        phoneInput = (EditText) findViewById(R.id.rs_phone_input);
        tagInput = (EditText) findViewById(R.id.rs_tag_input);
        noteInput = (EditText) findViewById(R.id.rs_note_input);
        titleView = (TextView) findViewById(R.id.rs_title_view);
        addTagButton = findViewById(R.id.rs_add_tag_button);
        headerView = findViewById(R.id.rs_header_view);
        presetTagGroup = (ChipGroup) findViewById(R.id.rs_preset_tag_group);
        customTagGroup = (ChipGroup) findViewById(R.id.rs_custom_tag_group);
        customCountText = (TextView) findViewById(R.id.rs_custom_count_text);
        statusText = (TextView) findViewById(R.id.rs_status_text);
        resetButton = (TextView) findViewById(R.id.rs_reset_button);
        resultPanel = findViewById(R.id.rs_result_panel);
        alternatePanel = findViewById(R.id.rs_alternate_panel);
        AppUtils.styleProgressView(alternatePanel);
        hintPanel = findViewById(R.id.rs_hint_panel);
        emptyStateView = findViewById(R.id.rs_empty_state_view);
        contentView = findViewById(R.id.rs_content_view);
        messageView = (TextView) findViewById(R.id.rs_message_view);
        findViewById(R.id.robot_settings_refresh).setOnClickListener(new RobotSettingsClickListener(this, 4));
        noteInput.addTextChangedListener(new ActivityTextWatcher(this, 3));

        // 预设兴趣标签
        LayoutInflater inflater = LayoutInflater.from(this);
        // Clearing first means the group holds only the chips added by this loop.
        presetTagGroup.removeAllViews();
        String[] interestTags = AppUtils.interestTags;
        // The bound is a fixed 15, so AppUtils.interestTags must have at least 15 entries or the
        // loop throws ArrayIndexOutOfBoundsException.
        for (int index = 0; index < 15; index++) {
            String tag = interestTags[index];
            Chip chip = (Chip) inflater.inflate(R.layout.item_preset_tag_chip, presetTagGroup, false);
            // Each chip gets a fresh id and stores its label as its tag, so addCustomTag and
            // getSelectedTags can match chips by text.
            chip.setId(View.generateViewId());
            chip.setText(tag);
            chip.setTag(tag);
            presetTagGroup.addView(chip);
        }
        refreshCustomTags();

        addTagButton.setOnClickListener(new RobotSettingsClickListener(this, 5));
        resetButton.setOnClickListener(new RobotSettingsClickListener(this, 6));
        tagInput.setOnEditorActionListener(new EditorActionHandler(this, 3));
        saveButton.setOnClickListener(new RobotSettingsClickListener(this, 7));
        nextButton.setOnClickListener(new RobotSettingsClickListener(this, 8));
        finishButton.setOnClickListener(new RobotSettingsClickListener(this, 1));
        findViewById(R.id.robot_settings_memory).setOnClickListener(new RobotSettingsClickListener(this, 2));

        // In onboarding mode next is hidden, finish is shown, and the save label is set once here.
        if (onboarding) {
            nextButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.VISIBLE);
            saveButton.setText("完成修改");
        }

        // Only the loading panel shows, and the switch stays disabled until the robot request
        // returns.
        updatePanels(null, true);
        errorText.setVisibility(View.GONE);
        saving = false;
        enableSwitch.setEnabled(false);

        // RobotSettingsCallback with kind 0 receives the result of the robot request.
        RobotApi.getRobot(this, new RobotSettingsCallback(this, 0));
    }

    @Override
    public final void onDestroy() {
        mainHandler.removeCallbacks(pendingTask);
        super.onDestroy();
    }

    // 取输入框里的文字，取不到时返回空串。
    public static String readText(EditText input) {
        // Both the view and its text are null-checked, so a missing field yields "" instead of an
        // exception.
        return (input != null && input.getText() != null) ? com.baidu.mapapi.map.f_2.i(input) : "";
    }

    // 非空时用全角括号包起来。
    public static String parenthesize(RobotSettingsActivity activity, String value) {
        // For example, "abc" becomes "（abc）", and null or empty gives "".
        return TextUtils.isEmpty(value) ? "" : Strings.concat("（", value, "）");
    }

    // 把输入框里的字作为自己写的标签加进列表；是预设标签时直接选中那个预设。
    public final void addCustomTag() {
        String text = readText(tagInput);
        ArrayList<String> tagList = customTags;
        String trimmed;
        if (text == null) {
            trimmed = "";
        } else {
            // 空白和控制字符都当分隔符：连续的并成一个空格，首尾的去掉。
            StringBuilder builder = new StringBuilder(text.length());
            boolean pendingSpace = false;
            // Example: "  a \t b  " gives "a b". The leading blanks set pendingSpace to false
            // because the builder is still empty, the run between a and b becomes one space, and
            // the trailing blanks emit nothing because no character follows them.
            for (int index = 0; index < text.length(); index++) {
                char ch = text.charAt(index);
                if (!Character.isWhitespace(ch) && !Character.isSpaceChar(ch) && !Character.isISOControl(ch)) {
                    if (pendingSpace) {
                        builder.append(' ');
                        pendingSpace = false;
                    }
                    builder.append(ch);
                } else {
                    pendingSpace = builder.length() > 0;
                }
            }
            trimmed = builder.toString();
        }
        WorkerHolder checked;
        // The rules run in order and the first match wins: empty, longer than 12, a preset name,
        // already a custom tag, then the 12-tag cap. A preset match is returned through extra, not
        // as an error message.
        if (trimmed.isEmpty()) {
            checked = new WorkerHolder(trimmed, null, "标签不能为空", 10, false);
        } else if (trimmed.length() > 12) {
            checked = new WorkerHolder(trimmed, null, "一个标签最多 12 个字", 10, false);
        } else if (AppUtils.isInterestTag(trimmed)) {
            checked = new WorkerHolder(trimmed, trimmed, null, 10, false);
        } else if (tagList != null && tagList.contains(trimmed)) {
            checked = new WorkerHolder(trimmed, null, "已经有这个标签了", 10, false);
        } else if (tagList != null && tagList.size() >= 12) {
            checked = new WorkerHolder(trimmed, null, "自己写的标签最多 12 个", 10, false);
        } else {
            checked = new WorkerHolder(trimmed, null, null, 10, false);
        }

        // A non-null extra means the text names a preset. The matching preset chip is checked and
        // the input cleared, and nothing is added to customTags.
        String onTo = (String) checked.extra;
        if (onTo != null) {
            Chip found = null;
            for (int index = 0; index < presetTagGroup.getChildCount(); index++) {
                View view = presetTagGroup.getChildAt(index);
                if (view instanceof Chip && onTo.equals(view.getTag())) {
                    found = (Chip) view;
                    break;
                }
            }
            // A preset that is already checked stays as it is; only the hint appears.
            if (found != null && !found.isChecked()) {
                found.setChecked(true);
            }
            tagInput.setText("");
            showHint("「" + onTo + "」在预设里，已经选中");
            return;
        }

        // context holds the validation message. On an error the input keeps its text so the user
        // can correct it.
        if ((String) checked.context != null) {
            showHint((String) checked.context);
            return;
        }

        // payload is the normalized text, so "a   b" is stored as "a b".
        tagList.add((String) checked.payload);
        tagInput.setText("");
        // An empty message hides the status line.
        showHint("");
        refreshCustomTags();
    }

    /**
     * Rebuilds the custom chip group from customTags on every call, so it must run after any
     * change to the list. The group hides when the list is empty, the counter shows size/12, and
     * the add button hides at 12. For example, 12 tags show "12/12" with no add button.
     */
    public final void refreshCustomTags() {
        LayoutInflater inflater = LayoutInflater.from(this);
        customTagGroup.removeAllViews();
        for (final String tag : customTags) {
            Chip chip = (Chip) inflater.inflate(R.layout.item_custom_tag_chip, customTagGroup, false);
            chip.setId(View.generateViewId());
            chip.setText(tag);
            chip.setCloseIconVisible(true);
            chip.setCloseIconResource(R.drawable.ic_chip_close);
            chip.setCloseIconTint(ColorStateList.valueOf(ColorResolver.getColor(this, R.color.brand_accent)));
            // Each close listener is built with this chip's tag text, not its position.
            chip.setOnCloseIconClickListener(new ActionClickListener4(this, 15, tag));
            customTagGroup.addView(chip);
        }
        customTagGroup.setVisibility(customTags.isEmpty() ? View.GONE : View.VISIBLE);
        customCountText.setText("自己写的 " + customTags.size() + "/12");
        addTagButton.setVisibility(customTags.size() >= 12 ? View.GONE : View.VISIBLE);
    }

    // 把所有选中的标签（预设 + 自己写的）拼出来。
    public final ArrayList getSelectedTags() {
        ArrayList tags = new ArrayList();
        for (int index = 0; index < presetTagGroup.getChildCount(); index++) {
            View view = presetTagGroup.getChildAt(index);
            if (view instanceof Chip && ((Chip) view).isChecked()) {
                tags.add((String) view.getTag());
            }
        }
        tags.addAll(customTags);
        return tags;
    }

    // 保存中时禁用并淡化各个按钮。
    public final void setSaving(boolean saving) {
        this.saving = saving;
        saveButton.setEnabled(!saving);
        saveButton.setAlpha(saving ? 0.6F : 1.0F);
        if (!onboarding) {
            saveButton.setText(saving ? "保存中…" : "保存设置");
        }
        nextButton.setEnabled(!saving);
        nextButton.setAlpha(saving ? 0.6F : 1.0F);
        if (!switchLocked) {
            enableSwitch.setEnabled(!saving);
        }
        finishButton.setEnabled(!saving);
        finishButton.setAlpha(saving ? 0.6F : 1.0F);
    }

    /**
     * Null or empty hides the status line. The null check on statusText lets this run before the
     * view is bound.
     */
    public final void showHint(String message) {
        if (statusText == null) {
            return;
        }
        statusText.setText(message == null ? "" : message);
        statusText.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike showHint, this never hides the view; onCreate hides it at start.
     */
    public final void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }

    /**
     * loading takes priority: when true, the result panel and its progress part show and text is
     * ignored. With loading false and non-empty text, the result panel shows the hint panel with
     * the message. Otherwise the result panel hides, and the empty-state and content views return.
     */
    public final void updatePanels(String text, boolean loading) {
        if (resultPanel == null) {
            return;
        }
        boolean hasText = !loading && !TextUtils.isEmpty(text);
        boolean showResult = loading || hasText;
        resultPanel.setVisibility(showResult ? View.VISIBLE : View.GONE);
        alternatePanel.setVisibility(loading ? View.VISIBLE : View.GONE);
        hintPanel.setVisibility(hasText ? View.VISIBLE : View.GONE);
        if (hasText) {
            messageView.setText(text);
        }
        // The empty state becomes INVISIBLE rather than GONE, so it keeps its layout space.
        emptyStateView.setVisibility(showResult ? View.INVISIBLE : View.VISIBLE);
        contentView.setVisibility(showResult ? View.GONE : View.VISIBLE);
    }
}
