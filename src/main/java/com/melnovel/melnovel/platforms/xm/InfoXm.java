/*
 * Maps device error codes to ErrorObj entries and turns a code byte into that entry's map form,
 * falling back to ErrorObj.noFound.
 */
package com.melnovel.melnovel.platforms.xm;

import com.melnovel.melnovel.core.models.ErrorObj;

import java.util.HashMap;

public class InfoXm {
    /**
     * Filled once at class load by the initializer block of an anonymous HashMap subclass. The
     * codes have gaps, such as 12, 13, 20 to 31 and 40 to 47, and an absent code has no entry.
     */
    public static final HashMap errors = new HashMap<Integer, ErrorObj>() {
        {
            put(0, new ErrorObj(0, "", ""));
            put(1, new ErrorObj(1, "袖带过松，可能是袖带缠绕过松，或未接袖带", ""));
            put(2, new ErrorObj(2, "漏气，可能是阀门或气路中漏气", ""));
            put(3, new ErrorObj(3, "气压错误，可能是阀门无法正常打开", ""));
            put(4, new ErrorObj(4, "弱信号，可能是测量对象脉搏太弱或袖带过松", ""));
            put(5, new ErrorObj(5, "超范围，可能是测量对象的血压值超过了测量范围", ""));
            put(6, new ErrorObj(6, "过分运动，可能是测量时，信号中含有运动伪差或太多干扰", ""));
            put(7, new ErrorObj(7, "", ""));
            put(8, new ErrorObj(8, "信号饱和，由于运动或其他原因使信号幅度太大", ""));
            put(9, new ErrorObj(9, "超时，成人/儿童模式下测量时间超过120秒，新生儿模式下测量时间超过90秒", ""));
            put(10, new ErrorObj(10, "", ""));
            put(11, new ErrorObj(11, "系统错误，电量低于10%不允许测量", ""));
            put(14, new ErrorObj(14, "", ""));
            put(15, new ErrorObj(15, "", ""));
            put(16, new ErrorObj(16, "袖带压力超过设定的最大值", ""));
            put(17, new ErrorObj(17, "", ""));
            put(18, new ErrorObj(18, "", ""));
            put(19, new ErrorObj(19, "", ""));
            put(32, new ErrorObj(32, "握手通信失败", ""));
            put(33, new ErrorObj(33, "", ""));
            put(34, new ErrorObj(34, "", ""));
            put(35, new ErrorObj(35, "发送测量后，没有回应，无法启动测量", ""));
            put(36, new ErrorObj(36, "无法获取测量结果", ""));
            put(37, new ErrorObj(37, "", ""));
            put(38, new ErrorObj(38, "系统电量过低不允许测量", ""));
            put(39, new ErrorObj(39, "", ""));
            put(48, new ErrorObj(48, "内存已满，不可再测量", ""));
        }
    };

    /**
     * The byte is sign-extended, so a code of 0x90 becomes -112, matches no key and yields the
     * noFound map.
     */
    public static HashMap toErrorMap(byte b) {
        try {
            // Keys are Integers, so the code must be looked up as an int
            return ((ErrorObj) errors.getOrDefault((int) b, ErrorObj.noFound)).toMap();
        } catch (Exception e) {
            // Any exception from the lookup or from toMap also falls back to the noFound map.
            return ErrorObj.noFound.toMap();
        }
    }
}
