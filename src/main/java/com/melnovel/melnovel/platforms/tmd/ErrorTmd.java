/*
 * Translates numeric error and status codes reported by measuring devices into ErrorObj entries,
 * each carrying a message and a suggested action. Each measurement category has its own static
 * table, filled once when the class loads. getErrorMap picks a table from the LocalCheckEnum value
 * and converts the matching entry, or an "unknown error" entry, through ErrorObj.toMap. The same
 * number can mean different things in different tables, so the category must be known before the
 * code is looked up.
 */
package com.melnovel.melnovel.platforms.tmd;

import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.models.ErrorObj;

import java.util.HashMap;

/**
 * Holds only static members and is package-private, so lookups go through getErrorMap from this
 * package or through the public tables directly.
 */
final class ErrorTmd {
    /**
     * Used for the Ch category; every entry here has an empty suggestion string, unlike the other
     * tables.
     */
    public static final HashMap processStatusErrors = new HashMap<Integer, ErrorObj>() {{
        put(0x81, new ErrorObj(0x81, "用户中断测量", ""));
        put(0x90, new ErrorObj(0x90, "正在测试，正忙", ""));
        put(0x91, new ErrorObj(0x91, "测试头正在复位", ""));
        put(0x92, new ErrorObj(0x92, "运行到指定位置", ""));
        put(0x93, new ErrorObj(0x93, "测试头正在复位", ""));
        put(0x94, new ErrorObj(0x94, "正在测试试卡", ""));
        put(0x98, new ErrorObj(0x98, "动作完成", ""));
        put(0x99, new ErrorObj(0x99, "测试完成，准备传输数据", ""));
        put(0x9a, new ErrorObj(0x9a, "复位找不到OP了，出错。", ""));
        put(0x9b, new ErrorObj(0x9b, "超过数据记录上限，出错。", ""));
        put(0x9c, new ErrorObj(0x9c, "超过最大运行步数，出错。", ""));
    }};

