/*
 * Decoder of the Tmd platform. PlatformTmd points its one shared instance at each incoming frame;
 * the serial reader builds one per frame. The measurement state machine is reached through state.
 * A device frame has the layout of the app's own commands: AA 55 | len | cmd | check code | data |
 * sum16 (CheckSignTMD), where len counts the bytes after it; decode turns it into the step
 * (cmdType) and the result map the screens read.
 */
package com.melnovel.melnovel.platforms.tmd;

import base.DecodeBase;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.platforms.mz.StateDecode;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.LocalCheckEnum;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.core.tools.Products;
import com.pelverex.ai.UrineTestResultParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Turns one Tmd frame into a command step (cmdType) and a result map; device, cache and cmdType
 * come from DecodeBase.
 */
public class DecodeTmd extends DecodeBase {

    /** 设备上报的命令字 */
    public static final int JOIN = 0x01, PULL_OUT = 0x02, BATTERY = 0x03, RESULT = 0x04, ERROR = 0x05, MESSAGE = 0x06;
    /** 血脂结果的项目顺序 */
    public static final String[] LIPID_ITEMS = {"TC", "TG", "HDL", "LDL"};

    /** 测量状态机 */
    public final StateDecode state = new StateDecode(false);
    /** 串口来源的设备 (不是 BleDevice 时) */
    public Device source;

    public DecodeTmd() {
    }

    public DecodeTmd(Device device, byte[] cache) {
        // Only a BleDevice goes into the inherited device field; source keeps the device of any
        // kind, so serial devices are reached through source.
        if (device instanceof BleDevice) {
            this.device = (BleDevice) device;
        }
        this.source = device;
        this.cache = cache;
    }

    /** 解析当前帧 (校验不对的帧丢弃), 步骤记入 cmdType, 结果表交给回调 */
    @Override
    public void decode(DecodeInterface callback) {
        byte[] f = cache;
        // The frame is dropped with no callback unless all of these hold: it has at least 7 bytes,
        // it starts AA 55, its byte 2 equals length minus 3, and checkSign.sign over all but its
        // last two bytes equals the whole frame. For example, a 9-byte frame needs byte 2 = 6.
        if (f == null || f.length < 7 || (f[0] & 0xFF) != 0xAA || (f[1] & 0xFF) != 0x55
                || (f[2] & 0xFF) != f.length - 3
                || !Arrays.equals(PlatformTmd.instance.checkSign.sign(Arrays.copyOf(f, f.length - 2)), f)) {
            return;
        }
        // Byte 4 is the check code and byte 3 the command; the data runs from byte 5 up to the two
        // trailing sum bytes, so a 9-byte frame has two data bytes.
        int code = f[4] & 0xFF;
        byte[] data = Arrays.copyOfRange(f, 5, f.length - 2);
        HashMap map = new HashMap();
        map.put("checkCode", String.valueOf(code));
        String check = checkName(code, data);
        // check is left out of the map when no product check matches the code.
        if (check != null) {
            map.put("check", check);
        }
        LocalCheckEnum type = LocalCheckEnum.fromCode(code);
        switch (f[3] & 0xFF) {
            case JOIN:
                cmdType = CmdType.join;
                callback.onDecode(map);
                return;
            case PULL_OUT:
                cmdType = CmdType.pullOut;
                callback.onDecode(map);
                return;
            case BATTERY:
                cmdType = CmdType.battery;
                map.put("battery", data[0] & 0xFF);
                callback.onDecode(map);
                return;
            case ERROR:
                cmdType = CmdType.error;
                map.putAll(ErrorTmd.getErrorMap(type, data[0] & 0xFF));
                callback.onDecode(map);
                return;
            case MESSAGE:
                cmdType = CmdType.message;
                map.putAll(MessageTmd.messageFor(type, data[0] & 0xFF));
                callback.onDecode(map);
                return;
            case RESULT:
                cmdType = CmdType.result;
                // Result frames go through complete, which adds check_data before the callback.
                complete(map, callback, result(code, check, data, map));
                return;
            // An unknown command only sets cmdType; the callback is not called.
            default:
                cmdType = CmdType.unknown;
        }
    }

