/*
 * Builds fixed tables of Cmd entries for one device family, grouped as start, settings, measuring,
 * data and sport commands. Each entry pairs a UUID, a CmdType and a label with an anonymous
 * CmdSender. Its send method reads ParmsModel fields, packs them into a byte payload and queues it
 * on the shared TaskDispatcher, through enqueueRequest(code, listener, bytes) or
 * enqueueFrame(code, n, bytes, m, listener). DecodeYc.INSTANCE is passed as the reply listener.
 * The lists are built once at class load. The caller must fill the ParmsModel fields a command
 * reads before calling send, because unset fields go out as whatever they hold. UUIDs restart at
 * the same value in every list, so an id is unique only within its own list.
 */
package com.melnovel.melnovel.platforms.yucheng;

import app.core.TaskHolder;

import app.dispatch.TaskDispatcher;

import speak.SpeakSocketHandler;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.models.ParmsModel;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import actions.CmdSender;

import listener.ResponseListener;

/**
 * Holds only static lists and is never instantiated; a command is chosen by picking an entry from
 * one of the lists and calling its sender.
 */
public class CmdsYc {

    // 开始测量
    public final static List<Cmd> startCmds = Arrays.asList(
            new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量(yc)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // The device gets two bytes: 1 or 0 from on_off, then testType cut to its low
                    // 8 bits by the cast, so a testType of 260 would go out as 4.
                    TaskDispatcher.requireInstance().enqueueRequest(0x032F, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0), (byte) parms.testType});
                }
            }),
            new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.countDown, "监测模式(yc)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Ignores parms entirely and always sends the single byte 2 under code 0x0318.
                    TaskDispatcher.requireInstance().enqueueRequest(0x0318, DecodeYc.INSTANCE, new byte[]{(byte)2});
                }
            }),
            new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.end, "关闭测量(yc)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // The payload is built exactly as in the start entry, so whether measuring is
                    // switched off depends only on parms.on_off; the caller must set it to false
                    // for this entry to send 0.
                    TaskDispatcher.requireInstance().enqueueRequest(0x032F, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0), (byte) parms.testType});
                }
            })
    );

    // 参数相关
    public final static List<Cmd> settingCmds = Arrays.asList(
            new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "同步时间", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Falls back to a SpeakSocketHandler built with 2 when DecodeYc.INSTANCE is
                    // null, so this request never gets a null listener; every other sender passes
                    // DecodeYc.INSTANCE unchecked.
                    ResponseListener l = DecodeYc.INSTANCE;
                    if (l == null){
                        l = new SpeakSocketHandler(2);
                    }
                    TaskDispatcher h = TaskDispatcher.requireInstance();
                    // The clock is read when send runs, in the default time zone, so the payload
                    // carries the phone's local time at that moment.
                    Calendar cal = Calendar.getInstance();
                    int year  = cal.get(Calendar.YEAR);
                    // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
                    int month = cal.get(Calendar.MONTH) + 1;
                    int day   = cal.get(Calendar.DAY_OF_MONTH);
                    int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                    // Remaps Calendar's Sunday=1..Saturday=7 to a Monday-first 0..6 scale: Sunday
                    // (1) becomes 6, Monday (2) becomes 0 and Saturday (7) becomes 5.
                    int week = dayOfWeek == 1 ? 6 : dayOfWeek-2;
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int min  = cal.get(Calendar.MINUTE);
                    int sec  = cal.get(Calendar.SECOND);
                    // The year takes two bytes, low byte first, so a value of 0x07D0 is sent as
                    // 0xD0 and then 0x07.
                    byte b_year = (byte) (year & 0xFF);
                    byte m_year = (byte) ((year >> 8) & 0xFF);
                    byte b_month = (byte) month;
                    byte b_day = (byte) day;
                    byte b_hour = (byte) hour;
                    byte b_min = (byte) min;
                    byte b_sec = (byte) sec;
                    byte b_week = (byte) week;
                    // Fixed eight-byte order: year low, year high, month, day, hour, minute,
                    // second, weekday.
                    byte[] str = new byte[]{
                            b_year, m_year, b_month, b_day, b_hour, b_min, b_sec, b_week
                    };
                    h.enqueueRequest(0x0100, l, str);
                }
            }),
            new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.start, "单位设置", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    // Six unit bytes in a fixed order (distance, weight, temperature, time format,
                    // blood sugar, uric acid), each int cut to its low 8 bits.
                    dispatcher.enqueueRequest(0x0104, DecodeYc.INSTANCE, new byte[]{(byte)parms.distanceUnit, (byte) parms.weightUnit, (byte)parms.temperatureUnit, (byte)parms.timeFormat, (byte) parms.bloodSugarUnit, (byte)parms.uricAcidUnit});
                }
            }),
            new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.start, "语言设置", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher.requireInstance().enqueueRequest(0x0112, DecodeYc.INSTANCE, new byte[]{(byte)parms.langType});
                }
            }),
            new Cmd(UUID.fromString("550e8403-e29b-41d4-a716-446655440000"), CmdType.start, "获取支持功能", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // A fixed two-byte payload; no parms fields are read.
                    TaskDispatcher.requireInstance().enqueueRequest(0x0201, DecodeYc.INSTANCE, new byte[]{0x47, 0x46});
                }
            }),
            new Cmd(UUID.fromString("550e8404-e29b-41d4-a716-446655440000"), CmdType.start, "温度报警设置", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // The order is switch, max integer part, min integer part, max fraction, min
                    // fraction, so integer parts and fractions are grouped rather than paired per
                    // limit. Code 0x011F is also sent by the 预警温度 entry with a different
                    // three-byte layout.
                    TaskDispatcher.requireInstance().enqueueRequest(0x011F, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0),(byte) parms.maxTempInteger, (byte) parms.minTempInteger, (byte) parms.maxTempFloat, (byte) parms.minTempFloat});
                }
            }),
            new Cmd(UUID.fromString("550e8405-e29b-41d4-a716-446655440000"), CmdType.start, "温度校验", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // The caller must split the temperature into integer and fractional parts in
                    // tempInt and tempFloat; no conversion happens here.
                    TaskDispatcher.requireInstance().enqueueRequest(0x0317, DecodeYc.INSTANCE, new byte[]{(byte)parms.tempInt, (byte) parms.tempFloat});
                }
            }),
            new Cmd(UUID.fromString("550e8406-e29b-41d4-a716-446655440000"), CmdType.start, "寻找手表", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // A fixed payload of 1, 10, 10 that does not depend on parms.
                    TaskDispatcher.requireInstance().enqueueRequest(0x0300, DecodeYc.INSTANCE, new byte[]{(byte)1, (byte)10, (byte)10 });
                }
            }),
            new Cmd(UUID.fromString("550e8407-e29b-41d4-a716-446655440000"), CmdType.start, "设置天气(今日)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    // City, date and time text are read from parms.lowTemp, highTemp and curTemp.
                    // A null in any of them throws NullPointerException at getBytes, which the
                    // catch below does not handle.
                    String cityName      = parms.lowTemp;
                    String dateStr       = parms.highTemp;
                    String timeStr       = parms.curTemp;
                    try {
                        byte[] cityBytes = cityName.getBytes("UTF-8");
                        byte[] dateBytes = dateStr.getBytes("UTF-8");
                        byte[] timeBytes = timeStr.getBytes("UTF-8");
                        int offset = 0;
                        // Three sections, each a tag byte, two length bytes and the text, plus
                        // five trailing bytes: 14 bytes plus the three text lengths. With time
                        // text of 5 bytes, city of 2 and date of 4, the array is 14 + 11 = 25
                        // bytes.
                        byte[] totalBytes = new byte[
                                1 + 2 + timeBytes.length +
                                        1 + 2 + cityBytes.length +
                                        1 + 2 + dateBytes.length +
                                        1 + 2 + 2
                                ];
                        // The time section is written first with tag 0x02, even though the city is
                        // read first. Each length goes out low byte first, and only its low 16
                        // bits are kept.
                        totalBytes[offset++] = 0x02;
                        totalBytes[offset++] = (byte) (timeBytes.length & 0xFF);
                        totalBytes[offset++] = (byte) ((timeBytes.length >> 8) & 0xFF);
                        System.arraycopy(timeBytes, 0, totalBytes, offset, timeBytes.length);
                        offset += timeBytes.length;
                        // The city section is written second, with tag 0x00.
                        totalBytes[offset++] = 0x00;
                        totalBytes[offset++] = (byte) (cityBytes.length & 0xFF);
                        totalBytes[offset++] = (byte) ((cityBytes.length >> 8) & 0xFF);
                        System.arraycopy(cityBytes, 0, totalBytes, offset, cityBytes.length);
                        offset += cityBytes.length;
                        // The date section is written third, with tag 0x01.
                        totalBytes[offset++] = 0x01;
                        totalBytes[offset++] = (byte) (dateBytes.length & 0xFF);
                        totalBytes[offset++] = (byte) ((dateBytes.length >> 8) & 0xFF);
                        System.arraycopy(dateBytes, 0, totalBytes, offset, dateBytes.length);
                        offset += dateBytes.length;
                        // Five fixed closing bytes; after them offset equals totalBytes.length
                        // exactly, so no slot is left unwritten.
                        totalBytes[offset++] = 0x04;
                        totalBytes[offset++] = 0x02;
                        totalBytes[offset++] = 0x00;
                        totalBytes[offset++] = 0x01;
                        totalBytes[offset++] = 0x00;
                        dispatcher.enqueueRequest(0x0312, DecodeYc.INSTANCE, totalBytes);
                    } catch (UnsupportedEncodingException e) {
                        // Every Java platform must support UTF-8, so this branch is not expected
                        // to run; if it did, it would only print the trace and nothing would be
                        // queued.
                        e.printStackTrace();
                    }
                }
            }),
            new Cmd(UUID.fromString("550e8408-e29b-41d4-a716-446655440000"), CmdType.start, "步数目标", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Uses sendCommand rather than enqueueRequest: first argument 0, the step
                    // target second, and the last two slots fixed at 0.
                    int sportType = 0; TaskDispatcher.requireInstance().sendCommand(sportType, parms.target, 0, 0, DecodeYc.INSTANCE);
                }
            }),
            new Cmd(UUID.fromString("550e8409-e29b-41d4-a716-446655440000"), CmdType.start, "睡眠目标", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // The same sendCommand call as the step goal, but with 3 first, 0 as the
                    // target, and the sleep hours and minutes in the last two slots.
                    TaskDispatcher.requireInstance().sendCommand(3, 0, parms.sleepHour, parms.sleepMinute, DecodeYc.INSTANCE);
                }

            }),
            new Cmd(UUID.fromString("550e840a-e29b-41d4-a716-446655440000"), CmdType.start, "设置用户信息", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Height, weight, sex and age come from Melnovel's current user on every call,
                    // not from parms. Each value is cut to one byte, so a height of 260 would be
                    // sent as 4.
                    TaskDispatcher.requireInstance().enqueueRequest(0x0103, DecodeYc.INSTANCE, new byte[]{Melnovel.getSingle().getCurrentUser().height.byteValue(), Melnovel.getSingle().getCurrentUser().weight.byteValue(), Melnovel.getSingle().getCurrentUser().sex.byteValue(), Melnovel.getSingle().getCurrentUser().age.byteValue() });
                }
            }),
            new Cmd(UUID.fromString("550e840b-e29b-41d4-a716-446655440000"), CmdType.start, "监护心率", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // The heart-rate, temperature and blood-oxygen monitoring entries share this
                    // two-byte switch-plus-interval layout and differ only in the code; an
                    // interval above 255 wraps.
                    TaskDispatcher.requireInstance().enqueueRequest(0x010C, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0), (byte)parms.interval});
                }
            }),
            new Cmd(UUID.fromString("550e840c-e29b-41d4-a716-446655440000"), CmdType.start, "监护温度", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher.requireInstance().enqueueRequest(0x0120, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0), (byte)parms.interval});
                }
            }),
            new Cmd(UUID.fromString("550e840d-e29b-41d4-a716-446655440000"), CmdType.start, "监护血氧", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher.requireInstance().enqueueRequest(0x0126, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0), (byte)parms.interval});
                }
            }),
            new Cmd(UUID.fromString("550e840e-e29b-41d4-a716-446655440000"), CmdType.start, "预警心率", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Three bytes: switch, high limit, low limit, each cut to 8 bits.
                    TaskDispatcher.requireInstance().enqueueRequest(0x010B, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0),(byte)parms.highHeart,(byte)parms.lowHeart});
                }
            }),
            new Cmd(UUID.fromString("550e840f-e29b-41d4-a716-446655440000"), CmdType.start, "预警温度", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Reuses code 0x011F with switch, alarmValue and a fixed 0 as the third byte.
                    TaskDispatcher.requireInstance().enqueueRequest(0x011F, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0),(byte)parms.alarmValue,0});
                }
            }),
            new Cmd(UUID.fromString("550e8410-e29b-41d4-a716-446655440000"), CmdType.start, "预警血氧(血氧报警阈值 80- 95)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // The label gives 80 to 95 as the threshold range, but alarmValue is not
                    // clamped here, so out-of-range values are sent as given.
                    TaskDispatcher.requireInstance().enqueueRequest(0x0139, DecodeYc.INSTANCE, new byte[]{(byte)(parms.on_off?1:0), (byte)parms.alarmValue, 0});
                }
            }),
            new Cmd(UUID.fromString("550e8411-e29b-41d4-a716-446655440000"), CmdType.start, "抬腕亮屏", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher.requireInstance().enqueueRequest(0x0113, DecodeYc.INSTANCE, new byte[]{(byte) (parms.on_off?1:0)});
                }
            }),
            new Cmd(UUID.fromString("550e8412-e29b-41d4-a716-446655440000"), CmdType.start, "屏幕亮度", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher.requireInstance().enqueueRequest(0x0114, DecodeYc.INSTANCE, new byte[]{(byte)parms.screenLevel});
                }
            }),
            new Cmd(UUID.fromString("550e8413-e29b-41d4-a716-446655440000"), CmdType.start, "息屏时间", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Screen brightness, screen-off time and vibration strength all read
                    // parms.screenLevel and differ only in the code, so the caller must put into
                    // screenLevel whatever value the chosen command needs.
                    TaskDispatcher.requireInstance().enqueueRequest(0x0121, DecodeYc.INSTANCE, new byte[]{(byte)parms.screenLevel});
                }
            }),
            new Cmd(UUID.fromString("550e8414-e29b-41d4-a716-446655440000"), CmdType.start, "振动强度", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher.requireInstance().enqueueRequest(0x013C, DecodeYc.INSTANCE, new byte[]{(byte)parms.screenLevel});
                }
            })
    );

    // 测量控制
    public final static List<Cmd> measureCmds = Arrays.asList(
            new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    DecodeYc decodeYc = DecodeYc.INSTANCE;
                    // Only the start entry resets TaskHolder's SDK state, and it does so before
                    // queueing the frame; the end entry queues without resetting.
                    TaskHolder.getInstance().resetSdkState();
                    // Start and end both use code 0x0302; they differ in the second argument (10
                    // against 11), the payload (2 against 0) and the fourth argument (2 against
                    // 3).
                    dispatcher.enqueueFrame(0x0302, 10, new byte[]{2}, 2, decodeYc);
                }
            }),
            new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.start, "设置左右手", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher device1 = TaskDispatcher.requireInstance();
                    // A single byte taken from leftOrRight.
                    device1.enqueueRequest(0x0108, DecodeYc.INSTANCE, new byte[]{(byte) parms.leftOrRight});
                }
            }),
            new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.start, "结束测量", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    DecodeYc decodeYc = DecodeYc.INSTANCE;
                    dispatcher.enqueueFrame(0x0302, 11, new byte[]{0}, 3, decodeYc);
                }
            })
    );

    // 数据操作
    public final static List<Cmd> dataCmds = Arrays.asList(
            new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "同步数据", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    // The code comes from parms.getDataType(), so one entry serves every data
                    // kind. Sync and delete differ only in the payload: empty here, the single
                    // byte 2 for delete.
                    dispatcher.enqueueFrame(parms.getDataType(), 3, new byte[]{},2, DecodeYc.INSTANCE);
                }
            }),
            new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.start, "删除数据", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    dispatcher.enqueueFrame(parms.getDataType(), 3, new byte[]{2},2, DecodeYc.INSTANCE);
                }
            }),
            new Cmd(UUID.fromString("550e8403-e29b-41d4-a716-446655440000"), CmdType.start, "同步数据(ECG)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    // ECG sync uses the fixed code 0x0700 with payload 0 and 1 as the fourth
                    // argument, so getDataType is not read.
                    dispatcher.enqueueFrame(0x0700, 4, new byte[]{0},1, DecodeYc.INSTANCE);
                }
            }),
            new Cmd(UUID.fromString("550e8404-e29b-41d4-a716-446655440000"), CmdType.start, "删除数据(ECG)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    // ECG delete uses the fixed code 0x0730 with the five-byte payload 0, 255,
                    // 255, 0, 0.
                    dispatcher.enqueueFrame(0x0730, 13, new byte[]{(byte)0, (byte) 255, (byte) 255, 0, 0},1, DecodeYc.INSTANCE);
                }
            })
    );

    // 运动相关
    public final static List<Cmd> sportCmds = Arrays.asList(
            new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.result, "获取运动类型", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // Answers without contacting the device: it wraps StaticYc.sportTypes in a
                    // successful result notification with an empty byte array and pushes it
                    // straight to Notify.
                    NotifyResp.BleNotifyData data = new NotifyResp.BleNotifyData(device, new byte[]{}, CmdType.result, StaticYc.items);
                    NotifyResp resp = new NotifyResp(true, "获取成功", NotifyType.deviceData, data);
                    Notify.getSingle().onNext(resp);
                }
            }),
            new Cmd(UUID.fromString("550e8402-e29b-41d4-a716-446655440000"), CmdType.start, "运动控制(start|stop)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    // 参数：parms.sportType parms.sportSwitch;
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    int sw = parms.sportSwitch; int id = parms.sportType;
                    byte[] payload = {(byte)sw, (byte)id};
                    // The second argument is chosen from sportSwitch: 1 gives 8, 0 gives 9 and any
                    // other value gives 1. The payload still carries the raw switch and sport type
                    // either way.
                    int cmd = (sw==1)?8:(sw==0?9:1);
                    dispatcher.enqueueFrame(0x030C, cmd, payload,2, DecodeYc.INSTANCE);
                }
            }),
            new Cmd(UUID.fromString("550e8403-e29b-41d4-a716-446655440000"), CmdType.start, "运动实时数据(on|off)", new CmdSender() {
                @Override
                public void send(Device device, ParmsModel parms) {
                    TaskDispatcher dispatcher = TaskDispatcher.requireInstance();
                    int sw = (parms.sportRealOpen)?1:0;
                    // The payload is the switch (1 when sportRealOpen is true), then the fixed
                    // bytes 0 and 2.
                    dispatcher.enqueueFrame(0x0309, 12, new byte[]{(byte)sw, 0, 2},2, DecodeYc.INSTANCE);
                }
            })
    );
}
