/*
 * Turns coded urine-test readings into display text. Each analyte is named by a short lowercase
 * key. describeValue parses the code as an integer and indexes the label or value table chosen for
 * that key. lookupRange indexes a separate concentration table and does not depend on
 * describeValue, so the same key and code can give both a grade and a concentration. Both methods
 * bound-check the index, so an out-of-range code never throws: describeValue falls back to the
 * number as text and lookupRange to null. All tables are static and filled in class initializers,
 * so they are ready before either method runs.
 */
package com.pelverex.ai;

import android.util.Log;

/**
 * 尿液测试结果统一解析器
 * 根据尿常规化学指标等级标签（阴性、弱阳 /±、阳性 1+/2+/3+/4+ 等）定义返回的文本内容
 */
public abstract class UrineTestResultParser {
    private static final String TAG = "UrineTestResultParser";
    
    // ==================== 项目名称映射 ====================
    public static final ObjectHashMap ANALYTE_NAMES = new ObjectHashMap();
    static {
        // Maps the same lowercase keys that describeValue and lookupRange take to display names.
        // ANALYTE_KEYS holds these keys as an array in a fixed order.
        ANALYTE_NAMES.put("leu", "白细胞");
        ANALYTE_NAMES.put("nit", "亚硝酸盐");
        ANALYTE_NAMES.put("ubg", "尿胆原");
        ANALYTE_NAMES.put("pro", "蛋白质");
        ANALYTE_NAMES.put("ph", "酸碱度");
        ANALYTE_NAMES.put("bld", "潜血");
        ANALYTE_NAMES.put("sg", "比重");
        ANALYTE_NAMES.put("ket", "酮体");
        ANALYTE_NAMES.put("vc", "抗坏血酸");
        ANALYTE_NAMES.put("glu", "葡萄糖");
        ANALYTE_NAMES.put("bil", "胆红素");
        ANALYTE_NAMES.put("ma", "微量白蛋白");
        ANALYTE_NAMES.put("cr", "肌酐");
        ANALYTE_NAMES.put("ca", "尿钙");
    }
    
    // ==================== 有序版本的项目列表 ====================
    public static final String[] ANALYTE_KEYS = {"leu", "nit", "ubg", "pro", "ph", "bld", "sg", "ket", "vc", "glu", "bil", "ma", "cr", "ca"};
    
    // ==================== 通用简单等级标签 ====================
    public static final String[] SIMPLE_GRADE_LABELS = {"阴性", "1+", "2+", "3+", "4+"};
    
    // ==================== 各项目特定的结果显示文本 ====================
    
    // 白细胞 (LEU)
    public static final String[] LEU_LABELS = {
        "阴性",          // 0
        "弱阳 (±)",      // 1
        "阳性 (1+)",     // 2
        "阳性 (2+)",     // 3
        "阳性 (3+)",     // 4
        "阳性 (4+)"      // 5
    };
    
    // 尿胆原 (UBG)
    // 从 0(阴性) 开始，映射值：无/阴性=0, 1+=1, 2+=2, 3+=3, 4+=4
    public static final String[] UBG_LABELS = {
        "阴性",          // 0
        "阳性 (1+)",     // 1
        "阳性 (2+)",     // 2
        "阳性 (3+)",     // 3
        "阳性 (4+)"      // 4
    };
    
    // 抗坏血酸 (VC)
    // 从 0(阴性) 开始，映射值：阴=0, ±=1, +1=2, +2=3, +3=4, +4=5
    public static final String[] VC_LABELS = {
        "阴性",          // 0
        "弱阳 (±)",     // 1
        "阳性 (1+)",    // 2
        "阳性 (2+)",    // 3
        "阳性 (3+)",    // 4
        "阳性 (4+)"     // 5
    };
    
    // 蛋白质 (PRO)
    public static final String[] PRO_LABELS = {
        "阴性",          // 0
        "弱阳 (±)",      // 1
        "阳性 (1+)",     // 2
        "阳性 (2+)",     // 3
        "阳性 (3+)",     // 4
        "阳性 (4+)"      // 5
    };
    
