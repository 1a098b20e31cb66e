/*
 * Lists the robot's memories as rows inflated into a LinearLayout. onCreate binds the views, puts
 * the editor into its initial state, then requests memories with DeviceEventDispatcher code 17.
 * renderMemories rebuilds every row from the memories list each time it runs. updateCategoryTabs
 * restyles category tabs by comparing each tab's tag with the active category.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.service.RobotApi;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Robot 记忆页
 */
public class RobotMemoryActivity extends BaseActivity {

    /**
     * A memory with an empty category displays the last label's text.
     */
    public static final String[] categoryLabels = {"基本情况", "喜好", "习惯", "关系", "计划", "其他"};

    public final ArrayList memories = new ArrayList();
    public boolean loaded = false;
    // 控件引用
    public LinearLayout memoryList;
    public View emptyView;
    public View editorPanel;
    public View saveButton;
    public View clearButton;
    public View countHint;
    public TextView hintText;

    /**
     * Rounds density times dp. Example: density 2.75 with 16 dp gives 44 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(getResources().getDisplayMetrics().density * dp);
    }

    /**
     * Each element must be a TextView whose tag is a CharSequence. A null activeCategory leaves
     * every tab unselected.
     */
    public final void updateCategoryTabs(String activeCategory, ArrayList dialogRef) {
        Iterator it = dialogRef.iterator();
        while (it.hasNext()) {
            TextView tab = (TextView) it.next();
            boolean selected = activeCategory != null && activeCategory.contentEquals((CharSequence) tab.getTag());
            tab.setBackgroundResource(selected ? R.drawable.bg_chip_selected : R.drawable.bg_chip_unselected);
            tab.setTextColor(getColor(selected ? R.color.brand_primary : R.color.text_secondary));
            tab.getPaint().setFakeBoldText(selected);
            tab.invalidate();
        }
    }

    /**
     * Does nothing before memoryList is bound. Otherwise it removes all rows and re-inflates one
     * per memory, so the cost grows with the list size. On an empty list it only shows emptyView.
     */
    public static void renderMemories(RobotMemoryActivity activity) {
        if (activity.memoryList == null) return;
        activity.memoryList.removeAllViews();
        ArrayList list = activity.memories;
        boolean isEmpty = list.isEmpty();
        activity.emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
        if (isEmpty) return;

        LayoutInflater inflater = LayoutInflater.from(activity);
        Iterator iter = list.iterator();
        while (iter.hasNext()) {
            RobotMemory m = (RobotMemory) iter.next();
            View item = inflater.inflate(R.layout.item_robot_memory, activity.memoryList, false);
            TextView content = item.findViewById(R.id.text_memory_content);
            TextView category = item.findViewById(R.id.text_memory_category);
            content.setText(m.getContent());
            category.setText(TextUtils.isEmpty(m.getCategory()) ? "其他" : m.getCategory());
            // Each row gets click listener code 14 and a long-click listener that both carry that
            // memory object.
            item.setOnClickListener(new ImageClickListener(activity, 14, m));
            item.setOnLongClickListener(new RobotMemoryLongClickListener(activity, m));
            activity.memoryList.addView(item);
        }
    }

    /**
     * empty=true shows the panel with save only. empty=false with text shows the panel with clear
     * and that text. empty=false with null or empty text hides the panel. Example: onCreate's
     * showEditor(null, true) gives the save state.
     */
    public final void showEditor(String text, boolean empty) {
        if (editorPanel == null) return;
        boolean error = !empty && !TextUtils.isEmpty(text);
        boolean show = error || empty;
        editorPanel.setVisibility(show ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(empty ? View.VISIBLE : View.GONE);
        clearButton.setVisibility(error ? View.VISIBLE : View.GONE);
        if (error) {
            hintText.setText(text);
        }
        // Uses INVISIBLE rather than GONE, so the hint keeps its space while the editor is shown.
        countHint.setVisibility(show ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_robot_memory);

        findViewById(R.id.btn_back).setOnClickListener(new RobotMemoryActionListener(this, 0));

        memoryList = findViewById(R.id.memory_list);
        emptyView = findViewById(R.id.empty_view);
        editorPanel = findViewById(R.id.editor_panel);
        saveButton = findViewById(R.id.btn_save);
        clearButton = findViewById(R.id.btn_clear);
        countHint = findViewById(R.id.text_count_hint);
        hintText = findViewById(R.id.text_editor_hint);

        AppUtils.styleProgressView(saveButton);

        findViewById(R.id.btn_add).setOnClickListener(new RobotMemoryActionListener(this, 1));

        showEditor(null, true);

        RobotApi.getMemories(this, new DeviceEventDispatcher(this, 17));
    }
}
