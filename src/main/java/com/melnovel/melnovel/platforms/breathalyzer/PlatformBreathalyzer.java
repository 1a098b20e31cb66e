/*
 * Drives a Bluetooth breathalyzer through one shared platform object. Its two commands each write
 * a single command byte through a BreathalyzerSession, and the session writes through send() to
 * the last known BleDevice. Notification bytes go to getDecodeCmd, which rebuilds frames with a
 * byte-by-byte state machine kept in the session, checks the CRC, and passes the status code to
 * OnMeasureProgress. OnMeasureProgress turns each status into a map of display fields and
 * publishes it on the Notify stream. The device field is set by the start command and by every
 * decode call, and send() writes nothing while it is unset.
 */
package com.melnovel.melnovel.platforms.breathalyzer;

import base.DecodeBase;
import base.ServiceUdid;

import device.breathalyzer.BreathalyzerSession;
import device.breathalyzer.Frame;
import device.breathalyzer.Transport;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.Notify;
import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.enums.NotifyType;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ErrorObj;
import com.melnovel.melnovel.core.models.KV;
import com.melnovel.melnovel.core.models.NotifyResp;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.core.tools.DefaultPlatform;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import actions.CmdSender;

/**
 * The constructor is private, so INSTANCE is the only instance. The platform also acts as the
 * Transport that its session is built with.
 */
public class PlatformBreathalyzer extends DefaultPlatform implements Transport {
    public final BreathalyzerSession session;
    public final ServiceBreathalyzer service;
    public final List<Cmd> commands;
    /**
     * Stays null until the start command runs or a packet is decoded. While it is null, send()
     * drops data and notifications carry a null device.
     */
    public BleDevice device;

    public static final PlatformBreathalyzer INSTANCE = new PlatformBreathalyzer();

    /**
     * The command senders read session only when they are invoked, so creating the session after
     * building the command list is fine.
     */
    private PlatformBreathalyzer() {
        commands = Arrays.asList(
                new Cmd(UUID.fromString("550e8400-e29b-41d4-a716-446655440000"), CmdType.start, "开始测量", new CmdSender() {
                    @Override
                    public void send(Device device, ParmsModel parms) {
                        // Recording the device here gives send() a target before the device has
                        // sent any data.
                        PlatformBreathalyzer.this.device = (BleDevice) device;
                        session.sendCommand((byte) 0x02);
                    }
                }),
                new Cmd(UUID.fromString("550e8401-e29b-41d4-a716-446655440000"), CmdType.result, "终止测量", new PlatformBreathalyzer$2(this))
        );

        this.service = new ServiceBreathalyzer();
        this.session = new BreathalyzerSession(this);
    }

    /**
     * Starts with fixed check fields and value set to progress, then adds fields for the status
     * code. For example, code 4 with progress 37 gives countDown, value "37" and codeIndex "1".
     * Codes with no case keep CmdType.message and carry only the base fields. Code 6 keeps message
     * but adds its text.
     */
    @Override
    public void OnMeasureProgress(int errorCode, int progress, Object result) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("check", "酒精仪");
        dataMap.put("checkCode", "246");
        dataMap.put("value", String.valueOf(progress));

        CmdType cmdType = CmdType.message;