    // 亚硝酸盐 (NIT)
    public static final String[] NIT_LABELS = {
        "阴性",          // 0
        "阳性 (1+)",     // 1
        "阳性 (2+)",     // 2
        "阳性 (3+)",     // 3
        "阳性 (4+)"      // 4
    };
    
    // 胆红素 (BIL)
    public static final String[] BIL_LABELS = {
        "阴性",          // 0
        "阳性 (1+)",     // 1
        "阳性 (2+)",     // 2
        "阳性 (3+)",     // 3
        "阳性 (4+)"      // 4
    };
    
    // 潜血 (BLD)
    public static final String[] BLD_LABELS = {
        "阴性",          // 0
        "弱阳 (±)",      // 1
        "阳性 (1+)",     // 2
        "阳性 (2+)",     // 3
        "阳性 (3+)",     // 4
        "阳性 (4+)"      // 5
    };
    
    // 酮体 (KET)
    public static final String[] KET_LABELS = {
        "阴性",          // 0
        "弱阳 (±)",      // 1
        "阳性 (1+)",     // 2
        "阳性 (2+)",     // 3
        "阳性 (3+)",     // 4
        "阳性 (4+)"      // 5
    };

    // 比重 (SG) - 根据编码值显示实际数值
    public static final String[] SG_VALUES = {
        "1.000",    // 0
        "1.005",    // 1
        "1.010",    // 2
        "1.015",    // 3
        "1.020",    // 4
        "1.025",    // 5
        "1.030"     // 6
    };
    
    // 酸碱度 (PH) - 根据编码值显示实际酸碱度
    public static final String[] PH_VALUES = {
        "5.0",      // 0
        "6.0",      // 1
        "6.5",      // 2
        "7.0",      // 3
        "7.5",      // 4
        "8.0",      // 5
        "8.5",      // 6
        "9.0"       // 7
    };
    
    // ==================== 浓度范围定义 ====================

    public static final ObjectHashMap CONCENTRATION_RANGES = new ObjectHashMap();
    /**
     * lookupRange answers only for keys that have an entry in CONCENTRATION_RANGES. Of this list
     * those are ma, cr and ca; sg and ph are rendered through describeValue's own tables instead.
     */
    public static final String[] RANGE_ANALYTE_KEYS = {"ma", "cr", "ca", "sg", "ph"};

    static {
        // Each array is indexed by the raw code, so lookupRange("cr", "2") returns "8.8" and
        // lookupRange("ma", "0") returns "<10". All five tables have five entries, so the valid
        // codes are 0 to 4.
        CONCENTRATION_RANGES.put("bil", new String[]{"0", "0.5", "1.0", "2.0", "4.0"});
        CONCENTRATION_RANGES.put("ma", new String[]{"<10", "30", "80", "150", "300"});
        CONCENTRATION_RANGES.put("cr", new String[]{"0.9", "4.4", "8.8", "13.3", "26.5"});
        CONCENTRATION_RANGES.put("ca", new String[]{"≤1", "2.5", "5.0", "7.5", "10.0"});
        CONCENTRATION_RANGES.put("ket", new String[]{"0", "0.5", "1.5", "4.0", "8.0"});
    }

