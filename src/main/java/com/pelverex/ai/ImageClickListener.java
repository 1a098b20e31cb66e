/*
 * Acts as one click handler for many unrelated buttons across the app: action chooses the
 * behaviour, and host and data hold whatever that behaviour needs. Both are plain Objects cast at
 * click time, so each creator must pair an action with the exact host and data types its case
 * expects, or the click throws ClassCastException. Several cases close a dialog first and then
 * navigate or run a follow-up, so the dialog is gone before the next screen or callback appears.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.service.App;

import refreshReviews.MessageCodeMapper;

import java.util.ArrayList;

public final class ImageClickListener implements View.OnClickListener {
    public final Object host;
    public final int action;
    public final Object data;

    public ImageClickListener(Object obj, int i, Object obj2) {
        this.action = i;
        this.host = obj;
        this.data = obj2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                // Action 0 hands the item to the adapter's item listener.
                InstructionListActivity.InstructionItem item = (InstructionListActivity.InstructionItem) this.data;
                ((InstructionListActivity.InstructionAdapter) this.host).listener.onItemSelected(item);
                return;
            case 1:
                ((Dialog) this.data).dismiss();
                // The dialog in data has just been dismissed; the activity then picks its next
                // screen by equipment kind.
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) this.host;
                connectDeviceActivity.navigateByEquipmentKind();
                return;
            case 2:
                ItemViewHolder3 itemViewHolder3 = (ItemViewHolder3) this.host;
                // isYueyueChat selects YueyueChatActivity, and anything else selects
                // FriendListActivity. Both start from the adapter's activity, which must be a
                // ConversationListActivity.
                boolean z = ((ConversationItem) this.data).isYueyueChat;
                MultiTypeAdapter multiTypeAdapter = itemViewHolder3.adapter;
                if (z) {
                    ((ConversationListActivity) multiTypeAdapter.activity).startActivity(new Intent((ConversationListActivity) multiTypeAdapter.activity, YueyueChatActivity.class));
                    return;
                } else {
                    ((ConversationListActivity) multiTypeAdapter.activity).startActivity(new Intent((ConversationListActivity) multiTypeAdapter.activity, FriendListActivity.class));
                    return;
                }
            case 3:
                ((Dialog) this.data).dismiss();
                // host must be a DeviceActivity; as in action 1, the dialog closes before the
                // device screen opens.
                DeviceActivity deviceActivity = (DeviceActivity) this.host;
                deviceActivity.openDeviceScreen();
                return;
            case 4:
                // data is the String placed on the clipboard under a fixed label.
                ExpressTrackActivity expressTrackActivity = (ExpressTrackActivity) this.host;
                ((ClipboardManager) expressTrackActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("快递单号", (String) this.data));
                Toast.makeText(expressTrackActivity, "单号已复制", Toast.LENGTH_SHORT).show();
                return;
            case 5:
                ItemViewHolder itemViewHolder = (ItemViewHolder) this.host;
                HealthTestRecord healthTestRecord = (HealthTestRecord) this.data;
                // A record without AI advice does nothing, so only records that carry advice open
                // the diagnosis screen.
                if (healthTestRecord.getAiAdvice() == null || healthTestRecord.getAiAdvice().isEmpty()) {
                    return;
                }
                Context context = itemViewHolder.adapter.activity;
                App app = App.getInstance();
                // The key prefix depends on test type: type "combined" uses "combined:history:"
                // and any other type uses "history:". The record id follows, so combined and
                // single records get distinct keys.
                String sb = strings.LiveStatusMachine.builderOf("combined".equals(healthTestRecord.getTestType()) ? "combined:history:" : "history:")
                        .append(healthTestRecord.getId()).toString();
                // The activity is started with no extras, so everything it receives goes through
                // App; loading is set false because the stored advice is already present.
                app.setAiAdviceContentForKey(sb, healthTestRecord.getAiAdvice());
                app.setAiAdviceLoadingForKey(sb, false);
                app.setCurrentAiAdviceKey(sb);
                app.setCurrentAiAdviceReportJson(healthTestRecord.getReportJson());
                app.setCurrentAiAdviceTrendJson(healthTestRecord.getTrendJson());
                context.startActivity(new Intent(context, AiDiagnosisActivity.class));
                return;
            case 6:
                ItemViewHolder2 itemViewHolder2 = (ItemViewHolder2) this.host;
                HealthTestRecord healthTestRecord2 = (HealthTestRecord) this.data;
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(itemViewHolder2.itemView.getContext()).setTitle("确认删除");
                // Nothing is deleted here. The delete button hands the record to
                // DialogClickListener with action 1, and cancel has no listener.
                builder.setMessage("确定删除该条检测记录？");
                builder.setPositiveButton("删除", new DialogClickListener(itemViewHolder2, 1, healthTestRecord2));
                builder.setNegativeButton("取消", null);
                builder.show();
                return;
            case 7:
                // host and data go straight to the static playTopVideo helper, together with the
                // clicked view.
                ((InstructionListActivity) this.host).startTopVideo((String) this.data);
                return;
            // Action 8 dismisses the dialog, then posts MusicCreationTask action 3 to contentView
            // only when both contentView and currentTrack are set; otherwise the click just closes
            // the dialog.
            case 8:
                ((Dialog) this.data).dismiss();
                if (((MusicCreationActivity) this.host).contentView != null && ((MusicCreationActivity) this.host).currentTrack != null) {
                    ((MusicCreationActivity) this.host).contentView.post(new MusicCreationTask((MusicCreationActivity) this.host, 3));
                    return;
                }
                return;
            case 9:
                TextView textView = (TextView) this.data;
                // Marks the TextView in data as selected with a check label and a fixed color;
                // this case never changes any other view.
                textView.setText("✓ 已选择");
                textView.setTextColor(-15304705);
                return;
            case 10:
                ((ProductDetailActivity) this.host).selectStyle((String) this.data);
                return;
            // Action 11 dismisses host first and then runs the optional Runnable in data, so the
            // callback runs with the dialog already closed; null data is allowed.
            case 11:
                ((androidx.appcompat.app.AlertDialog) this.host).dismiss();
                Runnable runnable = (Runnable) this.data;
                if (runnable != null) {
                    runnable.run();
                    return;
                }
                return;
            case 12:
                RecorderActivity recorderActivity = (RecorderActivity) this.host;
                // reconnectScheduled is cleared first. Then the dialog in data closes,
                // DeviceSelectActivity opens with the flags shown, and this activity finishes.
                recorderActivity.reconnectScheduled = false;
                ((androidx.appcompat.app.AlertDialog) this.data).dismiss();
                Intent intent = new Intent(recorderActivity, DeviceSelectActivity.class);
                intent.addFlags(603979776);
                recorderActivity.startActivity(intent);
                recorderActivity.finish();
                return;
            case 13:
                int[] iArr = {R.id.reason_1, R.id.reason_2, R.id.reason_3, R.id.reason_4, R.id.reason_5};
                int i6 = 0;
                // Resets all five reason views to unselected, skipping ids that are not found. It
                // then marks the clicked view in data and stores its text as refundRemark, so only
                // the clicked reason stays selected.
                while (true) {
                    RefundApplyActivity refundApplyActivity = (RefundApplyActivity) this.host;
                    if (i6 < 5) {
                        TextView textView2 = (TextView) refundApplyActivity.findViewById(iArr[i6]);
                        if (textView2 != null) {
                            RefundApplyActivity.setSelectedStyle(textView2, false);
                        }
                        i6++;
                    } else {
                        refundApplyActivity.refundRemark = "";
                        TextView textView3 = (TextView) this.data;
                        RefundApplyActivity.setSelectedStyle(textView3, true);
                        ((RefundApplyActivity) this.host).refundRemark = textView3.getText().toString();
                        return;
                    }
                }
            case 14:
                String[] strArr = RobotMemoryActivity.categoryLabels;
                RobotMemoryActivity robotMemoryActivity = (RobotMemoryActivity) this.host;
                View inflate = LayoutInflater.from(robotMemoryActivity).inflate(R.layout.dialog_edit_memory, (ViewGroup) null);
                EditText editText = (EditText) inflate.findViewById(R.id.etEditContent);
                LinearLayout linearLayout = (LinearLayout) inflate.findViewById(R.id.llEditCategoryTabs);
                RobotMemory robotMemory = (RobotMemory) this.data;
                editText.setText(robotMemory.getContent());
                editText.setSelection(editText.getText().length());
                // A single-element array serves as a mutable holder for the chosen category and is
                // shared by every tab listener and the save listener; an empty category falls back
                // to a fixed label.
                String[] strArr2 = {TextUtils.isEmpty(robotMemory.getCategory()) ? "其他" : robotMemory.getCategory()};
                ArrayList arrayList = new ArrayList();
                // Builds exactly six tabs from the first six categoryLabels, so that array needs
                // at least six entries. Each tab is tagged with its label and collected in
                // arrayList for updateCategoryTabs.
                for (int i = 0; i < 6; i++) {
                    String str2 = strArr[i];
                    TextView textView4 = new TextView(robotMemoryActivity);
                    textView4.setText(str2);
                    textView4.setTextSize(12.0f);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-2, -2);
                    layoutParams.rightMargin = robotMemoryActivity.dpToPx(8);
                    textView4.setLayoutParams(layoutParams);
                    textView4.setPadding(robotMemoryActivity.dpToPx(12), robotMemoryActivity.dpToPx(7), robotMemoryActivity.dpToPx(12), robotMemoryActivity.dpToPx(7));
                    textView4.setOnClickListener(new ActionClickListener2(robotMemoryActivity, strArr2, str2, arrayList));
                    textView4.setTag(str2);
                    arrayList.add(textView4);
                    linearLayout.addView(textView4);
                }
                // Highlights the starting category once all tabs exist.
                robotMemoryActivity.updateCategoryTabs(strArr2[0], arrayList);
                AlertDialog create = new AlertDialog.Builder(robotMemoryActivity).setView(inflate).create();
                if (create.getWindow() != null) {
                    create.getWindow().setBackgroundDrawable(new ColorDrawable(-1));
                }
                // Cancel dismisses through DialogDismissListener2 with action 5; save receives the
                // editor, the dialog, the memory and the category holder.
                inflate.findViewById(R.id.btnEditCancel).setOnClickListener(new DialogDismissListener2(create, 5));
                inflate.findViewById(R.id.btnEditSave).setOnClickListener(new DialogClickListener3(robotMemoryActivity, editText, create, robotMemory, strArr2));
                create.show();
                return;
            // Action 15 removes the tag in data from customTags, clears the hint and redraws the
            // tag list.
            case 15:
                ((RobotSettingsActivity) this.host).customTags.remove((String) this.data);
                ((RobotSettingsActivity) this.host).showHint("");
                ((RobotSettingsActivity) this.host).refreshCustomTags();
                return;
            // Every action above 15 lands here. The AlertDialog in data closes and Bluetooth
            // settings open; if that start throws, general settings are tried instead, and a
            // second failure is only reported.
            default:
                ((AlertDialog) this.data).dismiss();
                try {
                    ((SimultaneousInterpretationActivity) this.host).startActivity(new Intent("android.settings.BLUETOOTH_SETTINGS"));
                    return;
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("打开蓝牙设置失败: "), "SimultaneousInterpretationActivity");
                    try {
                        ((SimultaneousInterpretationActivity) this.host).startActivity(new Intent("android.settings.SETTINGS"));
                        return;
                    } catch (Exception e2) {
                        com.baidu.mapapi.map.f_2.t(e2, new StringBuilder("打开系统设置也失败: "), "SimultaneousInterpretationActivity");
                        return;
                    }
                }
        }
    }
}
