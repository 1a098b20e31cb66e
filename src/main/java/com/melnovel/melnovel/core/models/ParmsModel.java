/*
 * ParmsModel is a mutable bag of settings that command senders read when they build payloads; for
 * example, Check reads interval, historyIndex, historyUser and historyType. Fields start at the
 * defaults shown. The two static maps convert between data-type indices and codes in both
 * directions.
 */
package com.melnovel.melnovel.core.models;

import java.util.HashMap;

public final class ParmsModel {

    public int commEnum = 0;
    public long millis;
    public int time = 0;
    public String lowTemp = "";
    public String highTemp = "";
    public String curTemp = "";
    public int temp;
    public int testType;
    public Integer sportSwitch;
    public Integer sportType;
    public boolean sportRealOpen;
    public int timeFormat;
    public int langType; //语言
    public int distanceUnit; //公制/英制
    public int weightUnit;
    public int temperatureUnit;
    public int uricAcidUnit;
    public int bloodSugarUnit;

    public Integer weatherType = 1;

    public Integer target = 1;

    public Integer sleepHour = 8;
    public Integer sleepMinute = 0;
    /**
     * sendInterval sends only the low 16 bits of this value.
     */
    public int interval = 1;

    public int alarmValue = 1;

    public int highHeart = 180;
    public int lowHeart = 50;

    public int screenLevel = 3;

    public short dutyCycle;

    public int frequency;

    public short numberPulses;

    public int voltage;

    public short numberSamples;

    public Integer dataType;

    /**
     * 批量上传历史数据
     */
    public Integer historyIndex = 1;

    /**
     * historyUser and historyType are each sent as one byte via byteValue.
     */
    public Integer historyUser = 1;
    public Integer historyType = 1;

    public int leftOrRight;

    public int tempInt;
    public int tempFloat;

    public int maxTempInteger;
    public int maxTempFloat;
    public int minTempInteger;
    public int minTempFloat;

    public String wifiName = "";

    public boolean on_off;

    public String systemCode = "";

    /**
     * codeToIndex is the exact inverse of this map. Indices 7 to 9 are absent, so they map to 0.
     * Both are raw anonymous HashMap subclasses, hence the casts below.
     */
    public static final HashMap indexToCode = new HashMap<Integer, Integer>() {
        {
            put(0, 0x502);
            put(1, 0x504);
            put(2, 0x506);
            put(3, 0x508);
            put(4, 0x509);

            put(5, 0x52D);
            put(6, 0x531);

            put(10, 0x540);
            put(11, 0x541);
            put(12, 0x542);
            put(13, 0x543);
            put(14, 0x544);
            put(15, 0x54C);
        }


    };

    public static final HashMap codeToIndex = new HashMap<Integer, Integer>() {
        {
            put(0x502, 0);
            put(0x504, 1);
            put(0x506, 2);
            put(0x508, 3);
            put(0x509, 4);

            put(0x52D, 5);
            put(0x531, 6);

            put(0x540, 10);
            put(0x541, 11);
            put(0x542, 12);
            put(0x543, 13);
            put(0x544, 14);
            put(0x54C, 15);
        }


    };
    public Integer getDataType(){
        // A null or unmapped dataType gives 0, and 5 gives 0x52D.
        return (Integer) indexToCode.getOrDefault(dataType, 0);
    }

    public Integer reGetDataType(Integer value) {
        // Unknown codes return 0, the same index that 0x502 maps to, so a result of 0 cannot tell
        // the two cases apart.
        return (Integer) codeToIndex.getOrDefault(value, 0);
    }
}
