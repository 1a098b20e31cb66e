/*
 * Holds fixed tables of spoken Chinese command phrases, all built once in the static initializer.
 * There is one merged list of massager and other commands, a short massager keyword list, and
 * separate lists for water-device power, UV, gear selection, live streaming, and audio and video
 * recording, plus three delay values. The tables share many phrases (停止 alone is in four of them),
 * so one phrase can belong to several lists. Which list a phrase counts under is decided by the
 * code that reads them, not here.
 */
package com.pelverex.ai.view;
import android.widget.LinearLayout;

public final class VoiceCommandView extends LinearLayout {
    /**
     * Concatenation of opWords followed by the two other command arrays, in that order. Duplicates
     * across the sources are kept, because nothing removes them.
     */
    public static final String[] ALL_COMMAND_WORDS;
    public static final String[] MASSAGER_KEYWORDS;
    public static final String[] WATER_DEVICE_COMMAND_WORDS;
    public static final String[] GEAR_ONE_WORDS;
    public static final String[] GEAR_TWO_WORDS;
    public static final String[] GEAR_THREE_WORDS;
    public static final String[] NEXT_GEAR_WORDS;
    public static final String[] POWER_ON_WORDS;
    public static final String[] POWER_OFF_WORDS;
    public static final String[] UV_ON_WORDS;
    public static final String[] UV_OFF_WORDS;
    public static final String[] LIVE_START_WORDS;
    public static final String[] LIVE_STOP_WORDS;
    public static final String[] AUDIO_RECORD_START_WORDS;
    public static final String[] AUDIO_RECORD_STOP_WORDS;
    public static final String[] VIDEO_RECORD_COMMAND_WORDS;
    public static final String[] START_WORDS;
    public static final String[] STOP_WORDS;
    public static final String[] VIDEO_KEYWORDS;
    public static final String[] AUDIO_RECORD_COMMAND_WORDS;
    public static final String[] VIDEO_RECORD_STOP_WORDS;
    public static final String[] AUDIO_RECORD_END_WORDS;
    public static final long[] COMMAND_DELAYS;