        switch (errorCode) {
            case 2 -> {
                cmdType = CmdType.countDown;
                dataMap.putAll(new ErrorObj(errorCode, "设备正在预热...", "请耐心等待...").toMap());
                // Code 2 (warm-up) uses codeIndex 0, and codes 3 and 4 (blowing) use 1.
                dataMap.put("codeIndex", "0");
            }

            case 3 -> {
                cmdType = CmdType.countDown;
                dataMap.put("codeIndex", "1");
                dataMap.putAll(new ErrorObj(errorCode, "等待用户吹气...", "请吹气...").toMap());
            }

            case 4 -> {
                cmdType = CmdType.countDown;
                dataMap.put("codeIndex", "1");
                dataMap.putAll(new ErrorObj(errorCode, "请保持吹气...", "请坚持...").toMap());
            }

            case 5 -> {
                cmdType = CmdType.error;
                dataMap.putAll(new ErrorObj(errorCode, "用户吹气中断...", "请重试...").toMap());
            }

            case 6 -> dataMap.putAll(new ErrorObj(errorCode, "正在分析数据...", "请稍后...").toMap());

            case 7 -> {
                cmdType = CmdType.result;
                // Only the decoder's status-7 branch passes a Frame here. A call with code 7 and a
                // null result would throw NullPointerException.
                Frame frame = (Frame) result;
                // Replaces the progress value with the decoded 16-bit reading.
                dataMap.put("value", String.valueOf(frame.length));

                // frame.type is a signed byte, so only codes 0x00 to 0x10 get a unit name. Every
                // other value, including negative ones, maps to "".
                String typeName = switch (frame.type) {
                    case 0x00 -> "mg/L";
                    case 0x01 -> "mg/100mL";
                    case 0x02 -> "%BAC";
                    case 0x03 -> "‰BAC";
                    case 0x04 -> "g/L";
                    case 0x05 -> "g/100mL";
                    case 0x06 -> "ug/100mL";
                    case 0x07 -> "g/210L";
                    case 0x08 -> "PPM";
                    case 0x09 -> "mg/dl";
                    case 0x0A -> "mg/m³";
                    case 0x0B -> "mmol/L";
                    case 0x0C -> "Lux";
                    case 0x0D -> "℃";
                    case 0x0E -> "%RH";
                    case 0x0F -> "℉";
                    case 0x10 -> "umol/mol";

                    default -> "";
                };
                // The key is the unit code written as a decimal string, for example type 0x0A
                // gives "10" paired with "mg/m³".
                KV kv = new KV(String.valueOf(frame.type), typeName, "");
                dataMap.put("unit", kv);
            }

            case 13 -> {
                cmdType = CmdType.error;
                dataMap.putAll(new ErrorObj(errorCode, "检测不到吹气，请重试", "请重试...").toMap());
            }
        }

