/*
 * Turns clicks on the result screen's buttons into actions on a CombinedResultActivity. One
 * listener class serves many buttons, and the integer code given at construction picks the branch.
 * The actions are regenerating the mind map or summary through the activity's AI clients, play,
 * pause and stop of one MediaPlayer, switching tabs, copying and exporting text, a full-screen
 * transcript editor, and capturing the mind map image to save or share it. All state lives in
 * activity fields (busy flags, viewMode, mediaPlayer, editedTranscript, taskResult) that this code
 * reads and writes directly. Asynchronous results go to callback objects built with their own
 * codes. Wherever transcript text is needed, a non-empty editedTranscript takes priority over text
 * rebuilt from taskResult's segments.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.service.TransferState;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;
import java.util.regex.Pattern;

import platform.WindowApi30;
import L4.ComponentHolder;
import transcript.TranscriptResult;

/**
 * Every button that shares this class gets its own instance, and the stored code decides which
 * branch of onClick runs on each tap.
 */
public final class ResultActionListener implements View.OnClickListener {

    /**
     * Codes 0 to 18 each have a branch; any other value falls through to the default branch, which
     * prepares the mind map for sharing.
     */
    public final int action;
    /**
     * The listener keeps no state of its own; every flag, view and player it touches is a field of
     * this activity.
     */
    public final CombinedResultActivity activity;

