/*
 * Receives speech-recognition events and name-extraction results for one transcript. It turns each
 * into work on the activity's UI thread or into an AI summary request. Partial, final, error,
 * status and playback-data events are each wrapped in a task object and posted with runOnUiThread,
 * so their handling runs on the UI thread whichever thread delivered them. When a name list
 * arrives in onResult2, every listed name found in the transcript is replaced by a neutral phrase,
 * and then the fixed summary prompt plus the masked text is sent through the activity's aiClient.
 * If name extraction fails, onError3 sends the same prompt with the unmasked transcript instead,
 * and both paths hand the reply to a CombinedResultCallback with mode 1.
 */
package com.pelverex.ai;

import android.util.Log;

import app.receiver.TaskRunnable;
import L4.ComponentHolder;
import sorting.SortComparator;
import com.pelverex.ai.service.StringCallback;
import com.pelverex.ai.service.VoiceResultListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

/* 录音识别回调：把识别事件转到界面线程执行，并在人名脱敏后请求 AI 生成录音摘要。 */
public final class SummaryCallback implements StringCallback, VoiceResultListener {
    /**
     * Host activity: it supplies runOnUiThread for every event and the aiClient and result target
     * for both summary requests.
     */
    public final CombinedResultActivity activity;
    // 待总结的转写原文
    public final String localResultText;

    public SummaryCallback(CombinedResultActivity activity, String localResultText) {
        this.activity = activity;
        this.localResultText = localResultText;
    }

    @Override
    public void onPartialText(String string) {
        // The task carries both the partial text and the full stored transcript.
        TaskRunnable runnable = new TaskRunnable(16, this,string,localResultText);
        activity.runOnUiThread(runnable);
    }

    @Override
    public void onFinalText(String string) {
        // Final, error and status events all use TranscriptionPollTask and differ only in the
        // third argument: 1 here, 0 for errors and 2 for status changes.
        TranscriptionPollTask pollTask = new TranscriptionPollTask(this,string,1);
        activity.runOnUiThread(pollTask);
    }

    @Override
    public void onRecognitionError(String string) {
        TranscriptionPollTask pollTask = new TranscriptionPollTask(this,string,0);
        activity.runOnUiThread(pollTask);
    }

    @Override
    public void onStatusChange(String string) {
        TranscriptionPollTask pollTask = new TranscriptionPollTask(this,string,2);
        activity.runOnUiThread(pollTask);
    }

    /**
     * Fallback path: the extraction error text goes only to the warning log, and the summary is
     * built from the raw transcript, so any names in it reach the AI request unmasked.
     */
    @Override
    public void onError3(String string) {
        // 只是为了回退用的
        LogHelper.AppLogger.warn("人名提取失败，退回未脱敏原文生成摘要: ",string,"CombinedResultActivity");
        String text = localResultText;
        Pattern tagPattern = CombinedResultActivity.speakerTagPattern;
        CombinedResultActivity host = activity;
        // Fixed instructions ask for four Markdown sections in a set order (summary, chapters,
        // speakers, memorable quotes) and forbid real names and role labels. The same text is
        // repeated in onResult2, so any edit must be made in both places.
        String prompt = "你是专业的录音内容总结助手。请阅读下面的录音转写原文，理解后按下面四个部分输出。\n"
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
        // The transcript goes after the prompt's closing header line. Mode 1 is the same as on the
        // masked path, so the reply is handled the same way whichever path produced it.
        host.aiClient.request(prompt.concat(text), new CombinedResultCallback(host, 1));
    }

    @Override
    public void onResultData(ComponentHolder playbackHolder) {
        // Playback data is forwarded unchanged to the UI thread inside a TaskRunnable2.
        TaskRunnable2 task = new TaskRunnable2(this,23,playbackHolder);
        activity.runOnUiThread(task);
    }

    /**
     * Receives the extracted names as a single delimited string and masks them in the transcript
     * before requesting the summary.
     */
    @Override
    public void onResult2(String string) {
        Pattern tagPattern = CombinedResultActivity.speakerTagPattern;
        CombinedResultActivity host = this.activity;
        // 人名脱敏：把提取到的人名在原文中替换为中性称呼
        String masked = localResultText;
        boolean empty = masked.isEmpty();
        int nameCount = 0;
        // Masking is skipped when either the transcript or the name string is empty, and masked
        // then stays identical to the original.
        if (!empty && !string.isEmpty()) {
            ArrayList names = new ArrayList<>();
            // The split accepts ASCII and full-width commas, the enumeration comma, both kinds of
            // semicolon, newline, carriage return and tab. Pieces shorter than two characters,
            // names absent from the text and repeats are dropped, so every replace below matches
            // something.
            for (String part : string.split("[,，、;；\\n\\r\\t]")) {
                String name = part.trim();
                if ((name.length() >= 2) && masked.contains(name) && !names.contains(name)) {
                    names.add(name);
                }
            }
            // Each replace runs on the output of the previous one, so the comparator's order
            // decides which of two overlapping names is replaced first. Every occurrence becomes
            // the neutral phrase meaning "a colleague".
            names.sort(new SortComparator(17));
            Iterator iterator = names.iterator();
            while (iterator.hasNext()) {
                masked = masked.replace((String) iterator.next(), "一位同事");
            }
        }
        // 只记数量、不记内容
        StringBuilder builder = new StringBuilder("人名预脱敏: 提取 ");

        // The logged count is computed apart from the mask list and counts every piece of two or
        // more characters, including repeats and names not in the text. Example: "ab, cd，ab, x"
        // gives 3, while the list holds at most ab and cd.
        if (!string.trim().isEmpty()) {
            int counted = 0;
            for (String piece : string.split("[,，、;；\\n\\r\\t]")) {
                if (piece.trim().length() >= 2) {
                    counted++;
                }
            }
            nameCount = counted;
        }
        // Only the count and the lengths before and after masking are logged. The replacement
        // phrase is four characters, so each occurrence of a two-character name adds two
        // characters.
        Log.i("CombinedResultActivity", builder.append(nameCount).append(" 个，原文 ").append(this.localResultText.length()).append(" → ").append(masked.length()).append(" 字").toString());
        // Same prompt as in onError3, but with the masked text appended instead of the original.
        String prompt = "你是专业的录音内容总结助手。请阅读下面的录音转写原文，理解后按下面四个部分输出。\n"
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
                + "待整理内容：\n" + masked;

        // Sent with mode 1, exactly as on the fallback path.
        host.aiClient.request(prompt, new CombinedResultCallback(host, 1));
    }

}
