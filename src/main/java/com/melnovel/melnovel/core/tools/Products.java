/*
 * Maps a device model name to the list of checks it supports, each a Check built from a display
 * name and a numeric code. checksFor normalizes the name through DeviceNameParser and switches on
 * the result. It returns a fixed list for known models and an empty list otherwise, while two
 * model groups instead copy allChecks and drop entries by position.
 */
package com.melnovel.melnovel.core.tools;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.models.Check;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class Products {

    /**
     * Position matters: checksFor removes entries from copies of this list by index, so inserting
     * or reordering items here changes which checks those models get. Codes repeat, e.g. 0x1 for
     * three entries and 0x12 for two. The list comes from Arrays.asList, so callers of alls cannot
     * add or remove items.
     */
    public static final List<Check> allChecks = Arrays.asList
            (
                    //0
                    new Check("血压", 0xF),
                    new Check("血糖", 0x1),
                    new Check("尿酸", 0x1),
                    new Check("血酮", 0x1),
                    new Check("尿液", 0x3),
                    new Check("血脂", 0x4),
                    new Check("体温", 0x5),
                    new Check("血氧", 0x6),
                    new Check("心电", 0x7),
                    new Check("荧光", 0x9),
                    new Check("肺功能", 0xa),

                    new Check("糖化血红蛋白", 0xc),
                    new Check("胶体金", 0xe),
                    new Check("脉诊仪", 0x12),
                    new Check("脉诊仪(自研)", 0x12),
                    new Check("动态体温", 0x13),
                    new Check("Melnovel-CGM", 0x14),
                    new Check("双插三合一", 0x19),
                    new Check("动态血糖", 0x1D),
                    new Check("白细胞", 0xF2), //242
                    new Check("酒精仪", 0xF3)//243
            );

    public static final List<Check> alls() {
        return allChecks;
    }

    public static List<Check> supportChecks(Device device) {
        return checksFor(device.getModel());
    }

    public static List<Check> supportChecks(String device) {
        return checksFor(device);
    }

    public static List checksFor(String device) {
        // Codes here are chosen per model and need not equal those in allChecks; Y921 lists 动态血糖
        // as 0x14 while allChecks uses 0x1D. A String switch requires normalize to return a
        // non-null value.
        switch (DeviceNameParser.parse(device)) {
            // singletonList results are immutable and Arrays.asList results are fixed-size, while
            // the Y906 and Y911 branches return a mutable ArrayList, so callers cannot rely on
            // being able to modify what they get.
            case ("E263"):
            case ("E22017"):
                return Collections.singletonList(
                        new Check("体脂", 0x20));
            case ("Inyoung"):
                return Arrays.asList(
                        new Check("人体成分", 0xFD));
            case ("USeed"):
                return Arrays.asList(
                        new Check("荧光(量点)", 0x9));
            case ("YS810LA"):
            case ("YS810LB"):
            case ("YS810LG"):
                return Arrays.asList(
                        new Check("血压", 0xF));
            case ("GLM"):
                return Arrays.asList(
                        new Check("血糖", 0x1));
            case ("T20"):
                return Arrays.asList(
                        new Check("动态体温", 0xF1));
            case ("T9"):
                return Arrays.asList(
                        new Check("心电(yc)", 0xF2));
            case ("M5"):
                return Arrays.asList(
                        new Check("设置", 0xF0),
                        new Check("心电(yc)", 0xF2),
                        new Check("同步&删除", 0xF3),
                        new Check("运动", 0xF4)
                );
            case ("M10"):
                return Arrays.asList(
                        new Check("血压", 0xF),
                        new Check("血糖", 0x1),
                        new Check("尿酸", 0x1),
                        new Check("血酮", 0x1),
                        new Check("血脂", 0x4),
                        new Check("血氧", 0x6)
                );
            case ("WBP"):
                return Arrays.asList(
                        new Check("动态血压", 0xE)
                );
            case ("912M"):
            case ("Y623B"):
                return Arrays.asList(
                        new Check("血压", 0xF),
                        new Check("血糖", 0x1),
                        new Check("尿酸", 0x1),
                        new Check("血酮", 0x1)
                );
            case ("EATSF"):
            case ("ATSF"):
                return Arrays.asList(
                        new Check("酒精仪", 0xF6)
                );
            case ("Y906"):
                // skip(1) drops 血压 and shifts every index down by one, so removing 13 then 12
                // drops 脉诊仪(自研) and 脉诊仪, leaving 18 checks. The higher index goes first so the
                // lower one is not shifted.
                List list = new ArrayList(allChecks.stream().skip(1).collect(Collectors.toList()));
                // With an int argument, remove(int) removes by position, not by equality.
                list.remove(13);
                list.remove(12);
                return list;
            case ("Y911"):
            case ("Y916"):
            case ("Y917"):
                // Reuses the variable declared in the Y906 case, since switch cases share one
                // scope. Starting from the full list keeps 血压; removing 14 then 13 drops the two
                // 脉诊仪 entries, leaving 19.
                list = new ArrayList(allChecks);
                list.remove(14);
                list.remove(13);
                return list;
            case ("Y920"):
            case ("YS2"):
                return Arrays.asList(
                        new Check("动态体温", 0x13)
                );
            case ("Y610B"):
            case ("Y810"):
            case ("Y163D"):
                return Arrays.asList(
                        new Check("血压", 0xF)
                );
            case ("Y921"):
            case ("YC01"):
                return Arrays.asList(new Check("动态血糖", 0x14));
            case ("ET28L"):

                return Arrays.asList(
                        new Check("体温", 0x5)
                );
            case ("E5200YA"):
            case ("E5200YC"):
            case ("E5100YC"):
            case ("E5100YD1"):
                return Arrays.asList(new Check("心电", 0x7));
            case ("163D"):
                return Arrays.asList(new Check("血压", 0xF));
            case ("MIWD"):
            case ("YMZ01"):
                return Arrays.asList(new Check("脉诊仪", 0x12));
            case ("pelmetix"):
                return Arrays.asList(new Check("白细胞", 0XF5));
            case ("YMZ02"):
                return Arrays.asList(new Check("脉诊仪(自研)", 0x12));
            default:
                // Unknown models get a new empty list rather than null.
                return new ArrayList<>();
        }
    }

}
