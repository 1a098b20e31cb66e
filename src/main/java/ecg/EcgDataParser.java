/*
 * Reads the bodies of the YC band's history (type 5) and collected-data (type 7) replies into the
 * maps DecodeYc passes on or reads back: summaries of a collected record (type, serial, time,
 * byte total, block count), the sizes that open and close a file transfer, and the joined bytes of
 * a finished history transfer. Multi-byte fields are little-endian; fields past the end of a short
 * body read as 0.
 */
package ecg;

import java.util.ArrayList;
import java.util.HashMap;

public final class EcgDataParser {
    private EcgDataParser() {
    }

    private static long field(byte[] body, int offset, int size) {
        long value = 0;
        for (int i = 0; i < size && offset + i < body.length; i++) {
            value |= (long) (body[offset + i] & 0xFF) << (8 * i);
        }
        return value;
    }

    private static HashMap typed(int dataType, byte[] body) {
        HashMap result = new HashMap();
        result.put("code", 0);
        result.put("dataType", dataType);
        ArrayList values = new ArrayList();
        for (byte b : body) {
            values.add(b & 0xFF);
        }
        result.put("data", values);
        return result;
    }

    /** 历史数据（type 5）：按开始帧的 key 标记类型，数据为收到的全部字节 */
    public static HashMap parseBlock(int historyType, byte[] history) {
        return typed((5 << 8) + historyType, history);
    }

    /**
     * 采集概要：collectType(1) collectSN(2) collectSendTime(4) collectTotalLen(4)
     * collectDigits(2)。
     */
    public static HashMap parseSummary(byte[] body) {
        HashMap result = new HashMap();
        result.put("code", 0);
        result.put("collectType", (int) field(body, 0, 1));
        result.put("collectSN", (int) field(body, 1, 2));
        result.put("collectSendTime", field(body, 3, 4));
        result.put("collectTotalLen", field(body, 7, 4));
        result.put("collectDigits", (int) field(body, 11, 2));
        return result;
    }

    /** 采集信息（type 7 key 5） */
    public static HashMap parseCollectInfo(byte[] body) {
        return typed((7 << 8) + 5, body);
    }

    /** 同步信息（type 7 key 6） */
    public static HashMap parseSyncInfo(byte[] body) {
        return typed((7 << 8) + 6, body);
    }

    /** 文件传输开始：总字节数(4) */
    public static HashMap parseTotalSize(byte[] body) {
        HashMap result = new HashMap();
        result.put("code", 0);
        result.put("dataType", (7 << 8) + 7);
        result.put("total_size", (int) field(body, 0, 4));
        return result;
    }

    /** 文件传输结束：实际字节数(4) */
    public static HashMap parseSizeInfo(byte[] body) {
        HashMap result = new HashMap();
        result.put("code", 0);
        result.put("dataType", (7 << 8) + 39);
        result.put("size", (int) field(body, 0, 4));
        return result;
    }
}
