/*
 * Describes one BLE device type to the core. The singleton supplies the service and characteristic
 * UUIDs, the frame signer, the decoder, and three commands whose senders build raw parameter bytes
 * and call device.send. The signer and the decoder are single instances, so every frame from any
 * device of this type goes through the same DecodeInYoung and its assembly state. Incoming notify
 * data is handed over by getDecodeCmd, which stores the bytes in the decoder before returning it.
 */
package com.melnovel.melnovel.platforms.inyoung;

import base.CheckSign;
import base.DecodeBase;
import base.ServiceUdid;

import android.bluetooth.BluetoothGattCharacteristic;

import com.melnovel.melnovel.core.abstracts.Device;
import com.melnovel.melnovel.core.abstracts.Platforms;
import com.melnovel.melnovel.core.enums.CmdType;
import com.melnovel.melnovel.core.models.BleService;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.models.ParmsModel;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import ble.BleInterface;
import actions.CmdSender;

/**
 * InYoung(盈养) 的蓝牙设备
 */
public class PlatformInYoung extends Platforms {
    /**
     * Only instance, since the constructor is private.
     */
    public final static PlatformInYoung instance = new PlatformInYoung();

    //-------------------------
    private final CheckSignInYoung checkSign = new CheckSignInYoung();
    private final DecodeInYoung decoder = new DecodeInYoung();

    // 服务和特征 UUID
    private final ServiceUdid svc = new ServiceUdid() {
        @Override
        public List <BleService> getServices() {
            // Command bytes go out on fff2, which is written without response, and replies arrive
            // as notifications on fff1, both under service fff0.
            return Arrays.asList(
                new BleService(
                    UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                    Arrays.asList(
                        new BleService.BleCharacteristic(
                            "用于App发送命令",
                            UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                            Arrays.asList(BleService.BleCharacteristicPt.write_nores), true
                        ),
                        new BleService.BleCharacteristic(
                            "用于App接收 Notify 数据",
                            UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb"),
                            Arrays.asList(BleService.BleCharacteristicPt.notify)
                        )
                    )
                )
            );
        }
    };

    // 支持的所有命令
    public final List <Cmd> commands = Arrays.asList(
        new Cmd(
            UUID.fromString("550e8400-e29b-41d4-a716-446655440000"),
            CmdType.start,
            "开始测量(盈养)",
            new CmdSender() {
                @Override
                public void send(Device device, final ParmsModel parms) {
                    // 使用 parms 参数来构建数据
                    byte dutyCycle = (byte) (parms.dutyCycle & 0xff);
                    // Frequency and voltage are split high byte first; e.g. frequency 1000
                    // (0x03E8) gives 0x03 then 0xE8.
                    byte frequency1  = (byte) (parms.frequency >> 8 & 0xff);
                    byte frequency2  = (byte) (parms.frequency & 0xff);
                    byte numberPulses  = (byte) (parms.numberPulses & 0xff);
                    byte voltage1  = (byte) (parms.voltage >> 8 & 0xff);
                    byte voltage2  = (byte) (parms.voltage & 0xff);
                    // Only the low byte of numberSamples is kept, so 300 (0x12C) is sent as 0x2C;
                    // dutyCycle and numberPulses are cut the same way.
                    byte numberSamples1  = (byte) (parms.numberSamples & 0xff);
                    byte [] other = new byte[5];
                    // Checked before anything is sent; each char is cast to a byte, so only its
                    // low eight bits survive.
                    if(parms.systemCode.length() != 4) {
                        throw new IllegalArgumentException("systemCode must be 4 characters");
                    }
                    for (int i = 0; i < parms.systemCode.length(); i++) {
                        other[i] = (byte) parms.systemCode.toCharArray()[i];
                    }
                    other[4] = 0x01;
                    
                    // The body is 12 bytes: duty cycle, two frequency bytes, pulse count, two
                    // voltage bytes, sample count, the four systemCode bytes, then 0x01.
                    byte [] buf = new byte[12];
                    buf[0] = dutyCycle;
                    buf[1] = frequency1;
                    buf[2] = frequency2;
                    buf[3] = numberPulses;
                    buf[4] = voltage1;
                    buf[5] = voltage2;
                    buf[6] = numberSamples1;
                    // systemCode and the trailing 0x01 fill indexes 7 to 11.
                    System.arraycopy(other,0,buf,7,other.length);
                    device.send(buf,true);
                }
            }
        ),
        new Cmd(
            UUID.fromString("550e8401-e29b-41d4-a716-446655440000"),
            CmdType.start,
            "获取监测数据(上次)",
            new CmdSender() {
                @Override
                public void send(Device device, final ParmsModel parms) {
                    // 使用 parms 参数来构建数据
                    byte [] buf = new byte[4];
                    // This body is only the four systemCode bytes, with the same length check.
                    if(parms.systemCode.length() != 4) {
                        throw new IllegalArgumentException("systemCode must be 4 characters");
                    }
                    for (int i = 0; i < parms.systemCode.length(); i++) {
                        buf[i] = (byte) parms.systemCode.toCharArray()[i];
                    }
                    device.send(buf,true);
                }
            }
        ),
        new Cmd(
            UUID.fromString("550e8402-e29b-41d4-a716-446655440000"),
            CmdType.start,
            "检测后关机",
            new CmdSender() {
                @Override
                public void send(Device device, final ParmsModel parms) {
                    // Sends an empty body; in CheckSignInYoung an empty command is the case that
                    // gets type 0x10.
                    device.send(new byte[]{},true);
                }
            }
        )
    );

    private PlatformInYoung() {
        // 私有化构造函数
    }

    @Override
    public String sortName() {
        return "InYoung(盈养)";
    }

    /**
     * 获取app 和 device 通信的数据包关键信息
     */
    @Override
    public BleInterface getBleInterface() {
        return BleInterface.STANDARD;
    }

    /**
     * 对需要发送的数据进行签名
     *
     */
    @Override
    public CheckSign getCheckSign() {
        return checkSign;
    }

    /**
     * 设置设备发来的原始数据并返回解码器
     *
     * @param data 原始数据
     * @return 解码器
     */
    @Override
    public DecodeBase getDecodeCmd(final BleDevice bleDevice, final BluetoothGattCharacteristic c, byte [] data) {
        // decode reads this field, so it works on whichever frame was stored last.
        decoder.cache = data;
        return decoder;
    }

    /**
     * 当前蓝牙目标的服务和特征
     *
     */
    @Override
    public ServiceUdid getServiceUdid() {return svc;}
}