    /**
     * Used for Tp. It holds two key sets, 0x4561–0x5555 and 0x0000–0x0005, that map to the same
     * six messages pairwise, so a device sending either form gets identical text.
     */
    public static final HashMap temperatureErrors = new HashMap<Integer, ErrorObj>() {{
        put(0x4561, new ErrorObj(0x4561, "测量温度过高（人体：T>43.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x4562, new ErrorObj(0x4562, "测量温度过低（人体：T<32.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x5471, new ErrorObj(0x5471, "操作环境温度过高(T≧40.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x5472, new ErrorObj(0x5472, "操作环境温度过低(T<10.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x5554, new ErrorObj(0x5554, "校准环境温度错误（T<23℃或T>27℃）", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x5555, new ErrorObj(0x5555, "硬件错误", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));

        put(0x0000, new ErrorObj(0x0000, "测量温度过高（人体：T>43.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0001, new ErrorObj(0x0001, "测量温度过低（人体：T<32.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0002, new ErrorObj(0x0002, "操作环境温度过高(T≧40.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0003, new ErrorObj(0x0003, "操作环境温度过低(T<10.0℃)", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0004, new ErrorObj(0x0004, "校准环境温度错误（T<23℃或T>27℃）", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0005, new ErrorObj(0x0005, "硬件错误", "\"请将仪器移至10℃-40℃的环境下再操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
    }};

    /**
     * Shared by both To and Tot in getErrorMap. Keys are not contiguous: 0x0003, 0x0004, 0x0017,
     * 0x0018, 0x002D, 0x0036, 0x003E, 0x004D.
     */
    public static final HashMap storageErrors = new HashMap<Integer, ErrorObj>() {{
        put(0x0003, new ErrorObj(0x0003, "存储数据读取错误", "\"数据传输失败。请重新操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0004, new ErrorObj(0x0004, "存储数据上传错误", "\"数据传输失败。请重新操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0017, new ErrorObj(0x0017, "\"使用错误试纸\n①试纸不匹配；\n②插错插孔；\n③错误操作，先吸血再插的试纸。\"", "\"①请核对试纸型号\n②将未吸过血的试纸正面朝上，按箭头方向插入试纸孔。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0018, new ErrorObj(0x0018, "试纸不匹配或已失效", "\"①请核对试纸型号\n②请核对试纸保质期，更换新试纸测试。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x0036, new ErrorObj(0x0036, "环境温度超出使用范围", "\"请将仪器放置在5-40℃室温下静止20分钟，再使用。 \n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x002D, new ErrorObj(0x002D, "测量中操作中断", "\"测试中，切勿拔出试纸。请更换试纸重新测量。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x003E, new ErrorObj(0x003E, "储存数据出错", "\"数据传输失败。请重新操作。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x004D, new ErrorObj(0x004D, "多功能测试仪与检测助手连接不当", "\"请拔掉多功能测试仪，8秒后再插入使用。\n如还未能解决，请点击“去咨询”联系客服。\""));
    }};

    /**
     * Used for Bf, with two ranges: 0x81–0x85 and 0x0000–0x00FD. Key 0x81 also exists in
     * processStatusErrors with a different message, so 0x81 under Bf yields "用户中断测试" while under
     * Ch it yields "用户中断测量".
     */
    public static final HashMap testCardErrors = new HashMap<Integer, ErrorObj>() {{
        put(0x81, new ErrorObj(0x81, "用户中断测试", "\"测试中，切勿按任何按键中断测试，请换新测试卡测试。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x82, new ErrorObj(0x82, "测试完成用户拨出测试卡", "\"请更换测试卡继续测量。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x83, new ErrorObj(0x83, "滴血不足", "\"滴血时，一定要充足，请换新测试卡测试。\n请点击下方视频或前往“去咨询”联系客服\""));
        put(0x84, new ErrorObj(0x84, "系统计算出错", "\"请更换测试卡重新测量。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x85, new ErrorObj(0x85, "测试中用户拨出测试卡", "请更换测试卡重新测量。如还未能解决，请点击“去咨询”联系客服。"));

        put(0x0000, new ErrorObj(0x0000, "试纸不匹配", "请插入新匹配试纸"));
        put(0x0001, new ErrorObj(0x0001, "未检测到纸条", "请插入试纸"));
        put(0x0002, new ErrorObj(0x0002, "无效试纸", "请插入新试纸"));
        put(0x0003, new ErrorObj(0x0003, "用过的试纸", "请插入新试纸"));
        put(0x0004, new ErrorObj(0x0004, "代码卡与试条不符", "请核对密码"));
        put(0x0005, new ErrorObj(0x0005, "测试完成", "请拔出外挂"));
        put(0x0006, new ErrorObj(0x0006, "暂无 Code 信息", "请插入对码卡, 或者使用示例健康App扫描对码"));
        put(0x0007, new ErrorObj(0x0007, "Code 设置成功", "请重新获取新Code"));
        put(0x00FA, new ErrorObj(0x00FA, "提前结束了", "测试完成后的提示"));
        put(0x00FB, new ErrorObj(0x00FB, "测试超时完成", "请更换测试卡继续测试"));
        put(0x00FC, new ErrorObj(0x00FC, "用户中断了", "用户中断了"));
        put(0x00FD, new ErrorObj(0x00FD, "测试中用户拨出测试卡", "请更换测试卡重新测量。如还未能解决，请点击“去咨询”联系客服。"));
    }};

    /**
     * Used for Ub; only codes 0x01–0x05 are known, and any other value falls through to the
     * default entry.
     */
    public static final HashMap stripErrors = new HashMap<Integer, ErrorObj>() {{
        put(0x01, new ErrorObj(0x01, "自检异常", "请点击“去咨询”联系客服。"));
        put(0x02, new ErrorObj(0x02, "卡槽白色块颜色异常", "\"自检中卡槽白色块颜色异常，擦拭干净再使用。\n请点击“去咨询”联系客服。\""));
        put(0x03, new ErrorObj(0x03, "测试过程中试纸条滑动", "\"测试中保持设备平放，不要移动试纸条。\n请点击下方视频或前往“去咨询”联系客服\""));
        put(0x04, new ErrorObj(0x04, "未放试纸条或试纸条未插到底", "\"测量前，一定要将试纸全部插入卡槽，并插到底部，再进行测量。\n请点击下方视频或前往“去咨询”联系客服\""));
        put(0x05, new ErrorObj(0x05, "试纸条放反", "\"试纸条应正面朝上放置到卡槽。\n请点击下方视频或前往“去咨询”联系客服\""));
    }};

    /**
     * Used for Bp. Codes 0x05 and 0x06 carry identical text, and 0x09 and 0x0A are absent, so they
     * produce the "未知错误" default.
     */
    public static final HashMap cuffErrors = new HashMap<Integer, ErrorObj>() {{
        put(0x01, new ErrorObj(0x01, "归零超时", "①归零时保持袖带不动\n②如连续频繁出现，请返厂检查\n请点击下方视频或前往“去咨询”联系客服"));
        put(0x02, new ErrorObj(0x02, "周围杂讯太多干扰", "因周围杂讯太多，无法测到设备中电压信号，请换个地方重新操作。\n如还未能解决，请点击“去咨询”联系客服"));
        put(0x03, new ErrorObj(0x03, "测量失败", "臂带是否佩戴正确，若连续三次出现以上问题，请点击下方视频或前往“去咨询”联系客服"));
        put(0x04, new ErrorObj(0x04, "袖带佩戴异常", "①调整袖带,松紧度绑好后刚好可插入两根手指为宜,袖带气管口保持在手肘窝上2cm位置。\n②连续测量，请重新插臂带气嘴（排余气）\n如还未能解决，请点击“去咨询”联系客服。"));
        put(0x05, new ErrorObj(0x05, "测量错误", "请休息2分钟,调整袖带,测量过程保持安静,不要移动和说话。\n请点击“去咨询”联系客服。"));
        put(0x06, new ErrorObj(0x06, "测量错误", "请休息2分钟,调整袖带,测量过程保持安静,不要移动和说话。\n请点击“去咨询”联系客服。"));
        put(0x07, new ErrorObj(0x07, "电量不足", "\"请充完电后再使用。温馨提示：使用电压为3.6V±0.2V的适配器充电。\n如还未能解决，请点击“去咨询”联系客服。\""));
        put(0x08, new ErrorObj(0x08, "未能检测到压力值", "请检查臂带是否紧密贴合或确认蓝牙连接状态"));
        put(0x0B, new ErrorObj(0x0B, "测量压力超过设定保护点", "请检查臂带是否紧密贴合. 稍后再次测量血压"));
    }};

    /**
     * Used for Cgm; keys are small plain integers 0–7 rather than hex status bytes.
     */
    public static final HashMap sensorStatusErrors = new HashMap<Integer, ErrorObj>() {{
        put(0, new ErrorObj(0, "未连接传感器", "请确认是否为自己的设备;或重新扫码绑定连接传感器"));
        put(1, new ErrorObj(1, "极化完成，正常开始工作", "无"));
        put(2, new ErrorObj(2, "极化中", "极化中; 等待完成"));
        // Codes 3 to 7 each have their own entry
        put(3, new ErrorObj(3, "过期试纸状态", "请更换试纸;过期试纸状态"));
        put(4, new ErrorObj(4, "极化异常", "极化异常"));
        put(5, new ErrorObj(5, "试纸设备测试异常", "试纸设备测试异常"));
        put(6, new ErrorObj(6, "Code不支持", "Code不支持"));
        put(7, new ErrorObj(7, "超出测量时间", "请同步数据; 并丢弃"));
    }};
    /**
     * Used for Gh; keys run contiguously from 0x3f to 0x45 and every entry suggests restarting the
     * flow.
     */
    public static final HashMap fluidErrors = new HashMap<Integer, ErrorObj>() {{
        put(0x3f, new ErrorObj(0x3f, "添加缓冲液A超时", "请重新开始流程"));
        put(0x40, new ErrorObj(0x40, "添加血样超时", "请重新开始流程"));
        put(0x41, new ErrorObj(0x41, "添加缓冲液B超时", "请重新开始流程"));
        put(0x42, new ErrorObj(0x42, "缓冲液A反应超时", "请重新开始流程"));
        put(0x43, new ErrorObj(0x43, "血样添加不足", "请重新开始流程"));
        put(0x44, new ErrorObj(0x44, "血样反应超时", "请重新开始流程"));
        put(0x45, new ErrorObj(0x45, "缓冲液B反应超时", "请重新开始流程"));
    }};

    /**
     * Carries no state; instances give no access beyond the static tables.
     */
    public ErrorTmd() {}

    /**
     * Returns a map form of the entry, not the ErrorObj itself, so callers get the fields as
     * produced by toMap. Unknown categories and unknown codes both come back as a map of the
     * fallback entry rather than null.
     */
    public static HashMap getErrorMap(LocalCheckEnum type, Integer code) {
        // Built on every call, even when a table entry is found, so the fallback still reports the
        // caller's own code; for example Ub with code 0x09 returns code 0x09 with "未知错误" and
        // "无操作建议".
        ErrorObj defaultError = new ErrorObj(code, "未知错误", "无操作建议");
        // Switching on a null enum throws NullPointerException, so type must be non-null.
        switch (type) {
            case Tp:
                // containsKey guards the cast and toMap call, because get on a missing key would
                // return null; a null code simply misses and takes the fallback.
                return temperatureErrors.containsKey(code) ? ((ErrorObj) temperatureErrors.get(code)).toMap() : defaultError.toMap();
            case To:
            // To has no body of its own and falls through to Tot, so both categories read
            // storageErrors.
            case Tot:
                return storageErrors.containsKey(code) ? ((ErrorObj) storageErrors.get(code)).toMap() : defaultError.toMap();
            case Bf:
                return testCardErrors.containsKey(code) ? ((ErrorObj) testCardErrors.get(code)).toMap() : defaultError.toMap();
            case Ch:
                return processStatusErrors.containsKey(code) ? ((ErrorObj) processStatusErrors.get(code)).toMap() : defaultError.toMap();
            case Ub:
                return stripErrors.containsKey(code) ? ((ErrorObj) stripErrors.get(code)).toMap() : defaultError.toMap();
            case Bp:
                return cuffErrors.containsKey(code) ? ((ErrorObj) cuffErrors.get(code)).toMap() : defaultError.toMap();
            case Cgm:
                return sensorStatusErrors.containsKey(code) ? ((ErrorObj) sensorStatusErrors.get(code)).toMap() : defaultError.toMap();
            case Gh:
                return fluidErrors.containsKey(code) ? ((ErrorObj) fluidErrors.get(code)).toMap() : defaultError.toMap();
            // Any LocalCheckEnum constant without a case here gets the fallback entry regardless
            // of the code.
            default:
                return defaultError.toMap();
        }
    }

}
