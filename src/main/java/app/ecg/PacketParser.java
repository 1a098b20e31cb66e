/*
 * Turns the bodies of the YC band's replies into the result maps PacketHandler hands to its
 * listeners: "code" 0, "dataType" (group << 8) + key of the reply, and "data", the body's bytes
 * unsigned in order (the band's own field layout is read by the screens that show them). The
 * real-time ECG state (sample counters and queues in SpeakConfig, the header's version) is reset
 * and read here too.
 */
package app.ecg;

import speak.SpeakConfig;

import java.util.ArrayList;
import java.util.HashMap;

public final class PacketParser {
    /** 心电数据版本（来自开始测量回复的头部），0 表示未知 */
    public static int ecgVersion;

    private PacketParser() {
    }

    /** A reply map of the given data type carrying the body's bytes. */
    public static HashMap parseTyped(int dataType, byte[] data) {
        HashMap result = new HashMap();
        result.put("code", 0);
        result.put("dataType", dataType);
        ArrayList values = new ArrayList();
        if (data != null) {
            for (byte b : data) {
                values.add(b & 0xFF);
            }
        }
        result.put("data", values);
        return result;
    }

    /** Replies of the query group (type 2): data type 0x200 + key. */
    private static HashMap query(int key, byte[] data) {
        return parseTyped(0x200 + key, data);
    }

    // ---- 查询类回复 (type 2) ----

    public static HashMap parseCase0(byte[] data) { return query(0, data); }
    public static HashMap parseCase3(byte[] data) { return query(3, data); }
    public static HashMap parseCase7(byte[] data) { return query(7, data); }
    public static HashMap parseCase9(byte[] data) { return query(9, data); }
    public static HashMap parseCase10(byte[] data) { return query(10, data); }
    public static HashMap parseCase11(byte[] data) { return query(11, data); }
    public static HashMap parseCase12(byte[] data) { return query(12, data); }
    public static HashMap parseCase13(byte[] data) { return query(13, data); }
    public static HashMap parseCase14(byte[] data) { return query(14, data); }
    public static HashMap parseCase15(byte[] data) { return query(15, data); }
    public static HashMap parseCase16(byte[] data) { return query(16, data); }
    public static HashMap parseCase17(byte[] data) { return query(17, data); }
    public static HashMap parseCase18(byte[] data) { return query(18, data); }
    public static HashMap parseCase19(byte[] data) { return query(19, data); }
    public static HashMap parseCase21(byte[] data) { return query(21, data); }
    public static HashMap parseCase22(byte[] data) { return query(22, data); }
    public static HashMap parseCase23(byte[] data) { return query(23, data); }
    public static HashMap parseCase24(byte[] data) { return query(24, data); }
    public static HashMap parseCase25(byte[] data) { return query(25, data); }
    public static HashMap parseCase27(byte[] data) { return query(27, data); }
    public static HashMap parseCase31(byte[] data) { return query(31, data); }
    public static HashMap parseCase32(byte[] data) { return query(32, data); }
    public static HashMap parseCase33(byte[] data) { return query(33, data); }
    public static HashMap parseCase34(byte[] data) { return query(34, data); }
    public static HashMap parseCase35(byte[] data) { return query(35, data); }
    public static HashMap parseCase36(byte[] data) { return query(36, data); }
    public static HashMap parseCase37(byte[] data) { return query(37, data); }
    public static HashMap parseCase38(byte[] data) { return query(38, data); }
    public static HashMap parseCase39(byte[] data) { return query(39, data); }
    public static HashMap parseCase40(byte[] data) { return query(40, data); }

    // ---- 设置类回复 (type 1, data type 0x300 + key as handleCommandReply reports it) ----

    public static HashMap parseCase20(byte[] data) { return parseTyped(0x300 + 20, data); }
    public static HashMap parseCase33Direct(byte[] data) { return parseTyped(0x300 + 33, data); }

    // ---- 健康数据回复 (type 6) ----

    public static HashMap parseCase1(byte[] data) { return parseTyped(0x600 + 1, data); }

    // ---- 实时数据 (type 6, real-time) ----

    public static HashMap parseAltMap0(byte[] data) { return parseTyped(0x600, data); }
    public static HashMap parseAltMap3(byte[] data) { return parseTyped(0x603, data); }
    public static HashMap parseAltMap4(byte[] data) { return parseTyped(0x604, data); }

    // ---- 心电测量 ----

    /** 开始心电测量：清空上一次的采样计数与缓存 */
    public static void prepareEcg() {
        ecgVersion = 0;
        SpeakConfig.retryCount = 0;
        SpeakConfig.sentCount = -SpeakConfig.timeoutMillis;
        SpeakConfig.receivedCount = SpeakConfig.timeoutMillis;
        SpeakConfig.pendingMessages.clear();
        SpeakConfig.messageQueue.clear();
        SpeakConfig.sessionList.clear();
    }

    /** The reply header of the start command (14 bytes or more) carries the ECG version last. */
    public static void parseEcgHeader(byte[] data) {
        ecgVersion = data[13] & 0xFF;
    }
}
