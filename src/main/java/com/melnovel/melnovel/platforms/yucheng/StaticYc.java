/*
 * Lookup table that maps this platform's numeric sport-type codes, held as strings, to their
 * Chinese display labels.
 */
package com.melnovel.melnovel.platforms.yucheng;

import com.melnovel.melnovel.core.models.KV;

import java.util.Arrays;
import java.util.List;

/**
 * Codes are not contiguous: 5 and 25 are absent. One label appears under both 1 and 11, so look
 * entries up by code. Every entry leaves its third field empty.
 */
class StaticYc {
    //运动类型
    public final static List<KV> items = Arrays.asList(
        new KV("1", "跑步", ""),
        new KV("2", "游泳", ""),
        new KV("3", "骑行", ""),
        new KV("4", "健身", ""),
        new KV("6", "跳绳", ""),
        new KV("7", "篮球", ""),
        new KV("8", "健走", ""),
        new KV("9", "羽毛球", ""),

        new KV("10", "足球", ""),
        new KV("11", "跑步", ""),
        new KV("12", "登山", ""),
        new KV("13", "乒乓球", ""),
        new KV("14", "自由模式", ""),
        new KV("15", "室内跑步", ""),
        new KV("16", "户外跑步", ""),
        new KV("17", "户外步行", ""),

        new KV("18", "室内步行", ""),
        new KV("19", "走跑模式", ""),
        new KV("20", "室内骑行", ""),
        new KV("21", "踏步机", ""),
        new KV("22", "划船机", ""),
        new KV("23", "实时监护模式", ""),
        new KV("24", "仰卧起坐", ""),
        new KV("26", "重量训练", ""),

        new KV("27", "瑜伽", ""),
        new KV("28", "徒步", ""),
        new KV("29", "排球", ""),
        new KV("30", "皮划艇", ""),
        new KV("31", "轮滑", ""),
        new KV("32", "网球", ""),
        new KV("33", "高尔夫", ""),
        new KV("34", "椭圆机", ""),
        new KV("35", "舞蹈", ""),
        new KV("36", "攀岩", ""),
        new KV("37", "健身操", ""),
        new KV("38", "其他运动", "")

    );

    public StaticYc() {}

}
