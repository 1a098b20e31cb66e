/*
 * Holds the fixed script for the match interview: six questions, each pairing a spoken line with
 * an AI prompt that asks for a JSON tags array, plus the single-choice values and a map from
 * casual interest words to categories. The static blocks run top to bottom. Questions are built
 * first, then tagNames and the keyword map are filled. The last block validates every question, so
 * any bad entry fails class initialization before a caller can read the table.
 */
package com.pelverex.ai.util;

import android.util.Log;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import common.AppLogger;

/**
 * 匹配访谈的「问题表」。
 * <p>
 * 每道题有两段文字：</p>
 * <ul>
 *   <li><b>口播稿</b> —— 用户实际听到的访谈句；</li>
 *   <li><b>提示词</b> —— 交给 AI 抽标签的说明。</li>
 * </ul>
 * <p>
 * {@link #tagNames} 是所有单选题的取值，{@link #keywordCategories} 把兴趣的口语说法归到统一分类。
 * 类加载时会校验提示词结尾和单选题取值个数，不合格直接抛异常。
 */
public abstract class MatchInterviewPrompts {

    /**
     * 拼出单选题的提示词：题干、逐行列出的取值，以及用 exampleZh 作示例的输出格式，
     * 结尾固定为「待整理内容：」。
     */
    public static String buildPrompt(String questionZh, String exampleZh, String[] options) {
        StringBuilder sb = AppLogger.startPrompt(
                "你在帮用户录入他的社交匹配标签。用户在回答这个问题：「", questionZh,
                "」\n请把他这句话归到下面这些值里的**一个**：\n");
        // Each option becomes one "- value" line in array order, so the model sees exactly the
        // values stored with the question.
        for (String opt : options) sb.append("- ").append(opt).append("\n");
        // exampleZh is spliced between the quotes of the tags array, and every caller passes one
        // of its own options; for example, "姐妹" yields {"tags":["姐妹"]}.
        return AppLogger.finishPrompt(sb,
                "如果他说的意思不属于任何一个（答非所问、没听清、或者他在说别的事），tags 给空数组，不要硬套一个最接近的。\n要求：只输出 JSON，不要输出任何解释、前言或代码块标记（不要输出 ```json 或 ```）\n输出格式示例：{\"tags\":[\"",
                exampleZh, "\"]}\n\n待整理内容：\n");
    }

    /** 兴趣关键词 → 分类 的映射表。 */
    public static final LinkedHashMap<String, String> keywordCategories = new LinkedHashMap<>();

    /**
     * Questions are asked in array order. City and hobby pass null options, so they are free-text,
     * and only hobby passes true as the last constructor argument.
     */
    public static final CacheItem[] questions;

    static {
        // Each option array goes to both buildPrompt and the CacheItem, so the values listed in a
        // prompt always match the stored choices.
        String[] OPT_GENDER = {"兄弟", "姐妹"};
        String[] OPT_IDENTITY = {"打工", "创业", "学生"};
        String[] OPT_FOCUS = {"搞钱", "生活"};
        String[] OPT_LEAN = {"爱美", "爱运动"};
        questions = new CacheItem[]{
            new CacheItem(
                "gender", "性别",
                "先录个基础称呼。平时大家更习惯喊你兄弟，还是姐妹呀？",
                buildPrompt(
                    "先录个基础称呼～平时大家更习惯喊你兄弟还是姐妹呀？",
                    "姐妹",
                    OPT_GENDER),
                OPT_GENDER, false),
            new CacheItem(
                "city", "常驻",
                "当前定位校准中。现在常驻哪个城市搬砖、生活呀？",
                "你在帮用户录入他的社交匹配标签。用户在回答这个问题：「当前定位校准中～现在常驻哪个城市搬砖/生活呀？」\n"
                + "请抽出他常驻的城市，**去掉「市」「省」「自治区」这类行政区后缀，只留城市本身**（「上海市」→「上海」，「广东省深圳市」→「深圳」，「杭州市余杭区」→「杭州」）。\n"
                + "听不出明确城市就给空数组，不要猜、不要编造。\n"
                + "要求：只输出 JSON，不要输出任何解释、前言或代码块标记（不要输出 ```json 或 ```）\n"
                + "输出格式示例：{\"tags\":[\"上海\"]}\n\n待整理内容：\n",
                null, false),
            new CacheItem(
                "identity", "身份",
                "日常身份录入。你现在主打什么身份？是打工搬砖、自己当老板，还是读书进修状态呀？",
                buildPrompt(
                    "日常身份录入～你现在主打什么身份？是打工搬砖、自己当老板，还是读书进修状态呀？",
                    "打工",
                    OPT_IDENTITY),
                OPT_IDENTITY, false),
            new CacheItem(
                "focus", "重心",
                "日常重心扫描。一天里大部分时间，你基本都在忙工作搞钱，还是忙生活享乐呀？",
                buildPrompt(
                    "日常重心扫描～一天里大部分时间，你基本都在忙工作搞钱，还是忙生活享乐呀？",
                    "搞钱",
                    OPT_FOCUS),
                OPT_FOCUS, false),
            new CacheItem(
                "lean", "倾向",
                "生活属性二选一校准。平时空下来，你更爱捣鼓颜值穿搭这类变美的事，还是泡在运动场出汗呀？",
                buildPrompt(
                    "生活属性二选一校准～平时空下来，你更爱捣鼓颜值穿搭这类变美的事，还是泡在运动场出汗呀？",
                    "爱运动",
                    OPT_LEAN),
                OPT_LEAN, false),
            new CacheItem(
                "hobby", "兴趣",
                "偏好细节入库。常玩的运动、爱捣鼓的穿搭护肤、或者关注的方向，随便说，我一次录进去。",
                "你在帮用户录入他的社交匹配标签。用户在回答这个问题：「偏好细节入库～常玩的运动、爱捣鼓的穿搭护肤、或者关注的方向，随便说，我一次录进去～」\n"
                + "请抽出他提到的**具体兴趣**，0-3 个，每个不超过 12 个字。\n"
                + "尽量用常见说法（比如「健身」「摄影」「旅行」「咖啡」「电影」「游戏」），别用太长太个人的表述。\n"
                + "他只说了一样就给一样，没说清楚就给空数组，**不要凑数、不要编造**。\n"
                + "要求：只输出 JSON，不要输出任何解释、前言或代码块标记（不要输出 ```json 或 ```）\n"
                + "输出格式示例：{\"tags\":[\"健身\",\"摄影\"]}\n\n待整理内容：\n",
                null, true)
        };
    }