    public ResultActionListener(CombinedResultActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        CombinedResultActivity activity = this.activity;
        switch (action) {
            case 0:
                // useWebViewMindmap acts as the in-flight guard for mind map regeneration: it is
                // set to true before the request goes out, so a second tap while a reply is
                // pending only shows a toast.
                if (activity.useWebViewMindmap) {
                    Toast.makeText(activity, "正在生成中，请稍候...", Toast.LENGTH_SHORT).show();
                    return;
                }
                ComponentHolder pb = activity.taskResult;
                if (pb == null) {
                    Toast.makeText(activity, "请先获取转写结果", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The flag is set and the button disabled before the source is built, so re-entry
                // is blocked at once; if the source turns out empty, lines below undo all three
                // changes and restore the "重新生成" label.
                activity.useWebViewMindmap = true;
                activity.copyAllButton.setEnabled(false);
                activity.copyAllButton.setText("生成中...");
                Toast.makeText(activity, "正在重新生成思维导图...", Toast.LENGTH_SHORT).show();
                // buildMindmapSource turns the task result into the text sent to the model; an
                // empty string means there is nothing to send.
                String regenSource = CombinedResultActivity.buildMindmapSource(pb);
                if (regenSource.isEmpty()) {
                    activity.useWebViewMindmap = false;
                    activity.copyAllButton.setEnabled(true);
                    activity.copyAllButton.setText("重新生成");
                    Toast.makeText(activity, "转写原文为空", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The system prompt demands a bare JSON array whose nodes each hold a Title string
                // and a Topic child array, at most four levels deep, with no names or roles;
                // whatever reads the reply depends on that shape, so edit the format and its
                // example together.
                String prompt = "你是一个专业的思维导图生成助手。请根据提供的会议/对话转写内容，生成一个层级清晰的思维导图。\n\n要求：\n1. 必须输出严格的 JSON 数组格式，每个元素包含 \"Title\" 和 \"Topic\" 两个字段\n2. \"Title\" 是节点标题（字符串），\"Topic\" 是子节点数组（可空数组 []）\n3. 层级结构：根节点 1-3 个 → 每个根节点下子节点 2-10 个 → 可再展开 1-2 层，总深度不超过 4 层\n4. 覆盖对话中的所有关键主题，不遗漏重要内容，节点标题简洁明确\n5. 只输出纯 JSON 数组，不要输出任何解释、前言、总结或 Markdown 代码块标记（不要输出 ```json 或 ```）\n\n输出格式示例：\n[{\"Title\":\"会议主题\",\"Topic\":[{\"Title\":\"议题一\",\"Topic\":[{\"Title\":\"要点A\",\"Topic\":[]},{\"Title\":\"要点B\",\"Topic\":[]}]},{\"Title\":\"议题二\",\"Topic\":[{\"Title\":\"决策事项\",\"Topic\":[]}]}]}]\n\n内容约束（优先级高于上面的示例）：\n6. 不要写出任何真实姓名。转写来自语音识别，姓名未必准确。发言者用原文已有的标注指代（形如\"说话人1\"）；被提到但没有发言的人用\"一位同事\"\"对方\"这类中性说法，不要推测关系\n7. 不要推断、标注或暗示任何人的身份、职务、角色（老板、领导、员工、客户、甲方等），原文里出现的这类词也一并去掉，节点用事项、主题或数据命名\n8. 只在原文明确标注了说话人时才做归属；不确定是谁说的就直接叙述内容\n9. 只替换姓名与身份词，不得因此省略其承担的事实、数据与结论\n\n仍然只输出纯 JSON 数组，不要输出任何解释、前言或 Markdown 代码块标记。";
                // Unlike the summary request in case 1, the instructions go as a separate system
                // prompt and the transcript as the message; the reply goes to
                // CombinedResultCallback with code 4.
                activity.chatClient.generateMindmap(prompt, regenSource, new CombinedResultCallback(activity, 4));
                return;

            case 1:
                // isRegenerating makes repeated taps silent no-ops until it is cleared.
                if (activity.isRegenerating) {
                    return;
                }
                activity.isRegenerating = true;
                activity.regenerateButton.setText("重新生成中...");
                activity.regenerateButton.setEnabled(false);
                String regenTranscript;
                // A user-edited transcript takes precedence, so changes saved in the editor of
                // case 12 feed the regenerated summary.
                if (activity.editedTranscript != null && !activity.editedTranscript.isEmpty()) {
                    regenTranscript = activity.editedTranscript;
                } else {
                    ComponentHolder regenPb = activity.taskResult;
                    // Both the holder and its segment list must exist; every early exit after the
                    // button was disabled calls resetRegenerateButton so the button is not left
                    // stuck in its busy state.
                    if (regenPb == null || (TranscriptResult) regenPb.secondary == null) {
                        Toast.makeText(activity, "暂无原文内容", Toast.LENGTH_SHORT).show();
                        activity.resetRegenerateButton();
                        return;
                    }
                    regenTranscript = CombinedResultActivity.buildTranscriptText(regenPb);
                }
                // Either source can still produce an empty string, which is rejected the same way
                // as a missing result.
                if (regenTranscript.isEmpty()) {
                    Toast.makeText(activity, "原文内容为空", Toast.LENGTH_SHORT).show();
                    activity.resetRegenerateButton();
                    return;
                }
                Toast.makeText(activity, "正在重新生成摘要...", Toast.LENGTH_SHORT).show();
                // Marking isFormattingSummary before the request means the summary tab (case 9)
                // sees generation in progress and does not start a second one; the old error is
                // cleared so it is not shown over the new attempt.
                activity.isFormattingSummary = true;
                activity.summaryError = null;
                // The prefix fixes four Markdown sections with exact headings and order, describes
                // the transcript line format as "[start time] 说话人N: content", bans real names and
                // roles, and ends with the "待整理内容：" label after which the transcript is appended.
                String regenPromptPrefix = "你是专业的录音内容总结助手。请阅读下面的录音转写原文，理解后按下面四个部分输出。\n"
                        + "原文每行的格式是「[起始时间] 说话人N: 内容」；行首没有时间标注或没有说话人标注的，\n"
                        + "说明该项信息不可靠。\n\n"
                        + "【必须输出的四个部分】标题原样使用，顺序不能变、名称不能改，四个部分都要有内容：\n"
                        + "## 总结\n"
                        + "对整段录音的完整总结。内容长就要分段，段与段之间必须空一行。\n"
                        + "注意：只换行不空行不算分段 —— 客户端会把它读成一整段，长内容糊成一大片。\n"
                        + "结构由你根据内容自行决定，该分点时用分点，该分段时用分段。\n"
                        + "## 智能章节\n"
                        + "按时间顺序把整段录音切成若干章节，每条一行，形如「- [时间] 章节标题」。\n"
                        + "时间只能取自原文行首的标注，不要自己估算或编造；原文没有时间标注时不要写时间，\n"
                        + "只写「- 章节标题」。标题用一句话概括这一段在讲什么。章节数量按录音长短定，一般 3～10 条。\n"
                        + "## 关键角色\n"
                        + "列出录音中出现的主要说话人，每条一行，形如「- 说话人N：他在这场对话里说了什么、\n"
                        + "涉及哪些事实、数据或动作」。\n"
                        + "只写发言内容本身，不要写任何职务、身份或角色定位（见下面第 7 条）；\n"
                        + "原文如果没有说话人标注，这一部分就写「原文未标注说话人」。\n"
                        + "## 金句时刻\n"
                        + "挑出这段录音里有感染力的话 —— 不是数据、不是工作汇报、不是流程说明，\n"
                        + "只挑这两类：① 号召型：鼓励、倡议、表态、对未来的期许；② 感悟型：个人的体会、\n"
                        + "领悟、打比方、经验之谈。\n"
                        + "每条用 > 引用，每条单独成段，两条之间空一行（让人一眼看得出是分开的几条）。\n"
                        + "每条不超过 30 个字——必须是一句话或一个短句，绝不能摘整段长发言。\n"
                        + "原话本身是长篇讲述时，只从里面截取最有力量的那一小句；\n"
                        + "只做截取、不得改动用词，也不要为了凑长度把前后几段并进来。\n"
                        + "每条引文的下一行（同样以 > 开头）写「——说话人N」标出是谁说的；\n"
                        + "原文没有说话人标注就省略这一行。\n"
                        + "数量由内容决定：可能好几条，也可能只有一条；这类话本来就不多，\n"
                        + "实录里一句都没有也正常，那就这一节只写「暂无」——不要为了凑数把数据陈述塞进来。\n"
                        + "必须是原文里真实出现的原话，不得改字、不得润色、不得把几处拼在一起。\n\n"
                        + "要求：\n"
                        + "1. 直接输出总结正文，不要任何前言、寒暄或\"以下是对录音的总结\"之类的引导语\n"
                        + "2. 使用 Markdown 格式\n"
                        + "3. 严格依据原文，不要编造原文中没有的信息、数据或结论\n\n"
                        + "关于人名（这部分是硬要求）：\n"
                        + "4. 不要写出任何真实姓名。转写来自语音识别，姓名未必准确，写出来会误导读者\n"
                        + "5. 发言者一律用原文已有的标注指代（形如\"说话人1\"\"说话人2\"，或以\"【说话人1】\"开头的段落）。\n"
                        + "   原文没有任何说话人标注时，用\"有人\"\"一位同事\"这类中性说法，不要自行猜测是谁在说\n"
                        + "6. 被提到但没有发言的人（例如\"我和某某确认过\"里的某某），同样不要写出姓名，\n"
                        + "   用\"一位同事\"\"对方\"这类中性说法；不要推测他和说话人是什么关系\n\n"
                        + "关于身份（这部分同样是硬要求）：\n"
                        + "7. 不要推断、标注或暗示任何人的身份、职务、角色（老板、领导、员工、同事、客户、甲方等），\n"
                        + "   原文里出现的这类词也一并去掉，只保留他做的事、说的话和对应的数据\n\n"
                        + "关于说话人归属：\n"
                        + "8. 只在原文明确标注了说话人时才做归属；不确定是谁说的就直接叙述内容，不要勉强安到某个人头上\n"
                        + "9. 若通篇只有同一个标注，说明是单一陈述者，直接叙述即可，不要反复写\"说话人1\"\n\n"
                        + "10. 只替换姓名与身份词，不得因此省略其承担的事实、数据、动作与结论\n"
                        + "11. 保留原文中的关键数据、结论与待办事项\n\n"
                        + "待整理内容：\n";
                // Prefix and transcript are sent as one message; CombinedResultCallback with code
                // 0 receives the reply.
                activity.aiClient.chat(regenPromptPrefix.concat(regenTranscript), new CombinedResultCallback(activity, 0));
                return;

            case 2:
                Pattern p = CombinedResultActivity.speakerTagPattern;
                // Action 2 only closes the activity.
                activity.finish();
                return;

            case 3:
                // Actions 3, 14 and 16 all end in the same shareRecording call.
                p = CombinedResultActivity.speakerTagPattern;
                activity.shareRecording();
                return;

            case 4:
                // Playback needs an audio file that exists on disk; a null or deleted file is
                // rejected before any player is made.
                if (activity.audioFile == null || !activity.audioFile.exists()) {
                    Toast.makeText(activity, "请先选择有效的MP3文件", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    // The first tap creates the player lazily and registers prepared, completion
                    // and error listeners; prepareAsync returns at once and this branch calls no
                    // start(), since MediaPlayer may only start after preparation, which is
                    // reported to PlayerPreparedListener.
                    if (activity.mediaPlayer == null) {
                        activity.mediaPlayer = new MediaPlayer();
                        try {
                            activity.mediaPlayer.setDataSource(activity.audioFile.getAbsolutePath());
                        } catch (Exception e) {
                            activity.mediaPlayer.release();
                            activity.mediaPlayer = null;
                            throw e;
                        }
                        activity.mediaPlayer.setOnPreparedListener(new PlayerPreparedListener(activity));
                        activity.mediaPlayer.setOnCompletionListener(new CombinedResultCompletionListener(activity, 0));
                        activity.mediaPlayer.setOnErrorListener(new MediaErrorListener(activity, 0));
                        activity.mediaPlayer.prepareAsync();
                    } else {
                        // An existing player (for example after a pause) resumes directly; play is
                        // disabled, pause and stop are enabled, and the progress updates and
                        // playback indicator restart.
                        activity.mediaPlayer.start();
                        activity.playButton.setEnabled(false);
                        activity.pauseButton.setEnabled(true);
                        activity.stopButton.setEnabled(true);
                        activity.postWorkerUpdate();
                        activity.postUiUpdate();
                    }
                } catch (Exception e) {
                    // Exceptions from creating, setting up or resuming the player appear only as a
                    // toast with the exception message.
                    Toast.makeText(activity, "播放失败: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                return;

            case 5:
                // Pause acts only while the player is actually playing; otherwise the tap changes
                // nothing, button states included.
                if (activity.mediaPlayer != null && activity.mediaPlayer.isPlaying()) {
                    activity.mediaPlayer.pause();
                    activity.playButton.setEnabled(true);
                    activity.pauseButton.setEnabled(false);
                    activity.cancelWorkerUpdate();
                    activity.cancelUiUpdate();
                }
                return;

            case 6:
                // Stop tears the player down completely rather than rewinding it; the field is set
                // to null so the next play tap builds a new player from the file.
                if (activity.mediaPlayer != null) {
                    try {
                        if (activity.mediaPlayer.isPlaying()) {
                            // stop() is called only while playing, and if isPlaying or stop throws
                            // IllegalStateException the player is still released in the catch.
                            activity.mediaPlayer.stop();
                        }
                        activity.mediaPlayer.release();
                    } catch (IllegalStateException e2) {
                        activity.mediaPlayer.release();
                    }
                    activity.mediaPlayer = null;
                    activity.playButton.setEnabled(true);
                    activity.pauseButton.setEnabled(false);
                    activity.stopButton.setEnabled(false);
                    activity.cancelWorkerUpdate();
                    activity.cancelUiUpdate();
                    // Seek bar and time label go back to zero, matching the discarded player.
                    activity.progressSeekBar.setProgress(0);
                    activity.currentTimeView.setText("00:00");
                }
                return;

            case 7:
                // A re-fetch needs a task id; pollCount goes back to 0 so the count starts over
                // for this request, and the progress bar is shown (0 is View.VISIBLE) while the
                // start button is disabled.
                if (activity.taskId != null && !activity.taskId.isEmpty()) {
                    activity.pollCount = 0;
                    activity.progressBar.setVisibility(View.VISIBLE);
                    activity.startButton.setEnabled(false);
                    activity.resultText.setText("正在获取转写和摘要结果...");
                    activity.statusText.setText("执行4.7功能：获取转写和摘要结果...");
                    activity.fetchTaskResult(activity.taskId);
                } else {
                    Toast.makeText(activity, "请先等待自动执行完成", Toast.LENGTH_SHORT).show();
                }
                return;

            case 8:
                // viewMode is stored before the null check, so the mode changes even when there is
                // no result yet; 1 is transcript, 2 summary, 3 mind map, and case 11 depends on
                // mode 2.
                activity.viewMode = 1;
                if (activity.taskResult == null) {
                    Toast.makeText(activity, "请先获取结果", Toast.LENGTH_SHORT).show();
                } else {
                    activity.updateTabVisibility();
                    activity.showTranscriptView();
                }
                return;

            case 9:
                activity.viewMode = 2;
                if (activity.taskResult == null) {
                    Toast.makeText(activity, "请先获取结果", Toast.LENGTH_SHORT).show();
                } else {
                    activity.updateTabVisibility();
                    // Generation starts only when no summary text exists and none is formatting or
                    // pending. Example: the first visit with nothing generated calls
                    // startSummaryGeneration; a second tap while isFormattingSummary is true
                    // starts nothing and only shows the view.
                    boolean summaryMissing = activity.taskResult != null && activity.formattedSummaryMarkdown == null && !activity.isFormattingSummary && !activity.isTranscriptPending;
                    if (summaryMissing) {
                        // If hasPendingSummary reports a pending summary, only the formatting flag
                        // is set and no new generation is started.
                        if (activity.hasPendingFormattedSummary()) {
                            activity.isFormattingSummary = true;
                        } else {
                            activity.startSummaryGeneration(activity.taskResult);
                        }
                    }
                    activity.showSummaryView();
                }
                return;

            case 10:
                activity.viewMode = 3;
                if (activity.taskResult == null) {
                    Toast.makeText(activity, "请先获取结果", Toast.LENGTH_SHORT).show();
                } else {
                    activity.updateTabVisibility();
                    activity.showMindmapView();
                }
                return;

            case 11:
                // resultText also carries other content, such as the status text written in case
                // 7, so copying is allowed only in summary mode.
                if (activity.viewMode != 2) {
                    Toast.makeText(activity, "请先切换到摘要页", Toast.LENGTH_SHORT).show();
                    return;
                }
                String summaryCopy = activity.resultText != null ? activity.resultText.getText().toString().trim() : "";
                // Empty text and the two placeholder texts, the exact "暂无摘要结果" or anything
                // starting with "小跃正在整理摘要", count as no summary.
                if (summaryCopy.isEmpty() || "暂无摘要结果".equals(summaryCopy) || summaryCopy.startsWith("小跃正在整理摘要")) {
                    Toast.makeText(activity, "暂无可复制的摘要", Toast.LENGTH_SHORT).show();
                    return;
                }
                // "clipboard" is the Context.CLIPBOARD_SERVICE name; a null manager gives a
                // failure toast instead of a crash.
                ClipboardManager clipboardSummary = (ClipboardManager) activity.getSystemService("clipboard");
                if (clipboardSummary == null) {
                    Toast.makeText(activity, "复制失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    clipboardSummary.setPrimaryClip(ClipData.newPlainText("AI摘要", summaryCopy));
                    Toast.makeText(activity, "摘要已复制", Toast.LENGTH_SHORT).show();
                    return;
                }

            case 12:
                String editSrc;
                // The editor starts from the saved edit if there is one. Otherwise it rebuilds
                // text grouped by speaker: a 【说话人X】 header at each change of speaker, a blank line
                // before every header except the first, each segment indented two spaces, and "未知"
                // for a null name. Example: (1,"hi"),(1,"ok"),(2,"yes") gives "【说话人1】\n  hi\n
                // ok\n\n【说话人2】\n  yes".
                if (activity.editedTranscript != null && !activity.editedTranscript.isEmpty()) {
                    editSrc = activity.editedTranscript;
                } else {
                    StringBuilder editSb = new StringBuilder();
                    ComponentHolder editPb = activity.taskResult;
                    if (editPb == null || (TranscriptResult) editPb.secondary == null) {
                        Toast.makeText(activity, "暂无原文内容", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String editLastSpeaker = null;
                    for (TransferState s : (ArrayList<TransferState>) ((TranscriptResult) editPb.secondary).sentences) {
                        String sp = s.name != null ? s.name : "未知";
                        if (!sp.equals(editLastSpeaker)) {
                            if (editLastSpeaker != null) editSb.append("\n");
                            editSb.append("【说话人").append(sp).append("】\n");
                            editLastSpeaker = sp;
                        }
                        editSb.append("  ").append(s.path).append("\n");
                    }
                    // trim drops the newline left after the last segment.
                    editSrc = editSb.toString().trim();
                }
                // A full-screen no-title theme plus FLAG_FULLSCREEN and a MATCH_PARENT layout make
                // the dialog cover the whole screen on a white background.
                Dialog editDialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
                Window w = editDialog.getWindow();
                if (w != null) {
                    w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                               WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                    w.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
                    // From API 30 the fullscreen layout goes through WindowApi30; older releases
                    // use the system UI visibility flags so content is laid out behind the status
                    // bar.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        WindowApi30.layoutFullscreen(w);
                    } else {
                        w.getDecorView().setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    }
                }
                LinearLayout editLayout = new LinearLayout(activity);
                editLayout.setOrientation(LinearLayout.VERTICAL);
                editLayout.setBackgroundColor(Color.WHITE);

                // Toolbar 兼容沉浸式
                LinearLayout editToolbar = new LinearLayout(activity);
                editToolbar.setOrientation(LinearLayout.HORIZONTAL);
                editToolbar.setGravity(android.view.Gravity.CENTER_VERTICAL);
                editToolbar.setBackgroundColor(activity.getColor(R.color.thumbnail_placeholder));
                // Because content is drawn behind the status bar, the toolbar's top padding is the
                // platform status_bar_height dimen; if that lookup yields 0, 24dp is used instead.
                int statusH = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = statusH > 0 ? activity.getResources().getDimensionPixelSize(statusH) : 0;
                editToolbar.setPadding(activity.dpToPx(16), statusBarHeight > 0 ? statusBarHeight : activity.dpToPx(24), activity.dpToPx(16), activity.dpToPx(12));

                TextView cancelText = new TextView(activity);
                cancelText.setText("取消");
                cancelText.setTextColor(activity.getColor(R.color.tab_active_text));
                cancelText.setTextSize(16);
                cancelText.setPadding(0, 0, activity.dpToPx(16), 0);
                // Cancel receives only the dialog and not the EditText, so it has no access to the
                // edited text.
                cancelText.setOnClickListener(new DismissClickListener(editDialog, 0));

                TextView editTitle = new TextView(activity);
                editTitle.setText("编辑转写原文");
                editTitle.setTextColor(activity.getColor(R.color.person_item_text));
                editTitle.setTextSize(18);
                editTitle.setGravity(android.view.Gravity.CENTER);
                // Zero width with weight 1 lets the title take all the space left between the
                // cancel and save labels.
                editTitle.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

                TextView saveText = new TextView(activity);
                saveText.setText("保存");
                saveText.setTextColor(activity.getColor(R.color.brand_accent));
                saveText.setTextSize(16);
                saveText.setPadding(activity.dpToPx(16), 0, 0, 0);

                editToolbar.addView(cancelText);
                editToolbar.addView(editTitle);
                editToolbar.addView(saveText);
                editLayout.addView(editToolbar);

                ScrollView editScroll = new ScrollView(activity);
                // fillViewport keeps a short text filling the area, and height 0 with weight 1
                // makes the scroll view take the space between the toolbar and the hint.
                editScroll.setFillViewport(true);
                editScroll.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                final EditText editText = new EditText(activity);
                editText.setText(editSrc);
                editText.setTextColor(activity.getColor(R.color.person_item_text));
                editText.setTextSize(14);
                editText.setBackgroundColor(Color.WHITE);
                editText.setPadding(activity.dpToPx(16), activity.dpToPx(12), activity.dpToPx(16), activity.dpToPx(12));
                editText.setGravity(android.view.Gravity.TOP | android.view.Gravity.START);
                editText.setLineSpacing(activity.dpToPx(2), 1.0f);
                editText.setHorizontallyScrolling(false);
                // The input is multi-line and wraps rather than scrolling sideways, so long
                // transcript lines stay readable inside the vertical ScrollView.
                editText.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                editText.setNestedScrollingEnabled(false);
                // The EditText starts without touch-mode focus and with nested scrolling off, so
                // its touch handling is decided by EditTextTouchListener.
                editText.setFocusableInTouchMode(false);
                // One-element arrays act as mutable holders that the touch listener can update,
                // since a final local cannot itself be reassigned.
                final float[] touchDownX = {0};
                final float[] touchDownY = {0};
                editText.setOnTouchListener(new EditTextTouchListener(touchDownX, touchDownY, editText));
                editScroll.addView(editText, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                editLayout.addView(editScroll);

                // Save gets the activity, the EditText and the dialog, the pieces needed to take
                // the edited text back to the activity.
                saveText.setOnClickListener(new SaveClickListener(1, activity, editText, editDialog));

                // The hint is added after the scroll view, so it sits pinned below the text area.
                TextView editHint = new TextView(activity);
                editHint.setText("提示：可以自由编辑原文内容，支持【说话人X】标签分段，保存后生效。");
                editHint.setTextColor(activity.getColor(R.color.word_saved_text));
                editHint.setTextSize(11);
                editHint.setPadding(activity.dpToPx(16), activity.dpToPx(8), activity.dpToPx(16), activity.dpToPx(8));
                editLayout.addView(editHint);

                editDialog.setContentView(editLayout);
                editDialog.show();
                return;

            case 13:
                // Edit mode toggles on each tap, and the toggle control and transcript view are
                // refreshed to match.
                activity.isEditMode = !activity.isEditMode;
                activity.updateEditToggle();
                activity.showTranscriptView();
                return;

            case 14:
                p = CombinedResultActivity.speakerTagPattern;
                activity.shareRecording();
                return;

            case 15:
                String fullText;
                // The exported transcript uses a different format from the editor: for each
                // segment a line of start time, " - ", the segment's elapsed field and a space
                // plus speaker label, then the trimmed text; a blank line separates changes of
                // speaker.
                if (activity.editedTranscript != null && !activity.editedTranscript.isEmpty()) {
                    fullText = activity.editedTranscript;
                } else {
                    ComponentHolder transferPb = activity.taskResult;
                    if (transferPb != null
                            && (TranscriptResult) transferPb.secondary != null
                            && ((TranscriptResult) transferPb.secondary).sentences != null
                            && !((TranscriptResult) transferPb.secondary).sentences.isEmpty()) {
                        StringBuilder fullBuilder = new StringBuilder();
                        String fullLastSpeaker = null;
                        for (TransferState segment : (ArrayList<TransferState>) ((TranscriptResult) activity.taskResult.secondary).sentences) {
                            // Segments with null or blank text are skipped entirely, timing line
                            // included, and do not update the last speaker.
                            if (segment.path != null && !segment.path.trim().isEmpty()) {
                                // speakerLabel may return an empty string; then the timing line
                                // gets no speaker, and the empty label still counts as a speaker
                                // for the change test.
                                String speaker = AppUtils.formatSpeakerName(segment.name);
                                if (fullLastSpeaker != null && !speaker.equals(fullLastSpeaker)) {
                                    fullBuilder.append('\n');
                                }
                                fullBuilder.append(CombinedResultActivity.formatMillis((int) segment.startTime));
                                fullBuilder.append(" - ");
                                fullBuilder.append(CombinedResultActivity.formatMillis((int) segment.elapsed));
                                if (!speaker.isEmpty()) {
                                    fullBuilder.append(' ').append(speaker);
                                }
                                fullBuilder.append('\n');
                                fullBuilder.append(segment.path.trim()).append('\n');
                                fullLastSpeaker = speaker;
                            }
                        }
                        fullText = fullBuilder.toString().trim();
                    } else {
                        // With no segments the text is empty, but saveTextFile is still called
                        // with it.
                        fullText = "";
                    }
                }
                // The file name joins a fixed prefix with timestampForFileName.
                activity.saveTextFile(fullText, "转写原文_" + CombinedResultActivity.timestampForFileName());
                return;

            case 16:
                p = CombinedResultActivity.speakerTagPattern;
                activity.shareRecording();
                return;

            case 17:
                // A non-empty summary is exported as is. Otherwise a placeholder says whether a
                // summary is still being produced (formatting or pending) or does not exist.
                String markdownSource = activity.formattedSummaryMarkdown != null && !activity.formattedSummaryMarkdown.isEmpty()
                        ? activity.formattedSummaryMarkdown
                        : activity.isFormattingSummary || activity.hasPendingFormattedSummary()
                                ? "（摘要正在生成中，请稍后在应用内查看）"
                                : "（暂无摘要）";
                String summaryText = activity.withTitleHeading(markdownSource);
                String plainSummary = "";
                if (!TextUtils.isEmpty(summaryText)) {
                    // CRLF and lone CR become LF first; split with limit -1 keeps trailing empty
                    // strings, so blank lines and paragraph breaks survive.
                    String[] lines = summaryText
                            .replace("\r\n", "\n")
                            .replace('\r', '\n')
                            .split("\n", -1);
                    StringBuilder plainBuilder = new StringBuilder(summaryText.length());
                    for (String line : lines) {
                        String content = line.trim();
                        if (content.isEmpty()) {
                            plainBuilder.append('\n');
                            continue;
                        }
                        // Leading '#' signs count as a heading only when there are 1 to 6 of them
                        // followed by a space. Example: "## 总结" has level 2 and a space at index
                        // 2, so it becomes "总结"; "#tag" and seven hashes are left as they are.
                        int level = 0;
                        while (level < content.length() && content.charAt(level) == '#') {
                            level++;
                        }
                        if (level >= 1 && level <= 6 && level < content.length() && content.charAt(level) == ' ') {
                            content = content.substring(level + 1).trim();
                        }
                        // A list marker "-", "*" or "+" followed by a space becomes a "· " bullet;
                        // this runs after heading removal, on the trimmed line.
                        if (content.length() > 1
                                && (content.charAt(0) == '-' || content.charAt(0) == '*' || content.charAt(0) == '+')
                                && content.charAt(1) == ' ') {
                            content = "· " + content.substring(2).trim();
                        }
                        // Bold (** and __) and inline code backticks are unwrapped with non-greedy
                        // matches, so "**a** and **b**" becomes "a and b" instead of one span;
                        // other Markdown such as "> " quotes is kept.
                        content = content
                                .replaceAll("\\*\\*(.+?)\\*\\*", "$1")
                                .replaceAll("__(.+?)__", "$1")
                                .replaceAll("`([^`]+?)`", "$1");
                        plainBuilder.append(content).append('\n');
                    }
                    // Runs of three or more newlines shrink to one blank line, so stripped
                    // Markdown leaves no large gaps.
                    plainSummary = plainBuilder.toString()
                            .replaceAll("\n{3,}", "\n\n")
                            .trim();
                }
                activity.saveTextFile(plainSummary, "摘要_" + CombinedResultActivity.timestampForFileName());
                return;

            case 18:
                p = CombinedResultActivity.speakerTagPattern;
                // Debounce: a tap is ignored while a capture is running or within 2000 ms of the
                // last accepted tap. Example: accepted at 10000 ms, a tap at 11500 ms is dropped;
                // lastClickTime changes only on accepted taps.
                if (activity.isLoadingTask || System.currentTimeMillis() - activity.lastClickTime < 2000L) {
                    return;
                }
                if (activity.mindmapWebView == null || activity.mindmapJson == null || activity.mindmapJson.isEmpty()) {
                    Toast.makeText(activity, "思维导图暂无内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Nothing in this method clears isLoadingTask, so until something else clears it
                // every later tap of this branch and the default branch stops at the guard.
                activity.isLoadingTask = true;
                activity.lastClickTime = System.currentTimeMillis();
                if (activity.exportTextButton != null) activity.exportTextButton.setEnabled(false);
                if (activity.exportMarkdownButton != null) activity.exportMarkdownButton.setEnabled(false);
                if (activity.copyAllButton != null) activity.copyAllButton.setEnabled(false);
                activity.showHint("正在保存到相册...");
                // ImageResultCallback code 0 handles saving to the gallery; the share branch uses
                // code 1.
                final ImageResultCallback saveCallback = new ImageResultCallback(activity, 0);
                // A width above zero means the WebView has been laid out and can be captured;
                // otherwise the callback gets null at once, so both paths end in the same
                // callback. Saving passes 2.5f, sharing passes 5.0f.
                if (activity.mindmapWebView != null && activity.mindmapWebView.getWidth() > 0) {
                    activity.captureMindmapWhenReady(2.5f, saveCallback, 0);
                } else {
                    saveCallback.onBitmapReady(null);
                }
                return;

            default:
                // Every code not matched above lands here: the same guards and button locking as
                // action 18, but the capture goes to the share callback.
                p = CombinedResultActivity.speakerTagPattern;
                if (activity.isLoadingTask || System.currentTimeMillis() - activity.lastClickTime < 2000L) {
                    return;
                }
                if (activity.mindmapWebView == null || activity.mindmapJson == null || activity.mindmapJson.isEmpty()) {
                    Toast.makeText(activity, "思维导图暂无内容", Toast.LENGTH_SHORT).show();
                    return;
                }
                activity.isLoadingTask = true;
                activity.lastClickTime = System.currentTimeMillis();
                if (activity.exportTextButton != null) activity.exportTextButton.setEnabled(false);
                if (activity.exportMarkdownButton != null) activity.exportMarkdownButton.setEnabled(false);
                if (activity.copyAllButton != null) activity.copyAllButton.setEnabled(false);
                // The hint text is the only feedback until the callback runs, since the export and
                // copy buttons stay disabled in the meantime.
                activity.showHint("正在准备分享...");
                final ImageResultCallback shareCallback = new ImageResultCallback(activity, 1);
                if (activity.mindmapWebView != null && activity.mindmapWebView.getWidth() > 0) {
                    activity.captureMindmapWhenReady(5.0f, shareCallback, 0);
                } else {
                    shareCallback.onBitmapReady(null);
                }
        }
    }

}
