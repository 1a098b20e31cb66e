/*
 * Maps numeric status codes to ErrorObj messages kept in four static tables and returns them as
 * maps through toMap. messageFor picks the table by LocalCheckEnum: Bf uses drip codes, Ub
 * self-check codes, Gh add-material codes and Cgm activation codes. Any other type, and any code
 * missing from the chosen table, yields a fallback carrying the requested code with generic text.
 */
package com.melnovel.melnovel.platforms.tmd;

import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.models.ErrorObj;

import java.util.HashMap;

final class MessageTmd {

    /**
     * 滴血消息
     */
    public static final HashMap<Integer, ErrorObj> dripMessages = new HashMap<Integer, ErrorObj>() {{
        put(0, new ErrorObj(0, "正在等待滴血", "请滴血"));
        put(1, new ErrorObj(1, "正在检测滴血量", "正在测量检测血液中"));
        put(2, new ErrorObj(2, "滴血完成", "请等待测量反馈"));
        put(3, new ErrorObj(3, "滴血不足（血脂）", "请重新滴血"));
    }};

    /**
     * 自检消息
     */
    public static final HashMap<Integer, ErrorObj> selfCheckMessages = new HashMap<Integer, ErrorObj>() {{
        // Only code 1 is defined, so every other self-check code falls back.
        put(1, new ErrorObj(1, "自检完成", "请继续操作"));
    }};

    /**
     * 添加材料消息
     */
    public static final HashMap<Integer, ErrorObj> addMaterialMessages = new HashMap<Integer, ErrorObj>() {{
        // Codes in this table run from 97 to 105, so any code below 97 or above 105 gets the
        // fallback.
        put(97, new ErrorObj(97, "插入检测卡", "请插入检测卡"));
        put(98, new ErrorObj(98, "请求校准信息", "请请求校准信息"));
        put(99, new ErrorObj(99, "添加缓冲液A", "请添加缓冲液A"));
        put(100, new ErrorObj(100, "添加血样", "请添加血样"));
        put(101, new ErrorObj(101, "添加缓冲液B", "请添加缓冲液B"));
        put(102, new ErrorObj(102, "缓冲液A已加入", "请缓冲液A已加入"));
        put(103, new ErrorObj(103, "血样正在添加", "请血样正在添加"));
        put(104, new ErrorObj(104, "血样添加完成", "请血样添加完成"));
        put(105, new ErrorObj(105, "缓冲液B已加入", "请缓冲液B已加入"));
    }};

    /**
     * 极化消息
     */
    public static final HashMap<Integer, ErrorObj> activationMessages = new HashMap<Integer, ErrorObj>() {{
        put(0, new ErrorObj(0, "未连接传感器", "请重新连接设备"));
        put(1, new ErrorObj(1, "极化完成，正常开始工作", "继续进行"));
        put(2, new ErrorObj(2, "极化中", "正在极化中, 请稍后..."));
        put(3, new ErrorObj(3, "过期试纸状态", "请更换试纸"));
        put(4, new ErrorObj(4, "极化异常", "请更换设备!"));
        put(5, new ErrorObj(5, "试纸设备测试异常", "请更换设备"));
        put(6, new ErrorObj(6, "Code不支持", "请重新确认Code是否校对"));
        put(7, new ErrorObj(7, "超出测量时间", "请同步数据, 并更换设备!"));
    }};

    /**
     * 按编码获取消息
     */
    public static HashMap messageFor(LocalCheckEnum type, Integer code) {
        // The fallback is built on every call, even when a table hit leaves it unused. Example:
        // messageFor(Cgm, 9) finds no entry 9 and returns the map of code 9 with the
        // unknown-message text.
        final var defNull = new ErrorObj(code, "未知信息", "无操作建议");
        switch (type) {
            case Bf:
                return dripMessages.getOrDefault(code, defNull).toMap();
            case Ub:
                return selfCheckMessages.getOrDefault(code, defNull).toMap();
            case Gh:
                return addMaterialMessages.getOrDefault(code, defNull).toMap();
            case Cgm:
                return activationMessages.getOrDefault(code, defNull).toMap();
            default:
                // Types other than these four never consult a table.
                return defNull.toMap();
        }
    }

}
