/*
 * Check maps a device's hardware code to the ordered list of Cmd steps that model needs. Each Cmd
 * pairs one of the shared UUIDs below with a CmdType step and either a fixed payload or a
 * CmdSender lambda that builds bytes from the Device and a ParmsModel when it runs. Some codes get
 * lists built inline or from the static lists here, and others get lists held by platform
 * singletons or CmdsYc. The time and user lists are rebuilt on each getCmds call. Codes with no
 * case get an empty list.
 */
package com.melnovel.melnovel.core.models;

import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.platforms.breathalyzer.PlatformBreathalyzer;
import com.melnovel.melnovel.platforms.hlw.PlatformHlw;
import com.melnovel.melnovel.platforms.inyoung.PlatformInYoung;
import com.melnovel.melnovel.platforms.pelmetix.PlatformPelmetix;
import com.melnovel.melnovel.platforms.mz.PlatformMz;
import com.melnovel.melnovel.platforms.tmd.PlatformTmd;
import com.melnovel.melnovel.platforms.welland.PlatformWl;
import com.melnovel.melnovel.platforms.xm.PlatformXm;
import com.melnovel.melnovel.platforms.yucheng.CmdsYc;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import android.annotation.SuppressLint;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

//用来记录每个型号的设备需要发送的指令

public final class Check {

    public final String name;
    public final Integer handwareCode;

    public Check(String name, Integer handwareCode) {
        this.name = name;
        this.handwareCode = handwareCode;
    }

    @SuppressLint("MissingPermission")
    public List<Cmd> getCmds() {
        // The switch unboxes handwareCode, so a null code throws NullPointerException rather than
        // reaching the default case.
        switch (handwareCode) {
            case 0x01:
            case 0x19:
                // Because timeCmds builds a new list, the clock bytes are those at the moment
                // getCmds is called, not when the timing step is sent.
                return timeCmds();
            case 0x0A:

                // The setUser lambda reads the current user each time it runs, so profile changes
                // made after getCmds still reach the device.
                return Arrays.asList(
                        new Cmd(writeUuid,
                                CmdType.setUser, "", (device, parms) -> {

                            // Sex is reduced by one and clamped at zero, so a sex of 0 or 1 both
                            // give 0 and 2 gives 1. The other values are narrowed to single bytes
                            // with byteValue.
                            byte[] command = {
                                    (byte) 0xAA, (byte) 0x55, 0x0a, (byte) 0x9c, 0x0a,
                                    (byte) Math.max(Melnovel.getSingle().getCurrentUser().sex - 1, 0),
                                    Melnovel.getSingle().getCurrentUser().age.byteValue(),
                                    Melnovel.getSingle().getCurrentUser().height.byteValue(),
                                    Melnovel.getSingle().getCurrentUser().weight.byteValue(),
                                    (byte) 1,
                                    Melnovel.getSingle().getCurrentUser().smoking.byteValue(),

                            };
                            // The finished array goes through PlatformTmd's checkSign before
                            // sending, and send is called with false, unlike the true used by the
                            // other senders in this file.
                            byte[] newCommand = PlatformTmd.instance.checkSign.sign(command);
                            ((BleDevice) device).send(newCommand, false);

                        }),
                        new Cmd(startUuid, new byte[]{}, CmdType.start, ""),

                        new Cmd(historyUuid, new byte[]{}, CmdType.thp_result, ""),
                        new Cmd(resultUuid, new byte[]{}, CmdType.points_result, ""),

                        new Cmd(endUuid, new byte[]{}, CmdType.end, ""));

            case 0x12:
                // "".equals(name) is also false for a null name, so only an empty name selects Tmd
                // and every other name, null included, selects Mz.
                return "".equals(name) ? PlatformTmd.instance.commands : PlatformMz.instance.commands;

            case 0x13:
                return userCmds();

            case 0x14:
                return Arrays.asList(
                        new Cmd(startUuid, CmdType.message, "", (device, parms) -> {
                            // The third characteristic of the first service is used. Its linkChar
                            // is read only when both it and linkChar are non-null, and otherwise
                            // the step does nothing.
                            BleService.BleCharacteristic writeChar = device.getPlatform().getServiceUdid().getServices().get(0).getCharacteristics().get(2);
                            if (writeChar != null && writeChar.linkChar != null) {
                                ((BleDevice) device).getGatt().readCharacteristic(writeChar.linkChar);
                            }
                        }),
                        new Cmd(endUuid, CmdType.message, "", (device, parms) -> {
                            // Only the first two bytes from int2Bytes are appended, so their order
                            // depends on ByteTool's handling of the true flag.
                            byte raw[] = ByteTool.int2Bytes(parms.historyIndex, true);
                            device.send(new byte[]{(byte) 0xAA, 0x55, 0x06, (byte) 0x84, 0x14, raw[0], raw[1]}, true);
                        }),
                        new Cmd(writeUuid, new byte[]{}, CmdType.start, ""));

            case 0x07:
                return PlatformHlw.instance.commands;

            case 0x09:
            case 0x0C:
                return Arrays.asList(new Cmd(startUuid, new byte[]{}, CmdType.start, ""),
                        new Cmd(writeUuid, new byte[]{}, CmdType.pwd, ""),
                        new Cmd(endUuid, new byte[]{}, CmdType.end, ""));

            case 0x05:
                // All three entries share CmdType.end and differ only by UUID and description; the
                // first two descriptions mean switch to Celsius and switch to Fahrenheit.
                return Arrays.asList(new Cmd(endUuid, new byte[]{}, CmdType.end, "切换为摄氏度"),
                        new Cmd(writeUuid, new byte[]{}, CmdType.end, "切换为华氏度"),
                        new Cmd(dataUuid, new byte[]{}, CmdType.end, ""));

            case 0xF0:
                return CmdsYc.startCmds;

            case 0xF1:
                return CmdsYc.settingCmds;

            case 0xF2:
                return CmdsYc.measureCmds;

            case 0xF3:
                return CmdsYc.dataCmds;

            case 0xF4:
                return CmdsYc.sportCmds;

            case 0xF5:
                return PlatformPelmetix.INSTANCE.cmds;

            case 0xF6:
                return PlatformBreathalyzer.INSTANCE.commands;

            case 0x0E:
                return PlatformXm.INSTANCE.commands;

            case 0x0F:
                return deltaCmds;

            case 0x20:
                return PlatformWl.engine.cmds;

            case 0x03:
                return engineCmds;

            case 0x04:
                return flagCmds;

            case 0xFD:
                return PlatformInYoung.instance.commands;

            default:
                // Collections.emptyList is immutable, so callers must not add steps to the result
                // for unknown codes.
                return Collections.emptyList();
        }
    }