        // The raw bytes are empty because the decoded fields already sit in dataMap.
        var notify = new NotifyResp.BleNotifyData<>(device, new byte[0], cmdType, dataMap);
        var temp = new NotifyResp<>(true, "获取成功", NotifyType.deviceData, notify);
        Notify.getSingle().onNext(temp);
    }

    @Override
    public void send(byte[] data) {
        if (device == null) return;
        device.send(data, false);
    }

    @Override
    public ServiceUdid getServiceUdid() {
        return service;
    }

    @Override
    public String sortName() {
        return "Breathalyzer";
    }

    /**
     * The parser state lives in the session, so a frame can span several notifications. The method
     * always returns null, and its results go out through OnMeasureProgress instead.
     */
    @Override
    public DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic ch, byte[] data) {
        // Updating the device on each packet sends later command writes to whichever device
        // notified last.
        this.device = device;
        BreathalyzerSession session = this.session;

        long now = System.currentTimeMillis();
        // more than a second since the last packet: drop any partly received frame
        if (now - session.lastReceiveTime > 1000L) {
            session.state = 0;
        }
        // The time is stored after the gap check, so each packet is measured against the one
        // before it.
        session.lastReceiveTime = now;

        // frame: 0xFA 0x1A length ..., where length counts the whole frame
        for (int i = 0; i < data.length; i++) {
            switch (session.state) {
                case 0 -> {
                    // In state 0, bytes are skipped until the 0xFA head byte appears.
                    if (data[i] == (byte) 0xFA) {
                        session.headByte = data[i];
                        session.index = 1;
                        session.state = 1;
                    }
                }

                case 1 -> {
                    if (data[i] == 0x1A) {
                        session.typeByte = data[i];
                        session.index = 2;
                        session.state = 2;
                    } else {
                        session.state = 0;
                    }
                }

                case 2 -> {
                    // three header bytes, at least one payload byte and two trailing bytes
                    if (data[i] < 6) {
                        session.state = 0;
                    } else {
                        // The buffer holds the whole frame, header included, so index counts from
                        // the frame's start.
                        byte[] buffer = new byte[data[i]];
                        session.buffer = buffer;
                        buffer[0] = session.headByte;
                        buffer[1] = session.typeByte;
                        buffer[2] = data[i];
                        session.index = 3;
                        session.state = 3;
                    }
                }

                case 3 -> {
                    byte[] buffer = session.buffer;
                    buffer[session.index++] = data[i];
                    int length = buffer[2];
                    // The frame is complete once index reaches the length byte. For example, a
                    // length of 8 gives 3 header bytes, 3 payload bytes and 2 trailing bytes.
                    if (session.index == length) {
                        // computeCrc must return 0 over the whole frame, check bytes included. On
                        // a mismatch the frame is dropped, state resets, and continue moves on to
                        // the next byte.
                        if (BreathalyzerSession.computeCrc(buffer, length) != 0) {
                            session.state = 0;
                            continue;
                        }
                        // payload sits between the three header bytes and the two trailing bytes
                        int payloadLength = length - 5;
                        byte[] payload = new byte[payloadLength];
                        // For a length of 8, payloadLength is 3 and buffer bytes 3 to 5 are
                        // copied.
                        System.arraycopy(session.buffer, 3, payload, 0, payloadLength);
                        Transport callback = session.device;
                        // The first payload byte is the status code, passed unchanged as errorCode
                        // so that it matches OnMeasureProgress's cases.
                        switch (payload[0]) {
                            case 1 -> {
                                // An info packet needs at least 15 payload bytes. Its bytes 1 to 6
                                // are copied into the session's commandPacket.
                                if (payloadLength >= 15) {
                                    System.arraycopy(payload, 1, session.commandPacket.payload, 0, 6);
                                    // the remaining info bytes are read but not kept
                                    byte infoByte7 = payload[7];
                                    byte infoByte8 = payload[8];
                                    byte infoByte9 = payload[9];
                                    byte infoByte10 = payload[10];
                                    byte infoByte11 = payload[11];
                                    byte infoByte12 = payload[12];
                                    byte infoByte13 = payload[13];
                                    byte infoByte14 = payload[14];
                                }
                            }
                            case 2 -> {
                                if (payloadLength >= 2) {
                                    // payload[1] widens as a signed byte, so progress bytes above
                                    // 127 arrive negative.
                                    callback.OnMeasureProgress(2, payload[1], null);
                                }
                            }
                            case 3 -> callback.OnMeasureProgress(3, 0, null);
                            case 4 -> {
                                if (payloadLength >= 2) {
                                    callback.OnMeasureProgress(4, payload[1], null);
                                }
                            }
                            case 5 -> callback.OnMeasureProgress(5, 0, null);
                            case 6 -> callback.OnMeasureProgress(6, 0, null);
                            case 7 -> {
                                if (payloadLength >= 4) {
                                    // The reading is an unsigned big-endian 16-bit value, for
                                    // example bytes 0x01 0x2C give 300. The session's single Frame
                                    // is reused for every result.
                                    int value = (payload[1] & 0xFF) * 256 + (payload[2] & 0xFF);
                                    Frame frame = session.result;
                                    frame.length = value;
                                    frame.type = payload[3];
                                    callback.OnMeasureProgress(7, 0, frame);
                                }
                            }
                            case 8, 11, 12 -> {
                                // The listener is only checked for null, and the static handler is
                                // called directly with code 0.
                                if (session.listener != null) {
                                    PlatformBreathalyzer$2.onResponse(0);
                                }
                            }
                            case 13 -> callback.OnMeasureProgress(13, 0, null);
                            // Other status codes are ignored, but state is still reset below.
                            default -> {
                            }
                        }
                        // Resetting after each complete frame makes the next byte be searched for
                        // a new 0xFA head.
                        session.state = 0;
                    }
                }

                // An unknown state value falls back to waiting for a head byte.
                default -> session.state = 0;
            }
        }

        return null;
    }
}
