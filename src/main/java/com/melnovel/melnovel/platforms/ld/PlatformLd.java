/*
 * Describes the Ld Bluetooth LE platform as a singleton: the commands the app can send, the GATT
 * service it talks through, and the decoder for incoming data. Each command builds a map with a
 * Cmd path and extra fields, turns it into bytes with ByteTool.map2Bytes and sends it to the
 * device. Replies come in on the notify characteristic, and getDecodeCmd passes each one to a new
 * DecodeLd. There is no signature check, and the default BLE interface is used.
 */
package com.melnovel.melnovel.platforms.ld;

import android.annotation.SuppressLint;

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
import com.melnovel.melnovel.core.tools.ByteTool;
import com.melnovel.melnovel.protocols.ble.BleDevice;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import ble.BleInterface;

public class PlatformLd extends Platforms {
    static final public PlatformLd INSTANCE = new PlatformLd();

    @Override
    public DecodeBase getDecodeCmd(BleDevice device, BluetoothGattCharacteristic gattChar, byte[] data) {
        // A new decoder per packet, so the cmdType of one reply never leaks into the next. The
        // device and characteristic are not used.
        return new DecodeLd(data);
    }

    /**
     * Private so that INSTANCE is the only instance. The four commands are told apart by the last
     * digit of their UUID, 0 to 3, and all have type start.
     */
    private PlatformLd(){
        Arrays.asList(new Cmd[]{
                new Cmd(
                        UUID.fromString("550e8400-e29b-41d4-a716-446655440000"),
                        CmdType.start,
                        "开始(握手)",
                        (Device device,ParmsModel model) -> {
                            // The double-brace form makes an anonymous HashMap subclass filled in
                            // its initializer. The handshake sends only the /start path.
                            device.send(ByteTool.map2Bytes(new HashMap<String,Object>(){{
                                this.put("Cmd", "/start");
                            }}), false);
                        }),
                new Cmd(
                    UUID.fromString("550e8401-e29b-41d4-a716-446655440000"),
                    CmdType.start,
                    "设置时间",
                    (Device device,ParmsModel model) -> {
                        // The phone's current local time is formatted in the same yyyy/MM/dd
                        // HH:mm:ss pattern that DecodeLd parses history dates with.
                        long timeU = new Date().getTime();
                        String timeS = "";
                        try {
                            Date minDate = new Date(timeU);
                            @SuppressLint("SimpleDateFormat") DateFormat f = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                            timeS = f.format(minDate);
                        } catch (Exception e) {
                            // If formatting fails, an empty Value is sent instead of stopping the
                            // command.
                            timeS = "";
                        }
                        // timeS is assigned more than once, so it is not effectively final and the
                        // anonymous map class can't capture it. This copy can be captured.
                        String finalTimeS = timeS;
                        device.send(ByteTool.map2Bytes(new HashMap<String,Object>(){{
                            this.put("Cmd", "/setTime");
                            this.put("Interface", 0);
                            this.put("Target", 0);
                            this.put("Value", finalTimeS);
                        }}), false);
                    }),
                new Cmd(
                        UUID.fromString("550e8402-e29b-41d4-a716-446655440000"),
                        CmdType.start,
                        "查询设备信息",
                        (Device device,ParmsModel model) -> {
                            device.send(ByteTool.map2Bytes(new HashMap<String,Object>(){{
                                this.put("Cmd", "/getDeviceInfo");
                                // Device info needs only the path and Interface 0. The reply comes
                                // back through DecodeLd like any other notification.
                                this.put("Interface", 0);
                            }}), false);
                        }),
                new Cmd(
                        UUID.fromString("550e8403-e29b-41d4-a716-446655440000"),
                        CmdType.start,
                        "读取历史数据",
                        (Device device,ParmsModel model) -> {
                            device.send(ByteTool.map2Bytes(new HashMap<String,Object>(){{
                                this.put("Cmd", "/getHistoryData");
                                this.put("Interface", 0);
                                // Here Target and Value are sent as strings, while /setTime sends
                                // Target as the number 0.
                                this.put("Target", "0");
                                this.put("Value", "3");
                            }}), false);
                        }),

        });
    }

    @Override
    public ServiceUdid getServiceUdid() {
        // One service, 0xFFF0: the app writes commands without response on FFF2 and gets replies
        // by notify on FFF1.
        return new ServiceUdid() {
            @Override
            public List<BleService> getServices(){
                return Arrays.asList(
                        new BleService(
                                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"),
                                Arrays.asList(
                                        new BleService.BleCharacteristic(
                                                "用于App发送命令",
                                                UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb"),
                                                Arrays.asList(BleService.BleCharacteristicPt.write_nores),
                                                true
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
    }

    @Override
    public CheckSign getCheckSign() {
        // null means Ld packets get no signature check.
        return null;
    }

    @Override
    public BleInterface getBleInterface() {
        return BleInterface.DEFAULT;
    }

    @Override
    public String sortName(){
        // The short platform name for Ld.
        return "Ld";
    }
}