    /** 检测项名称: 同一检测码的第 data[0] 项 (血糖/尿酸/血酮 共用 0x1), 只有一项时就是它 */
    static String checkName(int code, byte[] data) {
        // Collects, in allChecks order, every check whose hardware code equals the frame's check
        // code.
        List<Check> same = new ArrayList<>();
        for (Check c : Products.allChecks) {
            if (c.handwareCode != null && c.handwareCode == code) same.add(c);
        }
        if (same.isEmpty()) return null;
        // With several matches, data[0] selects one: three checks on code 0x1 with data[0] = 2
        // give the third; an index past the list gives null.
        int index = same.size() > 1 && data.length > 0 ? data[0] & 0xFF : 0;
        return index < same.size() ? same.get(index).name : null;
    }

    /** 按检测项解出结果值记入 map, 返回主值 */
    final Object result(int code, String check, byte[] data, HashMap map) {
        switch (code) {
            case 0x1: {
                // 子项, 数值 (u16), 温度 (u16, 0.1℃)
                int value = ByteTool.highLow(data[1], data[2]);
                map.put("temp", String.valueOf(ByteTool.highLow(data[3], data[4])));
                // The 尿酸 check keeps the raw number; other checks divide by 100, so 550 shows as
                // "5.5".
                Object shown = "尿酸".equals(check) ? String.valueOf(value) : String.valueOf(value / 100.0);
                // The value's key is uricAcid, ketone or, for any other check name including null,
                // glucose.
                map.put("尿酸".equals(check) ? "uricAcid" : "血酮".equals(check) ? "ketone" : "glucose", shown);
                return shown;
            }
            case 0x3: {
                // 每项一个等级编码, 按 ANALYTE_KEYS 的顺序
                String[] keys = UrineTestResultParser.ANALYTE_KEYS;
                // Stops at the shorter of the key list and the data, so short frames fill only the
                // first keys.
                for (int i = 0; i < keys.length && i < data.length; i++) {
                    map.put(keys[i], String.valueOf(data[i] & 0xFF));
                }
                return ByteTool.bytesToHex(data);
            }
            case 0x4: {
                // 各项 u16, 0.01 mmol/L
                List units = new ArrayList();
                // Each item needs a full byte pair: five data bytes give TC and TG only, because
                // the loop ends at the first missing pair.
                for (int i = 0; i < LIPID_ITEMS.length && 2 * i + 1 < data.length; i++) {
                    HashMap unit = new HashMap();
                    unit.put("name", LIPID_ITEMS[i]);
                    unit.put("value", String.valueOf(ByteTool.highLow(data[2 * i], data[2 * i + 1]) / 100.0));
                    unit.put("unit", "mmol/L");
                    units.add(unit);
                }
                map.put("units", units);
                return units;
            }
            case 0xE:
            case 0xF:
                // Both codes merge the entries of a DecodeTmd$2 built on this decoder; the
                // systolic entry, or null if absent, is the main value.
                map.putAll(new DecodeTmd$2(this));
                return map.get("systolic");
            default:
                // Any other code keeps its data only as a hex string.
                return ByteTool.bytesToHex(data);
        }
    }

    /** 解析当前帧, 结果交给回调 */
    public final void alpha(DecodeInterface callback) {
        decode(callback);
    }

    /** 把解出的值记入结果表, 再把结果表交给后续回调 */
    public final void complete(HashMap map, DecodeInterface callback, Object value) {
        // check_data holds what result returned, for example the units list for lipids.
        map.put("check_data", value);
        // A null callback is allowed here; the map is still filled.
        if (callback != null) {
            callback.onDecode(map);
        }
    }
}