    /**
     * 查找浓度范围标签（用于 bil, ma, cr, ca, ket），无法解析时返回 null
     */
    public static String lookupRange(String key, String value) {
        // Catches every exception, so a null or non-numeric value ends in null rather than an
        // error, the same as a code outside the table.
        try {
            int code = Integer.parseInt(value);
            // Keys with no table, such as "leu", skip straight to null.
            if (CONCENTRATION_RANGES.containsKey(key)) {
                String[] ranges = (String[]) CONCENTRATION_RANGES.get(key);
                // Negative codes are rejected as well. "5" for "ket" is one past the last index
                // and returns null.
                if (code >= 0 && code < ranges.length) {
                    return ranges[code];
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static final String[] DISPLAY_ANALYTE_KEYS = {"cr", "ca", "sg", "ma", "ket", "ph"};

    /**
     * 根据项目键和编码值返回对应的文本描述，编码不是数字时原样返回
     */
    public static String describeValue(String key, String value) {
        // Only the parse can throw NumberFormatException here. Any value that is not a plain
        // decimal integer, for example "1.5", " 2" or null, is returned unchanged by the catch
        // below.
        try {
            int code = Integer.parseInt(value);
            
            // 特殊处理：SG 使用数值映射
            if ("sg".equals(key)) {
                if (code >= 0 && code < SG_VALUES.length) {
                    return SG_VALUES[code];
                }
                // An out-of-range code is shown as its number, so "sg" with "9" displays "9" and
                // not a specific gravity.
                return String.valueOf(code);
            }
            
            // 特殊处理：PH 使用数值映射
            if ("ph".equals(key)) {
                if (code >= 0 && code < PH_VALUES.length) {
                    return PH_VALUES[code];
                }
                return String.valueOf(code);
            }
            
            // 特殊处理：LEU 使用等级标签
            if ("leu".equals(key)) {
                String[] labels = LEU_LABELS;
                android.util.Log.d(TAG, "LEU 特殊处理：编码=" + code + ", 长度=" + labels.length);
                if (code >= 0 && code < labels.length) {
                    String result = labels[code];
                    android.util.Log.d(TAG, "LEU 结果=" + result);
                    return result;
                }
                return String.valueOf(code);
            }
            
            // 特殊处理：UBG 使用等级标签（从 0 开始）
            if ("ubg".equals(key)) {
                String[] labels = UBG_LABELS;
                android.util.Log.d(TAG, "UBG 特殊处理：编码=" + code + ", 结果="
                        + (code >= 0 && code < labels.length ? labels[code] : String.valueOf(code)));
                if (code >= 0 && code < labels.length) {
                    return labels[code];
                }
                return String.valueOf(code);
            }
            
            // 特殊处理：VC 使用等级标签（从 0 开始）
            if ("vc".equals(key)) {
                String[] labels = VC_LABELS;
                android.util.Log.d(TAG, "VC 特殊处理：编码=" + code + ", 结果="
                        + (code >= 0 && code < labels.length ? labels[code] : String.valueOf(code)));
                if (code >= 0 && code < labels.length) {
                    return labels[code];
                }
                return String.valueOf(code);
            }
            
            // 特殊处理：PRO 使用特定标签
            if ("pro".equals(key)) {
                if (code >= 0 && code < PRO_LABELS.length) {
                    return PRO_LABELS[code];
                }
                return String.valueOf(code);
            }
            
            // 特殊处理：NIT 使用特定标签
            if ("nit".equals(key)) {
                if (code >= 0 && code < NIT_LABELS.length) {
                    return NIT_LABELS[code];
                }
                return String.valueOf(code);
            }
            
            // 特殊处理：BIL 使用特定标签
            if ("bil".equals(key)) {
                if (code >= 0 && code < BIL_LABELS.length) {
                    return BIL_LABELS[code];
                }
                return String.valueOf(code);
            }

            // 特殊处理：BLD 使用特定标签
            if ("bld".equals(key)) {
                if (code >= 0 && code < BLD_LABELS.length) {
                    return BLD_LABELS[code];
                }
                return String.valueOf(code);
            }

            // 特殊处理：KET 使用特定标签
            if ("ket".equals(key)) {
                if (code >= 0 && code < KET_LABELS.length) {
                    return KET_LABELS[code];
                }
                return String.valueOf(code);
            }
            
            // 通用处理：使用等级标签
            if (code == 0) {
                return "阴性";
            }
            // Codes 1 to 4 map directly, so "glu" with "2" gives "2+". Code 5 or any negative code
            // falls through to the number.
            if (code > 0 && code < SIMPLE_GRADE_LABELS.length) {
                return SIMPLE_GRADE_LABELS[code];
            }
            return String.valueOf(code);
        } catch (NumberFormatException e) {
            // Returns the input as given, so a null value comes back as null.
            return value;
        }
    }
}
