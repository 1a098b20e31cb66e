/*
 * Check types, each tied to a fixed numeric code, with lookup from a code and a Chinese display
 * name per type.
 */
package com.melnovel.melnovel.core.enums;

public enum LocalCheckEnum {
    Bp(15),
    BpD(14),
    To(1),
    Tot(25),
    Bf(4),
    Tp(5),
    Ub(3),
    Pb(10),
    Ox(6),
    Eg(7),
    Ch(9),
    Gh(12),
    Dt(19),
    Bodyf(32),
    Pd(18),
    Cgm(20),

    DDevice(255),
    /** 比色 */ BsCheck(254),
    IyCheck(253);

    /**
     * Codes are unique among the constants, so fromCode has at most one match.
     */
    public final int code;

    LocalCheckEnum(int code) {
        this.code = code;
    }


    /**
     * Linear scan over values(). A code with no constant, such as 2, returns null, so callers must
     * check the result before use.
     */
    public static LocalCheckEnum fromCode(int code) {
        for (LocalCheckEnum type : LocalCheckEnum.values()) {
            if (type.getCode()==code) {
                return type;
            }
        }
        return null; // 未找到时返回null
    }


    public int getCode() {
        return code;
    }

    public String getZhName() {
        // To and Tot share one label. Every current constant has a case, so the default label is
        // reached only by a constant added without one.
        switch (this) {
            case To:
            case Tot:
                return "三合一";
            case Bf: return "血脂";
            case Bp: return "血压";
            case Ub: return "尿液";
            case Tp: return "体温";
            case Ox: return "血氧";
            case Eg: return "心电";
            case Pb: return "肺功能";
            case Ch: return "C反";
            case Gh: return "糖化血红蛋白";
            case Bodyf: return "体脂";
            case BpD: return "动态血压";
            case Dt: return "动态体温";
            case BsCheck: return "比色法";
            case Pd: return "脉诊";
            case Cgm: return "动态血糖";
            case DDevice: return "上电";
            case IyCheck: return "身体分析";
            default: return "暂无";
        }
    }
}