    /**
     * The six ids differ only in the last digit of the first group; getCmds and the static lists
     * use them as Cmd ids.
     */
    public static final UUID startUuid = UUID.fromString("550e8400-e29b-41d4-a716-446655440000");
    public static final UUID endUuid = UUID.fromString("550e8401-e29b-41d4-a716-446655440000");
    public static final UUID writeUuid = UUID.fromString("550e8402-e29b-41d4-a716-446655440000");
    public static final UUID historyUuid = UUID.fromString("550e8403-e29b-41d4-a716-446655440000");
    public static final UUID resultUuid = UUID.fromString("550e8404-e29b-41d4-a716-446655440000");

    public static final UUID dataUuid = UUID.fromString("550e8405-e29b-41d4-a716-446655440000");

    /**
     * deltaCmds and engineCmds hold the same two steps but are separate unmodifiable lists, so
     * either can change without affecting the other.
     */
    public final static java.util.List<Cmd> deltaCmds = Collections.unmodifiableList(Arrays.asList(
            new Cmd(startUuid, new byte[]{}, CmdType.start, ""),
            new Cmd(endUuid, new byte[]{}, CmdType.end, "")

    ));
    public final static java.util.List<Cmd> engineCmds = Collections.unmodifiableList(Arrays.asList(
            new Cmd(startUuid, new byte[]{}, CmdType.start, ""),
            new Cmd(endUuid, new byte[]{}, CmdType.end, "")
    ));

    public static final java.util.List<Cmd> flagCmds = Collections.unmodifiableList(Arrays.asList(

            new Cmd(writeUuid, new byte[]{}, CmdType.end, ""),
            new Cmd(historyUuid, new byte[]{}, CmdType.end, ""),
            new Cmd(resultUuid, new byte[]{}, CmdType.end, ""),
            new Cmd(endUuid, new byte[]{}, CmdType.end, "")

    ));

    /**
     * Calendar.MONTH is zero-based, so one is added to give 1 to 12, and the year is taken mod 100
     * so that it fits in one byte with two digits. Every field fits in a signed byte.
     */
    public static List timeCmds() {
        Calendar instance = Calendar.getInstance();
        byte year = (byte) (instance.get(Calendar.YEAR) % 100);
        byte month = (byte) (instance.get(Calendar.MONTH) + 1);
        byte date = (byte) instance.get(Calendar.DATE);
        byte hour = (byte) instance.get(Calendar.HOUR_OF_DAY);
        byte minute = (byte) instance.get(Calendar.MINUTE);
        byte second = (byte) instance.get(Calendar.SECOND);
        // The clock bytes follow the five leading bytes of the timing payload in year, month,
        // date, hour, minute, second order, and the last step sends the history request through
        // sendHistory.
        return Arrays.asList(
                new Cmd(endUuid, new byte[]{}, CmdType.end, ""),
                new Cmd(writeUuid, new byte[]{(byte) 0xaa, 0x55, 0x0a, 0x24, 0x01,

                        year, month, date, hour, minute, second},

                        CmdType.timing, ""),

                new Cmd(historyUuid, new byte[]{}, CmdType.history, ""),
                new Cmd(resultUuid, CmdType.history, "", Check::sendHistory)

        );
    }

    /**
     * The setUser step carries no fixed bytes; its description means set report interval, and
     * sendInterval builds the payload from parms.interval.
     */
    public static List userCmds() {
        return Arrays.asList(
                new Cmd(startUuid, new byte[]{}, CmdType.start, ""),
                new Cmd(writeUuid, CmdType.setUser, "设置上报间隔",
                        Check::sendInterval),
                new Cmd(endUuid, new byte[]{}, CmdType.end, ""));
    }

    public static void sendInterval(Device device, ParmsModel parms) {

        int value = parms.interval;
        // The interval is written high byte first and only its low 16 bits survive, so 300
        // (0x012C) gives 0x01 then 0x2C, and 65536 sends as zero.
        byte p2 = (byte) ((value >> 8) & 0xFF);
        byte p3 = (byte) (value & 0xFF);
        device.send(new byte[]{(byte) 0xaa,
                0x55, 0x06, (byte) (0x85), 0x13,
                p2, p3

        }, true);

    }

    public static void sendHistory(Device device, ParmsModel parms) {
        int value = parms.historyIndex;
        // The index is split like the interval but written low byte first, p5 then p4, so 258
        // (0x0102) goes out as 0x02 then 0x01.
        byte p4 = (byte) ((value >> 8) & 0xFF);
        byte p5 = (byte) (value & 0xFF);
        ((BleDevice) device).send(new byte[]{(byte) 0xaa,
                0x55, 0x08, 0x22, 0x01,
                parms.historyUser.byteValue(),
                parms.historyType.byteValue(),
                p5,
                p4,

        }, true);
    }

}