    static {
        // Massager phrases for cold and hot modes, music on and off, mode switching, and starting
        // or stopping massage. Near-homophone variants such as 热夫 and 冷夫 sit beside the correct
        // terms.
        String[] opWords = {
                "护眼仪", "睡眼仪", "冷热模式", "冷热一起", "冷热都开", "冷热同时", "冷热一块", "冷热都要", "冷和热", "切换冷热", "换冷热", "下一个冷热", "冷热切换", "换个冷热", "冷热关闭", "关闭冷热", "关掉冷热", "关冷热", "冷热关掉", "冷热都关", "不要冷热", "取消冷热", "冷热停", "热敷", "切换热敷模式", "热敷模式", "切到热敷", "热模式", "加热", "热一点", "热夫", "热服", "热乎", "冷敷", "切换冷敷模式", "冷敷模式", "切到冷敷", "冷模式", "制冷", "冷一点", "冷夫", "冷服", "冷乎", "凉一点", "打开音乐", "开启音乐", "播放音乐", "来点音乐", "放音乐", "音乐开启", "音乐打开", "播音乐", "播歌", "放首歌",
                "关闭音乐", "关音乐", "音乐关闭", "音乐关掉", "把音乐关了", "停止音乐", "不要音乐", "别放音乐", "音乐停止", "关掉音乐", "音乐停了", "切换模式", "换个模式", "下一个模式", "下1个模式", "模式切换", "换模式", "切模式", "自动模式", "眼保健操", "活力模式", "护眼模式", "震动关闭", "开始按摩",
                "启动", "按摩", "停止按摩", "停止", "别按了", "停下", "不按了"
        };
        // Merge the massager commands with the other two command lists into one array
        String[][] wordLists = {opWords, EXTRA_COMMAND_WORDS, MORE_COMMAND_WORDS};
        // The total is summed first so the merged array is sized exactly once. An empty source
        // adds zero.
        int totalLength = 0;
        for (String[] arr : wordLists) {
            totalLength += arr.length;
        }
        String[] mergedWords = new String[totalLength];
        int destPos = 0;
        // Each source is copied at the running offset. For lengths 3, 2 and 4 the copies start at
        // 0, 3 and 5, and the result holds 9 entries.
        for (String[] arr : wordLists) {
            System.arraycopy(arr, 0, mergedWords, destPos, arr.length);
            destPos += arr.length;
        }
        ALL_COMMAND_WORDS = mergedWords;
        // Short stems such as 音乐 or 模式, which are substrings of many entries in opWords.
        MASSAGER_KEYWORDS = new String[]{"音乐", "模式", "冷热", "热敷", "冷敷", "按摩", "震动", "护眼仪", "睡眼仪", "眼保健操"};
        // Mixes power, UV and gear phrases. The gear entries here are also repeated in the
        // gear-specific and next-gear tables.
        WATER_DEVICE_COMMAND_WORDS = new String[]{
                "水桶", "加湿器", "净水器", "开机", "关机", "打开", "关闭", "开启", "关掉", "启动", "停机", "断电", "打开水桶", "关闭水桶", "打开加湿器", "关闭加湿器", "打开净水器", "关闭净水器", "打开电源", "关闭电源", "UV灯", "紫外灯", "消毒", "杀菌", "灭菌", "打开UV灯", "关闭UV灯", "开启UV灯", "关掉UV灯", "打开紫外灯", "关闭紫外灯", "开启紫外灯", "关掉紫外灯", "打开消毒", "关闭消毒", "开启消毒", "关掉消毒",
                "一档", "二档", "三档", "一挡", "二挡", "三挡", "一当", "二当", "三当", "一党", "二党", "三党", "一大", "二大", "三大", "而档", "而当", "而党", "切换档位", "换挡位", "切换挡位", "换档位", "切换到一档", "切换到二档", "切换到三档", "切换到一挡", "切换到二挡", "切换到三挡", "切到一档", "切到二档", "切到三档", "换到一档", "换到二档", "换到三档",
                "档位一", "档位二", "档位三", "挡位一", "挡位二", "挡位三", "调到一档", "调到二档", "调到三档", "调到一挡", "调到二挡", "调到三挡", "第一档", "第二档", "第三档", "第一挡", "第二挡", "第三挡"
        };
        // The first-gear table also lists similar-sounding variants such as 一当, 一党 and 一大, each
        // repeated under the prefixes 切换到, 切到, 换到, 调到 and 第.
        GEAR_ONE_WORDS = new String[]{"一档", "一挡", "一当", "一党", "一大", "衣档", "衣大", "档位一", "挡位一", "当位一", "党位一", "切换到一档", "切换到一挡", "切换到一当", "切换到一大", "切到一档", "切到一挡", "切到一当", "切到一大", "换到一档", "换到一挡", "换到一当", "换到一大", "调到一档", "调到一挡", "调到一当", "调到一大", "第一档", "第一挡", "第一当", "第一大"};
        // Adds variants built on 而 and 呃 in place of 二.
        GEAR_TWO_WORDS = new String[]{"二档", "二挡", "二当", "二党", "而档", "而当", "而党", "二大", "呃大", "呃档", "呃当", "呃党", "档位二", "挡位二", "当位二", "党位二", "切换到二档", "切换到二挡", "切换到二当", "切换到二大", "切换到呃大", "切换到呃档", "切换到呃当", "切到二档", "切到二挡", "切到二当", "切到二大", "切到呃大", "切到呃档", "换到二档", "换到二挡", "换到二当", "换到二大", "换到呃大", "换到呃档", "调到二档", "调到二挡", "调到二当", "调到二大", "调到呃大", "调到呃档", "第二档", "第二挡", "第二当", "第二大"};
        // Adds variants built on 散 in place of 三, and on 指望到 in place of 切换到.
        GEAR_THREE_WORDS = new String[]{"三档", "三挡", "三当", "三党", "三大", "散大", "散档", "散当", "档位三", "挡位三", "当位三", "党位三", "切换到三档", "切换到三挡", "切换到三当", "切换到散档", "切换到散当", "切换到三大", "切换到散大", "切到三档", "切到三挡", "切到三当", "切到散档", "切到散当", "切到三大", "切到散大", "换到三档", "换到三挡", "换到三当", "换到散档", "换到散当", "换到三大", "换到散大", "指望到三大", "指望到三档", "指望到散大", "调到三档", "调到三挡", "调到三当", "调到散档", "调到散当", "调到三大", "调到散大", "第三档", "第三挡", "第三当", "第三大"};
        // 切换档位, 换挡位, 切换挡位 and 换档位 also appear in WATER_DEVICE_COMMAND_WORDS.
        NEXT_GEAR_WORDS = new String[]{"切换档位", "换挡位", "切换挡位", "换档位", "下一个档位", "下一档", "切换下一档", "切换到下一档", "切到下一档", "换到下一档", "下一个挡位", "切换下一个档位", "换下一个档位"};
        // The bare 打开 and 开启 are prefixes of the UV entries 打开UV灯 and 开启UV灯, so a UV phrase also
        // contains a power-on word.
        POWER_ON_WORDS = new String[]{"开机", "打开", "打开水桶", "打开加湿器", "打开净水器", "水桶开机", "加湿器开机", "净水器开机", "开启", "启动", "开起来", "打开电源", "通电", "开及", "开急", "大吉", "打开及", "打开急", "水桶打开", "加湿器打开", "净水器打开", "水桶开启", "加湿器开启", "净水器开启", "水桶启动", "加湿器启动", "净水器启动"};
        // Likewise, the bare 关闭 and 关掉 are prefixes of UV-off entries such as 关闭UV灯.
        POWER_OFF_WORDS = new String[]{"关机", "关闭", "关闭水桶", "关闭加湿器", "关闭净水器", "水桶关机", "加湿器关机", "净水器关机", "关掉", "停机", "断电", "关闭电源", "关及", "关急", "关吉", "关闭及", "关闭急", "水桶关闭", "加湿器关闭", "净水器关闭", "水桶关掉", "加湿器关掉", "净水器关掉", "水桶停机", "加湿器停机", "净水器停机"};
        UV_ON_WORDS = new String[]{"打开UV灯", "开启UV灯", "开UV灯", "打开紫外灯", "开启紫外灯", "开紫外灯", "打开消毒", "开启消毒", "开消毒", "打开杀菌", "开启杀菌"};
        UV_OFF_WORDS = new String[]{"关闭UV灯", "关掉UV灯", "关UV灯", "关闭紫外灯", "关掉紫外灯", "关紫外灯", "关闭消毒", "关掉消毒", "关消毒", "关闭杀菌", "关掉杀菌", "关杀菌", "关闭灭菌", "关掉灭菌", "关灭菌"};
        // The bare 直播 is a substring of every entry in LIVE_STOP_WORDS and also appears in
        // VIDEO_KEYWORDS.
        LIVE_START_WORDS = new String[]{"开始直播", "开启直播", "开直播", "直播"};
        LIVE_STOP_WORDS = new String[]{"停止直播", "结束直播", "关闭直播"};
        AUDIO_RECORD_START_WORDS = new String[]{"开始录音"};
        AUDIO_RECORD_STOP_WORDS = new String[]{"停止录音", "结束录音", "关闭录音"};
        VIDEO_RECORD_COMMAND_WORDS = new String[]{"录像", "录制", "开始录像", "停止录像", "关闭录像", "结束录像", "拍视频", "拍饰品", "拍摄频", "拍摄视频"};
        START_WORDS = new String[]{"开始", "开启"};
        STOP_WORDS = new String[]{"停止", "关闭", "结束"};
        VIDEO_KEYWORDS = new String[]{"录像", "录制", "录象", "录影", "视频", "直播", "开始录像", "停止录像", "开始录影", "停止录影", "路像", "路相", "鹿像", "鹿相", "路上", "拍视频", "拍饰品", "拍摄频", "拍摄视频"};
        AUDIO_RECORD_COMMAND_WORDS = new String[]{"开始录音", "停止录音", "结束录音"};
        // The list ends with the bare 停止, which is also in STOP_WORDS, AUDIO_RECORD_END_WORDS and
        // opWords.
        VIDEO_RECORD_STOP_WORDS = new String[]{"停止录像", "停止录制", "停止录", "关闭录像", "结束录像", "停止路上", "停止鹿相", "停止"};
        AUDIO_RECORD_END_WORDS = new String[]{"停止录音", "结束录音", "停止", "结束"};
        // Three ascending values, the first of them zero.
        COMMAND_DELAYS = new long[]{0L, 1200L, 2800L};
    }
}