    /** 单选题的全部取值。 */
    public static final List tagNames;

    static {
        // Repeats the four option arrays in question order, nine values in all; the unmodifiable
        // wrapper makes add and set throw UnsupportedOperationException.
        tagNames = Collections.unmodifiableList(Arrays.asList(new String[]{"兄弟", "姐妹", "打工",
                "创业", "学生", "搞钱", "生活", "爱美", "爱运动"}));
    }

    public static void mapKeywords(String category, String... words) {
        // put overwrites, so a word registered under two categories keeps the later one. A
        // category name is a key only if it is also listed among the words.
        for (String w : words) keywordCategories.put(w, category);
    }

    // 兴趣的口语说法 → 统一分类
    static {
        mapKeywords("旅行", "旅游", "出游", "出去玩", "自驾", "环游", "旅拍", "背包");
        mapKeywords("美食", "吃货", "探店", "下馆子", "做饭", "料理", "火锅", "甜品", "烘焙", "小吃");
        mapKeywords("音乐", "听歌", "唱歌", "乐器", "吉他", "钢琴", "摇滚", "民谣", "说唱", "演唱会", "livehouse");
        mapKeywords("运动", "打球", "篮球", "足球", "羽毛球", "网球", "乒乓", "游泳", "跑步", "骑行", "滑雪", "攀岩", "滑板");
        mapKeywords("摄影", "拍照", "相机", "出片", "拍片", "修图", "胶片", "扫街");
        mapKeywords("阅读", "看书", "小说", "文学", "读书会", "kindle");
        mapKeywords("电影", "看电影", "观影", "影迷", "追剧", "电影院", "美剧", "日剧", "纪录片");
        mapKeywords("游戏", "打游戏", "电竞", "主机", "手游", "王者", "原神", "steam", "switch");
        mapKeywords("健身", "撸铁", "举铁", "增肌", "减脂", "力量训练", "健身房", "瑜伽", "普拉提");
        mapKeywords("宠物", "撸猫", "养猫", "撸狗", "养狗", "猫", "狗", "铲屎", "仓鼠");
        mapKeywords("职场", "工作", "上班", "副业", "跳槽", "升职", "同事", "行业");
        mapKeywords("科技", "数码", "编程", "代码", "极客", "硬件", "人工智能", "机器人");
        mapKeywords("时尚", "穿搭", "衣服", "护肤", "美妆", "化妆", "发型", "颜值", "香水", "买买买");
        mapKeywords("户外", "爬山", "徒步", "露营", "野营", "登山", "越野", "钓鱼", "溯溪");
        mapKeywords("咖啡书吧", "咖啡", "咖啡馆", "书店", "书吧", "手冲", "拿铁", "奶茶");
    }

    /**
     * 启动期校验：提示词不以「待整理内容：」结尾，或单选题取值不足两个，
     * 都会当场抛 IllegalStateException；随后把每道题的口播稿交给 {@link AppUtils}。
     */
    static {
        for (CacheItem q : questions) {
            // A null prompt also fails. The two hand-written prompts, which skip buildPrompt, are
            // checked the same way.
            if (q.prompt == null || !q.prompt.endsWith("待整理内容：\n")) {
                throw new IllegalStateException("提示词必须以字面量「待整理内容：」结尾，否则 system/user 切不开: " + q.key);
            }
            // Null options (free-text) and multi-select entries are exempt, so only single-choice
            // questions need two or more values; the four here have two or three.
            if (q.options != null && !q.multiSelect && q.options.length < 2) {
                throw new IllegalStateException("单选题至少要给两个取值: " + q.key);
            }
        }
        Log.d("match_interview", "问题表就绪：6 题产标签");
        // Runs only after every question has passed both checks, and sends each spoken line
        // together with its key.
        for (CacheItem q : questions) AppUtils.ensureSpeakable(q.question, q.key);
        Log.d("match_interview", "口播版就绪：" + questions.length + " 句");
    }

}
