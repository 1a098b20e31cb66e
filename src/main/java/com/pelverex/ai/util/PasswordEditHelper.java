/*
 * Adds a show/hide toggle to one EditText. The constructor records the starting typeface, installs
 * text, focus and touch listeners, and sets the first end icon. Edits and focus changes call
 * updateClearIcon, which shows an end icon only while the field is focused or non-empty. A tap in
 * the end-icon area flips passwordMode, reapplies the input type through setPasswordVisible and
 * redraws the icon; passwordMode true means the text is shown in clear.
 */
package com.pelverex.ai.util;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.pelverex.ai.R;

/** 为 [EditText] 装配密码显隐交互的可复用助手。
 * <p>
 * 输入框获得焦点或有内容时，右侧显示一个 `眼睛 / 眼睛划掉` 图标：
 * <ul>
 *   <li>点击后切换密文 / 明文输入类型；</li>
 *   <li>光标（Selection）跟随切换，不会跳到第 0 位；</li>
 *   <li>切换后恢复输入框原有的 [Typeface]。</li>
 * </ul>
 * </p>
 */
public final class PasswordEditHelper {

    public final EditText editText;
    public final Typeface defaultTypeface;
    /**
     * Starts false, but the constructor never applies an input type, so the field keeps its
     * layout-defined type until the first toggle.
     */
    public boolean passwordMode = false;
    /**
     * When false, updateClearIcon picks id 0 and removes the end icon, so the touch hit area
     * shrinks to the padding alone.
     */
    public boolean showClearIcon = true;

    /**
     * @param editText 需要装配的输入框
     */
    public PasswordEditHelper(EditText editText) {
        this.editText = editText;
        this.defaultTypeface = editText.getTypeface();
        // Adds a 4dp icon gap only when the layout set none, e.g. 12px at density 3. The int cast
        // truncates the value.
        if (editText.getCompoundDrawablePadding() == 0) {
            editText.setCompoundDrawablePadding((int) (4f * editText.getResources().getDisplayMetrics().density));
        }

        // The text watcher is added alongside existing ones, but the focus and touch setters
        // replace any listener the field already had.
        editText.addTextChangedListener(new ClearIconWatcher());
        editText.setOnFocusChangeListener(new FocusListener());
        // 通过 OnTouchListener 检测用户是否命中按钮区域
        editText.setOnTouchListener(new MultiModeTouchListener());
        updateClearIcon();
    }

    /**
     * Starts at 0, so if the first computed id is also 0, updateClearIcon returns without touching
     * the field's drawables.
     */
    public int currentIconRes = 0; // 当前已设置的 drawable id


    public void setPasswordVisible(boolean show) {
        int selStart = editText.getSelectionStart();

        int type = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
        // The visible-password variation shares the password bits, so OR-ing it in yields the
        // visible variation, and leaving it out keeps text masked.
        type = show ? (type | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) : type;

        editText.setInputType(type); // 强制覆盖类变体
        // setInputType can switch password fields to a monospace face, so the face captured in the
        // constructor is put back.
        editText.setTypeface(defaultTypeface);

        // 恢复光标位置
        if (selStart >= 0) editText.setSelection(Math.min(selStart, editText.getText().length()));

    }

    public void updateClearIcon() {
        int id = showClearIcon && (editText.hasFocus() || editText.length() > 0)
                ? (passwordMode ? R.drawable.eye_outlined : R.drawable.eye_slash_outline)
                : 0;
        // Skips redundant drawable updates, since this runs after every edit and every focus
        // change.
        if (id == currentIconRes) return;
        currentIconRes = id;

        // 按资源固有尺寸设置末端图标
        editText.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, id, 0);
    }

    private int dpToPx(int dp) {
        return Math.round(dp * editText.getResources().getDisplayMetrics().density);
    }

    private class ClearIconWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            updateClearIcon();
        }
    }

    private class FocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            updateClearIcon();
        }
    }

    private class MultiModeTouchListener implements View.OnTouchListener {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_UP) {
                // 右侧图标命中区：图标宽度 + 图标内边距 + 2dp 扩展
                int iconW = 0;
                // Index 2 of the relative array is the end drawable; if there is none, iconW stays
                // 0.
                Drawable drawable = editText.getCompoundDrawablesRelative()[2];
                if(null != drawable){
                    iconW = drawable.getIntrinsicWidth();
                }
                int pad = editText.getCompoundDrawablePadding();
                // Example: width 600, paddingEnd 30, icon 48, gap 12 and 2dp = 6px give hitLeft
                // 504. A tap between 504 and 510 is consumed without toggling; from 510 to 600 it
                // toggles.
                int hitLeft = editText.getWidth() - editText.getPaddingEnd() - iconW - pad - dpToPx(2);
                if (event.getX() >= hitLeft && event.getX() <= editText.getWidth()) {
                    if (hitLeft < event.getX()) {
                        if (event.getX() < hitLeft + dpToPx(2)) {
                            //不处理
                        } else {
                            passwordMode = !passwordMode;
                            setPasswordVisible(passwordMode);
                            editText.setTypeface(defaultTypeface);
                            updateClearIcon();
                        }
                    }
                    // performClick keeps the accessibility click event. Returning true consumes
                    // this ACTION_UP, so the EditText's own touch handling skips this tap.
                    editText.performClick();
                    return true;
                }
            }
            // Other actions and taps outside the icon area go on to the EditText as usual.
            return false;
        }
    }
}
