/*
 * Static byte helpers for the device protocols. They convert between bytes and floats, ints, hex
 * and UTF-8 text, and locate and cut frames out of a byte stream by prefix or by fixed size. They
 * also build small payloads such as a JSON map or the current time. Every method keeps no state,
 * and only revertBytes changes its argument, reversing it in place.
 */
package com.melnovel.melnovel.core.tools;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ByteTool {


    /**
     * bytes转float
     * 大端、小端字节序
     *
     * @param b           需要转换的数据
     * @param isSmallFrom 为 true 时首字节为最高位（大端），否则为小端
     * @return float数据
     */
    public static float bytes2Float(byte[] b, boolean isSmallFrom) {
        // Fewer than four bytes yields 0f rather than an exception. With isSmallFrom true, {0x3F,
        // 0x80, 0, 0} assembles 0x3F800000, which is 1.0f; with false the same value needs {0, 0,
        // 0x80, 0x3F}.
        if (b == null || b.length < Float.BYTES) return 0f;
        int accum = 0;
        if (isSmallFrom) {
            accum = accum | (b[0] & 0xff) << 24;
            accum = accum | (b[1] & 0xff) << 16;
            accum = accum | (b[2] & 0xff) << 8;
            accum = accum | (b[3] & 0xff) << 0;
        } else {
            accum = accum | (b[3] & 0xff) << 24;
            accum = accum | (b[2] & 0xff) << 16;
            accum = accum | (b[1] & 0xff) << 8;
            accum = accum | (b[0] & 0xff) << 0;
        }
        return Float.intBitsToFloat(accum);
    }

    /**
     * bytes转float
     * 大端、小端字节序
     *
     * @param b           需要转换的数据
     * @param from        开始转换的位置
     * @param isSmallFrom 为 true 时首字节为最高位（大端），否则为小端
     * @return float数据
     */
    public static float bytes2Float(byte[] b, int from, boolean isSmallFrom) {
        // Reads the four bytes starting at from; the bound check returns 0f when from + 4 passes
        // the end.
        if (b == null || b.length < from + Float.BYTES) return 0f;
        int accum = 0;
        if (isSmallFrom) {
            accum = accum | (b[from] & 0xff) << 24;
            accum = accum | (b[from + 1] & 0xff) << 16;
            accum = accum | (b[from + 2] & 0xff) << 8;
            accum = accum | (b[from + 3] & 0xff) << 0;
        } else {
            accum = accum | (b[from + 3] & 0xff) << 24;
            accum = accum | (b[from + 2] & 0xff) << 16;
            accum = accum | (b[from + 1] & 0xff) << 8;
            accum = accum | (b[from] & 0xff) << 0;
        }
        return Float.intBitsToFloat(accum);
    }

    public static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    /**
     * 字节数组转16进制字符串
     *
     * @param bytes 字节数组
     * @return 16进制字符串
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        // Two lowercase hex digits per byte: {0x0A, (byte) 0xFF} gives "0aff".
        char[] hexChars = new char[bytes.length << 1];  // *2
        for (int j = 0, v; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0..255 before the nibbles are split.
            v = bytes[j] & 0xFF;
            hexChars[2 * j] = HEX_CHARS[(v >>> 4) & 0x0F];
            hexChars[2 * j + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * 字节数组转utf8字符串
     *
     * @param bytes 字节数组
     * @return utf8字符串
     */
    public static String bytesToUtf8(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * 提取前缀后的特定数量的字节
     *
     * @param data    原始数据
     * @param prefix  需要匹配的前缀数组
     * @param expectedSegmentsLen 需要提取的数据长度（从前缀起始位置算起）
     * @return 提取的字节数组，如果未找到前缀或数据不足则返回 null
     */
    public static byte[] extractDataByPrefix(byte[] data, byte[] prefix, int expectedSegmentsLen) {
        //1️⃣ 参数校验
        if (data == null || prefix == null || prefix.length == 0 || expectedSegmentsLen <= 0) {
            return null;
        }
        //2️⃣ 遍历数据，查找前缀
        for (int i = 0; i <= data.length - prefix.length; i++) {
            boolean matchFound = true;
            // 3️⃣ 检查是否匹配前缀
            for (int j = 0; j < prefix.length; j++) {
                if (data[i + j] != prefix[j]) {
                    matchFound = false;
                    break;
                }
            }
            // 4️⃣ 找到前缀后，检查是否有足够的数据
            if (matchFound) {
                int dataStart = i;
                // The length counts from the prefix start, so the prefix is part of the result;
                // data {1, 0xAA, 3, 4, 5} with prefix {0xAA} and length 3 gives {0xAA, 3, 4}.
                int dataEnd = i + expectedSegmentsLen;
                // 5️⃣ 判断是否有足够的数据
                if (dataEnd > data.length) {
                    return null; // 数据不足，返回 null
                }
                // 6️⃣ 提取并返回所需的字节数组
                return Arrays.copyOfRange(data, dataStart, dataEnd);
            }
        }
        // 7️⃣ 未找到前缀，返回 null
        return null;
    }

    /**
     * 查找所有以 0xAA 0x55 开头、长度为第 3 个字节加 3 的字节段
     *
     * @param data 原始字节数组
     * @return 新的 Placeholder 对象
     */
    public static Placeholder findAA55Segments(byte[] data) {
        List<byte[]> segments = new ArrayList<>();
        if (data == null || data.length < 2) {
            return new Placeholder();
        }
        int start = -1; // 用于记录第一个匹配段的起始位置
        int i = 0;
        // Stopping two bytes before the end guarantees that the length byte at i + 2 exists
        // whenever a header matches.
        while (i < data.length - 2) {
            if (data[i] == (byte) 0xAA && data[i + 1] == (byte) 0x55) {
                if (start == -1) {
                    start = i; // 记录第一个匹配段的起始位置
                }
                int lengthOffset = i + 2;
                if (lengthOffset >= data.length) {
                    break;
                }
                int segmentLength = (data[lengthOffset] & 0xFF) + 3; // 段长度 = 2 字节包头 + 长度字节 + 长度字节指定的长度
                // Example: AA 55 02 x y is one 5-byte segment, and scanning resumes right after y;
                // a segment running past the end stops the scan.
                int end = i + segmentLength;
                if (end - 1 < data.length) {
                    segments.add(Arrays.copyOfRange(data, i, end));
                    i = end;
                } else {
                    // 数据不足，直接退出循环
                    break;
                }
            } else {
                i++;
            }
        }
        byte[] previous = (start > 0) ? Arrays.copyOfRange(data, 0, start) : null; // 提取起始位置之前的字节段
        byte[] remaining = (i < data.length) ? Arrays.copyOfRange(data, i, data.length) : null;
        return new Placeholder();
    }

    /**
     * 十六进制字符串转字节
     *
     * @param hexString 十六进制字符串
     * @return 字节数组
     */
    public static byte[] hexStringToByteArray(String hexString) {
        int len = hexString.length();
        // Each pair of characters becomes one byte, so an even-length string is expected; "0aff"
        // gives {0x0A, (byte) 0xFF}.
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hexString.charAt(i), 16) << 4)
                    + Character.digit(hexString.charAt(i + 1), 16));
        }
        return data;
    }


    /**
     * 高字节和低字节转整型
     *
     * @param highByte 高字节
     * @param lowByte  低字节
     */
    public static Integer highLow(byte highByte, byte lowByte) {
        // Bytes are masked to unsigned first, so 0x01 and 0x2C give 300 and 0xFF, 0xFF gives
        // 65535, never a negative value.
        return ((highByte & 0xFF) << 8) | (lowByte & 0xFF);
    }

    /**
     * 整型转字节数组
     *
     * @param integer     值
     * @param isSmallFrom 为 true 时高字节在前
     */
    public static byte[] int2Bytes(Integer integer, boolean isSmallFrom) {
        // Only the low 16 bits are kept: 300 gives {0x01, 0x2C} when isSmallFrom is true and
        // {0x2C, 0x01} otherwise, and 65836 gives the same bytes as 300.
        byte[] result = new byte[Short.BYTES];
        if (isSmallFrom) {
            result[0] = (byte) ((integer >> 8) & 0xFF);
            result[1] = (byte) (integer & 0xFF);
        } else {
            result[1] = (byte) ((integer >> 8) & 0xFF);
            result[0] = (byte) (integer & 0xFF);
        }
        return result;
    }

    public static byte[] map2Bytes(Map map) {
        try {
            // Any serialization failure yields an empty array instead of an exception.
            return new Gson().toJson(map).getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            return new byte[0];
        }
    }


    /**
     * 获取当前时间多个字节
     */
    public static byte[] now2Bytes() {
        Calendar calendar = Calendar.getInstance();
        // Six bytes: two-digit year, month, day, hour, minute, second. Calendar months start at 0,
        // hence the + 1 below.
        int year = calendar.get(Calendar.YEAR) % 100;
        byte[] bytes = new byte[]{
                //年月日时分秒
                (byte) year,
                (byte) (calendar.get(Calendar.MONTH) + 1),
                (byte) calendar.get(Calendar.DATE),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)
        };
        return bytes;
    }


    /**
     * 倒转全部字节
     */
    public static byte[] revertBytes(byte[] bytes) {
        int i = 0;
        int j = bytes.length - 1;
        byte tmp;
        // Swaps from both ends toward the middle, mutating and returning the caller's array; the
        // middle byte of an odd-length array stays put.
        while (j > i) {
            tmp = bytes[j];
            bytes[j] = bytes[i];
            bytes[i] = tmp;
            j--;
            i++;
        }
        return bytes;
    }

    /**
     * 固定长度拆包
     *
     * @param bytes    全包
     * @param packSize 子包大小
     * @return 全部子包数组
     */
    public static List<byte[]> splitWithLength(byte[] bytes, int packSize) {
        List<byte[]> list = new ArrayList<>();
        if (packSize <= 0) {
            throw new IllegalArgumentException("块大小必须大于0");
        }
        if (bytes == null || bytes.length == 0) {
            return list;
        }
        // Ceiling division: 10 bytes with packSize 4 gives 3 packs of 4, 4 and 2 bytes.
        int count = (bytes.length + packSize - 1) / packSize;
        for (int i = 0; i < count; i++) {
            int from = i * packSize;
            int to = Math.min(bytes.length, from + packSize);
            byte[] temp = new byte[to - from];
            System.arraycopy(bytes, from, temp, 0, to - from);
            list.add(temp);
        }
        return list;
    }

    /**
     * 以指定前缀拆分字节为监测字节块
     *
     * @param bytes       全部字节
     * @param packsPrefix 前缀
     * @return 字节块数组
     */
    public static ArrayList<byte[]> splitWithPrefix(byte[] bytes, byte[] packsPrefix) {
        ArrayList<byte[]> list = new ArrayList<>();
        if (bytes == null || bytes.length == 0) {
            return list;
        }

        // The stream starts with the prefix, so the first chunk always begins with it even if the
        // input does not.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(packsPrefix, 0, packsPrefix.length);

        for (int index = 0; index < bytes.length; index++) {
            //尾部的几个字节不可能是一个完整开头，直接写入
            if (index > bytes.length - packsPrefix.length) {
                stream.write(bytes[index]);
                continue;
            }
            //和包头前缀进行比对
            int i = 0;
            for (; i < packsPrefix.length; i++) {
                byte temp = bytes[index + i];
                if (packsPrefix[i] != temp) {
                    // On a mismatch only the current byte is written; the next index starts a
                    // fresh comparison.
                    stream.write(bytes[index]);
                    break;
                }
            }
            //如果和包头前缀相同，创建新的包
            if (i >= packsPrefix.length) {
                // Example with a one-byte prefix P: input {P, a, P, b} yields [P], [P, a], [P, b].
                // A match at the very start emits a chunk holding only the prefix.
                list.add(stream.toByteArray());
                stream.reset();
                stream.write(packsPrefix, 0, packsPrefix.length);
                //一次性跳过前缀的长度
                index += packsPrefix.length - 1;
            }
        }
        //最后一个子包
        list.add(stream.toByteArray());
        return list;
    }

    public static byte[] zipBytes(byte[]...bytes){
        // Concatenates the arrays in argument order; the result length is the sum of their
        // lengths.
        int length = Arrays.stream(bytes).mapToInt((byte[] b)-> {return b.length;}).sum();
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] b : bytes) {
            System.arraycopy(b, 0, result, offset, b.length);
            offset += b.length;
        }
        return result;
    }
}
